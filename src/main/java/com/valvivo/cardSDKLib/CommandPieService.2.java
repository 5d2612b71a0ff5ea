package com.valvivo.cardSDKLib;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CommandPieService extends BaseSmartCard implements BaseCardInterface, SEService.OnConnectedListener {

    private DEVICE devObj = null;

    @Override
    public DEVICE ConnectDev(String readerName) {
        if (null == devObj)
        {
            DEVICE device = new DEVICE();
            device.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 10");
            return device;
        }
        devObj.setInfo(0, "ConnectDev OK", ""); //Initialize to success
        if (null==devObj.getService() || !devObj.getService().isConnected() )
        {
            devObj.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 10");
            Log.d("connected service state", "service not connected" );
            return devObj;
        }else{
            Log.d("connected service state", "service connected" );
        }
        Log.i("SKF_ConnectDev", "connected start");
        if(getConnectStatus()){
            if(this.devObj.getReader().getName().equals(readerName)){
                return devObj;
            }else{
                if(devObj.getChannel()!=null){
                    devObj.getChannel().close();
                    devObj.channel=null;
                }
                if(devObj.getSession()!=null){
                    devObj.getSession().close();
                    devObj.session=null;
                }
            }
        }
        Reader mReaders[] = devObj.getService().getReaders();
        if(mReaders == null || mReaders.length<1)
        {
            devObj.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 9");
            return devObj;
        }

        for (int i = 0; i < mReaders.length; i++) {
            if(mReaders[i] != null)
            {
                String mReadName = mReaders[i].getName();
                if(mReadName != null)
                {
                    try {
                        if (false == mReaders[i].isSecureElementPresent()) {
                            if (readerName.equals(mReadName)) {
                                devObj.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 8");
                                break;
                            }
                            continue;
                        }
                    }
                    catch(Exception e)
                    {
                            e.printStackTrace();
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.fillInStackTrace().printStackTrace(pw);
                            Log.d("checkCardExist", "\n"+getSystemTime()+"readerName= "+devObj.getReader().getName()+sw.toString()+"\n");
                            continue;

                    }

                    if(readerName.equals(mReaders[i].getName()))
                    {
                        for(int tryTime = 0; tryTime < 10; tryTime++)
                        {
                            devObj.setReader(mReaders[i]);

                            try {
                                devObj.session = mReaders[i].openSession();
                            } catch (Exception e) {
                                e.printStackTrace();
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 1");
                            }

                            if(devObj.getSession()==null || devObj.getSession().isClosed())
                            {
                                if( DEFAULT_DEBUG){
                                   Log.e("CommandPieService", "Why open sim session is closed?");
                                }
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open session failed!");
                                return devObj;
                            }

                            CommandAPDU capdu;
                            try{
                                byte[] array6=GPUtils.HexStringToByteArray("00A4040006746D7373696D");
                                capdu = new CommandAPDU(array6);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                capdu = null;
                            }

                            if(DEFAULT_DEBUG) Log.i("CommandPieService", "open channel for aid: "+
                                    GPUtils.ByteArrayToHexString(capdu.getData()));
                            try {
                                devObj.channel = devObj.getSession().openLogicalChannel(capdu.getData());
                            }
                            catch (IOException e)
                            {
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 1");
                            }
                            catch (IllegalStateException e)
                            {
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 2");
                            }
                            catch (IllegalArgumentException e)
                            {
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 3");
                            }
                            catch (SecurityException e)
                            {
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 4");
                            }
                            catch (NoSuchElementException e)
                            {
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 5");
                            }
                            catch (UnsupportedOperationException e)
                            {
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 6");
                            }

                            if (devObj.getChannel()==null || !devObj.getChannel().isOpen()) {
                                if( DEFAULT_DEBUG) Log.e("CommandPieService", "Why open channel is closed?");
                                devObj.setInfo(0x0A000001, "ConnectDev", "Open channel failed, reasonCode: 7");
                                continue;
                            }


                            ResponseAPDU syncRespAPDU = new ResponseAPDU(devObj.getChannel().getSelectResponse());

                            if ( DEFAULT_DEBUG )
                            {
                                Log.i("CommandPieService", "open channel ok, response = "+
                                        GPUtils.ByteArrayToHexString(devObj.getChannel().getSelectResponse()));
                                Log.i("CommandPieService", "open channel ok, respAPDU = "+
                                        syncRespAPDU.toString());
                            }

                            this.clearAllData();
                            devObj.setInfo(0, "ConnectDev OK", "");

                            return devObj;
                        }
                    }
                }
            }
        }

        if(devObj.getCode() == 0)
            devObj.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 9");

        return devObj;
    }

    @Override
    public COMMONDATA DisconnectDev(DEVICE devHandle) {
        COMMONDATA SKF_DisconnectResult = new COMMONDATA();
        if( DEFAULT_DEBUG) Log.i("CommandPieService", "DisconnectDev device = "+devHandle);

        if(devHandle.getReader()==null || !devHandle.getReader().getName().equals(devObj.getReader().getName()))
        {
            SKF_DisconnectResult.setInfo(0x0A000001, "DisconnectDev", "SKF_DisconnectDev parameter device ="+
                    devHandle+" is not connected now.");
            return SKF_DisconnectResult;
        }

        if(!getConnectStatus())
        {
            if(null != devObj && null!=devObj.getSession() && !devObj.getSession().isClosed())
            {
                String devicename = devHandle.getReader().getName();
                if(devObj.channel!=null)
                    devObj.channel = null;

                if(devObj.session!=null)
                    devObj.session = null;

                if(devObj.reader!=null)
                    devObj.reader = null;

                if(devObj.service!=null)
                    devObj.service = null;
                SKF_DisconnectResult.setInfo(0x0A000001, "DisconnectDev", "SKF_DisconnectDev abnormally, device ="+devicename);
                return SKF_DisconnectResult;
            }
            onDisconnect();
        }
        else
        {
            ResponseAPDU resApdu;
            boolean flag=false;
            try{
                resApdu = processCommandApdu(new CommandAPDU(0x00,0x84,0x00,0x00,8));
                flag=true;
            }
            catch (Exception e)
            {
                resApdu = null;
            }

            if(resApdu == null || !flag)
            {
                String devicename = devHandle.getReader().getName();
                if(devObj.channel!=null)
                    devObj.channel = null;

                if(devObj.session!=null)
                    devObj.session = null;

                if(devObj.reader!=null)
                    devObj.reader = null;

                if(devObj.service!=null)
                    devObj.service = null;
                SKF_DisconnectResult.setInfo(0x0A000001, "DisconnectDev", "SKF_DisconnectDev abnormally, device ="+devicename);
                return SKF_DisconnectResult;
            }
            onDisconnect();
        }


        SKF_DisconnectResult.setInfo(0, "DisconnectDev OK", "");

        return SKF_DisconnectResult;
    }

    @Override
    public DEVINFO GetDevInfo(DEVICE device) {
        DEVINFO szDevInfoObj = new DEVINFO();
        if(!device.getReader().getName().equals(devObj.getReader().getName()))
        {
            szDevInfoObj.setInfo(0x0A000001, "SKF_GetDevInfo", "SKF_GetDevInfo parameter device"+device+ " is not connected now.");
            return szDevInfoObj;
        }
        if( DEFAULT_DEBUG) Log.i("CommandPieService", "GetDevInfo device = "+device);

        ResponseAPDU resApdu = null;
        CommandAPDU capdu;
        try{
            capdu = new CommandAPDU(0x00,0xCA,0x05,0x00,53);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            capdu = null;
        }
        resApdu = processCommandApdu(capdu);

        if(resApdu == null || 0x9000 != resApdu.getSW())
        {
            if(resApdu == null)
                szDevInfoObj.setInfo(0x0A000001, "SKF_GetDevInfo", "null");
            else
                szDevInfoObj.setInfo(0x0A000001, "SKF_GetDevInfo", GPUtils.ByteArrayToHexString(resApdu.getBytes()));

            return szDevInfoObj;
        }

        String respStr = GPUtils.ByteArrayToHexString(resApdu.getData());
        if(respStr.length() < (53*2))
        {
            szDevInfoObj.setInfo(0x0A000001, "SKF_GetDevInfo", "return data length should be 53 bytes, not " + respStr.length());
            return szDevInfoObj;
        }

        VERSION szDevVersion = new VERSION();
        szDevVersion.setMajor((byte) 1);
        szDevVersion.setMinor((byte) 0);
        szDevInfoObj.setVersion(szDevVersion);
        szDevInfoObj.setManufacturer("");
        szDevInfoObj.setIssuer("");
        szDevInfoObj.setLabel(GPUtils.byteArrayToString_valid(GPUtils.convertHexStringToByteArray(respStr.substring(0, 64)), StandardCharsets.US_ASCII));
        if ( isDEMO )
        {
            byte[] bytes = Arrays.copyOf(resApdu.getData(), 26);
            szDevInfoObj.setSerialNumber(new String(bytes, StandardCharsets.US_ASCII));
        }
        else
        {
            szDevInfoObj.setSerialNumber(respStr.substring(72, 80+18));
        }

        VERSION szFWVersion = new VERSION();
        szFWVersion.setMajor((byte) 1);
        szFWVersion.setMinor((byte) 0);
        szDevInfoObj.setHWVersion(szFWVersion);

        VERSION devVer = new VERSION();
        devVer.setMajor((byte) 1);
        devVer.setMinor((byte) 0);
        szDevInfoObj.setFirmwareVersion(devVer);

        szDevInfoObj.setAlgSymCap(1311);
        szDevInfoObj.setAlgAsymCap(200192);
        szDevInfoObj.setAlgHashCap(1);
        szDevInfoObj.setDevAuthAlgId(1025);
        int capacity = 15*1024*1024;
        szDevInfoObj.setTotalSpace( capacity ); //15M byte
        int freeCapacity = Integer.parseInt(respStr.substring(64, 72), 16)*256;
        szDevInfoObj.setFreeSpace(freeCapacity);

        szDevInfoObj.setInfo(0, "SKF_GetDevInfo", "");

        return szDevInfoObj;
    }

    @Override
    public KEY SetSymmKey(DEVICE device, byte[] key, long alg) {
        KEY keyObj = new KEY();
        BLOCKCIPHERPARAM blockCipherPar = new BLOCKCIPHERPARAM();
        blockCipherPar.setPaddingType(0L);
        blockCipherPar.setIVLen(0L);
        keyObj.setBp(blockCipherPar);
        if(key.length != 16)
        {
            keyObj.setInfo(0x0A000001, "SKF_SetSymmKey", "PIN length should be 16 bytes");
            return keyObj;
        }

        if(alg != 0x101 && alg != 0x102 && alg != 0x401 && alg != 0x402 && alg != 0x410 && alg != 0x1000)
        {
            keyObj.setInfo(0x0A000001, "SKF_SetSymmKey", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return keyObj;
        }

        int apduMode = 0;

        if(alg == 0x101 || alg == 0x102)
            apduMode = 2;
        else if(alg == 0x401 || alg==0x410 || alg == 0x402 )//SGD_SMS4_ECB||SGD_SMS4_MAC||SGD_SMS4_CBC
            apduMode = 3;
        else if(alg == 0x1000/*SGD_XOR*/)
            apduMode = 9;

        String keyHandle = "";

        String keyId = findIdleSessionKeyID();
        if(keyId.equals(""))
        {
            keyObj.setInfo(0x0A000001, "SKF_SetSymmKey", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return keyObj;
        }

        CommandAPDU capdu;
        try{
            String btKeyValue = "00";
            btKeyValue += String.format("%02X", apduMode);
            btKeyValue += "C0";
            btKeyValue += keyId;
            btKeyValue += "0010";

            byte[] keyByte = GPUtils.HexStringToByteArray(btKeyValue);
            byte[] keyValue = GPUtils.ConcatArrays(keyByte, new byte[][]{key});
            capdu = new CommandAPDU(0x00,0xCC,0x00,0x00,keyValue,32);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            capdu = null;
        }
        ResponseAPDU resApdu = processCommandApdu(capdu);

        if(resApdu == null)
        {
            keyObj.setInfo(0x0A000001, "SKF_SetSymmKey", "null");
            return keyObj;
        }

        if(0x9000 == resApdu.getSW())
        {
            keyHandle = GPUtils.ByteArrayToHexString(resApdu.getData());
        }
        else
        {
            keyObj.setInfo(0x0A000001, "SKF_SetSymmKey", GPUtils.ByteArrayToHexString(resApdu.getBytes()));
            return keyObj;
        }

        keyObj.setAlgoID(alg);
        keyObj.setKEYID(keyId);
        keyObj.setDevice(device);
        keyObj.setKeyHandle(keyHandle);

        setUsedSessionKeyID(keyId);

        keyObj.setDecState(0);
        keyObj.setEncState(0);
        keyObj.setMacState(0);
        keyObj.setInfo(0, "SKF_SetSymmKey OK", "");

        return keyObj;
    }

    @Override
    public COMMONDATA GenRandom(DEVICE device, long randomLen) {
        COMMONDATA szGenRandomResObj = new COMMONDATA();
        if(device.getReader().getName().equals(devObj.getReader().getName()))
        {
            ResponseAPDU resApdu = null;
            CommandAPDU capdu;
            try{
                capdu = new CommandAPDU(0x00,0x84,0x00,0x00, (int)randomLen);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                capdu = null;
            }
            resApdu = processCommandApdu(capdu);

            if(resApdu == null)
            {
                szGenRandomResObj.setInfo(0x0A000001, "SKF_GenRandom", "null");
                return szGenRandomResObj;
            }

            if(0x9000 == resApdu.getSW())
            {
                String respStr = GPUtils.ByteArrayToHexString(resApdu.getData());
                szGenRandomResObj.setInfo(0, "SKF_GenRandom OK", "");
                szGenRandomResObj.setbData(resApdu.getData());
            }
            else
            {
                szGenRandomResObj.setInfo(0x0A000001, "SKF_GenRandom OK", GPUtils.ByteArrayToHexString(resApdu.getBytes()));
                return szGenRandomResObj;
            }
        }
        else
            szGenRandomResObj.setInfo(0x0A000001, "SKF_GenRandom", "SKF_GenRandom parameter device"+device+ " is not connected now.");

        return szGenRandomResObj;
    }

    @Override
    public COMMONDATA DevAuth(DEVICE device, String authData) {
        COMMONDATA szDevAuthResObj = new COMMONDATA();
        if(authData == null)
        {
            szDevAuthResObj.setInfo(0x0A000001, "SKF_DevAuth", "SKF_DevAuth parameter authData is null");
            return szDevAuthResObj;
        }

        if(authData.length() != 32)
        {
            szDevAuthResObj.setInfo(0x0A000001, "SKF_DevAuth", "SKF_DevAuth parameter authData length is "+authData.length()/2+", should be 16");
            return szDevAuthResObj;
        }

        if(device.getReader().getName().equals(devObj.getReader().getName()))
        {
            CommandAPDU capdu;
            try{
                capdu = new CommandAPDU(0x00,0x82,0x00,0x02, GPUtils.HexStringToByteArray(authData));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                capdu = null;
            }
            ResponseAPDU resApdu = processCommandApdu(capdu);

            if(resApdu == null)
            {
                szDevAuthResObj.setInfo(0x0A000001, "SKF_DevAuth", "null");
                return szDevAuthResObj;
            }

            if(0x9000 == resApdu.getSW())
            {
                String deState = GPUtils.ByteArrayToHexString(resApdu.getData());
                devObj.setCurrentAuthType((byte)0x01);
                szDevAuthResObj.setInfo(0, "SKF_DevAuth OK", deState);
            }
            else
            {
                szDevAuthResObj.setInfo(0x0A000001, "SKF_DevAuth", GPUtils.ByteArrayToHexString(resApdu.getBytes()));
                return szDevAuthResObj;
            }
        }
        else
            szDevAuthResObj.setInfo(0x0A000001, "SKF_DevAuth", "SKF_DevAuth parameter device"+ device+ " is not connected now.");

        return szDevAuthResObj;
    }

    @Override
    public APPLICATION CreateApplication(DEVICE device, String appname, String adminPin, byte adminPinRetryCount, String userPin, byte userPinRetryCount, long fileRight) {
        COMMONDATA szDevAuthResObj = new COMMONDATA();
        APPLICATION appObj = new APPLICATION();

        if(!device.getReader().getName().equals(devObj.getReader().getName()))
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "device is not connected, please connect "+ device.getReader().getName() +"first.");
            return appObj;
        }

        if(device.getCurrentAuthType() != 1) // only authenticated user can create application
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "device is not authorized, please execute SKF_DevAuth first");
            return appObj;
        }

        CommandAPDU capdu;
        if(appname.length() > 16 || appname.length() < 5)
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "appName length should be less than 16 bytes, "+
                    " more than 5 bytes, not " + appname.length());
            return appObj;
        }
        byte[] appnameBytes = appname.getBytes(StandardCharsets.US_ASCII);
        if(appname.length() < 16)
        {
            appnameBytes = paddingZero(appnameBytes, 16);
        }

        String appIDStr = "";

        if(adminPin.length() != 8 || userPin.length() != 8)
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "PIN length is wrong, should be 8 bytes ");
            return appObj;
        }

        int retryCountDec = adminPinRetryCount&0x7F;
        if(retryCountDec > 10)
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "adminPinRetryCount should be less than 10, not"+retryCountDec);
            return appObj;
        }

        int uRetryCountDec = userPinRetryCount&0x7F;
        if(uRetryCountDec > 10)
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "userPinRetryCount should be less than 10, not"+uRetryCountDec);
            return appObj;
        }

        if(device.getReader().getName().equals(devObj.getReader().getName()))
        {
            try{
                String Digest = "1234896B43E9" + GPUtils.ByteArrayToHexString(Arrays.copyOf(appnameBytes, 2));
                String XORPin = GPUtils.XOR(GPUtils.ByteArrayToHexString(adminPin.getBytes(StandardCharsets.US_ASCII)), Digest);
                String XORUPIN = GPUtils.XOR(GPUtils.ByteArrayToHexString(userPin.getBytes(StandardCharsets.US_ASCII)), Digest);
                //send create app request;

                String data = "1234896B43E9" + GPUtils.ByteArrayToHexString(appnameBytes)+ XORPin +
                        String.format("%02X", adminPinRetryCount) + String.format("%02X", retryCountDec) + XORUPIN +
                        String.format("%02X", userPinRetryCount) + String.format("%02X", uRetryCountDec)+
                        String.format("%08x", fileRight );

                capdu = new CommandAPDU(0x00,0x82,0x00,0x04, GPUtils.HexStringToByteArray(data), 2);//read 2 bytes
            }
            catch (Exception e)
            {
                e.printStackTrace();
                capdu = null;
            }
            ResponseAPDU resApdu = processCommandApdu(capdu);

            if(resApdu == null)
            {
                appObj.setInfo(0x0A000001, "SKF_CreateApplication", "null");
                return appObj;
            }
            if(0x9000 == resApdu.getSW())
            {
                appIDStr = GPUtils.ByteArrayToHexString(resApdu.getData());
                appObj.setApplicationID(appIDStr);
                appObj.setAppName(appname);
                appObj.setUlCreateFileRights(fileRight);
                appObj.setCurrentAuthType((byte) 0);
                appObj.setDevice(device);

                appObj.setInfo(0, "SKF_CreateApplication OK", "");

            }else
            {
                appObj.setInfo(0x0A000001, "SKF_CreateApplication", GPUtils.ByteArrayToHexString(resApdu.getBytes()));
                return appObj;
            }
            return appObj;
        }
        else
        {
            appObj.setInfo(0x0A000001, "SKF_CreateApplication", "SKF_CreateApplication parameter device"+ device+ " is not connected now.");
            return appObj;
        }
    }

}
