package com.valvivo.cardSDKLib;
import android.se.omapi.SEService;
import java.nio.charset.StandardCharsets;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card service that sends SKF-style operations to the card as APDUs. Each result carries code 0 on
 * success, or a code with the SKF function name and the hex response on failure.
 */
public class CommandPieService extends BaseSmartCard implements BaseCardInterface,
        SEService.OnConnectedListener {
    // 当前连接的设备
    private DEVICE devObj = null;
    
    // 加密和解密缓存的数据长度
    int dataCacheDecLen = 0;
    int dataCacheEncLen = 0;
    
    // 在执行DecryptFinal过程中为了复用加密算法设置该标志为true，否则为false
    boolean decryptFinalCalled = false;
    boolean macFinalCalled = false;
    
    // 在执行MacUpdate过程中为了复用加密算法设置该标志为true，否则为false
    boolean MacUpdateCalled = false;
    
    // 是否继续等待事件
    boolean waitForDevEvent = true;


    @Override
    public COMMONDATA DecryptFinal(KEY sessionkey) {
        COMMONDATA result = new COMMONDATA();
        if (sessionkey.getDecState() != 2) {
            result.setInfo(0x0A000001, "SKF_DecryptFinal",
                    "please execute SKF_DecryptInit first");
            return result;
        }
        // The state is cleared before the remaining checks, so any failure from here on needs a
        // new DecryptInit.
        sessionkey.setDecState(0);
        if (dataCacheDecLen % 16 != 0) {
            result.setInfo(0x0A000001, "SKF_DecryptFinal",
                    "data length must be integral multiple of 16 bytes");
            return result;
        }
        if (sessionkey == null || !existSessionKeyID(sessionkey.getKEYID())) {
            result.setInfo(0x0A000001, "SKF_DecryptFinal",
                    "parameter wrong , sessionkey is not available");
            return result;
        }
        // The flag is true only while Decrypt runs, so Decrypt with empty input treats this call
        // as the final flush of cached data.
        decryptFinalCalled = true;
        COMMONDATA ret = Decrypt(sessionkey, new byte[0]);
        decryptFinalCalled = false;
        ret.setTips("SKF_DecryptFinal");
        return ret;
    }

    @Override
    public COMMONDATA MacUpdate(MAC mac, byte[] pbData) {
        COMMONDATA result = new COMMONDATA();
        // State 1 comes from MacInit and state 2 from an earlier MacUpdate. Every failure below
        // resets it to 0, so the caller must init again.
        if (mac.getKey().getMacState() != 1
                && mac.getKey().getMacState() != 2) {
            mac.getKey().setMacState(0);
            result.setInfo(0x0A000001, "SKF_MacUpdate",
                    "please execute SKF_MacInit first");
            return result;
        }
        if (mac.getKey().getBp() == null) {
            result.setInfo(
                    0x0A000001,
                    "SKF_MacUpdate",
                    "bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            mac.getKey().setMacState(0);
            return result;
        }
        if (mac.getKey() == null
                || !existSessionKeyID(mac.getKey().getKEYID())) {
            result.setInfo(0x0A000001, "SKF_MacUpdate",
                    "parameter wrong , sessionkey is not available");
            mac.getKey().setMacState(0);
            return result;
        }

        long algoID = mac.getKey().getAlgoID();
        // 仅支持 SGD_SMS4_CBC / SGD_SMS4_MAC / SGD_SM1_CBC
        if (algoID != 1026L && algoID != 1040L
                && algoID != 258L) {
            mac.getKey().setMacState(0);
            result.setInfo(0x0A000001, "SKF_MacUpdate",
                    "parameter wrong , only support SGD_SMS4_CBC/SGD_SM1_CBC/SGD_SMS4_MAC");
            return result;
        }
        // EncryptUpdate is reused for the MAC while this flag is set. encState is cleared
        // afterwards so the shared key does not appear to have an encryption in progress.
        MacUpdateCalled = true;
        COMMONDATA ret = EncryptUpdate(mac.getKey(), pbData);
        MacUpdateCalled = false;
        ret.setTips("SKF_MacUpdate");
        mac.getKey().setEncState(0);
        if (ret.getCode() == 0) {
            // Only a successful update leaves state 2, which is the only state MacFinal accepts.
            mac.getKey().setMacState(2);
        } else {
            mac.getKey().setMacState(0);
        }
        return ret;
    }

    @Override
    public COMMONDATA MacFinal(MAC mac) {
        COMMONDATA result = new COMMONDATA();
        if (mac.getKey().getMacState() != 2) {
            mac.getKey().setMacState(0);
            result.setInfo(0x0A000001, "SKF_MacFinal",
                    "please execute SKF_MacInit first");
            return result;
        }
        if (mac.getKey() == null
                || !existSessionKeyID(mac.getKey().getKEYID())) {
            result.setInfo(0x0A000001, "SKF_MacFinal",
                    "parameter wrong , sessionkey is not available");
            return result;
        }
        // The MAC state is cleared before the length check, so a length error also ends this MAC
        // session.
        mac.getKey().setMacState(0);
        // Without padding, the cached data must already fill whole 16-byte blocks, e.g. 32 bytes
        // passes and 33 fails.
        if (dataCacheEncLen % 16 != 0) {
            result.setInfo(0x0A000001, "SKF_MacFinal",
                    "must be no padding mode, length should be integral multiple of 16 bytes");
            return result;
        }
        macFinalCalled = true;
        COMMONDATA ret = Encrypt(mac.getKey(), new byte[0]);
        macFinalCalled = false;
        ret.setTips("SKF_MacFinal");
        return ret;
    }

    @Override
    public COMMONDATA DeleteContainer(APPLICATION app, String containerName) {
        COMMONDATA ret = new COMMONDATA();
        if (!appIsOpened(app.getApplicationID())) {
            ret.setInfo(0x0A000001, "SKF_DeleteContainer", "application is not opened");
            return ret;
        }

        if (containerName.length() > 64) {
            ret.setInfo(0x0A000001, "SKF_DeleteContainer", "parameter filename length should less than 64 bytes");
            return ret;
        }
        byte[] containerByte = containerName.getBytes(StandardCharsets.US_ASCII);
        // A 64-character name is sent as is and shorter names are zero-padded, so the name field
        // is always exactly 64 bytes.
        if (containerName.length() < 64) {
            containerByte = paddingZero(containerByte, 64);
        }

        CommandAPDU apdu = null;
        try {
            String apduStr = "1234" + app.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(containerByte);

            apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x12 ,GPUtils.HexStringToByteArray(apduStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null response, for example when the APDU could not be built, is reported as an error
        // with the info "null".
        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(167772161, "SKF_DeleteContainer", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            ret.setInfo(0, "SKF_DeleteContainer", "");
        } else {
            ret.setInfo(167772161, "SKF_DeleteContainer", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    @Override
    public COMMONDATA WaitForDevEvent() throws InterruptedException {
        COMMONDATA retval = new COMMONDATA();
        retval.setInfo(0, "SKF_WaitForDevEvent", "");
        JSONObject eventInfo = null;

        // 初始化已插设备集合
        String[] readers = getReaderList();
        // Readers present at this point form the baseline, so changes made before the call are
        // never reported.
        waitForDevEvent = true;
        // Polls every 200 ms until one event is found or CancelWaitForDevEvent clears the flag. A
        // cancel returns code 0 with empty info.
        while (waitForDevEvent) {
            boolean isRuning = getServiceStatus();
            if (!isRuning) {
                // 服务通讯异常，则提示设备移除
                waitForDevEvent = false;

                eventInfo = new JSONObject();

                try {
                    eventInfo.put("readerName", "null");
                    eventInfo.put("eventType", "-2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 167772161 is the decimal form of 0x0A000001, the same error code used by the
                // parameter checks.
                retval.setInfo(167772161,
                        "SKF_WaitForDevEvent",
                        eventInfo.toString());
                return retval;
            }
            // 获取实时安卓读卡器服务信息
            String[] tmpReaders = getReaderList();
            // 和上次对比，判断是新插入了设备，还是拔出了设备
            String plugIn = getAdifferToB(readers, tmpReaders);
            if (plugIn.equals("")) {
                String fallOut = getAdifferToB(tmpReaders, readers);
                if (fallOut.equals("")) {
                    // 如果无插入和拔出，则继续
                    if (!getConnectStatus() && devObj != null && devObj.getSession() != null &&
                            !devObj.getSession().isClosed()) {
                        // 连接异常，则提示设备移除
                        waitForDevEvent = false;

                        eventInfo = new JSONObject();

                        try {
                            eventInfo.put("readerName", "null");
                            eventInfo.put("eventType", "-1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        retval.setInfo(167772161,
                                "SKF_WaitForDevEvent",
                                eventInfo.toString());
                        return retval;
                    }

                    // The waiting thread sleeps between polls, so CancelWaitForDevEvent takes
                    // effect within about 200 ms.
                    Thread.currentThread().sleep(200);
                } else {
                    // 设备被拔出
                    waitForDevEvent = false;

                    eventInfo = new JSONObject();

                    try {
                        eventInfo.put("readerName", fallOut);
                        eventInfo.put("eventType", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    retval.setInfo(0,
                            "SKF_WaitForDevEvent",
                            eventInfo.toString());
                }
            } else {
                // 设备被插入
                waitForDevEvent = false;

                eventInfo = new JSONObject();

                try {
                    eventInfo.put("readerName", plugIn);
                    eventInfo.put("eventType", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                retval.setInfo(0,
                        "SKF_WaitForDevEvent",
                        eventInfo.toString());
            }
        }
        return retval;
    }

    @Override
    public COMMONDATA CancelWaitForDevEvent() {
        waitForDevEvent = false;
        COMMONDATA ret = new COMMONDATA(0, "SKF_CancelWaitForDevEvent", "");
        return ret;
    }

    @Override
    public COMMONDATA GetContainerType(CONTAINER container) {
        COMMONDATA ret = new COMMONDATA();

        if (!containerIsOpened(container.getContainerID())) {
            ret.setInfo(0x0A000001, "SKF_GetContainerType", "container is not opened");
            return ret;
        }

        CommandAPDU apdu = null;
        try {
            apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x15, GPUtils.HexStringToByteArray(container.getContainerID()), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(167772161, "SKF_GetContainerType", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            byte value = resp.getData()[0];
            // The single type byte is formatted as unsigned hex without a leading zero, e.g. 0x05
            // gives "5" and 0xA5 gives "A5".
            ret.setInfo(0, "SKF_GetContainerType", String.format("%X", value));
        } else {
            ret.setInfo(167772161, "SKF_GetContainerType", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    @Override
    public COMMONDATA ImportCertificate(CONTAINER container, boolean bSignFlag,
                                        byte[] pbCert) {
        COMMONDATA ret = new COMMONDATA();
        if (!containerIsOpened(container.getContainerID())) {
            ret.setInfo(0x0A000001, "SKF_ImportCertificate", "container is not opened");
            return ret;
        }
        // A signing certificate is stored as type "00" and any other certificate as "02".
        // ExportCertificate uses the same mapping.
        int certLen = pbCert.length;
        String typeStr = "02";
        if (bSignFlag) {
            typeStr = "00";
        }
        // 证书按每包248字节分段发送
        int circleNum = certLen / 248;
        int i ;
        byte[] dataBuffer = new byte[248];
        CommandAPDU apdu = null;
        int sendDataLen = 0;
        for (i=0; i< circleNum; i++) {
            try {
                // Every packet repeats the total length and its own offset, each as four hex
                // digits, so both fit only up to 65535.
                String apduStr = container.getContainerID() + typeStr + String.format("%04X", certLen) + String.format("%04X", sendDataLen);
                System.arraycopy(pbCert, sendDataLen, dataBuffer, 0, 248);

                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x16, GPUtils.ConcatArrays(GPUtils.HexStringToByteArray(apduStr), dataBuffer));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(167772161, "SKF_ImportCertificate", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setInfo(0, "SKF_ImportCertificate", "");
            } else {
                ret.setInfo(167772161, "SKF_ImportCertificate", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return ret;
            }
            sendDataLen += 248;
        }
        if (certLen % 248 != 0) {
            try {
                String apduStr = container.getContainerID() + typeStr + String.format("%04X", certLen) + String.format("%04X", sendDataLen);
                byte[] buffer = new byte[certLen - sendDataLen];
                System.arraycopy(pbCert, sendDataLen, buffer, 0, certLen - sendDataLen);

                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x16, GPUtils.ConcatArrays(GPUtils.HexStringToByteArray(apduStr), buffer));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(167772161, "SKF_ImportCertificate", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setInfo(0, "SKF_ImportCertificate", "");
            } else {
                ret.setInfo(167772161, "SKF_ImportCertificate", GPUtils.ByteArrayToHexString(resp.getBytes()));
            }
        }
        return ret;
    }


    @Override
    public COMMONDATA ExportCertificate(CONTAINER container, boolean bSignFlag) {
        COMMONDATA ret = new COMMONDATA();

        if (!containerIsOpened(container.getContainerID())) {
            ret.setInfo(0x0A000001, "SKF_ExportCertificate", "container is not opened");
            return ret;
        }

        String typeStr = "02";
        if (bSignFlag) {
            typeStr = "00";
        }

        CommandAPDU apdu = null;
        String respStr = "";
        int offset = 0;
        int respLen = 0;
        int respDataLen = 0;
        do {
            try {
                String apduStr = container.getContainerID() + typeStr + String.format("%04X", offset);
                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x17, GPUtils.HexStringToByteArray(apduStr), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ResponseAPDU resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(167772161, "SKF_ExportCertificate", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                String tempStr = GPUtils.ByteArrayToHexString(resp.getData());
                // A response of two bytes or fewer carries no certificate data and would leave
                // offset unchanged, so it aborts instead of looping again.
                if (tempStr.length() > 2*2) {
                    // 前2字节为证书总长度
                    respLen = Integer.parseInt(tempStr.substring(0, 2*2), 16);
                    // Chunk size in bytes is half the hex length minus the 2-byte length prefix,
                    // e.g. a 252-byte response adds 250 to offset.
                    respDataLen = (tempStr.length() / 2) - 2;
                    offset += respDataLen;
                    respStr += tempStr.substring(4);
                } else {
                    ret.setInfo(167772161, "SKF_ExportCertificate", "return data length error, should more than 2 byte, not " + (tempStr.length()/2));
                    return ret;
                }
            } else {
                ret.setInfo(167772161, "SKF_ExportCertificate", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return ret;
            }
        } while (offset < respLen);
        byte[] bData = GPUtils.convertHexStringToByteArray(respStr);
        ret.setbData(bData);
        ret.setInfo(0, "SKF_ExportCertificate", "");
        return ret;
    }

    @Override
    // 签名长度固定64字节
    public COMMONDATA ECCSignData(CONTAINER container, byte[] pbData) {
        COMMONDATA ret = new COMMONDATA();

        if (!containerIsOpened(container.getContainerID())) {
            ret.setInfo(0x0A000001, "SKF_ECCSignData", "container is not opened");
            return ret;
        }

        CommandAPDU apdu = null;
        try {
            // apdu header
            Integer containerIntValue = Integer.parseInt(container.getContainerID(), 16);
            // Integer division maps container IDs to slots: ID "22" (34) gives 34*2/68+1 = 2,
            // while "00" and "21" (33) both give 1. The "A10" prefix plus one hex digit keeps this
            // field at two bytes only while type stays below 16, that is, for container IDs below
            // 510.
            Integer type = containerIntValue * 2 / 68 + 1;

            String apduStr = "0209" +
                    "A10" + String.format("%X", type) +
                    "0020" +
                    GPUtils.ByteArrayToHexString(pbData);

            // 64 is the expected response length and matches the fixed signature size.
            apdu = new CommandAPDU(0x00, 0xFA, 0x00, 0x00, GPUtils.HexStringToByteArray(apduStr), 64);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(167772161, "SKF_ECCSignData", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            ret.setbData(resp.getData());
            ret.setInfo(0, "SKF_ECCSignData", "");
        } else {
            ret.setInfo(167772161, "SKF_ECCSignData", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    @Override
    public COMMONDATA ECCVerify(DEVICE dev,
                                ECCPUBLICKEYBLOB eccPubKeyBlob, byte[] pbData,
                                ECCSIGNATUREBLOB signature) {
        COMMONDATA ret = new COMMONDATA();

        // Verification runs only on the reader that devObj is connected to, matched by reader
        // name.
        if (!dev.getReader().getName().equals(devObj.getReader().getName())) {
            ret.setInfo(0x0A000001, "SKF_ECCVerify", "device is not connected, please "
                    + "connect " + dev.getReader().getName() + "first.");
            return ret;
        }

        CommandAPDU apdu = null;
        try {
            // 先导入公钥，再验签
            byte[] PIEHeader = GPUtils.HexStringToByteArray("0107B0010040");
            apdu = new CommandAPDU(0x00, 0xCC, 0x00, 0x00,
                    GPUtils.ConcatArrays(PIEHeader, new byte[][]{eccPubKeyBlob.GetPublicKey()}));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The verify command is sent only after the public key import returns 9000, because
        // verification uses that imported key.
        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(167772161, "SKF_ECCVerify", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            apdu = null;
            try {
                String apduStr = "0309" +
                        "B0010040" +
                        GPUtils.ByteArrayToHexString(signature.getSignature()) +
                        "0020" +
                        GPUtils.ByteArrayToHexString(pbData);
                apdu = new CommandAPDU(0x00, 0xFA, 0x00, 0x00, GPUtils.HexStringToByteArray(apduStr));
            } catch (Exception e) {
                e.printStackTrace();
            }

            resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(167772161, "SKF_ECCVerify", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setInfo(0, "SKF_ECCVerify", "");
            } else {
                ret.setInfo(167772161, "SKF_ECCVerify", GPUtils.ByteArrayToHexString(resp.getBytes()));
            }
        } else {
            ret.setInfo(167772161, "SKF_ECCVerify", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    @Override
    // 密钥协商
    public AGREEMENT GenerateAgreementDataWithECC(CONTAINER container, long ulAlgID,
                                                  byte[] IDa){
        AGREEMENT ret = new AGREEMENT();

        if (!containerIsOpened(container.getContainerID())) {
            ret.setInfo(0x0A000001, "SKF_GenerateAgreementDataWithECC", "container is not opened");
            return ret;
        }

        // 仅支持 SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR
        if (ulAlgID != 257L && ulAlgID != 258L
                && ulAlgID != 1025L && ulAlgID != 1026L
                && ulAlgID != 1040L && ulAlgID != 4096L) {
            ret.setInfo(
                    0x0A000001,
                    "SKF_EncryptInit",
                    "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return ret;
        }

        CommandAPDU apdu = null;
        try {
            apdu = new CommandAPDU(0x00, 0xC8, 0x00, 0x00, GPUtils.HexStringToByteArray("0107B002B1020100"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(167772161, "SKF_GenerateAgreementDataWithECC", "null");
            return ret;
        }
        // The second command runs only after the first succeeds. Its response data becomes the
        // temporary public key returned to the caller.
        if (0x9000 == resp.getSW()) {
            try {
                apdu = new CommandAPDU(0x00, 0xCE, 0x01, 0x00, new byte[] {(byte) 0xB0, (byte) 02});
            } catch (Exception e) {
                e.printStackTrace();
            }
            resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(167772161, "SKF_GenerateAgreementDataWithECC", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setAlgoType(ulAlgID);
                ret.setId(IDa);
                // The key IDs are fixed, so each new agreement reuses the same key slots.
                ret.setPublicKeyID("B002");
                ret.setPrivateKeyID("B102");
                ret.setCon(container);
                ECCPUBLICKEYBLOB tempEccPubKeyBlob = new ECCPUBLICKEYBLOB();
                tempEccPubKeyBlob.SetPublicKey(resp.getData());
                ret.setTempECCPubKeyBlob(tempEccPubKeyBlob);

                ret.setInfo(0, "SKF_GenerateAgreementDataWithECC", "");
            } else {
                ret.setInfo(167772161, "SKF_GenerateAgreementDataWithECC", GPUtils.ByteArrayToHexString(resp.getBytes()));
            }
        } else {
            ret.setInfo(167772161, "SKF_GenerateAgreementDataWithECC", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }
}
