package com.valvivo.cardSDKLib;

import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener {

    private DEVICE devObj = null;

    @Override
    public COMMONDATA DigestUpdate(HASH hashObj, byte[] dataForHash) {
        COMMONDATA data = new COMMONDATA();

        if (hashObj.getHashState() != 1 && hashObj.getHashState() != 2) {
            data.setInfo(0x0A000001, "SKF_DigestUpdate", "please execute SKF_DigestInit first");
            return data;
        }

        String resultHex = "";
        int totalLen = dataForHash.length+dataCacheHashLen;

        // less than one block: only cache the data
        if(totalLen<240) {
            System.arraycopy(dataForHash, 0, dataCacheHash, dataCacheHashLen, dataForHash.length);
            dataCacheHashLen = dataCacheHashLen + dataForHash.length;
            data.setInfo(0, "SKF_DigestUpdate", "");
            data.setbData(new byte[0]);
            hashObj.setHashState(2);
            return data;
        }

        int nTotalPak = totalLen/240;

        CommandAPDU hashUpdate = null;
        for(int i=0;i<nTotalPak;i++)
        {
            try {
                byte[] sndData = new byte[240];
                // each block is taken from the cached data first, then from the new data
                if(i*240+240<=dataCacheHashLen){
                    System.arraycopy(dataCacheHash, i * 240, sndData, 0, 240);
                }else if(i*240<dataCacheHashLen){
                    System.arraycopy(dataCacheHash, i * 240, sndData, 0, dataCacheHashLen -i*240);
                    System.arraycopy(dataForHash, 0, sndData,dataCacheHashLen  -i*240,240 -(dataCacheHashLen  -i*240));
                }else{
                    System.arraycopy(dataForHash, i*240-dataCacheHashLen, sndData, 0, 240);
                }
                hashUpdate = new CommandAPDU(0x00, 0xFC, 0x02, 0x00, sndData);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            ResponseAPDU resp = processCommandApdu(hashUpdate);
            if (resp == null) {
                hashObj.setHashState(0);
                data.setInfo(0x0A000001, "SKF_DigestUpdate", "null");
                return data;
            } else {
                if (0x9000 == resp.getSW()) {
                    resultHex += GPUtils.ByteArrayToHexString(resp.getData());
                    hashObj.setHashState(2);
                } else {
                    data.setInfo(0x0A000001, "SKF_DigestUpdate", GPUtils.ByteArrayToHexString(resp.getBytes()));
                    hashObj.setHashState(0);
                    return data;
                }
            }
        }

        // keep the remainder in the cache for the next update
        if(totalLen%240 != 0)
        {
            byte[] lastData = new byte[totalLen%240];
            Arrays.fill(dataCacheHash,(byte)0x00);

            if(nTotalPak*240<dataCacheHashLen){
                System.arraycopy(dataCacheHash, nTotalPak * 240, lastData, 0, dataCacheHashLen - nTotalPak*240);
                System.arraycopy(dataForHash, 0, lastData, dataCacheHashLen - nTotalPak*240, totalLen - dataCacheHashLen);
            }else{
                System.arraycopy(dataForHash, nTotalPak*240 - dataCacheHashLen, lastData, 0, totalLen%240);
            }
            System.arraycopy(lastData, 0, dataCacheHash, 0, lastData.length);
            dataCacheHashLen=lastData.length;
        }

        data.setbData(GPUtils.convertHexStringToByteArray(resultHex));
        data.setInfo(0, "SKF_DigestUpdate", "null");
        hashObj.setHashState(2);
        return data;
    }


    @Override
    public COMMONDATA DigestFinal(HASH hashObj) {
        if (hashObj.getHashState() != 2 ) {
            return new COMMONDATA(0x0A000001, "SKF_DigestFinal", "please execute SKF_DigestUPDATED first");
        }
        hashObj.setHashState(0);

        digestFinalCalled = true;
        COMMONDATA dataFromMccos = Digest(hashObj, new byte[0]);
        digestFinalCalled = false;

        dataFromMccos.setTips("SKF_DigestFinal");
        return dataFromMccos;
    }

    @Override
    public CIPHER_KEY ECCExportSessionKey(CONTAINER container, long simAlgID, ECCPUBLICKEYBLOB eccpublickeyblob){
        CIPHER_KEY retData = new CIPHER_KEY();

        if(!containerIsOpened(container.getContainerID())){
            retData.setInfo(0x0A000001, "SKF_ECCExportSessionKey", "container is not opened");
            return retData;
        }

        // SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR
        if (!((simAlgID == 257L) || (simAlgID == 258L)
                || (simAlgID == 1025L) || (simAlgID == 1026L)
                || (simAlgID == 1040L)|| (simAlgID == 4096L))) {
            retData.setInfo(0x0A000001, "SKF_ECCExportSessionKey", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return retData;
        }

        String keyId = findIdleSessionKeyID();
        if(keyId.equals("")){
            retData.setInfo(0x0A000001, "SKF_ECCExportSessionKey", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return retData;
        }

        CommandAPDU hashInitApdu = null;
        try {
            String apduCmdStringStatic = "00";
            String apduCmdStringDyanmic = String.format("%02x",getKeyType(simAlgID))
                    +"C0"+keyId+ "0040" + GPUtils.ByteArrayToHexString(eccpublickeyblob.GetPublicKey());
            hashInitApdu = new CommandAPDU(0x00, 0xCC, 0x00, 0x00, GPUtils.HexStringToByteArray(apduCmdStringStatic + apduCmdStringDyanmic),144);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(hashInitApdu);
        if(resp == null) {
            retData.setInfo(0x0A000001, "SKF_ECCExportSessionKey", "null");
            return retData;
        } else{
            if (0x9000 == resp.getSW()) {
                CIPHERBLOB cipherblob = new CIPHERBLOB();
                cipherblob.setKeyCipherData(Arrays.copyOf(resp.getData(),112),32);
                retData.setCipherblob(cipherblob);

                byte[] keyHandle = Arrays.copyOfRange(resp.getData(), 112, 112+32);
                KEY key = new KEY();
                key.setKeyHandle(GPUtils.ByteArrayToHexString(keyHandle));
                key.setAlgoID(simAlgID);
                key.setKEYID(keyId);
                setUsedSessionKeyID(keyId);
                BLOCKCIPHERPARAM bp = new BLOCKCIPHERPARAM();
                key.setBp(bp);

                retData.setKey(key);
                retData.setContainer(container);
                retData.setInfo(0, "SKF_ECCExportSessionKey", String.format("%X", resp.getData()[0]));
                return retData;
            } else {
                retData.setInfo(0x0A000001, "SKF_ECCExportSessionKey", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return retData;
            }
        }
    }

    @Override
    public COMMONDATA ClearSecureState(APPLICATION app){
        COMMONDATA data = new COMMONDATA();
        if(!appIsOpened(app.getApplicationID())){
            data.setInfo(0x0A000001, "SKF_ClearSecureState", "application is not opened");
            return data;
        }
        CommandAPDU hashInitApdu = null;
        try {
            String apduCmdStringDyanmic = "1234"+app.getApplicationID();
            hashInitApdu = new CommandAPDU(0x00, 0x82, 0x00, 0x0C, GPUtils.HexStringToByteArray(apduCmdStringDyanmic));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(hashInitApdu);
        if(resp == null) {
            data.setInfo(0x0A000001, "SKF_ClearSecureState", "null");
            return data;
        } else{
            if (0x9000 == resp.getSW()) {
                data.setInfo(0, "SKF_ClearSecureState OK", "");
                return data;
            } else {
                data.setInfo(0x0A000001, "SKF_ClearSecureState", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return data;
            }
        }
    }

    @Override
    public COMMONDATA ChangePIN(APPLICATION app, long adminPin,String oldPIN, String newPIN) {
        COMMONDATA data = new COMMONDATA();
        if(!appIsOpened(app.getApplicationID())){
            data.setInfo(0x0A000001, "SKF_ChangePIN", "application is not opened");
            return data;
        }

        if(oldPIN.length()!=8 || newPIN.length()!=8){
            data.setInfo(0x0A000001, "SKF_ChangePIN", "oldPin/newPin length should be 8 bytes");
            return data;
        }

        String oldPin = GPUtils.asciiToHexString(oldPIN);
        String newPin = GPUtils.asciiToHexString(newPIN);
        String dev_uk = "5678746D6373696D" ;

        CommandAPDU hashInitApdu = null;
        try {
            // PINs are sent XOR-masked
            oldPin = GPUtils.XOR(oldPin, dev_uk);
            newPin = GPUtils.XOR(newPin, dev_uk);
            String apduCmdStringDyanmic = "5678"+app.getApplicationID()+String.format("%02X",adminPin)+oldPin+newPin;

            hashInitApdu = new CommandAPDU(0x00, 0x82, 0x00, 0x08, GPUtils.HexStringToByteArray(apduCmdStringDyanmic));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(hashInitApdu);
        if(resp == null) {
            data.setInfo(0x0A000001, "SKF_ChangePIN", "null");
            return data;
        } else {
            if (0x9000 == resp.getSW()) {
                data.setInfo(0, "SKF_ChangePIN", "");
                return data;
            } else {
                String strRet = GPUtils.ByteArrayToHexString(resp.getBytes());
                if(strRet.equalsIgnoreCase("6A88") || strRet.equalsIgnoreCase("6A00")){
                    data.setInfo(0x0A000025, "SKF_ChangePIN ", strRet.equalsIgnoreCase("6A88")?strRet:strRet.substring(2, 4));
                }else if(strRet.substring(0, 2).equalsIgnoreCase("6A")){
                    data.setInfo(0x0A000024, "SKF_ChangePIN ", strRet.substring(2, 4));
                }else
                    data.setInfo(0x0A000001, "SKF_ChangePIN", strRet);
                return data;
            }
        }

    }

    @Override
    public COMMONDATA UnblockPIN(APPLICATION app, String AdminPIN, String newUserPIN) {
        COMMONDATA data = new COMMONDATA();
        if(!appIsOpened(app.getApplicationID())){
            data.setInfo(0x0A000001, "SKF_UnblockPIN", "application is not opened");
            return data;
        }
        if(AdminPIN.length()!=8 || newUserPIN.length()!=8){
            data.setInfo(0x0A000001, "SKF_UnblockPIN", "adminPIN/newUserPIN length should be 8 bytes");
            return data;
        }

        String adminpin = GPUtils.asciiToHexString(AdminPIN);
        String newpin = GPUtils.asciiToHexString(newUserPIN);
        String dev_uk = "746D6373696D5678" ;

        CommandAPDU hashInitApdu = null;
        try {
            // PINs are sent XOR-masked
            adminpin = GPUtils.XOR(adminpin, dev_uk);
            newpin = GPUtils.XOR(newpin, dev_uk);
            String apduCmdStringDyanmic  = "5678"+app.getApplicationID() + adminpin + newpin;
            hashInitApdu = new CommandAPDU(0x00, 0x82, 0x00, 0x0B, GPUtils.HexStringToByteArray(apduCmdStringDyanmic));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(hashInitApdu);
        if(resp == null) {
            data.setInfo(0x0A000001, "SKF_UnblockPIN", "null");
            return data;
        } else {
            if (0x9000 == resp.getSW()) {
                data.setInfo(0, "SKF_UnblockPIN", "");
                return data;
            } else {
                String strRet = GPUtils.ByteArrayToHexString(resp.getBytes());
                if(strRet.equalsIgnoreCase("6A88")){
                    data.setInfo(0x0A000025, "SKF_UnblockPIN ", strRet);
                }else if(strRet.substring(0, 2).equalsIgnoreCase("6A")){
                    data.setInfo(0x0A000024, "SKF_UnblockPIN ", strRet.substring(2, 4));
                }else
                    data.setInfo(0x0A000001, "SKF_UnblockPIN", strRet);
                return data;
            }
        }
    }

    @Override
    public PININFO GetPINInfo(APPLICATION app, long pinType){
        PININFO data = new PININFO();
        if(!appIsOpened(app.getApplicationID())){
            data.setInfo(0x0A000001, "SKF_GetPINInfo", "application is not opened");
            return data;
        }
        CommandAPDU hashInitApdu = null ;
        try {
            String apduCmdStringDyanmic = app.getApplicationID() + String.format("%02X",pinType);
            hashInitApdu = new CommandAPDU(0x00, 0x82, 0x00, 0x09, GPUtils.HexStringToByteArray(apduCmdStringDyanmic));;
        } catch (Exception e) {
            e.printStackTrace();

        }

        ResponseAPDU resp = processCommandApdu(hashInitApdu);
        if(resp == null) {
            data.setInfo(0x0A000001, "SKF_GetPINInfo", "null");
            return data;
        } else {
            if (0x9000 == resp.getSW()) {
                byte[] ary = resp.getData();
                data.setMaxRetryCount(ary[0] & 0xFF);
                data.setRemainRetryCount(ary[1] & 0xFF);
                if(ary[2]==0) {
                    data.setDefaultPin(false);

                }else {
                    data.setDefaultPin(true);
                }
                data.setInfo(0, "SKF_GetPINInfo", "");
                return data;
            } else {
                data.setInfo(0x0A000001, "SKF_GetPINInfo", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return data;
            }
        }
    }

    @Override
    public COMMONDATA CloseApplication(String APPName) {
        removeApp(APPName);
        return new COMMONDATA(0, "SKF_CloseApplication OK", "");
    }


    @Override
    public COMMONDATA CloseContainer(String APPName) {
        removeContainer(APPName);
        return new COMMONDATA(0, "SKF_CloseContainer OK", "");
    }


    HashSet<String> openedAPPs = new HashSet<>();
    HashSet<String> openedContainers = new HashSet<>();
    public String findIdleSessionKeyID(){
        for(int i=0;i<keyUsed.length;i++) {
            if(keyUsed[i]==0){
                return String.format("%02X", i+1);
            }
        }
        return "";
    }
    byte[] keyUsed = new byte[8];
    public void setUsedSessionKeyID(String keyId){
        int i = Integer.parseInt(keyId,16) -1;
        keyUsed[i]=1;
    }
    public boolean existSessionKeyID(String keyId){
        if(keyId==null)
            return false;
        int i = Integer.parseInt(keyId,16) -1;
        if(i >= keyUsed.length) {
            return false;
        }
        return keyUsed[i] != 0;
    }
    public boolean clearUsedSessionKeyID(String keyId){
        int i = Integer.parseInt(keyId,16) -1;
        if(i >= keyUsed.length) {
            return false;
        }
        keyUsed[i]=0;
        return true;
    }
    @Override
    public COMMONDATA clearSessionKey(){
        for(int i=0;i<keyUsed.length;i++)
            keyUsed[i]=0 ;
        return new COMMONDATA(0, "clearSessionKey OK", "");
    }

    public String GetValueFromJsonString(String jsonStr, String retItem) {
        if (jsonStr == null)
            return "null";
        int code = -1;
        String tips = "";
        String da = "";
        try {
            JSONObject obj = new JSONObject(jsonStr);
            code = obj.optInt("code");
            tips = obj.optString("tips");
            da = obj.optString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = "";
        if (retItem.equals("code")) {
            ret += code;
        } else if (retItem.equals("tips")) {
            return tips;
        } else if (retItem.equals("data")) {
            return da;
        }
        return ret;
    }

    public String GenJsonReturnString(int code, String tips, String da) {

        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("code", code);
            dataJson.put("tips", tips);
            dataJson.put("data", da);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = dataJson.toString();
        return data;

    }

    //fill with zero at right
    String paddingZero(String str, int lens) {

        StringBuffer bf = new StringBuffer();
        int i = 0;
        for (i = 0; i < lens - str.length(); i++) {
            bf.append('0');
        }
        str = str + bf;

        return str;
    }

    //copy into a zero-filled array of length nLen
    byte[] paddingZero(byte[] bsrc, int nLen) {

        byte[] bres = new byte[nLen];
        System.arraycopy(bsrc, 0, bres, 0, bsrc.length);

        return bres;
    }


    public String[] getReaderList() {
        Reader[] rs = devObj.getService().getReaders();
        String strReaders = "";
        for (Reader m : rs) {
            if (m != null && m.getName() != null && m.isSecureElementPresent()) {
                if (strReaders.equals("")) {
                    strReaders += m.getName();
                } else {
                    strReaders += " " + m.getName();
                }
            } else {
                if (DEFAULT_DEBUG) Log.e("CommandPieService", "Why reader is empty?");
            }
        }
        if (strReaders == "")
            return new String[0];
        String[] splitRes = strReaders.split("\\s+");

        return splitRes;
    }


    public String getAdifferToB(String[] stra, String[] strb) {

        List<String> listTemp = Arrays.asList(strb);
        String strRet = "";

        for (String strTemp : stra) {
            if (!listTemp.contains(strTemp)) {

                if (strRet.equals("")) {
                    strRet += strTemp;
                } else {
                    strRet = strRet + " " + strTemp;
                }
            }
        }

        return strRet;
    }

    public boolean appIsOpened(String APPName) {
        boolean ret = false;

        if (openedAPPs.contains(APPName)) ret = true;

        return ret;
    }

    public void addNewApp(String APPName) {
        openedAPPs.add(APPName);
    }

    public void removeApp(String APPName) {
        openedAPPs.remove(APPName);
    }

    public boolean containerIsOpened(String cobName) {
        boolean ret = false;

        if (openedContainers.contains(cobName)) ret = true;
        return ret;
    }

    public void addNewContainer(String cobName) {
        openedContainers.add(cobName);
    }

    public void removeContainer(String cobName) {
        openedContainers.remove(cobName);
    }

    public void clearAllData()
    {
        openedAPPs.clear();
        openedContainers.clear();
        clearSessionKey();
        Arrays.fill(dataCacheDec,(byte)0x00);
        dataCacheDecLen =0;

        Arrays.fill(dataCacheEnc,(byte)0x00);
        dataCacheEncLen =0;

        Arrays.fill(dataCacheHash,(byte)0x00);
        dataCacheHashLen =0;

        macCalled =false;
        decryptFinalCalled = false;
        encryptFinalCalled = false;
        macFinalCalled = false;
        digestFinalCalled = false;
    }

    byte[] dataCacheDec = new byte[16 * 15];
    int dataCacheDecLen = 0;

    byte[] dataCacheEnc = new byte[16 * 16];
    int dataCacheEncLen = 0;

    byte[] dataCacheHash = new byte[16 * 15];
    int dataCacheHashLen = 0;

    boolean macCalled = false;
    boolean decryptFinalCalled = false;
    boolean encryptFinalCalled = false;
    boolean macFinalCalled = false;
    boolean digestFinalCalled = false;

    /*
     * Maps the algorithm id to the card's key type:
     * SGD_SM1_ECB/SGD_SM1_CBC (257/258) -> 2,
     * SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC (1025/1026/1040) -> 3,
     * SGD_XOR (4096) -> 9, anything else -> -1.
     */
    int getKeyType(long simAlgID) {
        int keyType = -1;

        if (simAlgID == 257L || simAlgID == 258L) {
            keyType = 2;
        } else if (simAlgID == 1025L || simAlgID == 1026L || simAlgID == 1040L) {
            keyType = 3;
        } else if (simAlgID == 4096L) {
            keyType = 9;
        }
        return keyType;
    }
}
