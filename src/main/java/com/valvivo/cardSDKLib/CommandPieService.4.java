package com.valvivo.cardSDKLib;
import android.se.omapi.SEService;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;


/**
 * Implements the SKF calls by sending APDUs to the card through processCommandApdu. Results are
 * reported through setInfo, with code 0 only when the card answered 9000.
 */
public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener {
    /**
     * Opens a named container in an application that must already be open. On success the
     * container ID is recorded so later calls pass containerIsOpened.
     */
    @Override
    public CONTAINER OpenContainer(APPLICATION application, String containerName) {
        CommandAPDU commandAPDU = null;
        CONTAINER container = new CONTAINER();

        if (!appIsOpened(application.getApplicationID())) {
            container.setInfo(0x0A000001, "SKF_OpenContainer", "application is not opened");
            return container;
        }

        // The limit counts characters before encoding. A name of exactly 64 is sent as is, and
        // anything shorter is zero-padded to 64 bytes, so the name field always has the same
        // width.
        if (containerName.length() > 64) {
            container.setInfo(0x0A000001, "SKF_OpenContainer", "appName length should be less than 64 bytes" + containerName.length());
            return container;
        }
        byte[] nameData = containerName.getBytes(StandardCharsets.US_ASCII);


        if (containerName.length() < 64)
            nameData = paddingZero(nameData, 64);

        try {


            String cmdHexStr = "1234";


            cmdHexStr += application.getApplicationID() + GPUtils.ByteArrayToHexString(nameData);


            byte[] cmdData = GPUtils.HexStringToByteArray(cmdHexStr);

            commandAPDU = new CommandAPDU(0x00, 0x82, 0x01, 0x14, cmdData, 0x03);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU response = processCommandApdu(commandAPDU);

        if (response == null) {
            container.setInfo(0x0A000001, "SKF_OpenContainer", "null");
            return container;
        }

        if (0x9000 == response.getSW()) {
            String strResp = GPUtils.ByteArrayToHexString(response.getData());
            container.setAppliction(application);
            // The first two response bytes (four hex digits) are the container ID, and the next
            // byte is the container type.
            container.setContainerID(strResp.substring(0, 4));

            byte[] bTmp = GPUtils.HexStringToByteArray(strResp.substring(4));

            container.setConType(bTmp[0]);
            container.setInfo(0, "SKF_OpenContainer OK", strResp);
            addNewContainer(container.getContainerID());

            return container;
        }

        container.setInfo(0x0A000001, "SKF_OpenContainer", GPUtils.ByteArrayToHexString(response.getBytes()));
        return container;
    }


    /**
     * Imports a session key into a free card slot. The slot is marked used only after the card
     * returns 9000, so a failed import does not consume one.
     */
    @Override
    public KEY ImportSessionKey(CONTAINER container, long alogrithmId, CIPHERBLOB encData) {
        CommandAPDU commandAPDU = null;
        KEY key = new KEY();

        if (!containerIsOpened(container.getContainerID())) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey", "container is not opened");
            return key;
        }

        key.setBp(new BLOCKCIPHERPARAM());

        if (alogrithmId != 0x101L && alogrithmId != 0x102L && alogrithmId != 0x401L
                && alogrithmId != 0x402L && alogrithmId != 0x410L && alogrithmId != 0x1000L) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return key;
        }

        int tpe = getKeyType(alogrithmId);
        // An empty string means every slot is taken.
        String keyID = findIdleSessionKeyID();
        if (keyID.equals("")) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return key;
        }

        try {

            String cmdHexStr = "20" + String.format("%02X", tpe);
            cmdHexStr += "C0" + keyID;

            // Derived from the container ID. For example, ID "0044" (68) gives 68*2/68+2 = 4,
            // which is sent as "A104".
            int keidPar = Integer.parseInt(container.getContainerID(), 16);
            keidPar *= 2;

            keidPar /= 68;
            keidPar += 2;

            String strPar = String.format("%X", keidPar);

            cmdHexStr += "A10" + strPar + "00";


            byte[] encKeyData = encData.getKeyCipherData();
            // This is a single length byte, so the cipher data has to stay under 256 bytes.
            cmdHexStr += String.format("%02X", encKeyData.length);

            byte[] cmdData = GPUtils.HexStringToByteArray(cmdHexStr);
            cmdData = GPUtils.ConcatArrays(cmdData, encKeyData);

            commandAPDU = new CommandAPDU(0x00, 0xCC, 0x00, 0x00, cmdData, 0x20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU response = processCommandApdu(commandAPDU);

        if (response == null) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey", "null");
            return key;
        }

        if (0x9000 == response.getSW()) {
            key.setKeyHandle(GPUtils.ByteArrayToHexString(response.getData()));
            key.setContainner(container);
            key.setKEYID(keyID);
            key.setAlgoID(alogrithmId);
            setUsedSessionKeyID(keyID);
            key.setInfo(0, "SKF_ImportSessionKey OK", "")     ;

            return key;
        }

        key.setInfo(0x0A000001, "SKF_ImportSessionKey", GPUtils.ByteArrayToHexString(response.getBytes()));
        return key;
    }

    /**
     * Like ImportSessionKey, but the new key data is unwrapped on the card by an already imported
     * session key. That key's slot and key type are sent along.
     */
    @Override
    public KEY ImportSessionKey2(CONTAINER container, long alogrithmId, byte[] encData, KEY sessionKey) {

        CommandAPDU commandAPDU = null;
        KEY key = new KEY();

        if (!containerIsOpened(container.getContainerID())) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "container is not opened");
            return key;
        }

        key.setBp(new BLOCKCIPHERPARAM());

        if (alogrithmId != 0x101L && alogrithmId != 0x102L && alogrithmId != 0x401L
                && alogrithmId != 0x402L && alogrithmId != 0x410L && alogrithmId != 0x1000L) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return key;
        }


        // The wrapping key must still hold a slot, so a closed handle is refused here.
        if (sessionKey == null || !existSessionKeyID(sessionKey.getKEYID())) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "parameter wrong , sessionkey is not available");
            return key;
        }


        int tpe = getKeyType(alogrithmId);

        int keyIDTpe = getKeyType(sessionKey.getAlgoID());

        String keyID = findIdleSessionKeyID();
        if (keyID.equals("")) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return key;
        }

        try {

            String cmdHexStr = "20" + String.format("%02X", tpe);
            cmdHexStr += "C0" + keyID;

            cmdHexStr += "C0" + sessionKey.getKEYID() + String.format("%02X", keyIDTpe) + "00";


            cmdHexStr += String.format("%02X", encData.length);

            byte[] cmdData = GPUtils.HexStringToByteArray(cmdHexStr);


            if (encData.length != 0x10) {
                key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "parameter wrapedData length should be 0x70, not " + encData.length);
            }

            cmdData = GPUtils.ConcatArrays(cmdData, encData);


            commandAPDU = new CommandAPDU(0x00, 0xCC, 0x00, 0x00, cmdData, 0x20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU response = processCommandApdu(commandAPDU);


        if (response == null) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "null");
            return key;
        }

        if (0x9000 == response.getSW()) {

            key.setKeyHandle(GPUtils.ByteArrayToHexString(response.getData()));
            key.setContainner(container);
            key.setKEYID(keyID);
            key.setAlgoID(alogrithmId);
            setUsedSessionKeyID(keyID);
            key.setInfo(0, "SKF_ImportSessionKey2 OK", "")     ;

            return key;
        } else {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey2", GPUtils.ByteArrayToHexString(response.getBytes()));
            return key;
        }
    }


    /**
     * Closes a key handle. The local slot is released only after the card confirms, so a failed
     * close leaves it marked used.
     */
    @Override
    public COMMONDATA CloseHandle(String keyid) {
        CommandAPDU commandAPDU = null;
        COMMONDATA commondata = new COMMONDATA();

        try {

            String cmdHexStr = "C0" + keyid;


            byte[] data = GPUtils.HexStringToByteArray(cmdHexStr);
            commandAPDU = new CommandAPDU(0x00, 0xE1, 0x00, 0x00, data, 0x00);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        ResponseAPDU response = processCommandApdu(commandAPDU);

        if (response == null) {
            commondata.setInfo(0x0A000001, "SKF_CloseHandle", "null");
            return commondata;
        }

        if (0x9000 == response.getSW()) {

            if (!clearUsedSessionKeyID(keyid)) {
                commondata.setInfo(0x0A000001, "SKF_CloseHandle", "KEY ID not existed");
            }

            commondata.setInfo(0, "SKF_CloseHandle OK", "");
            return commondata;
        } else {
            commondata.setInfo(0x0A000001, "SKF_CloseHandle", GPUtils.ByteArrayToHexString(response.getBytes()));
            return commondata;
        }
    }


    /**
     * Sends a raw APDU given as a hex string. Only the status word decides success, and the full
     * response is returned in the info text.
     */
    @Override
    public COMMONDATA Transmit(DEVICE dev, String sendData) {
        CommandAPDU commandAPDU = null;
        COMMONDATA commondata = new COMMONDATA();


        // Two hex characters make one byte, and the command needs the four header bytes plus at
        // least one more.
        if (sendData.length() % 2 != 0) {
            commondata.setInfo(0x0A000001, "SKF_Transmit", "parameter wrong , command = " + sendData + ", length should be even");
            return commondata;
        }

        if (sendData.length() < 10) {
            commondata.setInfo(0x0A000001, "SKF_Transmit", "parameter wrong , command = " + sendData + ", length should be more than 10");
            return commondata;
        }


        String sCla;
        String sIns;
        String sP1;
        String sP2;

        sCla = sendData.substring(0, 2);
        sIns = sendData.substring(2, 4);
        sP1 = sendData.substring(4, 6);
        sP2 = sendData.substring(6, 8);

        int cla = Integer.parseInt(sCla, 16);
        int ins = Integer.parseInt(sIns, 16);
        int p1 = Integer.parseInt(sP1, 16);
        int p2 = Integer.parseInt(sP2, 16);

        try {


            // Exactly five bytes means a header plus Le, with no data.
            if (sendData.length() == 10) {
                String sLe = sendData.substring(8, 10);
                int le = Integer.parseInt(sLe, 16);

                commandAPDU = new CommandAPDU(cla, ins, p1, p2, le);

            } else {
                String sTmp = sendData.substring(8, 10);
                int sendPec = Integer.parseInt(sTmp, 16);

                // With n bytes in total, the fifth byte (Lc) must be n-5 (data only) or n-6 (data
                // plus Le). For example, "00A40400023F00" is 7 bytes with Lc 2, so it is sent
                // without Le.
                if (sendData.length() / 2 - 6 <= sendPec && sendData.length() / 2 - 5 >= sendPec) {
                    sTmp = sendData.substring(10, 10 + sendPec * 2);

                    String sLen = sendData.substring(8, 10);


                    // one trailing byte after the data is the Le
                    if (sendData.length() / 2 - 6 == sendPec) {
                        sLen = sendData.substring(10 + sendPec * 2);

                        int lc = Integer.parseInt(sLen, 16);


                        commandAPDU = new CommandAPDU(cla, ins, p1, p2, GPUtils.HexStringToByteArray(sTmp), lc);
                    } else {
                        commandAPDU = new CommandAPDU(cla, ins, p1, p2, GPUtils.HexStringToByteArray(sTmp));
                    }
                } else {
                    commondata.setInfo(0x0A000001, "SKF_Transmit", "lc wrong , data length = " + sendData.length() / 2 + "lc = " + sTmp);
                    return commondata;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU response = processCommandApdu(commandAPDU);

        if (response == null) {
            commondata.setInfo(0x0A000001, "SKF_Transmit", "sending = " + sendData);
            return commondata;
        }


        if (0x9000 == response.getSW()) {
            commondata.setInfo(0, "SKF_Transmit OK", "sending = " + sendData + "\n response = " + GPUtils.ByteArrayToHexString(response.getBytes()));
            return commondata;
        } else {
            commondata.setInfo(0x0A000001, "SKF_Transmit", "sending = " + sendData + "\n response = " + GPUtils.ByteArrayToHexString(response.getBytes()));
            return commondata;
        }
    }

    /**
     * Ciphertext carried between calls; Decrypt reads these bytes before encData. The 240-byte
     * size matches the chunk that Decrypt sends per APDU.
     */
    byte[] dataCacheDec = new byte[240];

    int dataCacheDecLen = 0;

    byte[] dataCacheEnc = new byte[256];

    int dataCacheEncLen = 0;

    /**
     * Starts a decryption by resetting all three key states and both caches, so no earlier partial
     * stream mixes into the new one. It then sends INS F8 with P1 01.
     */
    @Override
    public COMMONDATA DecryptInit(KEY sesskey, BLOCKCIPHERPARAM decryptParam) {


        CommandAPDU commandAPDU = null;
        COMMONDATA commondata = new COMMONDATA();


        if (sesskey.getBp() == null) {
            commondata.setInfo(0x0A000001, "SKF_DecryptInit", "bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return commondata;
        }

        if (sesskey == null || !existSessionKeyID(sesskey.getKEYID())) {
            commondata.setInfo(0x0A000001, "SKF_DecryptInit", "parameter wrong , sessionkey is not available");
            return commondata;
        }

        sesskey.setDecState(0);
        sesskey.setEncState(0);
        sesskey.setMacState(0);
        this.dataCacheDecLen = 0;
        this.dataCacheEncLen = 0;

        Arrays.fill(dataCacheDec, (byte) 0);
        Arrays.fill(dataCacheEnc, (byte) 0);

        long ALGID = sesskey.getAlgoID();


        if (ALGID != 0x101L && ALGID != 0x102L && ALGID != 0x401L
                && ALGID != 0x402L && ALGID != 0x410L && ALGID != 0x1000L) {
            commondata.setInfo(0x0A000001, "SKF_DecryptInit", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return commondata;

        }

        try {

            String cmdHexStr = "01";

            // The byte after "01" selects the card mode: 6 for 0x101, 8 for 0x401, 7 for 0x102, 9
            // for 0x402 and 0x410, and 12 for 0x1000.
            if (ALGID == 0x101L || ALGID == 0x401L) {
                int padding = 6;
                if (ALGID == 0x101L)
                    padding = 6;
                else if (ALGID == 0x401L)
                    padding = 8;

                cmdHexStr += String.format("%02X", padding);

                cmdHexStr += "C0" + sesskey.getKEYID();
            } else if (ALGID == 0x102L || ALGID == 0x410L || ALGID == 0x402L) {
                int padding = 9;
                if (ALGID == 0x102L)
                    padding = 7;

                // These modes need a 16-byte IV, given as 32 hex characters.
                if (decryptParam.IVLen != 16L || decryptParam.getIV().length() != 32) {
                    commondata.setInfo(0x0A000001, "SKF_DecryptInit", "decryptParam  cbc mode IVLen should be 16 byte");
                    return commondata;
                }

                cmdHexStr += String.format("%02X", padding);
                cmdHexStr += sesskey.getKEYID() + "00" + "10" + decryptParam.IV;
            } else if (ALGID == 0x1000L) {
                cmdHexStr += String.format("%02X", 12);
                cmdHexStr += "C0" + sesskey.getKEYID();
            } else {
                commondata.setInfo(0x0A000001, "SKF_DecryptInit", "decryptParam  IVLen wrong , should be 0/16");
                return commondata;
            }


            byte[] cmdData = GPUtils.HexStringToByteArray(cmdHexStr);
            commandAPDU = new CommandAPDU(0x00, 0xF8, 0x01, 0x00, cmdData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU response = processCommandApdu(commandAPDU);


        if (response == null) {
            commondata.setInfo(0x0A000001, "SKF_DecryptInit", "null");
            return commondata;
        }

        if (0x9000 == response.getSW()) {
            String strResp = GPUtils.ByteArrayToHexString(response.getData());

            sesskey.setDecState(1);

            // Copied only on success. Decrypt reads it to decide whether to strip padding.
            sesskey.bp.PaddingType = decryptParam.PaddingType;

            commondata.setInfo(0, "SKF_DecryptInit OK", strResp);
            return commondata;
        }

        commondata.setInfo(0x0A000001, "SKF_DecryptInit", GPUtils.ByteArrayToHexString(response.getBytes()));
        return commondata;

    }

    boolean decryptFinalCalled = false;

    @Override
    public COMMONDATA Decrypt(KEY sesskey, byte[] encData) {

        CommandAPDU commandAPDU = null;
        ResponseAPDU response = null;
        COMMONDATA commondata = new COMMONDATA();

        // Requires a prior successful DecryptInit. The state is cleared below, so a second Decrypt
        // needs a new init.
        if (sesskey.getDecState() != 1 && decryptFinalCalled == false) {
            commondata.setInfo(0x0A000001, "SKF_Decrypt", "please execute SKF_DecryptInit first");
            return commondata;
        }

        if (sesskey == null || !existSessionKeyID(sesskey.getKEYID())) {
            commondata.setInfo(0x0A000001, "SKF_Decrypt", "parameter wrong , sessionkey is not available");
            return commondata;
        }

        sesskey.setDecState(0);
        decryptFinalCalled = false;


        if (sesskey.getBp() == null) {
            commondata.setInfo(0x0A000001, "SKF_Decrypt", "bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return commondata;
        }

        long ALGID = sesskey.getAlgoID();


        if (ALGID != 0x101L && ALGID != 0x102L && ALGID != 0x401L
                && ALGID != 0x402L && ALGID != 0x410L && ALGID != 0x1000L) {
            commondata.setInfo(0x0A000001, "SKF_Decrypt", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return commondata;
        }

        // Cached bytes come first, then encData. Full 240-byte chunks go out with P1 02 and the
        // remainder with P1 03. When the total is an exact multiple of 240, one full chunk is held
        // back for the final command. For example, 500 bytes gives two updates of 240 and a final
        // of 20, while 480 bytes gives one update and a final of 240.
        int dataLen = this.dataCacheDecLen + encData.length;

        int round = dataLen / 240;

        if (dataLen % 240 == 0) // 刚好整除，
        {
            round -= 1; // 留于最后处理
        }


        byte[] data = new byte[240];

        int begpos = 0;

        String sResp = "";
        // For a total of 0, round is -1 and the loop is skipped, so only the final command is
        // sent, with empty data.
        for (int i = 0; i < round; i++) {
            try {
                int ebgpos = begpos + 240;

                // 首先完全由dataCache中的数据组成
                if (ebgpos <= this.dataCacheDecLen) {
                    System.arraycopy(dataCacheDec, begpos, data, 0, 240);
                } else if (begpos < this.dataCacheDecLen) {// 部分数据仍然取自于dataCache，另外的数据取自于encData
                    System.arraycopy(dataCacheDec, begpos, data, 0, this.dataCacheDecLen - begpos);
                    System.arraycopy(encData, 0, data, dataCacheDecLen - begpos, ebgpos - this.dataCacheDecLen);
                } else// 完全的数据取自于encData
                {
                    System.arraycopy(encData, begpos - this.dataCacheDecLen, data, 0, 240);
                }

                commandAPDU = new CommandAPDU(0x00, 0xF8, 0x02, 0x00, data, 0x00);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Any update failure clears the decrypt state, so the stream has to be started again
            // with DecryptInit.
            response = processCommandApdu(commandAPDU);

            if (response == null) {
                commondata.setInfo(0x0A000001, "SKF_DecryptUpdate", "null");
                sesskey.setDecState(0);
                return commondata;
            }

            if (0x9000 == response.getSW()) {

                sResp += GPUtils.ByteArrayToHexString(response.getData());
            } else {
                commondata.setInfo(0x0A000001, "SKF_DecryptUpdate", GPUtils.ByteArrayToHexString(response.getBytes()));
                sesskey.setDecState(0);
                return commondata;
            }

            begpos += 240;
        }


        // Whatever remains after the full chunks, from 1 to 240 bytes unless the total is 0.
        dataLen = dataLen - begpos;

        data = new byte[dataLen];

        try {

            if (begpos >= this.dataCacheDecLen) { // 完全的数据取自于encData
                System.arraycopy(encData, begpos - this.dataCacheDecLen, data, 0, dataLen);
            } else// 部分数据仍然取自于dataCache，另外的数据取自于encData
            {
                System.arraycopy(dataCacheDec, begpos, data, 0, this.dataCacheDecLen - begpos);
                System.arraycopy(encData, 0, data, dataCacheDecLen - begpos, dataLen + begpos - this.dataCacheDecLen);
            }

            commandAPDU = new CommandAPDU(0x00, 0xF8, 0x03, 0x00, data, 0x00);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        response = processCommandApdu(commandAPDU);

        if (response == null) {
            commondata.setInfo(0x0A000001, "SKF_Decrypt", "null");
            return commondata;
        }

        if (0x9000 != response.getSW()) {
            commondata.setInfo(0x0A000001, "SKF_Decrypt", GPUtils.ByteArrayToHexString(response.getBytes()));
            return commondata;
        }

        String strResp = GPUtils.ByteArrayToHexString(response.getData());

        int cnt = 0;
        // Padding is checked only on the final response. The last byte gives the count (at most
        // 16), and the preceding count-1 bytes must equal it. For example, a tail of 03 03 03
        // strips three bytes.
        if (sesskey.getBp().getPaddingType() != 0L) {
            byte[] bTmp = response.getData();
            cnt = bTmp[bTmp.length - 1] & 0xff;
            if (cnt > 16) {
                commondata.setInfo(0x0A000001, "SKF_Decrypt padding length error", strResp);
                return commondata;
            }

            for (int i = 1; i < cnt; i++) {
                if (bTmp[bTmp.length - 1 - i] != bTmp[bTmp.length - 1]) {
                    commondata.setInfo(0x0A000001, "SKF_Decrypt padding data format error", strResp);
                    return commondata;
                }
            }
            bTmp = Arrays.copyOf(bTmp, bTmp.length - cnt);
            sResp += GPUtils.ByteArrayToHexString(bTmp);
        } else {
            sResp += strResp;
        }


        commondata.setInfo(0, "SKF_Decrypt OK", "");

        // The update outputs and the final output are joined as hex and converted to bytes once.
        commondata.setbData(GPUtils.convertHexStringToByteArray(sResp));

        return commondata;
    }

}
