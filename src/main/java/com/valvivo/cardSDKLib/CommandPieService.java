package com.valvivo.cardSDKLib;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.util.Log;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card service over Android OMAPI. This instance is also the SEService listener, so the SEService
 * created in EnumDev calls back onConnected here. Card results reach the caller through the
 * SkfSyncInterface callback, not through return values.
 */
public class CommandPieService extends BaseSmartCard  implements BaseCardInterface, SEService.OnConnectedListener {
    protected static final String TAG = "CommandPieService";
    private Context mContext;

    // 0: no service, 1: SEService is connecting, 2: SEService connected.
    private int esepie_service = 0;
    private DEVICE devObj = null;
    /**
     * Holds the SEService created in EnumDev. devObj only receives it in onConnected, so until
     * that callback runs getServiceStatus stays false even though a service object exists.
     */
    SEService pie_service = null;

    HashSet<String> openedAPPs =  new HashSet<String>();
    HashSet<String> openedContainers =  new HashSet<String>();

    byte[] keyUsed = new byte[8];
    byte[] dataCacheDec = new byte[240];
    int dataCacheDecLen = 0;

    byte[] dataCacheEnc = new byte[256];
    int dataCacheEncLen = 0;

    byte[] dataCacheHash = new byte[240];
    int dataCacheHashLen = 0;

    boolean macCalled = false, decryptFinalCalled = false, encryptFinalCalled = false, macFinalCalled = false, MacUpdateCalled = false, digestFinalCalled = false;
    // is waiting for card event
    boolean waitForDevEvent = true;
    protected CommandPieService() {
    }

    @Override
    public boolean getServiceStatus() {
        boolean serviceStatus = false;
        if (devObj != null) {
            if(devObj.getService() != null) {
                if (devObj.getService().isConnected()) {
                    serviceStatus = true;
                }
            }
        }
        return serviceStatus;
    }

    @Override
    public void closeService() {
        // 应用程序关闭
        if (DEFAULT_DEBUG) {
            Log.i(TAG, "closeService for other connection.");
        }
        onDisconnect();

        // 释放已经连接的service对象
        if (devObj != null){
            if (devObj.getService() != null) {
                if(devObj.getService().isConnected()) {
                    devObj.getService().shutdown();
                }
                devObj.service = null;
            }
        }
    }

    @Override
    public boolean EnumDev(Context context) {
        if(DEFAULT_DEBUG) {
            Log.i(TAG, "EnumDev the Service.");
        }
        this.mContext = context;

         // When not fully connected, the stale references are dropped only if a session is still
         // open. Otherwise the sync service is closed instead.
         if(!getConnectStatus()) {
            if(devObj != null && devObj.getSession() != null && !devObj.getSession().isClosed()) {
                devObj.channel = null;
                devObj.session = null;
                devObj.reader = null;
                devObj.service = null;
            }
            else {
                SkfSyncInterface.getSkfSyncInstance().CloseSyncService(); //关闭SyncService
            }
        }
        else {
             // Probe the current channel with a GET CHALLENGE command.
             boolean bPIEService = true;
             ResponseAPDU respAPDU = null;
             try{
                 respAPDU = processCommandApdu(new CommandAPDU(0x00,0x84,0x00,0x00,8));
             } catch (Exception e){
                 bPIEService = false;
             }
             // A null response or any exception from the GET CHALLENGE probe counts as a dead
             // channel. devObj is then dropped entirely and rebuilt below.
             if((respAPDU == null) || (bPIEService == false)) {
                 if (devObj != null) {
                     devObj.channel = null;
                     devObj.session = null;
                     devObj.reader = null;
                     devObj = null;
                 }
             }
             else {
                SkfSyncInterface.getSkfSyncInstance().CloseSyncService(); //关闭SyncService
             }
        }
        Log.i(TAG, "CloseSyncService successfully.");
         // devObj may have been cleared by the failed probe, so it is recreated before the service
         // check.
         if (devObj == null)
             devObj = new DEVICE();

        if(!getServiceStatus()) {
            if(DEFAULT_DEBUG) {
                Log.i(TAG, "Connect SeService firstly.");
            }

            // State 1 (still connecting) is deliberately left out, so a repeated EnumDev while
            // binding does not start a second SEService. States 0 and 2 both create a new one.
            if(esepie_service == 0) {
                esepie_service = 1;
                pie_service = new SEService(mContext, new OMAExecutor(), this);
            }
            else if(esepie_service == 2) {
                esepie_service = 1;
                pie_service = new SEService(mContext, new OMAExecutor(), this);
            }
        }
        else {
            // The service is already connected, so the reader list is reported right away without
            // waiting for onConnected.
            Reader[] readers = devObj.getService().getReaders();
        String tips = "", erroValue = "null";
             int ErrCode = 0;
            // "data" starts as "null" and becomes empty only when at least one reader exists. The
            // error code and tips are set only when there is none.
            if((readers != null) && (readers.length >= 1)) {
                erroValue = "";
            }
            else {
                if(DEFAULT_DEBUG) {
                    Log.e(TAG, "There is no available reader.");
                }
                tips = "No available reader";
                ErrCode = 0x0A000001;
            }

            for (Reader reader: readers) {
                try {
                    if ((reader != null) && (reader.getName() != null) && (reader.isSecureElementPresent())) {
                        // Names of readers with a secure element present are joined by newlines,
                        // for example "A\nB". Readers without an SE are left out, so "data" can be
                        // empty even when readers exist.
                        if (erroValue.compareTo("") == 0) {
                            erroValue += reader.getName();
                        } else {
                            erroValue += "\n" + reader.getName();
                        }
                    } else {
                        if (DEFAULT_DEBUG) {
                            Log.e(TAG, "Why reader is empty?");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.fillInStackTrace().printStackTrace(printWriter);
                    Log.d("onConnectExceptionInfo", "\n" + getSystemTime() + "readerName= " + reader.getName() + writer.toString() + "\n");
                }
            }

            // The JSON result is built only when a callback is registered. Otherwise it is
            // silently dropped.
            if (SkfSyncInterface.getSkfSyncInstance().SKF_GetSyncCallback() != null) {
                JSONObject errJson = new JSONObject();
                try {
                    errJson.put("code", ErrCode);
                    errJson.put("tips", tips);
                    errJson.put("data", erroValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SkfSyncInterface.getSkfSyncInstance().SKF_GetSyncCallback().onEnumDev(errJson.toString());
            }
        }
        return true;
    }
    // 获取设备连接状态
    @Override
    public boolean getConnectStatus() {
        // True only when the whole chain is live: service, reader, session and channel, with an SE
        // present on both devObj's reader and the session's reader.
        if((devObj != null) && (devObj.getService() != null) &&(devObj.getService().isConnected()))
        {
            if((devObj.getReader() != null) && (devObj.getReader().getSEService() != null) && (devObj.getReader().getSEService().isConnected()) && ((devObj.getReader().getName()) != null))
            {
                try {
                    // isSecureElementPresent may throw. That is treated as not connected.
                    if (devObj.getReader().isSecureElementPresent() == false) {
                        Log.i("GetConnectStatus"," se on reader is not present");
                        return false;
                    }
                } catch (Exception e) {
                    Log.i("GetConnectStatus"," isSecureElementPresent on reader error");
                    e.printStackTrace();
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.fillInStackTrace().printStackTrace(printWriter);
                    Log.d("checkCardExist", "\n" + getSystemTime() + "readerName= " + devObj.getReader().getName()
                            + writer.toString() + "\n");
                    return false;
                }
                if((devObj.getSession() != null) && (!devObj.getSession().isClosed()) && ((devObj.getSession().getReader()) != null) && ((devObj.getSession().getReader().getName()) != null))
                {
                    if ((devObj.getSession().getReader().isSecureElementPresent())) {
                        if((devObj.getChannel() != null) && devObj.getChannel().isOpen() && (devObj.getChannel().getSession() != null) && (!devObj.getChannel().getSession().isClosed())) {
                            return true;
                        }
                    }
                }
            }
        }
        // This chain only logs. Its order follows the checks above, so the log names the first
        // broken link. It always ends in false.
        if((devObj == null))
        {
            Log.i("GetConnectStatus","device object is null");
        }
        else if(devObj.getService() == null)
        {
            Log.i("GetConnectStatus", " OMA service is null");
        }
        else if((devObj.getService().isConnected()) == false)
        {
            Log.i("GetConnectStatus", "OMA is not connected");
        }
        else if((devObj.getReader() == null))
        {
            Log.i("GetConnectStatus", "reader is null");
        }
        else if(((devObj.getReader().getSEService()) == null) )
        {
            Log.i("GetConnectStatus", "service of reader is null");
        }
        else if(((devObj.getReader().getSEService()).isConnected()) == false)
        {
            Log.i("GetConnectStatus", "OMA of reader is not connected");
        }
        else if((devObj.getReader().getName()) == null)
        {
            Log.i("GetConnectStatus", " reader name is null");
        }
        else if((devObj.getSession()) == null)
        {
            Log.i("GetConnectStatus", " session is null");
        }
        else if(devObj.getSession().isClosed())
        {
            Log.i("GetConnectStatus", " Session is closed");
        }
        else if((devObj.getSession().getReader()) == null)
        {
            Log.i("GetConnectStatus", "reader of session is null");
        }
        else if((devObj.getSession().getReader().getName()) == null)
        {
            Log.i("GetConnectStatus", " reader name of session is null");
        }
        else if((devObj.getSession().getReader().isSecureElementPresent()) == false)
        {
            Log.i("GetConnectStatus", "se on reader of session is not present ");
        }
        else if((devObj.getChannel()) == null)
        {
            Log.i("GetConnectStatus", "channel is null ");
        }
        else if((devObj.getChannel().isOpen()) == false)
        {
            Log.i("GetConnectStatus", " channel is closed");
        }
        else if((devObj.getChannel().getSession()) == null)
        {
            Log.i("GetConnectStatus", " session of channel is null ");
        }
        else if((devObj.getChannel().getSession().isClosed()) == true)
        {
            Log.i("GetConnectStatus", "session of channel is closed ");
        }
        return false;
    }

    /***
	 * OnConnectedListener
	 * serviceConnected机制
	 */

    @Override
    public void onConnected() {
        if(DEFAULT_DEBUG) {
            Log.i(TAG, "serviceConnected: ");
        }

        if(devObj == null)
            devObj = new DEVICE();
        devObj.setService(pie_service);

        esepie_service = 2;
        int ErrCode = 0x0A000001;
        String erroValue = "null", tips = "";
        if ((devObj != null) && (devObj.getService() != null) && (devObj.getService().isConnected())) {
            Reader[] readers = devObj.getService().getReaders();

            if((readers != null) && (readers.length >= 1)) {
                tips = "OK";
                erroValue = "";
                ErrCode = 0;
            }
            else {
                if(DEFAULT_DEBUG) {
                    Log.e(TAG, "There is ExtECCEncryptno available reader.");
                }

                tips = "No available reader";
            }

			for (Reader reader: readers) {
                try {
                    if((reader != null) && ( reader.getName() != null) && (reader.isSecureElementPresent())) {
                        if (erroValue.compareTo("") == 0) {
                            erroValue += reader.getName();
                        }else {
                            erroValue += "\n" + reader.getName();
                        }
                    } else {
                        if(DEFAULT_DEBUG) {
                            Log.e(TAG, "Why reader is empty?");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.fillInStackTrace().printStackTrace(printWriter);
                    Log.d("onConnectExceptionInfo", "\n" + getSystemTime() + "readerName= " + reader.getName() + writer.toString() + "\n");
                }
			}
        }
        else {
            tips = "service is not connected";
        }

        if (SkfSyncInterface.getSkfSyncInstance().SKF_GetSyncCallback() != null) {
            JSONObject errJson = new JSONObject();
            try {
                errJson.put("code", ErrCode);
                errJson.put("tips", tips);
                errJson.put("data", erroValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SkfSyncInterface.getSkfSyncInstance().SKF_GetSyncCallback().onEnumDev(errJson.toString());
        }
    }

    /**
     * A new formatter is created on each call, so no formatter state is shared between calls.
     * Output looks like year_month_day hours:minutes:seconds milliseconds.
     */
    public String getSystemTime(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss SSS");//设置日期格式
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns null on every failure path. devObj must not be null. Most failures record a reason
     * through devObj.setInfo, but a null response or an exception on the open-channel path does
     * not. If the channel is open, the command is sent directly. Otherwise a session is opened if
     * needed and then a logical channel, and that call returns the select response instead of
     * sending the command.
     */
    protected ResponseAPDU processCommandApdu(CommandAPDU commandApdu) {

        if(commandApdu == null) {
            if(DEFAULT_DEBUG) {
                Log.e(TAG, "Why commandApdu is null??");
            }

            devObj.setInfo(0x0A000001, "send apdu" , " parameter commandApdu is null!");
            return null;
        }

        if(!getServiceStatus()) {
            if(DEFAULT_DEBUG) {
                Log.e(TAG, "Why devObj.getService() is not connected? Do you EnumDev?");
            }

            devObj.setInfo(0x0A000001, "send apdu" ," service is not connected, please execute SKF_EnumDev first");
            return null;
        }

        Channel channel = devObj.getChannel();
        if((channel != null) && devObj.getChannel().isOpen()) {
            // SELECT (INS 0xA4) is never forwarded on an open channel, and the method falls
            // through to return null for it.
            if(commandApdu.getINS() == 0xA4) {
                if(DEFAULT_DEBUG) {
                    Log.i(TAG, "Selection already processed on above step. No need now.");
                }
            }
            else {
                try {
                    if (DEFAULT_DEBUG) {
                        String sendingAPDU = commandApdu==null?"null":GPUtils.ByteArrayToHexString(commandApdu.getBytes());
                        String systemTime = getSystemTime();
                        Log.d(systemTime + " sendingAPDU = ", sendingAPDU);
                        writeDebugLog("\n" + systemTime + " sendingAPDU = " + sendingAPDU);
                    }
                    byte[] rsp = devObj.getChannel().transmit(commandApdu.getBytes());
                    if (DEFAULT_DEBUG) {
                        String rspStr = rsp==null?"null":GPUtils.ByteArrayToHexString(rsp);
                        String systemTime = getSystemTime();
                        Log.d(systemTime + " rsp_byteArray = ", rspStr);
                        writeDebugLog("\n" + systemTime + "rsp_byteArray = " + rspStr + "\n");
                    }

                    if (rsp == null) {
                        if (DEFAULT_DEBUG) {
                            Log.e(TAG, "transmit command return null.");
                        }
                    } else {
                        ResponseAPDU respAPDU = new ResponseAPDU(rsp);
                        if (DEFAULT_DEBUG) {
                            String resApdustr = GPUtils.ByteArrayToHexString(respAPDU.getBytes());
                            String systemTime = getSystemTime();
                            Log.d(systemTime + " respAPDU = ", resApdustr);
                            writeDebugLog("\n" + systemTime + " respAPDU = " + resApdustr + "\n");
                        }

                        return respAPDU;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.fillInStackTrace().printStackTrace(printWriter);
                    writeDebugLog("\n" + getSystemTime() + "transmit Exception = " + writer.toString() + "\n");
                    // Clearing the service after a transmit exception makes getServiceStatus
                    // report false, so every later command fails until EnumDev connects again.
                    devObj.service = null;
                }
            }
        }
        else {
            Log.d("error border", "**************************************");
            if ((devObj.getReader() != null) && ((devObj.getReader().getName()) != null) && (devObj.getReader().isSecureElementPresent())) {
                if (DEFAULT_DEBUG) {
                    Log.i(TAG, "process reader.getName() = " + devObj.getReader().getName());
                }
            }
            else {
                if(DEFAULT_DEBUG) {
                    Log.e(TAG, "Why reader is empty?");
                }

                devObj.setInfo(0x0A000001, "send apdu" ," reader is not selected, please execute SKF_ConnectDev first");
                return null;
            }

            // The session is reopened on demand from the reader stored in devObj. If opening
            // fails, session stays null and the "open session failed" branch below handles it.
            if((devObj.getSession() == null) || (devObj.getSession().isClosed())) {
                try {
                    devObj.session = devObj.getReader().openSession();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if((devObj.getSession() != null) && (!devObj.getSession().isClosed())) {
                if((devObj.getChannel() != null) &&
                        (devObj.getChannel().isOpen())) {
                    try {
                        if (DEFAULT_DEBUG) {
                            String sendingAPDU = commandApdu==null?"null":GPUtils.ByteArrayToHexString(commandApdu.getBytes());
                            String systemTime = getSystemTime();
                            Log.d(systemTime + " sendingAPDU1 = ", sendingAPDU);
                            writeDebugLog("\n" + systemTime + " sendingAPDU1 = " + sendingAPDU);
                        }

						byte[] rsp = devObj.getChannel().transmit(commandApdu.getBytes());
                        if (DEFAULT_DEBUG) {
                            String rspStr = rsp==null?"null":GPUtils.ByteArrayToHexString(rsp);
                            String systemTime = getSystemTime();
                            Log.d(systemTime + " rsp_byteArray1 = ", rspStr);
                            writeDebugLog("\n" + systemTime + "rsp_byteArray1 = " + rspStr + "\n");
                        }

                        if (rsp == null) {
                            if (DEFAULT_DEBUG) {
                                Log.e(TAG, "transmit command return null.");
                            }

                            devObj.setInfo(0x0A000001, "send apdu", "connect success. transmit command return null");
                        } else {
                            ResponseAPDU respAPDU = new ResponseAPDU(rsp);
                            if (DEFAULT_DEBUG) {
                                String resApdustr = GPUtils.ByteArrayToHexString(respAPDU.getBytes());
                                String systemTime = getSystemTime();
                                Log.d(systemTime + " respAPDU1 = ", resApdustr);
                                writeDebugLog("\n" + systemTime + " respAPDU1 = " + resApdustr + "\n");
                            }

                            return respAPDU;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        StringWriter writer = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(writer);
                        e.fillInStackTrace().printStackTrace(printWriter);
                        writeDebugLog("\n" + getSystemTime() + "transmit Exception = " + writer.toString() + "\n");

                        devObj.service = null;
                    }
                }
                else {
                    if(DEFAULT_DEBUG) {
                        Log.i(TAG, "open channel for aid: " + GPUtils.ByteArrayToHexString(commandApdu.getData()));
                    }

                    try {
                        // The channel is opened with a fixed hex value from this code, not with
                        // the caller's APDU. The caller's command is never transmitted on this
                        // path, so the caller must send it again to reach the card.
                        devObj.channel = devObj.getSession().openLogicalChannel(GPUtils.HexStringToByteArray("00A4040006746D7373696D"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if((devObj.getChannel() != null) &&
                            (devObj.getChannel().isOpen())) {
                        // The select response goes into a ResponseAPDU. javax.smartcardio rejects
                        // fewer than 2 bytes, so a too-short response throws here instead of
                        // returning null.
                        ResponseAPDU respAPDU = new ResponseAPDU(devObj.getChannel().getSelectResponse());
                        if(DEFAULT_DEBUG) {
                            Log.i(TAG, "open channel ok, response = " + GPUtils.ByteArrayToHexString(devObj.getChannel().getSelectResponse()));
                            Log.i(TAG, "open channel ok, respAPDU = " + respAPDU.toString());
                        }

                        return respAPDU;
                    }
                    else {
                        if(DEFAULT_DEBUG) {
                            Log.e(TAG, "Why open channel is closed?");
                        }

                        devObj.setInfo(0x0A000001, "send apdu" ," retry to open channel failed, please try execute SKF_EnumDev SKF_ConnectDev again");
                        return null;
                    }
                }

            }
            else {
                if(DEFAULT_DEBUG) {
                    Log.e(TAG, "Why open sim session is closed?");
                }

                devObj.setInfo(0x0A000001, "send apdu" ," open session failed, please try execute SKF_EnumDev SKF_ConnectDev again");
                return null;
            }
        }
        return null;
    }

    @Override
    public void onDisconnect() {
        clearAllData();

        if(DEFAULT_DEBUG) {
            Log.i(TAG, "session disconnect.");
        }

        esepie_service = 0;
        if(devObj != null) {
            // 释放此channel
            if ((devObj.getChannel() != null) && devObj.getChannel().isOpen()) {
                devObj.getChannel().close();
            }
            devObj.channel = null;
            // 释放此session
            if(devObj.getSession() != null && !devObj.getSession().isClosed()) {
                devObj.getSession().close();
            }
            devObj.session = null;
            devObj.reader = null;
        }
    }
}
