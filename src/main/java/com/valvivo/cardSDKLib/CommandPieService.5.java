package com.valvivo.cardSDKLib;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Card session service over OMAPI. Each operation is sent as an APDU, and only status 0x9000
 * counts as success.
 */
public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener
{
    private  DEVICE devObj = null;
    /**
     * Carry-over buffers for bytes held between calls. EncryptInit resets them, and Encrypt reads
     * dataCacheEnc up to dataCacheEncLen.
     */
    byte [] dataCacheDec = new byte[240];
    int dataCacheDecLen=0;

    byte [] dataCacheEnc=new byte[256];
    int dataCacheEncLen=0;

    /**
     * These flags let Encrypt run while encState is not 1. Encrypt clears all of them on entry.
     */
    boolean macCalled = false;
    boolean encryptFinalCalled = false;
    boolean macFinalCalled = false;
    boolean MacUpdateCalled = false;

    @Override
    public COMMONDATA EncryptInit(KEY key, BLOCKCIPHERPARAM encryptParam) {
        COMMONDATA result = new COMMONDATA();
        if (null == key.getBp() )
        {
            result.setInfo(167772161,"SKF_EncryptInit","bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        if ((null == key) || (!existSessionKeyID(key.getKEYID())))
        {
            result.setInfo(167772161,"SKF_EncryptInit","parameter wrong , sessionkey is not available");
            return result;
        }

        // All key states and both caches are cleared before validation. A failed init therefore
        // leaves the key unable to encrypt or MAC.
        key.setDecState(0);
        key.setEncState(0);
        key.setMacState(0);

        dataCacheDecLen = 0;
        dataCacheEncLen = 0;
        Arrays.fill(dataCacheDec,(byte)0);
        Arrays.fill(dataCacheEnc,(byte)0);

        //check input params
        long AlgID = key.getAlgoID();
        if(AlgID != 257L && AlgID != 258L &&
                AlgID != 1025L && AlgID != 1026L &&
                AlgID != 1040L && AlgID != 4096L)
        {
            result.setInfo(167772161,"SKF_EncryptInit",
                    "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return result;
        }

        // send apdu, init encrypt: 00 F8 01 00 with data "00" + mode + "C0" + key id [+ "0010" + iv]
        String strAPDU = "00";
        CommandAPDU apdu=null;
        try {
            if (AlgID == 257L || AlgID == 1025L)//ECB
            {
                if (AlgID == 257L)
                    strAPDU += String.format("%02X",0x06);
                else
                    strAPDU += String.format("%02X",0x08);
                strAPDU += "C0"; //skid
                strAPDU += key.getKEYID();
            } else if (AlgID == 258L || AlgID == 1040L || AlgID == 1026L)//CBC
            {
                int ownID;
                if (AlgID == 258L)
                    ownID = 0x07;
                else if (AlgID == 1040L)
                    ownID = 0x09;
                else
                    ownID = 0x09;

                // The IV is held as hex, so 16 bytes must be 32 characters.
                if ((encryptParam.IVLen != 16) || (encryptParam.getIV().length() != 32))
                {
                    result.setInfo(167772161, "SKF_EncryptInit", "encryptParam  cbc mode IVLen should be 16 byte");
                    return result;
                }

                strAPDU += String.format("%02X", ownID);
                strAPDU += "C0"; //skid
                strAPDU += key.getKEYID();
                // The IV length goes as two bytes (0x0010) ahead of the 16 IV bytes.
                strAPDU += "0010"; //iv len

                strAPDU += encryptParam.IV;
            } else if (AlgID == 4096L)
            {
                strAPDU += String.format("%02X",0x0c);
                strAPDU += "C0"; //skid
                strAPDU += key.getKEYID();
            }else{
                result.setInfo(167772161,"SKF_EncryptInit","encryptParam  IVLen wrong , should be 0/16");
                return result;
            }

            // P1 selects the step: 01 init, 02 intermediate data, 03 final data.
            apdu = new CommandAPDU(0x00, 0xf8, 0x01, 0x00, GPUtils.HexStringToByteArray(strAPDU));
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_EncryptInit","null");
            return result;
        }

        if (0x9000 == response.getSW())
        {
            String RetData = GPUtils.ByteArrayToHexString(response.getData());
            key.setEncState(1);

            // The padding type is stored on the key only on success, and Encrypt reads it from
            // there.
            key.getBp().PaddingType = encryptParam.PaddingType;
            result.setInfo(0, "SKF_EncryptInit OK", RetData);
            return result;
        }else {
            result.setInfo(167772161,"SKF_EncryptInit",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    @Override
    public COMMONDATA Encrypt(KEY key, byte[] ByteEncrypted) {
        COMMONDATA result = new COMMONDATA();
        // Encrypt runs only after a successful EncryptInit (encState 1) or when one of the flags
        // is set. Mac sets macCalled because MacInit leaves encState at 0.
        if( (key.getEncState() != 1) && (macCalled == false) && (encryptFinalCalled == false) && (macFinalCalled == false) )
        {
            result.setInfo(167772161,"SKF_Encrypt","please execute SKF_DecryptInit first");
            return result;
        }

        byte[] DataEncrypted = ByteEncrypted;
        if ((null == key) || (!existSessionKeyID(key.getKEYID())))
        {
            result.setInfo(167772161,"SKF_Encrypt","parameter wrong , sessionkey is not available");
            return result;
        }

        int lastDataCnt = encryptFinalCalled? 16 : 0;
        int currentDataCnt = ByteEncrypted.length;//本次待加密数据
        int origDataLen = dataCacheEncLen+currentDataCnt;//上次剩余的数据 + 本次待加密数据的总长度
        int encDataLen = 0;//加密总长度

        // State and flags are cleared before any check can fail. Each EncryptInit or MacInit
        // therefore allows a single Encrypt, and the next call needs a new init.
        key.setEncState(0);
        macCalled = false;
        encryptFinalCalled = false;
        macFinalCalled = false;
        MacUpdateCalled = false;

        if (null == key.getBp() )
        {
            result.setInfo(167772161,"SKF_Encrypt","bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        long AlgID = key.getAlgoID();
        if(AlgID != 257L && AlgID != 258L &&
                AlgID != 1025L && AlgID != 1026L &&
                AlgID != 1040L && AlgID != 4096L)
        {
            result.setInfo(167772161,"SKF_Encrypt",
                    "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return result;
        }

        // 补齐数据
        if(key.getBp().PaddingType == 0)//no padding
        {
            // Without padding, the caller must supply whole 16-byte blocks.
            if ((DataEncrypted.length % 16) != 0)//未补齐长度，报错
            {
                result.setInfo(167772161,"SKF_Encrypt","no padding type, parameter encryptedData length must be integral multiple of 16 bytes");
                return result;
            }
            encDataLen = origDataLen;
        }
        else{//pkcs5 padding
            // PKCS5 padding always adds 1 to 16 bytes up to the next multiple of 16, and each pad
            // byte holds the pad count. For example, 20 bytes become 32 with twelve bytes of 0x0C,
            // and 32 bytes become 48 with sixteen bytes of 0x10.
            encDataLen = origDataLen -origDataLen%16 +16;
            byte paddingVal = (byte)(encDataLen - origDataLen);

            if( currentDataCnt != 0){
                // The copy is grown by the pad count. With an empty cache its length equals
                // encDataLen.
                byte[] DataEncrypted2 = new byte[currentDataCnt+paddingVal];
                System.arraycopy(DataEncrypted,0,DataEncrypted2,0,ByteEncrypted.length);
                DataEncrypted = DataEncrypted2;
            }

            // Pad positions count over cache plus new data. Positions still inside the cache go
            // into dataCacheEnc, and the rest go into the grown input copy.
            for(int i = origDataLen;i<encDataLen;i++)
            {
                if(i<dataCacheEncLen)
                    dataCacheEnc[i] = paddingVal;
                else
                    DataEncrypted[i-dataCacheEncLen] = paddingVal;
            }
        }
        key.setEncState(0);//再设置一次==0

        // 补齐完成后，以240个字节为单位发送
        byte[] dataSend = new byte[lastDataCnt + encDataLen];

        // Data goes out in 240-byte P1=02 packets, and the rest goes in one P1=03 packet. On an
        // exact multiple of 240, one packet is held back so the final packet is never empty. For
        // example, 512 bytes go as 240 + 240 + 32, and 480 bytes go as 240 + 240(final).
        int packageCnt = (encDataLen/240);
        if((encDataLen % 240) == 0)
            packageCnt -= 1;
        byte[] byteAPDU = new byte[240];
        CommandAPDU apdu=null;
        String strResult = "";
        int curMaxLen = 0;
        // Each packet takes cached bytes first, then input bytes, so the stream order is cache
        // followed by new data.
        for(int i = 0;i<packageCnt;i++)
        {
            curMaxLen+=240;
            try {
                if(curMaxLen<=dataCacheEncLen)
                {
                    System.arraycopy(dataCacheEnc,(i*240),byteAPDU,0,240);
                }else if( (i*240)<dataCacheEncLen ){
                    System.arraycopy(dataCacheEnc,(i*240),byteAPDU,0, dataCacheEncLen-(i*240));
                    System.arraycopy(DataEncrypted,0,byteAPDU,(dataCacheEncLen-(i*240)), curMaxLen-dataCacheEncLen);
                }else {
                    System.arraycopy(DataEncrypted,((i*240)-dataCacheEncLen),byteAPDU,0,240);
                }

                apdu = new CommandAPDU(0x00, 0xf8, 0x02, 0x00, byteAPDU,0);
            }catch (Exception e){
                e.printStackTrace();
            }
            ResponseAPDU response = processCommandApdu(apdu);
            if(null==response)
            {
                result.setInfo(167772161,"SKF_Encrypt","null");
                return result;
            }

            if (0x9000 == response.getSW()) {
                String RetData = GPUtils.ByteArrayToHexString(response.getData());
                strResult += RetData;
            }else {
                result.setInfo(167772161, "SKF_Encrypt", GPUtils.ByteArrayToHexString(response.getBytes()));
                return result;
            }
        }
        // curMaxLen is now the offset of the last package
        int encryptLen = encDataLen-curMaxLen;
        byteAPDU = new byte[encryptLen];
        try {
            // The final packet has 1 to 240 bytes. It starts in the cache only if the cache
            // reaches past the last full packet.
            if( curMaxLen<dataCacheEncLen)
            {
                System.arraycopy(dataCacheEnc,curMaxLen,byteAPDU,0, dataCacheEncLen-curMaxLen);
                System.arraycopy(DataEncrypted,0,byteAPDU,(dataCacheEncLen-curMaxLen), encDataLen-dataCacheEncLen);
            }else {
                System.arraycopy(DataEncrypted,curMaxLen-dataCacheEncLen,byteAPDU,0,encryptLen);
            }

                apdu = new CommandAPDU(0x00, 0xf8, 0x03, 0x00, byteAPDU,0);
        }catch (Exception e){
            e.printStackTrace();
        }

        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_Encrypt","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            String RetData = GPUtils.ByteArrayToHexString(response.getData());
            strResult += RetData;
            result.setInfo(0,"SKF_Encrypt OK", "");

            // 返回结果
            byte[] resultBytes =  GPUtils.convertHexStringToByteArray(strResult);
            result.setbData(resultBytes);
            return result;
        }else {
            result.setInfo(167772161,"SKF_Encrypt",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    @Override
    public MAC MacInit(KEY key, BLOCKCIPHERPARAM encryptParam) {
        MAC result = new MAC();
        if (null == key.getBp() )
        {
            result.setInfo(167772161,"MacInit","bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        if ((key.getAlgoID() != 1040L) && (key.getAlgoID() != 272L) )
        {
            result.setInfo(167772161,"MacInit","parameter wrong , sessionkey algrithm should be SGD_SMS4_MAC/SGD_SM1_MAC, not " +key.getAlgoID());
            return result;
        }

        if ((null == key) || (!existSessionKeyID(key.getKEYID())))
        {
            result.setInfo(167772161,"MacInit","parameter wrong , sessionkey is not available");
            return result;
        }

        key.setDecState(0);
        key.setEncState(0);
        key.setMacState(0);

        //check input params
        if ((encryptParam.IVLen != 16) || (encryptParam.getIV().length() != 32))
        {
            result.setInfo(167772161,"SKF_MacInit","macParam IVLen must be 16 bytes");
            return result;
        }

        // No padding is required so that Encrypt takes its no-padding path. Mac then requires
        // whole 16-byte blocks.
        if (encryptParam.PaddingType != 0)
        {
            result.setInfo(167772161,"SKF_MacInit","macParam  PaddingType must be nopadding");
            return result;
        }

        long AlgID = key.getAlgoID();

        // Together with the earlier algorithm check, only 1040 gets past both checks.
        if (!((AlgID == 1026L) || (AlgID == 258L) || (AlgID == 1040L)))
        {
            result.setInfo(167772161,"MacInit","parameter wrong , only support SGD_SMS4_CBC/SGD_SM1_CBC/SGD_SMS4_MAC");
            return result;
        }

        // EncryptInit resets the key and leaves encState 1 on success. encState is then forced to
        // 0 and macState to 1, so this key can be used only through Mac and not by calling Encrypt
        // directly. The init status is passed on in the JSON data.
        COMMONDATA currentStatus = EncryptInit(key,encryptParam);
        result.setKey(key);
        result.getKey().setEncState(0);
        result.getKey().setMacState(1);

        result.setJsonData(currentStatus.getJsonData());
        result.setTips("SKF_MacInit");
        return result;
    }

    @Override
    public COMMONDATA Mac(MAC mac, byte [] bData)
    {
        COMMONDATA result = new COMMONDATA();
        if( mac.getKey().getMacState() != 1)
        {
            result.setInfo(167772161,"SKF_Mac","please execute SKF_DecryptInit first");
            return result;
        }

        if ((null == mac.getKey()) || (!existSessionKeyID(mac.getKey().getKEYID())))
        {
            result.setInfo(167772161,"SKF_ImportSessionKey2","parameter wrong , sessionkey is not available");
            return result;
        }

        // macState is cleared before the length check, so a rejected length still needs a new
        // MacInit.
        mac.getKey().setMacState(0);
        if ((bData.length % 16) != 0)
        {
            result.setInfo(167772161,"SKF_Mac","must be no padding mode, length should be integral multiple of 16 bytes");
            return result;
        }

        // The flag lets Encrypt's state check pass. It is cleared after the call, and Encrypt
        // itself also clears it.
        macCalled = true;
        result = Encrypt(mac.getKey(),bData);
        macCalled = false;

        result.setTips("SKF_Mac");
        return  result;
    }

    @Override
    public  COMMONDATA GetDynamicInfo(DEVICE device, String infoName)
    {
        COMMONDATA result = new COMMONDATA();
        // Only the reader held in devObj is accepted. Calls naming another reader are refused
        // before any APDU is sent.
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(167772161, "SKF_GetDynamicInfo", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        byte [] bInfoName = infoName.getBytes(StandardCharsets.US_ASCII);
        // send apdu
        CommandAPDU apdu=null;
        try {
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x1f, bInfoName,0);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_GetDynamicInfo","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();

            // The card's answer is read as ASCII text.
            String strResult = new String(bData,StandardCharsets.US_ASCII);
            result.setInfo(0,"SKF_GetDynamicInfo OK",strResult);
            return  result;
        }else {
            result.setInfo(167772161, "SKF_GetDynamicInfo", GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    // 保存一组名称/值数据到卡片
    @Override
    public  COMMONDATA SaveDynamicInfo(DEVICE device, String infoName, String infoValue)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(167772161, "SKF_SaveDynamicInfo", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        byte [] nameData = infoName.getBytes(StandardCharsets.US_ASCII);
        byte [] valueData = infoValue.getBytes(StandardCharsets.US_ASCII);
        byte [] bSend;
        // send apdu: nameLen + name + valueLen + value
        CommandAPDU apdu=null;
        try {
            // Lengths are taken from the strings. US_ASCII gives one byte per character, so these
            // match the encoded arrays for plain characters.
            int nameLen = infoName.length();
            int valueLen = infoValue.length();
            bSend = new byte[nameLen+valueLen+2];
            // Each length takes one byte. For example, name "ab" with value "x" is sent as 02 61
            // 62 01 78.
            bSend[0] = (byte)nameLen;
            System.arraycopy(nameData,0,bSend,1,nameLen);
            bSend [1+nameLen] = (byte)valueLen;
            System.arraycopy(valueData,0,bSend,(1+nameLen+1),valueLen);
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x1e, bSend,0);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_SaveDynamicInfo","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();
            String strResult = GPUtils.ByteArrayToHexString(bData);

            result.setInfo(0,"SKF_SaveDynamicInfo OK","");
            return  result;
        }else {
            result.setInfo(167772161,"SKF_SaveDynamicInfo",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    //检查指定的 reader 是否存在
    @Override
    public COMMONDATA GetDevState(String devName){
        COMMONDATA result = new COMMONDATA();
        long retLong ;

        if(devObj == null){
            DEVICE devObj = new DEVICE();
            result.setInfo(167772161,"SKF_GetDevState","please excute SKF_EnumDev first");
            return result;
        }

        // Readers can be listed only while the SEService is connected.
        if((devObj.getService() == null)||(!devObj.getService().isConnected()))
        {
            result.setInfo(167772161,"SKF_GetDevState","please excute SKF_EnumDev first");
            return result;
        }

        // Success (code 0) is reported both when the name is found ("1") and when it is not ("0").
        Reader[] readers = devObj.getService().getReaders();

        if((null == readers)||(readers.length<1))
        {
            result.setInfo(167772161,"SKF_GetDevState","无法获取reader状态");
            return result;
        }

        for(Reader mReader:readers)
        {
            // Readers without a name cannot match and are skipped.
            if (mReader == null||mReader.getName()==null)
            {
                continue;
            }

            if((devName.equals(mReader.getName())))
            {
                retLong = 1;
                result.setInfo(0,"SKF_GetDevState",retLong+"");
                return result;
            }
        }

        retLong = 0;
        result.setInfo(0,"SKF_GetDevState",retLong+"");
        return result;
    }

    @Override
    public  COMMONDATA SetLabel(DEVICE device, String newLabel)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(167772161, "SKF_SetLabel", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        // This limit keeps the copy inside the 32-byte buffer.
        if(newLabel.length()>32) {
            result.setInfo(167772161, "SKF_SetLabel", "length of label should'nt more than 32 bytes ");
            return result;
        }

        byte [] bNewLabel = newLabel.getBytes(StandardCharsets.US_ASCII);
        // The label is copied into a fixed 32-byte field, and unused bytes stay zero.
        byte [] bSend=new byte[32];
        System.arraycopy(bNewLabel,0,bSend,0,bNewLabel.length);
        // send apdu
        CommandAPDU apdu=null;
        try {
            apdu = new CommandAPDU(0x00, 0xca, 0x05, 0x01, bSend);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_SetLabel","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            result.setInfo(0,"SKF_SetLabel OK","");
            return  result;
        }else {
            result.setInfo(167772161,"SKF_SetLabel",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    @Override
    public  COMMONDATA ChangeDevAuthKey(DEVICE device, byte [] pAuthKey)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(167772161, "SKF_ChangeDevAuthKey", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        // send apdu
        CommandAPDU apdu=null;
        try {
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x03, pAuthKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_ChangeDevAuthKey","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();
            String strResult = GPUtils.ByteArrayToHexString(bData);

            result.setInfo(0,"SKF_ChangeDevAuthKey OK","");
            return  result;
        }else {
            result.setInfo(167772161,"SKF_ChangeDevAuthKey",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }
    @Override
    public  COMMONDATA SetPIN(DEVICE device, byte [] pinBuffer)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(167772161, "SKF_SetPIN", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        // send apdu
        CommandAPDU apdu=null;
        try {
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x0e, pinBuffer);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_SetPIN","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            result.setInfo(0,"SKF_SetPIN OK","");
            return  result;
        }else {
            result.setInfo(167772161,"SKF_SetPIN",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }
    @Override
    public  COMMONDATA GetPIN(DEVICE device)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(167772161, "SKF_GetPIN", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        // send apdu
        CommandAPDU apdu=null;
        try {
            // No data and no Le byte are sent; only the four header bytes.
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x0f, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(167772161,"SKF_GetPIN","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();

            result.setbData(bData);
            result.setInfo(0,"SKF_GetPIN OK","");
            return  result;
        }else {
            result.setInfo(167772161,"SKF_GetPIN",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }
}
