package com.valvivo.cardSDKLib;
import android.se.omapi.SEService;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Each method builds APDUs for one SKF-style call and reports through setInfo: code 0 on success,
 * or 0x0A000001 on failure with the card's response in hex when there is one. 0x9000 is the only
 * status treated as success.
 */
public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener {
    private DEVICE devObj = null;

    /**
     * Holds pending ciphertext for DecryptUpdate. The cache belongs to this object, not to the
     * session key, and only its first dataCacheDecLen bytes are meaningful.
     */
    byte[] dataCacheDec = new byte[240];
    int dataCacheDecLen = 0;

    @Override
    public FILEATTRIBUTE GetFileInfo(APPLICATION app, String fileName) {
        FILEATTRIBUTE fileAttributeObj = new FILEATTRIBUTE();
        
        if (appIsOpened(app.getApplicationID()) == false) {
            fileAttributeObj.setInfo(0x0A000001, "SKF_GetFileInfo", "application is not opened");
            return fileAttributeObj;
        }
        if (fileName.length() > 64) {
            fileAttributeObj.setInfo(0x0A000001, "SKF_GetFileInfo", "parameter filename length should less than 32 bytes");
            return fileAttributeObj;
        }

        byte[] baFileName = fileName.getBytes(StandardCharsets.US_ASCII);
        //补全为32字节
        if (fileName.length() < 32) baFileName = paddingZero(baFileName, 32);

        String command = null;
        CommandAPDU commandObj = null;
        try {
            // The body is the application ID in hex followed by the name bytes.
            command = app.getApplicationID() + GPUtils.ByteArrayToHexString(baFileName);
            byte[] commandLe = GPUtils.HexStringToByteArray(command);
            commandObj = new CommandAPDU(0x00, 0x82, 0x01, 0x04, commandLe, 12);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            fileAttributeObj.setInfo(0x0A000001, "SKF_GetFileInfo", "null");
            return fileAttributeObj;
        }
        if (0x9000 == responseObj.getSW()) {
            // Data is expected as three 4-byte big-endian fields: file size, read rights and write
            // rights. Fewer than 12 bytes makes substring throw.
            String s = GPUtils.ByteArrayToHexString(responseObj.getData());
            fileAttributeObj.setFileName(fileName);
            fileAttributeObj.setFileSize(Long.valueOf(s.substring(0, 8), 16));
            fileAttributeObj.setReadRights(Long.valueOf(s.substring(8, 16), 16));
            fileAttributeObj.setWriteRights(Long.valueOf(s.substring(16, 24), 16));
            fileAttributeObj.setInfo(0, "SKF_GetFileInfo OK", s);
        } else {
            fileAttributeObj.setInfo(0x0A000001, "SKF_GetFileInfo", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
        }
        return fileAttributeObj;
    }

    @Override
    public COMMONDATA EnumContainer(APPLICATION app) {
        COMMONDATA commonData = new COMMONDATA();
        if (appIsOpened(app.getApplicationID()) == false) {
            commonData.setInfo(0x0A000001, "SKF_EnumContainer", "application is not opened");
            return commonData;
        }

        String command = null;
        CommandAPDU commandObj = null;
        try {
            String pwd = "1234";
            String appID = app.getApplicationID();
            // Both parts are hex text, so the body starts with the bytes 12 34 followed by the
            // application ID.
            command = pwd + appID;
            byte[] commandLe = GPUtils.HexStringToByteArray(command);
            commandObj = new CommandAPDU(0x00, 0x82, 0x01, 0x13, commandLe, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            commonData.setInfo(0x0A000001, "SKF_EnumContainer", "null");
            return commonData;
        }

        if (0x9000 == responseObj.getSW()) {
            // container names are zero-terminated; join them with newlines
            byte[] daDataEvent = responseObj.getData();
            int last = 0;
            String containerList = "";
            // Bytes after the last zero are dropped, and newlines go only between names. For
            // example, "A\0B\0" gives "A\nB", and empty data gives "".
            for (int i = 0; i < daDataEvent.length; i++) {
                if (daDataEvent[i] == 0) {
                    byte[] da = Arrays.copyOfRange(daDataEvent, last, i);
                    last = i + 1;
                    containerList += new String(da, StandardCharsets.US_ASCII);
                    if (i != daDataEvent.length - 1) containerList += "\n";
                }
            }
            commonData.setInfo(0, "SKF_EnumContainer", containerList);
        } else {
            commonData.setInfo(0x0A000001, "SKF_EnumContainer", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
        }
        return commonData;
    }

    @Override
    public ECCPUBLICKEYBLOB GenECCKeyPair(CONTAINER container, long algID) {
        ECCPUBLICKEYBLOB eccpubkeyblobObj = new ECCPUBLICKEYBLOB();

        if (containerIsOpened(container.getContainerID()) == false) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", "container is not opened");
            return eccpubkeyblobObj;
        }
        if (algID != 131584L) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", "parameter wrong , only support SGD_SM2_1 algorithm");
            return eccpubkeyblobObj;
        }

        // Container IDs are parsed as hex.
        int index = Integer.parseInt(container.getContainerID(), 16);
        // This is the key file number for the container. Hex index 0 gives ID 1 (A001), and 44 hex
        // (68) gives 3 (A003). "A00" + ID forms a two-byte ID only while ID is one hex digit, that
        // is, index below 510.
        String ID = String.format("%X", index * 2 / 68 + 1);

        String command = null;
        CommandAPDU commandObj = null;
        try {
            String foldFCI = "0107";
            String creat123Document = "A00" + ID;
            // For ID 3 the resulting body is 01 07 A0 03 A1 03 01 00.
            String kfaParms = "A10" + ID + "0100";
            command = foldFCI + creat123Document + kfaParms;
            byte[] commandLe = GPUtils.HexStringToByteArray(command);
            commandObj = new CommandAPDU(0x00, 0xC8, 0x00, 0x00, commandLe);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", "null");
            return eccpubkeyblobObj;
        }
        if (0x9000 != responseObj.getSW()) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
            return eccpubkeyblobObj;
        }

        try {
            //NOTE 1:公钥
            String creatKFAsysPubKey = "A00" + ID;
            commandObj = new CommandAPDU(0x00, 0xCE, 0x01, 0x00, GPUtils.HexStringToByteArray(creatKFAsysPubKey), 64);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", "null");
            return eccpubkeyblobObj;
        }
        if (0x9000 != responseObj.getSW()) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
            return eccpubkeyblobObj;
        }

        // The 64 data bytes are X then Y, 32 bytes each.
        byte[] key = responseObj.getData();
        eccpubkeyblobObj.setXCoordinate(Arrays.copyOf(key, 32));
        eccpubkeyblobObj.setYCoordinate(Arrays.copyOfRange(key, 32, 64));
        eccpubkeyblobObj.setBitLen(256);
        eccpubkeyblobObj.setInfo(0, "SKF_GenECCKeyPair OK", "");

        return eccpubkeyblobObj;
    }

    @Override
    public COMMONDATA ImportECCKeyPair(CONTAINER container, ENVELOPEDKEYBLOB envelopedKeyBlob) {
        COMMONDATA commondataObj = new COMMONDATA();

        if (containerIsOpened(container.getContainerID()) == false) {
            commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "container is not opened");
            return commondataObj;
        }
        long symmAlgID = envelopedKeyBlob.getUlSymmAlgID();
        if (symmAlgID != 257L && symmAlgID != 1025L && symmAlgID != 4096L) {
            commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "parameter envelopedKeyBlob should be SGD_SM1_ECB/SGD_XOR, not" + envelopedKeyBlob.getUlSymmAlgID());
            return commondataObj;
        }
        CommandAPDU commandObj = null;
        try {
            int index = Integer.parseInt(container.getContainerID(), 16) / 68;

            byte[] key = envelopedKeyBlob.getECCCipherBlob().getKeyCipherData();
            int len = key.length;
            // The body is laid out as 0x22, the algorithm code, two A1 key file IDs, a two-byte
            // length and the key cipher, then 0x0020 and 32 bytes of encrypted private key. 34 + 8
            // + len is exactly 10 + len + 32.
            byte[] MSE_Body = new byte[34 + 8 + len];

            MSE_Body[0] = 0x22;
            if (symmAlgID == 257L) {
                MSE_Body[1] = 0x02;
            } else if (symmAlgID == 1025L) {
                MSE_Body[1] = 0x03;
            } else if (symmAlgID == 4096L) {
                MSE_Body[1] = 0x09;
            } else {
                commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "parameter envelopedKeyBlob should be SGD_SM1_ECB/SGD_XOR, not" + envelopedKeyBlob.getUlSymmAlgID());
                return commondataObj;
            }

            MSE_Body[2] = (byte) 0xA1;
            // Key file IDs follow the container position k = containerID / 68, and the bytes are
            // 2k+2 and 2k+1. For example, containerID 44 hex (68) gives A1 04 and A1 03.
            MSE_Body[3] = (byte) (2 * index + 2);
            MSE_Body[4] = (byte) 0xA1;
            MSE_Body[5] = (byte) (2 * index + 1);
            MSE_Body[6] = 0x00;
            // Only the low byte of the cipher length is written, so the key cipher must be at most
            // 255 bytes for this field to match it.
            MSE_Body[7] = (byte) len;
            //copy keyCipher
            System.arraycopy(key, 0, MSE_Body, 8, len);

            MSE_Body[8 + len] = 0x00;
            MSE_Body[9 + len] = 0x20;
            //copy keyEnc
            System.arraycopy(envelopedKeyBlob.getCbEncryptedPriKey(), 0, MSE_Body, 10 + len, 32);

            commandObj = new CommandAPDU(0x00, 0xCC, 0x00, 0x00, MSE_Body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "null");
            return commondataObj;
        }

        if (0x9000 == responseObj.getSW()) {
            commondataObj.setInfo(0, "SKF_ImportECCKeyPair OK", "");
        } else {
            commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
        }
        return commondataObj;
    }

    @Override
    public CIPHERBLOB ExtECCEncrypt(DEVICE devObj, ECCPUBLICKEYBLOB eCCPubKeyBlob, byte[] plainText) {
        CIPHERBLOB cipherblobObj = new CIPHERBLOB();

        if (devObj.getReader().getName().equals(this.devObj.getReader().getName()) == false) {
            cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "device is not connected, please connect " + devObj.getReader().getName() + "first.");
            return cipherblobObj;
        }
        if (eCCPubKeyBlob.getXCoordinate() == null || eCCPubKeyBlob.getYCoordinate() == null) {
            cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "parameter eCCPubKeyBlob is not connected, please connect " + devObj + "first.");
            return cipherblobObj;
        }

        CommandAPDU commandObj = null;
        try {
            byte[] Publickey = eCCPubKeyBlob.GetPublicKey();
            // 0x0040 is the 64-byte length of the X||Y public key appended after this header.
            byte[] CommandFirst = GPUtils.HexStringToByteArray("0107B0010040");

            byte[] commandLe = GPUtils.ConcatArrays(CommandFirst, Publickey);

            commandObj = new CommandAPDU(0x00, 0xCC, 0x00, 0x00, commandLe);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "null");
            return cipherblobObj;
        }
        if (0x9000 != responseObj.getSW()) {
            cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
            return cipherblobObj;
        }

        //数据量小，可一次性发送
        if (plainText.length <= 244) {
            // The length goes out as two bytes big-endian, so only plaintexts up to 0xFFFF bytes
            // fit this field.
            String plainTextLenHex = String.format("%04X", plainText.length);
            try {
                commandObj = new CommandAPDU(0x00, 0xFA, 0x00, 0x00, GPUtils.ConcatArrays(GPUtils.HexStringToByteArray(("0007B001" + plainTextLenHex)), plainText), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ResponseAPDU respObj = processCommandApdu(commandObj);
            if (respObj == null) {
                cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "null");
                return cipherblobObj;
            }

            if (0x9000 == respObj.getSW()) {
                cipherblobObj.setKeyCipherData(respObj.getData(), 32);
                cipherblobObj.setCipherLen(plainText.length);
                cipherblobObj.setInfo(0, "SKF_ExtECCEncrypt OK", "");
            } else {
                cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", GPUtils.ByteArrayToHexString(respObj.getBytes()));
            }
        }
        //数据量大，需分包发送
        else {
            // Middle chunks are 244 bytes and the final P1=03 chunk always gets 1 to 244 bytes.
            // For example, 600 bytes give number 2 and a 112-byte tail; 488 bytes give number 1
            // and a 244-byte tail.
            int number = (int) (plainText.length / 244); //分几次
            if (plainText.length % 244 == 0) number -= 1;

            String plainTextLenHex = String.format("%04X", plainText.length);
            try {
                // This is a multi-part sequence: P1=01 announces the total length, P1=02 sends
                // each middle chunk, and P1=03 sends the last chunk and returns the result. A
                // failing step ends the call with the card's status bytes.
                commandObj = new CommandAPDU(0x00, 0xFA, 0x01, 0x00, GPUtils.HexStringToByteArray(("0107B001" + plainTextLenHex)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ResponseAPDU respObj = processCommandApdu(commandObj);
            if (respObj == null) {
                cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "null");
                return cipherblobObj;
            }
            if (0x9000 != respObj.getSW()) {
                cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", GPUtils.ByteArrayToHexString(respObj.getBytes()));
                return cipherblobObj;
            }

            for (int i = 0; i < number; i++) {
                try {
                    byte[] toSend = Arrays.copyOfRange(plainText, i * 244, (i + 1) * 244);
                    commandObj = new CommandAPDU(0x00, 0xFA, 0x02, 0x00, toSend);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                ResponseAPDU respObjTemp = processCommandApdu(commandObj);
                if (respObjTemp == null) {
                    cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "null");
                    return cipherblobObj;
                }
                if (0x9000 != respObjTemp.getSW()) {
                    cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", GPUtils.ByteArrayToHexString(respObjTemp.getBytes()));
                    return cipherblobObj;
                }
            }

            try {
                byte[] toSend = Arrays.copyOfRange(plainText, number * 244, plainText.length);
                commandObj = new CommandAPDU(0x00, 0xFA, 0x03, 0x00, toSend, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            respObj = processCommandApdu(commandObj);
            if (respObj == null) {
                cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", "null");
                return cipherblobObj;
            }
            if (0x9000 == respObj.getSW()) {
                cipherblobObj.setKeyCipherData(respObj.getData(), 32);
                cipherblobObj.setCipherLen(plainText.length);
                cipherblobObj.setInfo(0, "SKF_ExtECCEncrypt OK", "");
            } else {
                cipherblobObj.setInfo(0x0A000001, "SKF_ExtECCEncrypt", GPUtils.ByteArrayToHexString(respObj.getBytes()));
                return cipherblobObj;
            }
        }
        return cipherblobObj;
    }

    @Override
    public ECCPUBLICKEYBLOB ExportPublicKey(CONTAINER container, boolean bSignFlag) {
        ECCPUBLICKEYBLOB eccpubkeyblobObj = new ECCPUBLICKEYBLOB();
        if (containerIsOpened(container.getContainerID()) == false) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_ExportPublicKey", "container is not opened");
            return eccpubkeyblobObj;
        }
        CommandAPDU commandObj = null;
        try {
            byte[] commandLe = new byte[2];
            commandLe[0] = (byte) 0xA0;
            int index = Integer.parseInt(container.containerID, 16);
            // The key file is A0 nn, with nn = 2*(index/68) + 1 for the signing key and +2
            // otherwise; index 136 gives A005 or A006. This matches the ID GenECCKeyPair uses when
            // index is a multiple of 68.
            int idpro = index / 68 * 2;
            if (bSignFlag) idpro += 0x01;
            else idpro += 0x02;
            commandLe[1] = (byte) idpro;
            commandObj = new CommandAPDU(0x00, 0xCE, 0x01, 0x00, commandLe, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ResponseAPDU responseObj = processCommandApdu(commandObj);
        if (responseObj == null) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_ExportPublicKey", "null");
            return eccpubkeyblobObj;
        }
        if (0x9000 == responseObj.getSW()) {
            // A 9000 status with no data means the key file holds no key, and it is reported with
            // its own code 0x0A00001B.
            if (responseObj.getData().length == 0) {
                eccpubkeyblobObj.setInfo(0x0A00001B, "SKF_ExportPublicKey", "key is not founded");
            } else {
                eccpubkeyblobObj.SetPublicKey(responseObj.getData());
                eccpubkeyblobObj.setInfo(0, "SKF_ExportPublicKey OK", "");
            }
        } else {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_ExportPublicKey", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
        }
        return eccpubkeyblobObj;
    }

    @Override
    public COMMONDATA DecryptUpdate(KEY sessionKey, byte[] pbEncryptedData) {
        COMMONDATA commonData = new COMMONDATA();
        // Only states 1 and 2 may continue. Every failure below resets the state to 0 except an
        // unknown session key ID.
        if (sessionKey.getDecState() != 1 && sessionKey.getDecState() != 2) {
            sessionKey.setDecState(0);
            commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", "please execute SKF_DecryptInit first");
            return commonData;
        }
        if (sessionKey.getBp() == null) {
            sessionKey.setDecState(0);
            commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", "bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return commonData;
        }
        if (sessionKey == null || existSessionKeyID(sessionKey.getKEYID()) == false) {
            commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", "parameter wrong , sessionkey is not available");
            return commonData;
        }
        long algID = sessionKey.getAlgoID();
        if (algID != 257L && algID != 258L && algID != 1025L && algID != 1026L && algID != 1040L
                && algID != 4096L) {
            sessionKey.setDecState(0);
            commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return commonData;
        }

        // data that does not fill a full 240-byte block stays cached for the next call
        int len = dataCacheDecLen + pbEncryptedData.length;
        // Exactly 240 bytes also stay cached rather than being sent. After any successful call the
        // cache holds 0 to 240 bytes, and nothing is returned until more data arrives.
        if (len <= 240) {
            System.arraycopy(pbEncryptedData, 0, dataCacheDec, dataCacheDecLen, pbEncryptedData.length);
            dataCacheDecLen += pbEncryptedData.length;
            commonData.setbData(new byte[0]);
            sessionKey.setDecState(2);
            commonData.setInfo(0, "SKF_DecryptUpdate", "");
            return commonData;
        }

        // Each full 240-byte block of cached plus new data goes to the card as one command. For
        // example, 100 cached bytes and 500 new bytes give len 600, cnt 2, and 120 bytes left
        // over.
        int cnt = (int) (len / 240);
        int index = 0;
        CommandAPDU commandObj = null;
        byte[] sm1_ecb_encrypt_data = new byte[240];
        String encryptedDataHex = "";
        for (int i = 0; i < cnt; i++) {
            try {
                // The cache never holds more than 240 bytes and index advances by 240, so only the
                // first block can straddle cache and input. In the example above, block 0 is 100
                // cached bytes plus input[0..140) and block 1 is input[140..380).
                if (index + 240 <= dataCacheDecLen) {
                    System.arraycopy(dataCacheDec, index, sm1_ecb_encrypt_data, 0, 240);
                } else if (index < dataCacheDecLen) {
                    System.arraycopy(dataCacheDec, index, sm1_ecb_encrypt_data, 0, dataCacheDecLen - index);
                    System.arraycopy(pbEncryptedData, 0, sm1_ecb_encrypt_data, dataCacheDecLen - index, index + 240 - dataCacheDecLen);
                } else {
                    System.arraycopy(pbEncryptedData, index - dataCacheDecLen, sm1_ecb_encrypt_data, 0, 240);
                }
                commandObj = new CommandAPDU(0x00, 0xF8, 0x02, 0x00, sm1_ecb_encrypt_data, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ResponseAPDU responseObj = processCommandApdu(commandObj);
            if (responseObj == null) {
                commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", "null");
                sessionKey.setDecState(0);
                return commonData;
            }
            if (0x9000 == responseObj.getSW()) {
                encryptedDataHex += GPUtils.ByteArrayToHexString(responseObj.getData());
                index += 240;
            } else {
                commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
                sessionKey.setDecState(0);
                return commonData;
            }
        }
        // The output is the decrypted blocks in the order they were sent.
        commonData.setbData(GPUtils.convertHexStringToByteArray(encryptedDataHex));
        //将剩余的数据缓存
        byte[] dataCacheDecTmp = new byte[240];
        if (index < dataCacheDecLen) {
            System.arraycopy(dataCacheDec, index, dataCacheDecTmp, 0, dataCacheDecLen - index);
            System.arraycopy(pbEncryptedData, 0, dataCacheDecTmp, dataCacheDecLen - index, (int) (len - dataCacheDecLen));
        } else {
            // After the loop index is at least 240, so it is never below the cached length. The
            // tail starts at index - dataCacheDecLen in the input, which is input[380..500) in the
            // example.
            System.arraycopy(pbEncryptedData, index - dataCacheDecLen, dataCacheDecTmp, 0, (int) (len - index));
        }
        Arrays.fill(dataCacheDec, (byte) 0);
        dataCacheDecLen = (int) (len - index);
        System.arraycopy(dataCacheDecTmp, 0, dataCacheDec, 0, dataCacheDecLen);

        commonData.setInfo(0, "SKF_DecryptUpdate OK", "");
        sessionKey.setDecState(2);
        return commonData;
    }
}
