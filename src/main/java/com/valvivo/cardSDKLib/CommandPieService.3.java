package com.valvivo.cardSDKLib;

import android.se.omapi.SEService;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener {

    private DEVICE devObj = null;


    @Override
    public COMMONDATA DeleteApplication(DEVICE theDevice, String AppName) {
        COMMONDATA returnData = new COMMONDATA();
        //判断对象的有效性
        String connectDeviceName = theDevice.getReader().getName();
        if (!connectDeviceName.equals(this.devObj.getReader().getName())) {
            returnData.setInfo(0x0A000001, "SKF_DeleteApplication",
                    "device is not connected, please connect " + connectDeviceName + "first.");
            return returnData;
        }
        //判断权限
        if(theDevice.getCurrentAuthType() != 1){
            returnData.setInfo(0x0A000001, "SKF_DeleteApplication",
                    "device is not authorized, please execute SKF_DevAuth first");
            return returnData;
        }
        //AppName 判断
        if(AppName.length() > 16 || AppName.length() < 5){
            returnData.setInfo(0x0A000001, "SKF_DeleteApplication",
                    "appName length should be less than 16 bytes,  more than 5 bytes, not "+ AppName.length());
            return returnData;
        }

        byte[] array = AppName.getBytes(StandardCharsets.US_ASCII);
        if (AppName.length() < 16) {
            array = this.paddingZero(array, 16);
        }
        CommandAPDU apdu = null;
        try {
            String apduStr = "12344F55F2A0" + GPUtils.ByteArrayToHexString(array);
            byte[] z = GPUtils.HexStringToByteArray(apduStr);
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x06, z, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResponseAPDU resp = this.processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo(0x0A000001, "SKF_DeleteApplication", "null");
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            returnData.setInfo(0, "SKF_DeleteApplication", GPUtils.ByteArrayToHexString(resp.getData()));
            return returnData;
        } else {
            returnData.setInfo(0x0A000001, "SKF_DeleteApplication", GPUtils.ByteArrayToHexString(resp.getBytes()));
            return returnData;
        }
    }

    @Override
    public COMMONDATA EnumApplication(DEVICE theDevice) {
        COMMONDATA returnData = new COMMONDATA();
        //判断对象的有效性
        String connectDeviceName = theDevice.getReader().getName();
        if(!connectDeviceName.equals(this.devObj.getReader().getName())){
            returnData.setInfo( 0x0A000001,"SKF_EnumApplication" , "device is not connected, please connect " +connectDeviceName+"first." );
            return returnData;
        }

        CommandAPDU apdu = null;
        try{
            apdu = new CommandAPDU(0x00,0x82,0x00,0x05,0);
        }catch (Exception e) {
            e.printStackTrace();
        }
        ResponseAPDU resp = processCommandApdu(apdu);
        if(resp == null){
            returnData.setInfo( 0x0A000001,"SKF_EnumApplication" , "null" );
            return returnData;
        }
        if(0x9000 == resp.getSW()){
            byte[] respBytes = resp.getData();
            String applistString = "";
            int lastIndex = 0;
            // names are separated by zero bytes
            for (int i = 0; i < respBytes.length; ++i) {
                if (respBytes[i] == 0) {
                    byte[] appNameBytes = Arrays.copyOfRange(respBytes, lastIndex, i);
                    applistString = applistString + new String(appNameBytes, StandardCharsets.US_ASCII);
                    if (i != respBytes.length - 1) {
                        applistString = applistString + "\n";
                    }
                    lastIndex = i + 1;
                }
            }
            returnData.setInfo(0,"SKF_EnumApplication" , applistString);
            return returnData;
        }else{
            returnData.setInfo( 0x0A000001,"SKF_EnumApplication" , GPUtils.ByteArrayToHexString(resp.getBytes()) );
            return returnData;
        }
    }

    @Override
    public APPLICATION OpenApplication(DEVICE theDevice, String AppName) {
        APPLICATION returnData = new APPLICATION();
        //判断对象的有效性
        String connectDeviceName = theDevice.getReader().getName();
        if (!connectDeviceName.equals(this.devObj.getReader().getName())) {
            returnData.setInfo(0x0A000001, "SKF_OpenApplication",
                    "device is not connected, please connect " +connectDeviceName+"first.");
            return returnData;
        }

        if(AppName.length() > 16 || AppName.length() < 5){
            returnData.setInfo(0x0A000001, "SKF_OpenApplication",
                    "appName length should be less than 16 bytes,  more than 5 bytes, not "+ AppName.length());
            return returnData;
        }
        byte[] array = AppName.getBytes(StandardCharsets.US_ASCII);
        if (AppName.length() < 16) {
            array = this.paddingZero(array, 16);
        }
        CommandAPDU apdu = null;
        try{
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x07, array, 0);
        }catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo( 0x0A000001,"SKF_OpenApplication" , "null" );
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            String str = GPUtils.ByteArrayToHexString(resp.getData());
            returnData.setApplicationID(str.substring(0, 4));
            returnData.setAppName(AppName);
            returnData.setUlCreateFileRights(Long.parseLong(str.substring(5), 16));
            returnData.setCurrentAuthType((byte) 0);
            returnData.setInfo(0,"SKF_OpenApplication OK", "" );
            returnData.setDevice( theDevice);
            this.addNewApp(returnData.getApplicationID());
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_OpenApplication" , GPUtils.ByteArrayToHexString(resp.getBytes()) );
            return returnData;
        }
    }

    @Override
    public COMMONDATA VerifyPIN(APPLICATION theApplication, long pinType, String pinStr) {
        COMMONDATA returnData = new COMMONDATA();
        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_VerifyPIN", "application is not opened");
            return returnData;
        }
        if(pinStr.length()!=8){
            returnData.setInfo(0x0A000001, "SKF_VerifyPIN", "PIN length should be 8 bytes, not" + pinStr.length());
            return returnData;
        }
        pinStr = GPUtils.asciiToHexString(pinStr);
        CommandAPDU apdu = null;
        try {
            String appidStr = theApplication.getApplicationID();
            String zStr =
                    "5678" + appidStr + String.format("%02X", pinType) + GPUtils.XOR(pinStr, "746D63567873696D");
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x0A, GPUtils.HexStringToByteArray(zStr));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = this.processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo( 0x0A000001,"SKF_VerifyPIN" , "null" );
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            returnData.setInfo(0,"SKF_VerifyPIN" , "" );
            return returnData;
        }
        String respStr = GPUtils.ByteArrayToHexString(resp.getBytes());
        if (respStr.equalsIgnoreCase("6A88") || respStr.equalsIgnoreCase("6A00")) {
            returnData.setInfo(0x0A000025, "SKF_VerifyPIN ",
                    !respStr.equalsIgnoreCase( "6A88") ? respStr.substring(2, 4) : respStr);
            return returnData;
        } else if ((respStr.substring(0, 2)).equalsIgnoreCase( "6A")) {
            // the second status byte carries the remaining retry count
            returnData.setInfo(0x0A000024 , "SKF_VerifyPIN ", respStr.substring(2, 4));
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_VerifyPIN" , respStr);
            return returnData;
        }
    }

    @Override
    public COMMONDATA CreateFile(APPLICATION theApplication, String FileName, long FileSize, long ReadRights, long WriteRights) {
        COMMONDATA returnData = new COMMONDATA();
        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_CreateFile", "application is not opened");
            return returnData;
        }
        if(FileName.length()>32){
            returnData.setInfo(0x0A000001, "SKF_CreateFile", "parameter filename length should less than 32 bytes");
            return returnData;
        }
        byte[] array = FileName.getBytes(StandardCharsets.US_ASCII);
        if (FileName.length() < 32) {
            array = this.paddingZero(array, 32);
        }
        CommandAPDU apdu = null;
        try {
            String zStr =
                    "1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", FileSize) + String.format("%08X", ReadRights) + String.format("%08X", WriteRights);
            apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x01, GPUtils.HexStringToByteArray(zStr));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = this.processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo(0x0A000001,"SKF_CreateFile" , "null");
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            GPUtils.ByteArrayToHexString(resp.getData());
            returnData.setInfo(0,"SKF_CreateFile OK", "" );
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_CreateFile" , GPUtils.ByteArrayToHexString(resp.getBytes()));
            return returnData;
        }
    }

    @Override
    public COMMONDATA ReadFile(APPLICATION theApplication, String FileName, long Offset, long BytesToRead) {
        COMMONDATA returnData = new COMMONDATA();

        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_ReadFile", "application is not opened");
            return returnData;
        }

        if(FileName.length() > 32){
            returnData.setInfo(0x0A000001, "SKF_ReadFile", "fileName length error,  should be less than or equal to 32 bytes ");
            return returnData;
        }
        byte[] array = FileName.getBytes(StandardCharsets.US_ASCII);
        if (FileName.length() < 32) {
            array = this.paddingZero(array, 32);
        }
        StringBuffer strBuff = new StringBuffer();
        long perReadLen = 256;
        CommandAPDU apdu = null;

        for (int i = 0; (long) i < BytesToRead / perReadLen; ++i) {
            try {
                String zStr =
                        "1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset) + "64";
                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x05, GPUtils.HexStringToByteArray(zStr), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = this.processCommandApdu(apdu);
            if (resp == null) {
                returnData.setInfo(0x0A000001, "SKF_ReadFile", "null");
                return returnData;
            }
            if (0x9000 != resp.getSW()) {
                returnData.setInfo(0x0A000001, "SKF_ReadFile", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return returnData;
            }
            strBuff.append(GPUtils.ByteArrayToHexString(resp.getData()));
        }

        if (BytesToRead % perReadLen != 0L) {
            try {
                String zStr =
                        "1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset) + String.format("%08X", (BytesToRead % perReadLen));
                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x05, GPUtils.HexStringToByteArray(zStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = this.processCommandApdu(apdu);
            if (resp == null) {
                returnData.setInfo(0x0A000001,"SKF_ReadFile" , "null");
                return returnData;
            }
            if (0x9000 != resp.getSW()) {
                returnData.setInfo(0x0A000001,"SKF_ReadFile" , GPUtils.ByteArrayToHexString(resp.getBytes()));
                return returnData;
            }
            strBuff.append(GPUtils.ByteArrayToHexString(resp.getData()));
        }
        byte[] respData = GPUtils.HexStringToByteArray(strBuff.toString());
        returnData.setInfo(0,"SKF_ReadFile OK", "" );
        returnData.setbData(respData);
        return returnData;
    }

    @Override
    public COMMONDATA WriteFile(APPLICATION theApplication, String FileName, long Offset, byte[] Data) {
        COMMONDATA returnData = new COMMONDATA();

        if (!this.appIsOpened(theApplication.getApplicationID())){
            returnData.setInfo(0x0A000001,"SKF_WriteFile" , "application is not opened");
            return returnData;
        }

        if(FileName.length() > 32){
            returnData.setInfo(0x0A000001, "SKF_WriteFile", "fileName length error,  should be less than or equal to 32 bytes ");
            return returnData;
        }
        byte[] array = FileName.getBytes(StandardCharsets.US_ASCII);
        if (FileName.length() < 32) {
            array = this.paddingZero(array, 32);
        }
        int sendLen = 255;
        int dataLen = Data.length;
        byte[] sendData = new byte[255];
        CommandAPDU apdu = null;
        long dataOffset = 0L;

        for (int i = 0; i < dataLen / sendLen; ++i) {
            try {
                System.arraycopy(Data, (int) dataOffset, sendData, 0, sendLen);
                byte[] headerBytes =
                        GPUtils.HexStringToByteArray("1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset));
                byte[] zBytes = GPUtils.ConcatArrays(headerBytes, new byte[][]{sendData});
                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x06, zBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = this.processCommandApdu(apdu);
            if (resp == null) {
                returnData.setInfo(0x0A000001, "SKF_WriteFile",  "null");
                return returnData;
            }
            if (0x9000 != resp.getSW()) {
                returnData.setInfo(0x0A000001, "SKF_WriteFile",   GPUtils.ByteArrayToHexString(resp.getBytes()));
                return returnData;
            }

            dataOffset += sendLen;
        }

        if (Data.length % sendLen != 0) {
            try {
                sendData = new byte[Data.length % sendLen];
                System.arraycopy(Data, (int) dataOffset, sendData, 0, Data.length % sendLen);
                byte[] headerBytes =
                        GPUtils.HexStringToByteArray("1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset));
                byte[] zBytes = GPUtils.ConcatArrays(headerBytes, new byte[][]{sendData});
                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x06, zBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = this.processCommandApdu(apdu);
            if (resp == null) {
                returnData.setInfo(0x0A000001,"SKF_WriteFile", "null");
                return returnData;
            }
            if (0x9000 != resp.getSW()) {
                returnData.setInfo(0x0A000001, "SKF_WriteFile",   GPUtils.ByteArrayToHexString(resp.getBytes()));
                return returnData;
            }
            dataOffset += (Data.length % sendLen);
        }
        returnData.setInfo(0,"SKF_WriteFile OK", "" );
        return returnData;
    }

    @Override
    public COMMONDATA EnumFiles(APPLICATION theApplication) {
        COMMONDATA returnData = new COMMONDATA();
        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_EnumFiles", "application is not opened");
            return returnData;
        }
        CommandAPDU apdu = null;
        try {
            String zStr = "1234" + theApplication.getApplicationID();
            byte[] zBytes = GPUtils.HexStringToByteArray(zStr);
            apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x03, zBytes, 0x00);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = this.processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo(0x0A000001, "SKF_EnumFiles", "null" );
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            byte[] respBytes = resp.getData();
            String applistString = "";
            int lastIndex = 0;
            // names are separated by zero bytes
            for (int i = 0; i < respBytes.length; ++i) {
                if (respBytes[i] == 0) {
                    byte[] appNameBytes = Arrays.copyOfRange(respBytes, lastIndex, i);
                    applistString = applistString + new String(appNameBytes, StandardCharsets.US_ASCII);
                    if (i != respBytes.length - 1) {
                        applistString = applistString + "\n";
                    }
                    lastIndex = i + 1;
                }
            }
            returnData.setInfo(0, "SKF_EnumFiles" , applistString );
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_EnumFiles" , GPUtils.ByteArrayToHexString(resp.getBytes() ));
            return returnData;
        }
    }

    @Override
    public COMMONDATA DeleteFile(APPLICATION theApplication, String FileName) {
        COMMONDATA returnData = new COMMONDATA();
        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_DeleteFile", "application is not opened");
            return returnData;
        }
        if (FileName.length() > 32) {
            returnData.setInfo(0x0A000001, "SKF_DeleteFile", "parameter filename length should less than 32 bytes");
            return returnData;
        }
        byte[] fileNameBytes = FileName.getBytes(StandardCharsets.US_ASCII);
        if (FileName.length() < 32) {
            fileNameBytes = this.paddingZero(fileNameBytes, 32);
        }

        CommandAPDU apdu = null;
        try {
            String zStr =
                    "1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(fileNameBytes);
            byte[] zBytes = GPUtils.HexStringToByteArray(zStr);
            apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x02, zBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = this.processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo(0x0A000001,"SKF_DeleteFile" , "null" );
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            returnData.setInfo(0,"SKF_DeleteFile" , "" );
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_DeleteFile" , GPUtils.ByteArrayToHexString(resp.getBytes()));
            return returnData;
        }
    }

    @Override
    public CONTAINER CreateContainer(APPLICATION theApplication, String ContainerName) {
        CONTAINER returnData = new CONTAINER();
        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_CreateContainer", "application is not opened");
            return returnData;
        }

        if(ContainerName.length()>64 ){
            returnData.setInfo(0x0A000001,
                    "SKF_CreateContainer", "appName length should be less than 64 bytes"+ContainerName.length());
            return returnData;

        }
        byte[] array = ContainerName.getBytes(StandardCharsets.US_ASCII);
        if (ContainerName.length() < 64) {
            array = this.paddingZero(array, 64);
        }
        String connectDeviceName = null;
        connectDeviceName = theApplication.getDevice().getReader().getName();
        if(!connectDeviceName.equals(this.devObj.getReader().getName())){
            returnData.setInfo(0x0A000001,"SKF_CreateContainer" , "CreateContainer parameter device" +connectDeviceName+" is not connected now." );
            return returnData;
        }

        CommandAPDU apdu = null;
        try {
            String zStr =
                    "1234" + theApplication.getApplicationID() + "06475C9A" + GPUtils.ByteArrayToHexString(array);
            byte[] zBytes = GPUtils.HexStringToByteArray(zStr);
            apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x11, zBytes, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = this.processCommandApdu(apdu);
        if (resp == null) {
            returnData.setInfo(0x0A000001,"SKF_CreateContainer" , "null" );
            return returnData;
        }
        if (0x9000 == resp.getSW()) {
            String containerIDString = GPUtils.ByteArrayToHexString(resp.getData());
            returnData.setAppliction(theApplication);
            returnData.setConType((byte) 0);
            returnData.setContainerID(containerIDString);
            returnData.setInfo( 0,"SKF_CreateContainer OK", containerIDString);
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_CreateContainer" , GPUtils.ByteArrayToHexString(resp.getBytes()));
            return returnData;
        }
    }

}
