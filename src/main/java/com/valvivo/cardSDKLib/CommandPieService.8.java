package com.valvivo.cardSDKLib;

import android.se.omapi.SEService;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Sends SKF-style operations to the secure element as APDUs. The encryption and hash caches below
 * are fields of this service object, not of a KEY or HASH, so each cache holds data for only one
 * stream at a time.
 */
public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener {

    //加密数据缓存
    //一个apdu最多可处理240字节的数据，不足240字节的部分先缓存，等到下次调用再发送
    byte[] dataCacheEnc = new byte[256];
    int dataCacheEncLen = 0;

    //Hash数据缓存
    //一个apdu最多可处理240字节的数据，最后一部分数据在digest的最后一条指令中发送
    byte[] dataCacheHash = new byte[240];
    int dataCacheHashLen = 0;

    //防呆
    boolean encryptFinalCalled = false; //专门为encryptfinal而设
    boolean MacUpdateCalled = false;
    boolean digestFinalCalled = false;


    //发起方生成协商数据和会话密钥
    //ADPU 244
    @Override
    public AGREEMENT_KEY GenerateAgreementDataAndKeyWithECC(CONTAINER con, long algoType, ECCPUBLICKEYBLOB sponsorECCPubKeyBlob, ECCPUBLICKEYBLOB sponsorTempECCPubKeyBlob, byte[] id, byte[] sponsorID) {

        // Every failure path returns this object with code 0x0A000001; only full success sets code
        // 0.
        AGREEMENT_KEY agreementData = new AGREEMENT_KEY();

        //判断容器是否已open
        if (!containerIsOpened(con.getContainerID())) {
            agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "container is not opened");
            return agreementData;
        }
        //判断算法类型是否支持 SGD_SM1_ECB、SGD_SM1_CBC、SGD_SMS4_ECB、SGD_SMS4_CBC、SGD_SM4_MAC、SGD_XOR
        if (algoType != 257 && algoType != 258 && algoType != 1025 && algoType != 1026 && algoType != 1040 && algoType != 4096) {
            agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "parameter wrong , only support " + "SGD_SM1_ECB" + "/" + "SGD_SM1_CBC" + "/" + "SGD_SMS4_ECB" + "/" + "SGD_SMS4_CBC" + "/" + "SGD_SMS4_MAC" + "/" + "SGD_XOR");
            return agreementData;
        }
        // The slot is marked used only after the card answers 9000 to the key command, so a failed
        // exchange leaves it free.
        String sessionID = findIdleSessionKeyID();
        //判断是否还有空闲的sessionkeyID
        if (sessionID == "") {
            agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "The number of sessionkeyID has reached the upper limit");
            return agreementData;
        }
        //根据容器ID生成对应关键字符串的tag
        String serial = String.format("%X", (int) (Integer.parseInt(con.getContainerID(), 16) * 2 / 68 + 2));
        //根据算法类型生成对应秘钥长度
        CommandAPDU com = null;
        String plength = null;
        switch ((int) algoType) {
            case 257://SGD_SM1_ECB
            case 258://SGD_SM1_CBC
                plength = "04";
                break;
            case 1025://SGD_SMS4_ECB
            case 1026://SGD_SMS4_CBC
            case 1040://SGD_SM4_MAC
                plength = "05";
                break;
            case 4096://SGD_XOR
                plength = "06";
                break;
            default:
                agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "parameter wrong , only support " + "SGD_SM1_ECB" + "/" + "SGD_SM1_CBC" + "/" + "SGD_SMS4_ECB" + "/" + "SGD_SMS4_CBC" + "/" + "SGD_SMS4_MAC" + "/" + "SGD_XOR");
                return agreementData;
        }

        //指令C8，使用B001/B101密钥ID
        try {
            // Per the comment, this command fills B001/B101. It must run before the CE read, which
            // fetches B001.
            com = new CommandAPDU(0x00, 0xC8, 0x00, 0x00, GPUtils.HexStringToByteArray("0107B001B1010100"), 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResponseAPDU resp = processCommandApdu(com);
        if (resp == null) {
            agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", "null");
            return agreementData;
        }
        if (0x9000 == resp.getSW()) {

            //指令CE，取回B001的数据，作为临时公钥
            try {
                byte[] p1p2 = {(byte) 0xB0, (byte) 0x01};
                // Reads back the temporary public key that C8 just produced. It reaches the caller
                // as the agreement's tempECCPubKeyBlob.
                com = new CommandAPDU(0x00, 0xCE, 0x01, 0x00, p1p2, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU respselect = processCommandApdu(com);
            if (respselect == null) {
                agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", "null");
                return agreementData;
            }
            if (0x9000 == respselect.getSW()) {

                //协商秘钥
                //ORE生成发起方协商参数 SKF_GenerateAgreementDataAndKeyWithECC
                byte[] data = respselect.getData();
                try {
                    // Length fields are 2-byte hex counts. A public key's length is written as
                    // bitLen/8*2, so a 256-bit key gives 0040. The sponsor sends role byte 00 with
                    // B001/B101; the responder method sends 01 with B002/B102.
                    String apu =
                            "0007" + plength + "A00" + serial + "A10" + serial +
                                    "B001B101" + //协商秘钥的ID和私钥ID
                                    String.format("%04X", id.length) + GPUtils.ByteArrayToHexString(id) + //id
                                    String.format("%04X", sponsorECCPubKeyBlob.getBitLen() / 8 * 2) +
                                    GPUtils.ByteArrayToHexString(sponsorECCPubKeyBlob.GetPublicKey()) +//发起方公钥
                                    String.format("%04X", sponsorTempECCPubKeyBlob.getBitLen() / 8 * 2) +
                                    GPUtils.ByteArrayToHexString(sponsorTempECCPubKeyBlob.GetPublicKey()) +//发起方的临时公钥
                                    String.format("%04X", sponsorID.length) + GPUtils.ByteArrayToHexString(sponsorID) +//发起方id
                                    "00" + "C0" + sessionID; //sessionkeyID
                    //ORE生成秘钥
                    com = new CommandAPDU(0x00, 0xF4, 0x00, 0x00, GPUtils.convertHexStringToByteArray(apu), 32);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ResponseAPDU sgod = processCommandApdu(com);
                if (sgod == null) {
                    agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", "null");
                    return agreementData;
                }
                if (0x9000 == sgod.getSW()) {
                    String KeyHandle = GPUtils.ByteArrayToHexString(sgod.getData());//协商秘钥句柄
                    AGREEMENT agraData = new AGREEMENT();
                    agraData.setAlgoType(algoType);
                    agraData.setId(id);
                    agraData.setPublicKeyID("B001");
                    agraData.setPrivateKeyID("B101");
                    agraData.setCon(con);
                    ECCPUBLICKEYBLOB tempEccPubKeyBlob = new ECCPUBLICKEYBLOB();
                    tempEccPubKeyBlob.SetPublicKey(data);
                    agraData.setTempECCPubKeyBlob(tempEccPubKeyBlob);//指令CE取回的临时公钥
                    agreementData.setAgreement(agraData);
                    KEY key = new KEY();
                    key.setKeyHandle(KeyHandle);
                    key.setKEYID(sessionID);
                    key.setBp(new BLOCKCIPHERPARAM());
                    setUsedSessionKeyID(sessionID);
                    agreementData.setKey(key);
                    agreementData.setInfo(0, "GenerateAgreementDataAndKeyWithECC", "");
                    return agreementData;
                }
                // The failure message carries the whole response, data and status word, in hex.
                agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", GPUtils.ByteArrayToHexString(sgod.getBytes()));
                return agreementData;
            }
            agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", GPUtils.ByteArrayToHexString(respselect.getBytes()));
            return agreementData;
        }
        agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", GPUtils.ByteArrayToHexString(resp.getBytes()));
        return agreementData;
    }

    //响应方根据协商数据生成会话密钥
    //ADPU 244
    @Override
    public KEY GenerateKeyWithECC(AGREEMENT agreement, ECCPUBLICKEYBLOB eccPubKeyBlob, ECCPUBLICKEYBLOB tempEccPubKeyBlob, byte[] id) {

        KEY key = new KEY();
        String sessionID = findIdleSessionKeyID();
        // The idle-slot check comes before the algorithm switch, so no card traffic happens when
        // every slot is in use.
        if (sessionID.equals("")) {
            key.setInfo(0x0A000001, "SKF_GenerateKeyWithECC", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return key;
        }
        //根据容器ID生成对应关键字符串的tag
        String serial = String.format("%X", (int) (Integer.parseInt(agreement.getCon().getContainerID(), 16) * 2 / 68 + 2));
        //根据算法类型生成对应秘钥长度
        CommandAPDU com = null;
        String plength = null;
        switch ((int) agreement.getAlgoType()) {
            case 257://SGD_SM1_ECB
            case 258://SGD_SM1_CBC
                plength = "04";
                break;
            case 1025://SGD_SMS4_ECB
            case 1026://SGD_SMS4_CBC
            case 1040://SGD_SM4_MAC
                plength = "05";
                break;
            case 4096://SGD_XOR
                plength = "06";
                break;
            default:
                key.setInfo(0x0A000001, "SKF_GenerateKeyWithECC", "parameter wrong , only support " + "SGD_SM1_ECB" + "/" + "SGD_SM1_CBC" + "/" + "SGD_SMS4_ECB" + "/" + "SGD_SMS4_CBC" + "/" + "SGD_SMS4_MAC" + "/" + "SGD_XOR");
                return key;

        }
        try {
            byte[] data = agreement.getId();

            // The agreement's id goes first and the caller's id last, matching the sponsor's order
            // of its own id and then sponsorID.
            String apu = "0007" + plength + "A00" + serial + "A10" + serial +
                    "B002B102" + //协商秘钥的ID和私钥ID
                    String.format("%04X", data.length) + GPUtils.ByteArrayToHexString(data) + //agreement中的id
                    String.format("%04X", eccPubKeyBlob.getBitLen() / 8 * 2) +
                    GPUtils.ByteArrayToHexString(eccPubKeyBlob.GetPublicKey()) +//响应方公钥
                    String.format("%04X", tempEccPubKeyBlob.getBitLen() / 8 * 2) +
                    GPUtils.ByteArrayToHexString(tempEccPubKeyBlob.GetPublicKey()) +//响应方的临时公钥
                    String.format("%04X", id.length) + GPUtils.ByteArrayToHexString(id) +//参数中的id
                    "01" + "C0" + sessionID; //sessionkeyID

            com = new CommandAPDU(0x00, 0xF4, 0x00, 0x00, GPUtils.convertHexStringToByteArray(apu));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //响应方生成秘钥
        ResponseAPDU session = processCommandApdu(com);
        if (session == null) {
            key.setInfo(0x0A000001, "SKF_GenerateKeyWithECC", "null");
            return key;
        }
        if (0x9000 == session.getSW()) {
            key.setKeyHandle(GPUtils.ByteArrayToHexString(session.getData()));
            key.setKEYID(sessionID);
            key.setBp(new BLOCKCIPHERPARAM());
            setUsedSessionKeyID(sessionID);
            key.setInfo(0, "SKF_GenerateKeyWithECC", "");
            return key;
        }
        key.setInfo(0x0A000001, "SKF_GenerateKeyWithECC", GPUtils.ByteArrayToHexString(session.getBytes()));
        return key;
    }


    //对分组进行加密
    @Override
    public COMMONDATA EncryptUpdate(KEY key, byte[] pbdata) {

        COMMONDATA result = new COMMONDATA();

        //防呆，必须先执行init
        if (key.getEncState() != 0x01 && key.getEncState() != 0x02 && !MacUpdateCalled) {
            key.setEncState(0x00);
            result.setInfo(0x0A000001, "SKF_EncryptUpdate", "please execute SKF_EncryptInit first");
            return result;
        }

        //判断算法类型是否支持 SGD_SM1_ECB、SGD_SM1_CBC、SGD_SMS4_ECB、SGD_SMS4_CBC、SGD_SM4_MAC、SGD_XOR
        if (key.getAlgoID() != 257 && key.getAlgoID() != 258 && key.getAlgoID() != 1025 && key.getAlgoID() != 1026 && key.getAlgoID() != 1040 && key.getAlgoID() != 4096) {
            key.setEncState(0x00);
            result.setInfo(0x0A000001, "SKF_EncryptUpdate", "parameter wrong , only support " + "SGD_SM1_ECB" + "/" + "SGD_SM1_CBC" + "/" + "SGD_SMS4_ECB" + "/" + "SGD_SMS4_CBC" + "/" + "SGD_SMS4_MAC" + "/" + "SGD_XOR");
            return result;
        }

        //校验要初始化的加密算法块是否为null
        if (key.getBp() == null) {
            key.setEncState(0x00);
            result.setInfo(0x0A000001, "SKF_EncryptUpdate", "bp field of parameter key is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        if (key == null || !existSessionKeyID(key.getKEYID())) {
            key.setEncState(0x00);
            result.setInfo(0x0A000001, "SKF_EncryptUpdate", "parameter wrong , key is not available");
            return result;
        }

        //全部数据长度（先前缓存和当前长度）
        long totallen = dataCacheEncLen + pbdata.length;
        //不超过240字节时只缓存，不发送
        if (totallen <= 240) {
            System.arraycopy(pbdata, 0, dataCacheEnc, dataCacheEncLen, pbdata.length);
            dataCacheEncLen += pbdata.length;
            result.setbData(new byte[0]);
            result.setInfo(0, "SKF_EncryptUpdate", "");
            key.setEncState(0x02);
            return result;
        }
        //一共分多少次操作，一次最多240
        int block = (int)(totallen / 240);
        //A1A2A3临时数组，一次最多240字节
        byte[] arraya = new byte[240];
        CommandAPDU encryptDataAPDU = null;
        int cursor = 0;
        String result1 = "";

        //分成block次执行，剩余不足240字节的部分缓存到下次调用
        for (int i = 0; i < block; i++) {
            try {
                // cursor counts the bytes of the combined stream (cache first, then pbdata)
                // already sent.
                if (cursor + 240 <= dataCacheEncLen) {//new data <= cache data
                    System.arraycopy(dataCacheEnc, cursor, arraya, 0, 240);
                } else if (cursor < dataCacheEncLen) {//cache data > new data > cache data filled up
                    //copy cache data
                    System.arraycopy(dataCacheEnc, cursor, arraya, 0, dataCacheEncLen - cursor);
                    //copy new data
                    System.arraycopy(pbdata, 0, arraya, dataCacheEncLen - cursor, 240 - (dataCacheEncLen - cursor));
                } else {//new data >= cache data filled up
                    System.arraycopy(pbdata, cursor - dataCacheEncLen, arraya, 0, 240);
                }

                //send
                encryptDataAPDU = new CommandAPDU(0x00, 0xF8, 0x02, 0x00, arraya, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ResponseAPDU encryptDataResponse = processCommandApdu(encryptDataAPDU);
            if (encryptDataResponse == null) {
                result.setInfo(0x0A000001, "SKF_EncryptUpdate", "null");
                key.setEncState(0x00);
                return result;
            }
            if (0x9000 == encryptDataResponse.getSW()) {
                // Each block's ciphertext is appended as hex and converted once after the loop. On
                // a failure midway, output already received is dropped and the cache is left as it
                // was.
                result1 += GPUtils.ByteArrayToHexString(encryptDataResponse.getData());
            } else {
                result.setInfo(0x0A000001, "SKF_EncryptUpdate", GPUtils.ByteArrayToHexString(encryptDataResponse.getBytes()));
                key.setEncState(0x00);
                return result;
            }

            cursor += 240;
        }

        result.setbData(GPUtils.convertHexStringToByteArray(result1));

        //现在len数组第二次调用时要使用的，缓存起来不能立即发送
        byte[] len = new byte[240];

        //新缓存长度
        //cache data < new data filled up
        if (cursor < dataCacheEncLen) {
            //copy cache data
            System.arraycopy(dataCacheEnc, cursor, len, 0, dataCacheEncLen - cursor);
            //copy new data
            System.arraycopy(pbdata, 0, len, dataCacheEncLen - cursor, (int)(totallen - dataCacheEncLen));
        } else {//cache data filled up
            System.arraycopy(pbdata, cursor - dataCacheEncLen, len, 0, (int)(totallen - cursor));
        }

        Arrays.fill(dataCacheEnc, (byte)0x00);
        dataCacheEncLen = (int)(totallen - cursor);
        System.arraycopy(len, 0, dataCacheEnc, 0, dataCacheEncLen);

        result.setInfo(0, "SKF_EncryptUpdate OK", "");
        key.setEncState(0x02);
        return result;
    }

    //调用加密输出最终结果，同DecryptFinal相同
    @Override
    public COMMONDATA EncryptFinal(KEY key) {

        COMMONDATA result = new COMMONDATA();

        //防呆，必须先执行update
        if (key.getEncState() != 0x02) {
            result.setInfo(0x0A000001, "SKF_EncryptFinal", "please execute SKF_DecryptInit first");
            return result;
        }

        if (key == null || !existSessionKeyID(key.getKEYID())) {
            result.setInfo(0x0A000001, "SKF_EncryptFinal", "parameter wrong , sessionkey is not available");
            return result;
        }

        // The state is cleared before the final encryption, so a repeated Final is refused.
        key.setEncState(0x00);
        // The flag is true only while this Encrypt call runs; that call is passed no new data.
        encryptFinalCalled = true;
        result = Encrypt(key, new byte[0]);
        encryptFinalCalled = false;
        result.setTips("SKF_EncryptFinal");
        return result;
    }

    //SKF_DigestInit，初始化杂凑运算
    @Override
    public HASH DigestInit(DEVICE device, long algoType, ECCPUBLICKEYBLOB eccPubKeyBlob, byte[] id) {
        HASH result = new HASH();
        result.setHashState(0x00);
        // The hash cache is reset even when the algorithm check below fails.
        dataCacheHashLen = 0;
        Arrays.fill(dataCacheHash, (byte)0x00);
        //判断算法类型是否支持SGD_SM3、SGD_SHA1、SGD_SHA256
        if (algoType != 1) {
            result.setInfo(0x0A000001, "SKF_DigestInit", "parameter wrong , only support " + "SGD_SM3" + "/" + "SGD_SHA1" + "/" + "SGD_SHA256");
            return result;
        }
        CommandAPDU initCommandApdu = null;
        // ZA is requested only with both a public key and a non-empty id. Otherwise ZA is empty
        // and only the FC 01 start command is sent.
        if (algoType == 1 && eccPubKeyBlob != null && id != null && id.length != 0) {
            //由公钥和id计算ZA：公钥 + id长度(1字节) + id
            try {
                byte[] unicode = eccPubKeyBlob.GetPublicKey();
                // Layout is public key, one length byte, then id. For example, a 64-byte key and a
                // 16-byte id give 81 bytes.
                byte[] data = new byte[unicode.length + 1 + id.length];
                System.arraycopy(unicode, 0, data, 0, unicode.length);
                data[unicode.length] = (byte)id.length;
                System.arraycopy(id, 0, data, unicode.length + 1, id.length);
                initCommandApdu = new CommandAPDU(0x00, 0xF1, 0x00, 0x00, data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ResponseAPDU initResponse = processCommandApdu(initCommandApdu);
            if (initResponse == null) {
                result.setInfo(0x0A000001, "SKF_DigestInit", "null");
                return result;
            }
            if (0x9000 != initResponse.getSW()) {
                result.setInfo(0x0A000001, "SKF_DigestInit", GPUtils.ByteArrayToHexString(initResponse.getBytes()));
                return result;
            }

            if (algoType == 1 && eccPubKeyBlob != null && id != null) {
                result.setZA(initResponse.getData());
            }
            //id或pubkey为空时ZA为空
        }else {
            result.setZA(new byte[0]);
        }

        initCommandApdu = null;
        try {
            byte[] p1p2 = {(byte) 0x02};
            // Starts the hash session. HashState becomes 0x01 only if this answers 9000.
            initCommandApdu = new CommandAPDU(0x00, 0xFC, 0x01, 0x00, p1p2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResponseAPDU selectCommnadResponse = processCommandApdu(initCommandApdu);
        if (selectCommnadResponse == null) {
            result.setInfo(0x0A000001, "SKF_DigestInit", "null");
            return result;
        }
        if (0x9000 == selectCommnadResponse.getSW()) {
            result.setHashState(0x01);
            result.setDevice(device);
            result.setInfo(0, "SKF_DigestInit OK", "");
            return result;
        }
        result.setInfo(0x0A000001, "SKF_DigestInit", GPUtils.ByteArrayToHexString(selectCommnadResponse.getBytes()));
        return result;
    }

    //SKF_Digest
    @Override
    public COMMONDATA Digest(HASH hash, byte[] pbdata) {

        COMMONDATA result = new COMMONDATA();
        //防呆，必须先执行init
        if (hash.getHashState() != 0x01 && !digestFinalCalled) {
            result.setInfo(0x0A000001, "SKF_Digest", "please execute SKF_DigestInit first");
            return result;
        }

        //防呆，devicehandle判断是否存在，可判断是否执行ini
        if (hash.getDevice() == null) {
            result.setInfo(0x0A000001, "SKF_Digest", "parameter hash is unavailable, please execute SKF_DigestInit first");
            hash.setHashState(0x00);
            return result;
        }

        //实际调用，单次调用后，用户需要手动再调用Init初始化
        hash.setHashState(0x00);

        //计算需要分成多少次执行
        int dataLen = pbdata.length;
        int total = dataCacheHashLen + dataLen;
        // Example: 500 bytes gives 2 FC 02 blocks and a 20-byte FC 03. 480 bytes gives 1 block and
        // a 240-byte final, because the last full block is held for FC 03. With no data at all,
        // totalNumber is -1, the loop is skipped and FC 03 goes out with an empty body.
        int totalNumber = total/240;
        //总长度为240的整数倍时，最后一块留给最后一条指令发送
        if (total%240 == 0) totalNumber -= 1;

        //A1A2A3临时数组，一次最多240字节
        byte[] data = new byte[240];
        CommandAPDU digestcommandApdu = null;
        int cursor = 0;
        for (int i = 0; i < totalNumber; i++) {
            try {
                if (cursor + 240 <= dataCacheHashLen) {//new data <= cache data

                    System.arraycopy(dataCacheHash, cursor, data, 0, 240);
                } else if (cursor < dataCacheHashLen) {//cache data > new data > cache data filled up

                    //copy cache data
                    System.arraycopy(dataCacheHash, cursor, data, 0, dataCacheHashLen - cursor);

                    //copy new data
                    System.arraycopy(pbdata, 0, data, dataCacheHashLen - cursor, 240 - (dataCacheHashLen - cursor));
                } else {//new data >= cache data filled up
                    System.arraycopy(pbdata, cursor - dataCacheHashLen, data, 0, 240);
                }

                //send data for update
                digestcommandApdu = new CommandAPDU(0x00, 0xFC, 0x02, 0x00, data, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ResponseAPDU digestDataResponse = processCommandApdu(digestcommandApdu);
            if (digestDataResponse == null) {
                result.setInfo(0x0A000001, "SKF_Digest", "null");
                hash.setHashState(0x00);
                return result;
            }
            if (0x9000 != digestDataResponse.getSW()) {
                result.setInfo(0x0A000001, "SKF_Digest", GPUtils.ByteArrayToHexString(digestDataResponse.getBytes()));
                hash.setHashState(0x00);
                return result;
            }

            cursor += 240;
        }

        //剩余数据长度
        int len = total - cursor;
        try {
            //最后一块数据
            byte[] finalData = new byte[len];

            //copy validData to finalData
            if (cursor < dataCacheHashLen) {
                System.arraycopy(dataCacheHash, cursor, finalData, 0, dataCacheHashLen - cursor);
                System.arraycopy(pbdata, 0, finalData, dataCacheHashLen - cursor, total - dataCacheHashLen);
            }else {
                System.arraycopy(pbdata, cursor - dataCacheHashLen, finalData, 0, len);
            }
            digestcommandApdu = new CommandAPDU(0x00, 0xFC, 0x03, 0x00, finalData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU digestDataResponse = processCommandApdu(digestcommandApdu);
        if (digestDataResponse == null) {
            result.setInfo(0x0A000001, "SKF_Digest", "null");
            hash.setHashState(0x00);
            return result;
        } else if (0x9000 == digestDataResponse.getSW()) {
            // Only FC 03 returns the hash value. The responses to FC 02 blocks are checked for
            // 9000 and their data discarded.
            result.setbData(digestDataResponse.getData());
            result.setInfo(0, "SKF_Digest", "");
            hash.setHashState(0x00);
            return result;
        }
        result.setInfo(0x0A000001, "SKF_Digest", GPUtils.ByteArrayToHexString(digestDataResponse.getBytes()));
        hash.setHashState(0x00);
        return result;
    }

}
