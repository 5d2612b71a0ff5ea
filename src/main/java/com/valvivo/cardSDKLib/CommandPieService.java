/*
 * Drives a secure element through Android's OMAPI to serve an SKF-style card API: card operations
 * encode their arguments into command APDUs and pass them to processCommandApdu, which transmits
 * on the logical channel held in devObj, and then turn the status word and data into a returned
 * result object. Setup runs in order: EnumDev starts an SEService whose onConnected reports the
 * readers, ConnectDev opens a session and channel on one reader, and onDisconnect or closeService
 * tear them down. On the card side, OpenApplication and OpenContainer record IDs in sets that
 * later calls check, and CreateApplication and DeleteApplication need a prior DevAuth. Session
 * keys occupy eight local slots in keyUsed, named "01" to "08" in commands. Streaming encrypt,
 * decrypt, MAC and hash calls cut data into 240-byte blocks and carry leftovers between calls in
 * shared buffers, and the Final and Mac methods reuse Encrypt, Decrypt and Digest by setting flags
 * that bypass their state checks.
 */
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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Card service over Android OMAPI. This instance is also the SEService listener, so the SEService
 * created in EnumDev calls back onConnected here. Card results reach the caller through the
 * SkfSyncInterface callback, not through return values.
 * <p>
 * Each method builds APDUs for one SKF-style call and reports through setInfo: code 0 on success,
 * or 0x0A000001 on failure with the card's response in hex when there is one. 0x9000 is the only
 * status treated as success.
 */
public class CommandPieService extends BaseSmartCard  implements BaseCardInterface, SEService.OnConnectedListener {
    /**
     * Log tag for the debug messages here; several methods log under their own literal tags such
     * as "GetConnectStatus" and "checkCardExist" instead.
     */
    protected static final String TAG = "CommandPieService";
    /**
     * Context saved by EnumDev and handed to each new SEService; nothing else reads it.
     */
    private Context mContext;

    // 0: no service, 1: SEService is connecting, 2: SEService connected.
    private int esepie_service = 0;
    // 当前连接的设备
    private DEVICE devObj = null;
    /**
     * SEService created by EnumDev. It is copied into devObj only when onConnected fires, so until
     * then getServiceStatus and every card call still see the previous service or none.
     */
    SEService pie_service = null;

    /**
     * Holds hex application IDs (the first two response bytes of OpenApplication), not names.
     * appIsOpened gates every file, container, PIN and security-state call on membership here.
     * CreateApplication does not add to it, and removeApp drops only the exact string passed, so
     * CloseApplication needs that same ID string. clearAllData empties it on connect and
     * disconnect.
     */
    HashSet<String> openedAPPs =  new HashSet<String>();
    /**
     * Hex container IDs recorded by OpenContainer and checked by containerIsOpened before key,
     * certificate, signing and agreement calls. CreateContainer and DeleteContainer do not touch
     * it; only CloseContainer and clearAllData remove entries.
     */
    HashSet<String> openedContainers =  new HashSet<String>();

    /**
     * One flag per session-key slot: 0 free, 1 taken. Slot index i is written into commands as the
     * two hex digits of i + 1, so the eight slots appear as "01" to "08". The flags live only on
     * this side; changing them sends nothing to the card.
     */
    byte[] keyUsed = new byte[8];

    /*
     * Carry-over buffers for bytes held between calls. EncryptInit resets them, and Encrypt reads
     * dataCacheEnc up to dataCacheEncLen. These caches are fields of this service object, not of a
     * KEY or HASH, so each cache holds data for only one stream at a time.
     */

    byte[] dataCacheDec = new byte[240];
    /**
     * Count of valid bytes at the front of dataCacheDec. DecryptUpdate leaves at most 240 here,
     * and a full 240 when the input ended on a block boundary, so DecryptFinal always has a last
     * block to send. DecryptInit, EncryptInit and clearAllData reset it to zero.
     */
    int dataCacheDecLen = 0;

    //加密数据缓存
    //一个apdu最多可处理240字节的数据，不足240字节的部分先缓存，等到下次调用再发送
    byte[] dataCacheEnc = new byte[256];
    /**
     * Count of valid bytes at the front of dataCacheEnc. EncryptUpdate leaves up to 240 when it
     * only caches and less than 240 after sending blocks; Encrypt, reached through EncryptFinal or
     * MacFinal, sends these bytes ahead of any new input.
     */
    int dataCacheEncLen = 0;

    //Hash数据缓存
    //一个apdu最多可处理240字节的数据，最后一部分数据在digest的最后一条指令中发送
    byte[] dataCacheHash = new byte[240];
    /**
     * Count of valid bytes in dataCacheHash. DigestUpdate keeps it below 240 and Digest sends
     * these bytes before its own input; only DigestInit, DigestUpdate and clearAllData change it.
     */
    int dataCacheHashLen = 0;

    //防呆
    boolean macCalled = false, decryptFinalCalled = false, encryptFinalCalled = false, macFinalCalled = false, MacUpdateCalled = false, digestFinalCalled = false;
    // is waiting for card event
    boolean waitForDevEvent = true;
    /**
     * A protected constructor limits creation to this package and to subclasses. It sets nothing
     * up, so no card call can work until EnumDev and ConnectDev have run.
     */
    protected CommandPieService() {
    }

    /**
     * Reports whether devObj holds a connected SEService. It checks only the service, not reader,
     * session or channel, so true does not mean a card channel is open; getConnectStatus tests the
     * full chain. processCommandApdu refuses to send while this is false.
     */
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

    /**
     * Tears the connection down fully, unlike onDisconnect, which leaves the service alive.
     * Afterwards getServiceStatus is false and the next EnumDev must start a new SEService, which
     * it does because onDisconnect has set esepie_service back to 0.
     */
    @Override
    public void closeService() {
        // 应用程序关闭
        if (DEFAULT_DEBUG) {
            Log.i(TAG, "closeService for other connection.");
        }
        // Channel and session are closed inside onDisconnect while the service is still up, before
        // the service itself is shut down below.
        onDisconnect();

        // 释放已经连接的service对象
        if (devObj != null){
            if (devObj.getService() != null) {
                if(devObj.getService().isConnected()) {
                    // shutdown is called only on a connected service; one that never connected is
                    // merely dropped.
                    devObj.getService().shutdown();
                }
                // Only the service field is cleared here; reader, session and channel were already
                // cleared by onDisconnect.
                devObj.service = null;
            }
        }
    }

    /**
     * Prepares the OMAPI service and reports readers. It first inspects any existing connection: a
     * broken one has its references dropped, a live one is probed with GET CHALLENGE. Then, if the
     * service is not connected, it starts a new SEService and the reader report arrives later from
     * onConnected; if it is connected, readers are listed at once and sent through the sync
     * callback's onEnumDev as JSON with code, tips and data. The return value is true on every
     * path, so the outcome reaches callers only through that callback.
     */
    @Override
    public boolean EnumDev(Context context) {
        if(DEFAULT_DEBUG) {
            Log.i(TAG, "EnumDev the Service.");
        }
        this.mContext = context;

         // A failed connection check splits two ways: if a session is still open, its references
         // are dropped without closing so a fresh connection can be built; otherwise the sync
         // service is closed.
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
             // GET CHALLENGE for 8 bytes serves only as a liveness probe; the random bytes are
             // discarded. processCommandApdu returns null on any send failure, so a null response
             // counts as a dead link.
             ResponseAPDU respAPDU = null;
             try{
                 respAPDU = processCommandApdu(new CommandAPDU(0x00,0x84,0x00,0x00,8));
             } catch (Exception e){
                 bPIEService = false;
             }
             if((respAPDU == null) || (bPIEService == false)) {
                 if (devObj != null) {
                     devObj.channel = null;
                     devObj.session = null;
                     devObj.reader = null;
                     // Setting devObj to null makes the step below build a new DEVICE, which also
                     // discards the stored service reference.
                     devObj = null;
                 }
             }
             else {
                // A live, answering connection is kept as it is; only the sync service is closed
                // before readers are listed again.
                SkfSyncInterface.getSkfSyncInstance().CloseSyncService(); //关闭SyncService
             }
        }
        Log.i(TAG, "CloseSyncService successfully.");
         // Every later step dereferences devObj, so a fresh DEVICE is made when the probe
         // discarded the old one or none existed yet.
         if (devObj == null)
             devObj = new DEVICE();

        if(!getServiceStatus()) {
            if(DEFAULT_DEBUG) {
                Log.i(TAG, "Connect SeService firstly.");
            }

            // esepie_service keeps a second SEService from starting while one is still binding:
            // states 0 (none) and 2 (connected earlier) both create a new service and move to 1,
            // while state 1 creates nothing and leaves the pending onConnected to deliver the
            // result.
            if(esepie_service == 0) {
                esepie_service = 1;
                // OMAExecutor runs the callback, and passing this as the listener routes the
                // connect event to onConnected, which stores pie_service into devObj.
                pie_service = new SEService(mContext, new OMAExecutor(), this);
            }
            else if(esepie_service == 2) {
                esepie_service = 1;
                pie_service = new SEService(mContext, new OMAExecutor(), this);
            }
        }
        else {
            // Readers are listed the same way onConnected does it, so a caller gets the same JSON
            // shape whether the service was already up or has just connected.
            Reader[] readers = devObj.getService().getReaders();
        String tips = "", erroValue = "null";
             int ErrCode = 0;
            // data starts as the text "null" and becomes empty only when the reader array is
            // non-empty; names are appended below. For readers R1 and R2 that both hold a secure
            // element, data ends as "R1\nR2". If readers exist but none has a secure element
            // present, code stays 0 with empty data.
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
                    // A reader is listed only when it has a name and isSecureElementPresent
                    // returns true; others are skipped with a debug log.
                    if ((reader != null) && (reader.getName() != null) && (reader.isSecureElementPresent())) {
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
                    // isSecureElementPresent can throw; the failure is logged with its stack
                    // trace, that reader is left out, and the loop continues with the rest.
                    e.printStackTrace();
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.fillInStackTrace().printStackTrace(printWriter);
                    Log.d("onConnectExceptionInfo", "\n" + getSystemTime() + "readerName= " + reader.getName() + writer.toString() + "\n");
                }
            }

            // Without a registered sync callback the reader list is built but delivered nowhere.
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
        // Returned on every path, including when a new SEService was only started and no reader
        // list exists yet.
        return true;
    }
    // 获取设备连接状态
    @Override
    public boolean getConnectStatus() {
        // True only when the whole chain is usable: a connected service; a named reader whose own
        // service is connected and whose secure element is present; an open session on a named
        // reader with a secure element present; and an open channel whose session is still open.
        // Any broken link, or an exception from isSecureElementPresent, gives false.
        if((devObj != null) && (devObj.getService() != null) &&(devObj.getService().isConnected()))
        {
            if((devObj.getReader() != null) && (devObj.getReader().getSEService() != null) && (devObj.getReader().getSEService().isConnected()) && ((devObj.getReader().getName()) != null))
            {
                try {
                    // An absent secure element returns at once, before the session and channel
                    // tests, so the diagnostic chain below is not reached for this case.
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
        // This chain repeats the tests above in the same order only to log which link failed
        // first; it changes no state and every branch ends in return false.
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
        // Runs when the SEService started by EnumDev finishes binding. It stores the service into
        // devObj, sets esepie_service to 2 so a later EnumDev may replace it, and reports the
        // readers through onEnumDev. Unlike EnumDev, code starts as failure and becomes 0 only
        // when at least one reader exists, and tips reads "OK" rather than staying empty.
        if(DEFAULT_DEBUG) {
            Log.i(TAG, "serviceConnected: ");
        }

        // EnumDev creates devObj before starting the service, but the object is made again here in
        // case it was discarded while the service was binding.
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

			// Same filter as in EnumDev: named readers with a secure element present, joined by
			// newlines.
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
     * A new SimpleDateFormat is built per call because instances of that class must not be shared
     * between threads; the pattern gives year_month_day hour:minute:second millisecond stamps for
     * the debug log lines.
     */
    public String getSystemTime(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss SSS");//设置日期格式
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Sends one command APDU and returns the card's response, or null on any failure; callers
     * treat null as "no response" and read the status word themselves. Problems found before
     * sending (null command, service down, no reader, no session, failed channel reopen) are
     * recorded with setInfo on devObj, not on the caller's result, so callers usually report only
     * "null". When the channel is closed, the call reopens it instead of sending.
     */
    protected ResponseAPDU processCommandApdu(CommandAPDU commandApdu) {

        // Callers build their APDU inside try blocks and pass null when building throws, for
        // example on an out-of-range length, so those construction errors end up here.
        if(commandApdu == null) {
            if(DEFAULT_DEBUG) {
                Log.e(TAG, "Why commandApdu is null??");
            }

            devObj.setInfo(0x0A000001, "send apdu" , " parameter commandApdu is null!");
            return null;
        }

        // Only the service is tested here; reader, session and channel are handled in the branches
        // below.
        if(!getServiceStatus()) {
            if(DEFAULT_DEBUG) {
                Log.e(TAG, "Why devObj.getService() is not connected? Do you EnumDev?");
            }

            devObj.setInfo(0x0A000001, "send apdu" ," service is not connected, please execute SKF_EnumDev first");
            return null;
        }

        Channel channel = devObj.getChannel();
        if((channel != null) && devObj.getChannel().isOpen()) {
            // A SELECT (INS A4) is never forwarded on an open channel, which was opened with its
            // own selection; such a command falls out of this branch and the method returns null.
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
                    // transmit blocks until the card answers and returns the response with its two
                    // status bytes at the end.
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
                        // ResponseAPDU rejects arrays shorter than two bytes with
                        // IllegalArgumentException, which the catch below handles like a transport
                        // failure.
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
                    // Dropping the service reference makes getServiceStatus false, so later calls
                    // fail fast until EnumDev sets the service up again.
                    devObj.service = null;
                }
            }
        }
        else {
            Log.d("error border", "**************************************");
            // Reached when the channel is null or closed. Reopening needs a named reader with a
            // secure element present, as chosen by ConnectDev.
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

            // A closed or missing session is reopened on the same reader; a failure leaves it null
            // and is reported by the check below.
            if((devObj.getSession() == null) || (devObj.getSession().isClosed())) {
                try {
                    devObj.session = devObj.getReader().openSession();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if((devObj.getSession() != null) && (!devObj.getSession().isClosed())) {
                // Same transmit-and-wrap steps as the open-channel branch, under separate log
                // tags.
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
                        // The channel is opened on the applet's fixed AID, not with the caller's
                        // APDU. The caller's command is never transmitted on this path, so the
                        // caller must send it again to reach the card.
                        devObj.channel = devObj.getSession().openLogicalChannel(GPUtils.HexStringToByteArray("746D7373696D"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The select response from opening the channel becomes the return value, so
                    // the caller receives that response in place of a reply to its own command.
                    if((devObj.getChannel() != null) &&
                            (devObj.getChannel().isOpen())) {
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
        // Also reached when transmit returned null or the send threw; those cases leave devObj's
        // info unchanged.
        return null;
    }

    /**
     * Resets all per-connection state and closes the card link but keeps the SEService, so
     * ConnectDev can reconnect without a new EnumDev. clearAllData runs first, so opened
     * applications, containers, key slots and stream caches are discarded even if closing fails.
     */
    @Override
    public void onDisconnect() {
        clearAllData();

        if(DEFAULT_DEBUG) {
            Log.i(TAG, "session disconnect.");
        }

        // State 0 lets the next EnumDev start a new SEService even though the current one may
        // still be connected.
        esepie_service = 0;
        if(devObj != null) {
            // 释放此channel
            if ((devObj.getChannel() != null) && devObj.getChannel().isOpen()) {
                // The channel is closed before the session that owns it; the isOpen and isClosed
                // tests skip objects that are already closed, so a repeated disconnect makes no
                // further OMAPI calls.
                devObj.getChannel().close();
            }
            devObj.channel = null;
            // 释放此session
            if(devObj.getSession() != null && !devObj.getSession().isClosed()) {
                devObj.getSession().close();
            }
            // The reader is forgotten too, so processCommandApdu cannot reopen a channel until
            // ConnectDev picks a reader again.
            devObj.session = null;
            devObj.reader = null;
        }
    }



    /**
     * Opens a session and a logical channel on the reader named readerName and returns devObj
     * itself, so the DEVICE handle callers pass to later methods is this shared object. Reason
     * codes in the data: 10 no connected service, 9 no readers or no reader of that name, 8 that
     * reader has no secure element, 1 to 6 exceptions while opening, 7 channel still not open
     * after every try. Success clears all earlier per-connection state.
     */
    @Override
    public DEVICE ConnectDev(String readerName) {
        // Without a prior EnumDev there is no devObj; a throwaway DEVICE carries the failure and
        // the shared object is not created here.
        if (null == devObj)
        {
            DEVICE device = new DEVICE();
            device.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 10");
            return device;
        }
        // Info is set to success first and overwritten by each failure, so the last check can tell
        // "no reader matched" (still 0) from a failure already recorded.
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
            // Reconnecting to the reader already in use returns at once, keeping the channel,
            // opened applications and keys. A different name closes the current channel and
            // session first.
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

        // Readers without a secure element are skipped; if the requested reader is one of them,
        // reason 8 is recorded and the search stops.
        for (int i = 0; i < mReaders.length; i++) {
            if(mReaders[i] != null)
            {
                String mReadName = mReaders[i].getName();
                if(mReadName != null)
                {
                    try {
                        // An exception from the presence test skips that reader after logging, so
                        // a reader that cannot be queried is never connected.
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
                            Log.d("checkCardExist", "\n"+getSystemTime()+"readerName= "+mReadName+sw.toString()+"\n");
                            continue;

                    }

                    if(readerName.equals(mReaders[i].getName()))
                    {
                        // Up to ten attempts are made. A failure to open the session returns at
                        // once, so only channel-opening failures are retried; each failed attempt
                        // closes its session and the next attempt opens a new one.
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
                                // DEFAULT_CONNECT is a complete command APDU in hex taken from the
                                // base class; only its data field is used, as the AID passed to
                                // openLogicalChannel.
                                capdu = new CommandAPDU(GPUtils.HexStringToByteArray(DEFAULT_CONNECT));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                capdu = null;
                            }

                            if(DEFAULT_DEBUG) Log.i("CommandPieService", "open channel for aid: "+
                                    GPUtils.ByteArrayToHexString(capdu.getData()));
                            try {
                                // The OMAPI exceptions of openLogicalChannel map to reason codes 1
                                // to 6; a null channel without an exception reaches reason 7
                                // below.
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
                                devObj.getSession().close();
                                continue;
                            }


                            // The select response is only logged; its status word is not examined.
                            ResponseAPDU syncRespAPDU = new ResponseAPDU(devObj.getChannel().getSelectResponse());

                            if ( DEFAULT_DEBUG )
                            {
                                Log.i("CommandPieService", "open channel ok, response = "+
                                        GPUtils.ByteArrayToHexString(devObj.getChannel().getSelectResponse()));
                                Log.i("CommandPieService", "open channel ok, respAPDU = "+
                                        syncRespAPDU.toString());
                            }

                            // A new channel starts clean: opened applications, containers, key
                            // slots and caches from any earlier connection are discarded.
                            this.clearAllData();
                            devObj.setInfo(0, "ConnectDev OK", "");

                            return devObj;
                        }
                    }
                }
            }
        }

        // Code 0 here means no reader carried the requested name, since every other failure path
        // records a nonzero code first; after ten failed tries the reason 7 code stays.
        if(devObj.getCode() == 0)
            devObj.setInfo(0x0A000001, "ConnectDev", "ConnectDev failed, reasonCode: 9");

        return devObj;
    }

    /**
     * Ends the connection to devHandle's reader, matched by name against devObj. A probe decides
     * the path: with a healthy link onDisconnect closes channel and session and success is
     * reported. With a broken link but a session still open, all references including the service
     * are dropped without closing and an "abnormally" failure is returned, after which EnumDev is
     * needed before reconnecting.
     */
    @Override
    public COMMONDATA DisconnectDev(DEVICE devHandle) {
        COMMONDATA SKF_DisconnectResult = new COMMONDATA();
        if( DEFAULT_DEBUG) Log.i("CommandPieService", "DisconnectDev device = "+devHandle);

        if(devHandle.getReader()==null || devObj.getReader()==null || !devHandle.getReader().getName().equals(devObj.getReader().getName()))
        {
            SKF_DisconnectResult.setInfo(0x0A000001, "DisconnectDev", "SKF_DisconnectDev parameter device ="+
                    devHandle+" is not connected now.");
            return SKF_DisconnectResult;
        }

        // When the chain is already broken and no session is open, onDisconnect still runs to
        // clear local state and the call reports success.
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
                // processCommandApdu catches its own errors and returns null, so the flag becomes
                // true whenever the call returns and the null test carries the real outcome.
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

    /**
     * Reads the device information record with 00 CA 05 00 expecting 53 bytes and fills DEVINFO
     * from fixed hex offsets. Label, free space and serial number come from the card; versions,
     * capability masks, total space and the authentication algorithm are constants set here.
     */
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
        // respStr holds two hex characters per byte, so 53 bytes are 106 characters; a shorter
        // answer fails, and the message reports the character count.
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
        // Hex characters 0 to 63, the first 32 bytes, hold the label; SetLabel writes this same
        // 32-byte field with P2 01. byteArrayToString_valid decodes it as ASCII.
        szDevInfoObj.setLabel(GPUtils.byteArrayToString_valid(GPUtils.convertHexStringToByteArray(respStr.substring(0, 64)), StandardCharsets.US_ASCII));
        // isDEMO switches the serial-number source: demo builds take the first 26 raw bytes as
        // ASCII text, others take hex characters 72 to 97, bytes 36 to 48 shown as 26 hex digits.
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
        szDevInfoObj.setDevAuthAlgId(SGD_SMS4_ECB);
        // Total space is the constant 15 * 1024 * 1024 = 15728640 bytes, not read from the card.
        int capacity = 15*1024*1024;
        szDevInfoObj.setTotalSpace( capacity ); //15M byte
        // Hex characters 64 to 71 (bytes 32 to 35) are a big-endian count of 256-byte units:
        // "00000100" is 256 units, giving 65536 bytes free.
        int freeCapacity = Integer.parseInt(respStr.substring(64, 72), 16)*256;
        szDevInfoObj.setFreeSpace(freeCapacity);

        szDevInfoObj.setInfo(0, "SKF_GetDevInfo", "");

        return szDevInfoObj;
    }

    /**
     * Loads a plaintext 16-byte key into a free session-key slot. The key-type byte (2 for SM1, 3
     * for SMS4 including MAC, 9 for XOR) matches getKeyType. The key handle is the response data
     * as hex. The returned KEY starts with every stream state at 0 and a BLOCKCIPHERPARAM with
     * padding type 0 and IV length 0, so the Init methods find a bp to read.
     */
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

        // Only these algorithm IDs pass: 0x101, 0x102, 0x401, 0x402, 0x410 and 0x1000.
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

        // The free slot is looked up now but marked used only after a 9000 answer, so a failed
        // call leaves it free.
        String keyId = findIdleSessionKeyID();
        if(keyId.equals(""))
        {
            keyObj.setInfo(0x0A000001, "SKF_SetSymmKey", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return keyObj;
        }

        CommandAPDU capdu;
        try{
            // Data in hex: 00, key type, C0, slot ID, 0010, then the 16 key bytes. For SMS4 ECB in
            // slot 01 the header is 00 03 C0 01 00 10 and the data 22 bytes in all; Le 32 asks for
            // the handle.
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

    /**
     * Requests randomLen random bytes with GET CHALLENGE (00 84 00 00, Le = randomLen).
     * CommandAPDU rejects a length outside 0 to 65536, so such a request reaches
     * processCommandApdu as null and reports "null". The device must match devObj's reader by
     * name.
     */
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

            // The response data is returned as raw bytes; its length is not compared with
            // randomLen.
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

    /**
     * Device authentication: sends 16 bytes, given as 32 hex characters, with 00 82 00 02. On 9000
     * it sets devObj's current auth type to 1, the value CreateApplication and DeleteApplication
     * require; since ConnectDev returns devObj itself, the flag shows on the handle callers pass
     * in. The response data goes back as hex.
     */
    @Override
    public COMMONDATA DevAuth(DEVICE device, String authData) {
        COMMONDATA szDevAuthResObj = new COMMONDATA();
        if(authData == null)
        {
            szDevAuthResObj.setInfo(0x0A000001, "SKF_DevAuth", "SKF_DevAuth parameter authData is null");
            return szDevAuthResObj;
        }

        // The length is counted in hex characters and halved for the message, so 30 characters
        // report 15.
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

    /**
     * Creates an application on the card. Checks in order: device connected, DevAuth done, name of
     * 5 to 16 characters, both PINs of 8 characters, retry counts within 10 after masking the high
     * bit. PINs travel XOR-masked. On 9000 the 2-byte response becomes the application ID. The
     * application is not added to openedAPPs, so OpenApplication is still needed before file or
     * container calls.
     */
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
        // The name is checked in characters, encoded as US-ASCII and zero-padded to 16 bytes;
        // "HELLO" becomes 5 name bytes followed by 11 zero bytes.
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

        // Only the low seven bits are range-checked: 0x8A passes as 10 and 0x0B fails as 11. The
        // raw byte and the masked value are both sent.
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
                // The 8-byte mask is a fixed 6-byte value followed by the first two bytes of the
                // padded name, so one PIN is masked differently under different application names;
                // both PINs use this mask.
                String Digest = "1234896B43E9" + GPUtils.ByteArrayToHexString(Arrays.copyOf(appnameBytes, 2));
                String XORPin = GPUtils.XOR(GPUtils.ByteArrayToHexString(adminPin.getBytes(StandardCharsets.US_ASCII)), Digest);
                String XORUPIN = GPUtils.XOR(GPUtils.ByteArrayToHexString(userPin.getBytes(StandardCharsets.US_ASCII)), Digest);
                //send create app request;

                String data = "1234896B43E9" + GPUtils.ByteArrayToHexString(appnameBytes)+ XORPin +
                        String.format("%02X", adminPinRetryCount) + String.format("%02X", retryCountDec) + XORUPIN +
                        String.format("%02X", userPinRetryCount) + String.format("%02X", uRetryCountDec)+
                        String.format("%08x", fileRight );

                // Data layout: 6 fixed bytes, 16 name bytes, masked admin PIN (8), admin retry
                // byte, its masked count, masked user PIN (8), user retry byte, its masked count,
                // then fileRight as 4 bytes: 46 bytes in all. Le 2 asks for the application ID.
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
                // The 2-byte ID is kept as 4 hex characters, which later commands splice straight
                // into their data.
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





    /**
     * Deletes an application by name with 00 82 00 06 after checking the device and DevAuth. The
     * name is zero-padded to 16 bytes behind a fixed 6-byte prefix. Any entry for it in openedAPPs
     * is left as is.
     */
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
        // On success the response data, if any, is returned as hex.
        if (0x9000 == resp.getSW()) {
            returnData.setInfo(0, "SKF_DeleteApplication", GPUtils.ByteArrayToHexString(resp.getData()));
            return returnData;
        } else {
            returnData.setInfo(0x0A000001, "SKF_DeleteApplication", GPUtils.ByteArrayToHexString(resp.getBytes()));
            return returnData;
        }
    }

    /**
     * Lists applications with 00 82 00 05; passing 0 as ne makes CommandAPDU leave the Le field
     * out. The names come back in the data field, joined by newlines.
     */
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
                // Each zero byte ends a name. Response bytes "AB" 0 "CD" 0 give "AB\nCD": a
                // newline follows a name only when its terminator is not the last byte, and bytes
                // after the last zero are dropped.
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

    /**
     * Opens an application by name with 00 82 00 07. The response is a 2-byte application ID
     * followed by the create-file rights as a hex number. On 9000 the ID goes into openedAPPs,
     * which every application-level call checks.
     */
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
            // Everything after the first 4 hex characters is read as the rights value: response 00
            // 01 00 00 00 FF gives ID "0001" and rights 255.
            returnData.setUlCreateFileRights(Long.parseLong(str.substring(4), 16));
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

    /**
     * Verifies a PIN of type pinType for an opened application with 00 82 00 0A. Data: 2 fixed
     * bytes, the 2-byte application ID, one type byte, then the 8 PIN bytes XOR-masked with a
     * fixed 8-byte value. Status words are mapped: 6A88 and 6A00 mean locked, other 6Axx mean a
     * wrong PIN, and anything else is returned raw.
     */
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
        // The PIN becomes 16 hex characters so it can be XORed, as hex text, with the 16-character
        // mask.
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
        // respStr is the whole response, data included, so the exact 6A88 and 6A00 matches apply
        // only when no data came back. 6A03 gives CODE_SAR_PIN_INCORRECT with data "03"; 6A00
        // gives CODE_SAR_PIN_LOCKED with data "00"; 6A88 keeps the full "6A88".
        String respStr = GPUtils.ByteArrayToHexString(resp.getBytes());
        if (respStr.equalsIgnoreCase("6A88") || respStr.equalsIgnoreCase("6A00")) {
            returnData.setInfo(CODE_SAR_PIN_LOCKED, "SKF_VerifyPIN ",
                    !respStr.equalsIgnoreCase( "6A88") ? respStr.substring(2, 4) : respStr);
            return returnData;
        } else if ((respStr.substring(0, 2)).equalsIgnoreCase( "6A")) {
            // the second status byte carries the remaining retry count
            returnData.setInfo(CODE_SAR_PIN_INCORRECT , "SKF_VerifyPIN ", respStr.substring(2, 4));
            return returnData;
        } else {
            returnData.setInfo(0x0A000001,"SKF_VerifyPIN" , respStr);
            return returnData;
        }
    }

    /**
     * Creates a file in an opened application with 00 82 01 01. Data: 2 fixed bytes, application
     * ID, 4 fixed bytes, the name zero-padded to 32 bytes, then size, read rights and write rights
     * as 4-byte big-endian values, 52 bytes in all. Response data is discarded.
     */
    @Override
    public COMMONDATA CreateFile(APPLICATION theApplication, String FileName, long FileSize, long ReadRights, long WriteRights) {
        COMMONDATA returnData = new COMMONDATA();
        if (!this.appIsOpened(theApplication.getApplicationID())) {
            returnData.setInfo(0x0A000001, "SKF_CreateFile", "application is not opened");
            return returnData;
        }
        // Names of up to 32 characters pass; exactly 32 is sent without padding.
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

    /**
     * Reads BytesToRead bytes from Offset in 256-byte chunks with 00 82 01 05, then one shorter
     * chunk for the remainder. Each command carries the file header plus the chunk's offset and
     * length as 4-byte values. Chunks are gathered as hex and converted once at the end; a failed
     * chunk aborts and discards what was read. BytesToRead 0 sends nothing and returns empty data
     * with success.
     */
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

        // Worked example: Offset 10 and BytesToRead 600 read 256 bytes at 10 and at 266, then the
        // last 88 at 522, since 600 / 256 = 2 and 600 % 256 = 88.
        for (int i = 0; i < BytesToRead / perReadLen; ++i) {
            try {
                String zStr =
                        "1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset + i * perReadLen) + String.format("%08X", perReadLen);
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
                        "1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset + BytesToRead - BytesToRead % perReadLen) + String.format("%08X", (BytesToRead % perReadLen));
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
        // Hex is built up per chunk and turned into bytes only once, after every chunk succeeded.
        byte[] respData = GPUtils.HexStringToByteArray(strBuff.toString());
        returnData.setInfo(0,"SKF_ReadFile OK", "" );
        returnData.setbData(respData);
        return returnData;
    }

    /**
     * Writes Data at Offset in 255-byte chunks with 00 82 01 06, then one shorter chunk. Each
     * command puts a 44-byte header (fixed bytes, application ID, 32-byte name, 4-byte file
     * offset) before the chunk, so a full chunk makes 299 data bytes, which CommandAPDU encodes
     * with an extended-length Lc. A failed chunk stops the write and earlier chunks stay written.
     * Empty Data sends nothing and reports success.
     */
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

        // Worked example: 600 bytes go as 255 at Offset, 255 at Offset + 255 and 90 at Offset +
        // 510; dataOffset tracks the position inside Data and is added to Offset for the card.
        for (int i = 0; i < dataLen / sendLen; ++i) {
            try {
                System.arraycopy(Data, (int) dataOffset, sendData, 0, sendLen);
                byte[] headerBytes =
                        GPUtils.HexStringToByteArray("1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset + dataOffset));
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
                // A fresh array sized to the remainder keeps the last command free of leftover
                // bytes from the previous full chunk.
                sendData = new byte[Data.length % sendLen];
                System.arraycopy(Data, (int) dataOffset, sendData, 0, Data.length % sendLen);
                byte[] headerBytes =
                        GPUtils.HexStringToByteArray("1234" + theApplication.getApplicationID() + "4F55F2A0" + GPUtils.ByteArrayToHexString(array) + String.format("%08X", Offset + dataOffset));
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

    /**
     * Lists the files of an opened application with 00 82 01 03 and data of 2 fixed bytes plus the
     * application ID; zero-terminated names are joined with newlines as in EnumApplication.
     */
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

    /**
     * Deletes a file with 00 82 01 02; the data is CreateFile's fixed bytes, application ID, 4
     * fixed bytes and 32-byte padded name, without size and rights.
     */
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

    /**
     * Creates a container with 00 82 01 11 and returns its 2-byte ID as hex. Data: 2 fixed bytes,
     * application ID, 4 fixed bytes, the name zero-padded to 64 bytes. The device is read from the
     * application object, which OpenApplication fills. The new container is not put in
     * openedContainers, so OpenContainer is needed before key or certificate operations on it.
     */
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

    /**
     * Opens a container with 00 82 01 14 expecting 3 bytes: a 2-byte container ID and a 1-byte
     * type. Unlike CreateContainer and DeleteContainer, the data has no 4-byte constant between
     * application ID and 64-byte name. On 9000 the ID goes into openedContainers and the full
     * response hex is returned in data.
     */
    @Override
    public CONTAINER OpenContainer(APPLICATION application, String containerName) {
        CommandAPDU commandAPDU = null;
        CONTAINER container = new CONTAINER();

        if (!appIsOpened(application.getApplicationID())) {
            container.setInfo(0x0A000001, "SKF_OpenContainer", "application is not opened");
            return container;
        }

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
            // Response 00 44 01 gives container ID "0044" and type 1.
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
     * Imports a session key wrapped for this container into a free slot with 00 CC 00 00 and Le 32
     * for the handle. Data: 20, key type, C0, new slot ID, a two-byte key reference derived from
     * the container ID, 00, the cipher length as one byte, then the cipher bytes. The slot is
     * marked used only on 9000.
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
        String keyID = findIdleSessionKeyID();
        if (keyID.equals("")) {
            key.setInfo(0x0A000001, "SKF_ImportSessionKey", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return key;
        }

        try {

            String cmdHexStr = "20" + String.format("%02X", tpe);
            cmdHexStr += "C0" + keyID;

            // The key reference is A1 followed by container ID * 2 / 68 + 2 in hex, with integer
            // division. For ID "0044" (68): 136 / 68 + 2 = 4, giving A1 04, the same byte pair
            // ImportECCKeyPair writes first for that container.
            int keidPar = Integer.parseInt(container.getContainerID(), 16);
            keidPar *= 2;

            keidPar /= 68;
            keidPar += 2;

            String strPar = String.format("%X", keidPar);

            // "A10" plus the computed digits stays two whole bytes only while the value is below
            // 16.
            cmdHexStr += "A10" + strPar + "00";


            byte[] encKeyData = encData.getKeyCipherData();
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
     * Imports a 16-byte key wrapped by another session key already in a slot. Data: 20, new key
     * type, C0, new slot ID, C0, wrapping slot ID, wrapping key type, 00, length 10, then the 16
     * wrapped bytes. The new key takes the first free slot and Le 32 returns its handle.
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


        // sessionKey's slot must still be marked used; a key freed by CloseHandle or
        // clearSessionKey is refused here whatever the card still holds.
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


            // The length is checked after the header is built but before the data is appended; any
            // length other than 16 returns here without a card command.
            if (encData.length != 0x10) {
                key.setInfo(0x0A000001, "SKF_ImportSessionKey2", "parameter wrapedData length should be 0x70, not " + encData.length);
                return key;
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
     * Releases a key on the card with 00 E1 00 00 and data C0 plus keyid, then frees the matching
     * local slot. The card command goes out before the local range check, so an ID such as "09"
     * can pass on the card yet be reported as "KEY ID not existed".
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
                return commondata;
            }

            commondata.setInfo(0, "SKF_CloseHandle OK", "");
            return commondata;
        } else {
            commondata.setInfo(0x0A000001, "SKF_CloseHandle", GPUtils.ByteArrayToHexString(response.getBytes()));
            return commondata;
        }
    }


    /**
     * Sends a raw command given as hex. The first four bytes are CLA, INS, P1 and P2. A 5-byte
     * command is read as header plus Le. In longer ones the fifth byte is Lc, followed by exactly
     * Lc data bytes and at most one Le byte; any other length fails with "lc wrong". The full
     * response, status included, is returned as hex together with the sent command.
     */
    @Override
    public COMMONDATA Transmit(DEVICE dev, String sendData) {
        CommandAPDU commandAPDU = null;
        COMMONDATA commondata = new COMMONDATA();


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

        // These parses run outside the try, so a non-hex header throws NumberFormatException out
        // of the method instead of producing a failure result.
        int cla = Integer.parseInt(sCla, 16);
        int ins = Integer.parseInt(sIns, 16);
        int p1 = Integer.parseInt(sP1, 16);
        int p2 = Integer.parseInt(sP2, 16);

        try {


            if (sendData.length() == 10) {
                String sLe = sendData.substring(8, 10);
                int le = Integer.parseInt(sLe, 16);

                commandAPDU = new CommandAPDU(cla, ins, p1, p2, le);

            } else {
                String sTmp = sendData.substring(8, 10);
                int sendPec = Integer.parseInt(sTmp, 16);

                // With n bytes in all, the data must be n - 5 bytes (no Le) or n - 6 bytes (one Le
                // byte). "0082000502AABB" has n = 7 and Lc 2 = n - 5, so it goes without Le;
                // "0082000502AABB10" has n = 8, Lc = n - 6, and Le 0x10 = 16.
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

        // A SELECT (INS A4) given here is not forwarded while the channel is open;
        // processCommandApdu returns null and the result reports failure.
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
     * Starts a decrypt stream with 00 F8 01 00. Both stream caches and all three key states are
     * cleared first, because the encrypt and decrypt caches are shared fields and a half-finished
     * stream of either kind would otherwise mix into this one. Data: 01, mode byte, C0, slot ID,
     * and for CBC-type modes 00 10 plus the 16-byte IV. On 9000 the decrypt state becomes 1 and bp
     * takes decryptParam's padding type, which Decrypt uses to strip padding.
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

            // Mode bytes: SM1 ECB 6, SMS4 ECB 8, SM1 CBC 7, SMS4 CBC and SMS4 MAC 9, XOR 12.
            // EncryptInit sends the same mode values with 00 instead of 01 as the first data byte.
            if (ALGID == 0x101L || ALGID == 0x401L) {
                int mode = 6;
                if (ALGID == 0x101L)
                    mode = 6;
                else if (ALGID == 0x401L)
                    mode = 8;

                cmdHexStr += String.format("%02X", mode);

                cmdHexStr += "C0" + sesskey.getKEYID();
            } else if (ALGID == 0x102L || ALGID == 0x410L || ALGID == 0x402L) {
                int mode = 9;
                if (ALGID == 0x102L)
                    mode = 7;

                // IVLen must be 16 and the IV string 32 characters; it is appended to the hex data
                // as it stands, so non-hex text fails at conversion and leaves the command null.
                if (decryptParam.IVLen != 16L || decryptParam.getIV().length() != 32) {
                    commondata.setInfo(0x0A000001, "SKF_DecryptInit", "decryptParam  cbc mode IVLen should be 16 byte");
                    return commondata;
                }

                cmdHexStr += String.format("%02X", mode);
                cmdHexStr += "C0" + sesskey.getKEYID() + "00" + "10" + decryptParam.IV;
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

            sesskey.bp.PaddingType = decryptParam.PaddingType;

            commondata.setInfo(0, "SKF_DecryptInit OK", strResp);
            return commondata;
        }

        commondata.setInfo(0x0A000001, "SKF_DecryptInit", GPUtils.ByteArrayToHexString(response.getBytes()));
        return commondata;

    }


    /**
     * One-shot decryption, also run by DecryptFinal. It accepts a key in decrypt state 1, or any
     * key while decryptFinalCalled is set, and drops the state to 0 at once, so a second call
     * needs a new DecryptInit. Cached bytes from DecryptUpdate go first, then encData; full
     * 240-byte blocks use 00 F8 02 00 and the remainder 00 F8 03 00. dataCacheDec and its length
     * are read here but reset only by the next Init or clearAllData.
     */
    @Override
    public COMMONDATA Decrypt(KEY sesskey, byte[] encData) {

        CommandAPDU commandAPDU = null;
        ResponseAPDU response = null;
        COMMONDATA commondata = new COMMONDATA();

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

        // Block count: 500 bytes give 2 blocks of 240 and a final 20. An exact multiple keeps the
        // last block for the final command, so 480 bytes give one block plus a final 240, and the
        // final command is empty only when there is no data at all.
        int dataLen = this.dataCacheDecLen + encData.length;

        int round = dataLen / 240;

        if (dataLen % 240 == 0) // 刚好整除，
        {
            round -= 1; // 留于最后处理
        }


        byte[] data = new byte[240];

        int begpos = 0;

        String sResp = "";
        for (int i = 0; i < round; i++) {
            try {
                int ebgpos = begpos + 240;

                // 首先完全由dataCache中的数据组成
                if (ebgpos <= this.dataCacheDecLen) {
                    // Three cases per block: wholly from the cache, straddling the cache end (its
                    // tail, then the head of encData), or wholly from encData at begpos minus the
                    // cached length.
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


            // A failed block ends the call with no output; plaintext from earlier blocks is
            // discarded.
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
        // With padding, only the last block's plaintext is examined: its last byte n (at most 16)
        // must repeat in the n - 1 bytes before it, and n bytes are removed. A final block ending
        // 04 04 04 04 loses those 4 bytes; a last byte of 0 removes nothing.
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

        commondata.setbData(GPUtils.convertHexStringToByteArray(sResp));

        return commondata;
    }

    /**
     * Starts an encrypt stream with 00 F8 01 00; data is 00, mode byte, C0, slot ID, plus 00 10
     * and the IV for CBC-type modes. Like DecryptInit it clears both caches and all key states
     * first. On 9000 the encrypt state becomes 1 and bp takes encryptParam's padding type, which
     * Encrypt reads to decide on padding. MacInit calls this to start the card side of a MAC.
     */
    @Override
    public COMMONDATA EncryptInit(KEY key, BLOCKCIPHERPARAM encryptParam) {
        COMMONDATA result = new COMMONDATA();
        if (null == key.getBp() )
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_EncryptInit","bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        if ((null == key) || (!existSessionKeyID(key.getKEYID())))
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_EncryptInit","parameter wrong , sessionkey is not available");
            return result;
        }

        key.setDecState(0);
        key.setEncState(0);
        key.setMacState(0);

        dataCacheDecLen = 0;
        dataCacheEncLen = 0;
        Arrays.fill(dataCacheDec,(byte)0);
        Arrays.fill(dataCacheEnc,(byte)0);

        //check input params
        long AlgID = key.getAlgoID();
        if(AlgID != SGD_SM1_ECB && AlgID != SGD_SM1_CBC &&
                AlgID != SGD_SMS4_ECB && AlgID != SGD_SMS4_CBC &&
                AlgID != SGD_SMS4_MAC && AlgID != SGD_XOR)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_EncryptInit",
                    "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return result;
        }

        // send apdu, init encrypt: 00 F8 01 00 with data "00" + mode + "C0" + key id [+ "0010" + iv]
        String strAPDU = "00";
        CommandAPDU apdu=null;
        try {
            if (AlgID == SGD_SM1_ECB || AlgID == SGD_SMS4_ECB)//ECB
            {
                if (AlgID == SGD_SM1_ECB)
                    strAPDU += String.format("%02X",0x06);
                else
                    strAPDU += String.format("%02X",0x08);
                strAPDU += "C0"; //skid
                strAPDU += key.getKEYID();
            } else if (AlgID == SGD_SM1_CBC || AlgID == SGD_SMS4_MAC || AlgID == SGD_SMS4_CBC)//CBC
            {
                // SMS4 MAC and SMS4 CBC both map to mode 9, so a MAC key starts the same CBC
                // stream on the card.
                int ownID;
                if (AlgID == SGD_SM1_CBC)
                    ownID = 0x07;
                else if (AlgID == SGD_SMS4_MAC)
                    ownID = 0x09;
                else
                    ownID = 0x09;

                // The IV check applies to all three CBC-type algorithms, the MAC included: IVLen
                // 16 and 32 hex characters.
                if ((encryptParam.IVLen != 16) || (encryptParam.getIV().length() != 32))
                {
                    result.setInfo(CODE_SAR_FAIL, "SKF_EncryptInit", "encryptParam  cbc mode IVLen should be 16 byte");
                    return result;
                }

                strAPDU += String.format("%02X", ownID);
                strAPDU += "C0"; //skid
                strAPDU += key.getKEYID();
                strAPDU += "0010"; //iv len

                strAPDU += encryptParam.IV;
            } else if (AlgID == SGD_XOR)
            {
                strAPDU += String.format("%02X",0x0c);
                strAPDU += "C0"; //skid
                strAPDU += key.getKEYID();
            }else{
                result.setInfo(CODE_SAR_FAIL,"SKF_EncryptInit","encryptParam  IVLen wrong , should be 0/16");
                return result;
            }

            apdu = new CommandAPDU(0x00, 0xf8, 0x01, 0x00, GPUtils.HexStringToByteArray(strAPDU));
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_EncryptInit","null");
            return result;
        }

        if (0x9000 == response.getSW())
        {
            String RetData = GPUtils.ByteArrayToHexString(response.getData());
            key.setEncState(1);

            key.getBp().PaddingType = encryptParam.PaddingType;
            result.setInfo(0, "SKF_EncryptInit OK", RetData);
            return result;
        }else {
            result.setInfo(CODE_SAR_FAIL,"SKF_EncryptInit",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    /**
     * Encrypts cached bytes plus ByteEncrypted in one go, ending the stream. EncryptFinal, Mac and
     * MacFinal reuse it by setting a flag that lets it run outside encrypt state 1; the state and
     * every flag are cleared right after the key check, so each entry allows one run. With a
     * nonzero padding type 1 to 16 padding bytes are added; then 240-byte blocks go with 00 F8 02
     * 00 and the rest with 00 F8 03 00, and the outputs are joined.
     */
    @Override
    public COMMONDATA Encrypt(KEY key, byte[] ByteEncrypted) {
        COMMONDATA result = new COMMONDATA();
        if( (key.getEncState() != 1) && (macCalled == false) && (encryptFinalCalled == false) && (macFinalCalled == false) )
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt","please execute SKF_DecryptInit first");
            return result;
        }

        byte[] DataEncrypted = ByteEncrypted;
        if ((null == key) || (!existSessionKeyID(key.getKEYID())))
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt","parameter wrong , sessionkey is not available");
            return result;
        }

        int lastDataCnt = encryptFinalCalled? 16 : 0;
        int currentDataCnt = ByteEncrypted.length;//本次待加密数据
        int origDataLen = dataCacheEncLen+currentDataCnt;//上次剩余的数据 + 本次待加密数据的总长度
        int encDataLen = 0;//加密总长度

        key.setEncState(0);
        macCalled = false;
        encryptFinalCalled = false;
        macFinalCalled = false;
        MacUpdateCalled = false;

        if (null == key.getBp() )
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt","bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        long AlgID = key.getAlgoID();
        if(AlgID != SGD_SM1_ECB && AlgID != SGD_SM1_CBC &&
                AlgID != SGD_SMS4_ECB && AlgID != SGD_SMS4_CBC &&
                AlgID != SGD_SMS4_MAC && AlgID != SGD_XOR)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt",
                    "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return result;
        }

        // 补齐数据
        if(key.getBp().PaddingType == 0)//no padding
        {
            // Without padding only the bytes passed in this call must be a multiple of 16; the
            // cached count is not part of the check.
            if ((DataEncrypted.length % 16) != 0)//未补齐长度，报错
            {
                result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt","no padding type, parameter encryptedData length must be integral multiple of 16 bytes");
                return result;
            }
            encDataLen = origDataLen;
        }
        else{//pkcs5 padding
            // Padding always rounds up past the data: 20 bytes become 32 with 12 bytes of value
            // 12, and 32 bytes become 48 with 16 bytes of value 16.
            encDataLen = origDataLen -origDataLen%16 +16;
            byte paddingVal = (byte)(encDataLen - origDataLen);

            // The new array holds the input plus paddingVal bytes; the loop writes at index i
            // minus the cached length, so with 100 cached and 20 new (120 rounded to 128) the 8
            // padding bytes land at indices 20 to 27.
            byte[] DataEncrypted2 = new byte[currentDataCnt+paddingVal];
            System.arraycopy(DataEncrypted,0,DataEncrypted2,0,ByteEncrypted.length);
            DataEncrypted = DataEncrypted2;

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

        // Same block rule as Decrypt: 512 padded bytes give 2 blocks and a final 32, and exactly
        // 480 give one block and a final 240. With nothing cached and nothing to send the count
        // becomes -1, no block goes, and the final command carries no data.
        int packageCnt = (encDataLen/240);
        if((encDataLen % 240) == 0)
            packageCnt -= 1;
        byte[] byteAPDU = new byte[240];
        CommandAPDU apdu=null;
        String strResult = "";
        int curMaxLen = 0;
        for(int i = 0;i<packageCnt;i++)
        {
            curMaxLen+=240;
            try {
                // curMaxLen is the end offset of the current block; the branches take the block
                // wholly from the cache, across the cache end, or wholly from the new data.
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
                result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt","null");
                return result;
            }

            if (0x9000 == response.getSW()) {
                String RetData = GPUtils.ByteArrayToHexString(response.getData());
                strResult += RetData;
            }else {
                result.setInfo(CODE_SAR_FAIL, "SKF_Encrypt", GPUtils.ByteArrayToHexString(response.getBytes()));
                return result;
            }
        }
        // curMaxLen is now the offset of the last package
        int encryptLen = encDataLen-curMaxLen;
        // Example from EncryptFinal with padding: 120 cached bytes round to 128, no full block is
        // sent, and this final command carries the 120 cached bytes followed by 8 padding bytes.
        byteAPDU = new byte[encryptLen];
        try {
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
            result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt","null");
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
            result.setInfo(CODE_SAR_FAIL,"SKF_Encrypt",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    /**
     * Prepares a MAC on an SMS4-MAC key. It clears the key states, requires a 16-byte IV and no
     * padding, then runs EncryptInit, which starts a CBC stream on the card with that IV. The key
     * is then moved from encrypt state to MAC state 1, so direct Encrypt and EncryptUpdate calls
     * are refused and only Mac, MacUpdate and MacFinal continue the stream. The returned MAC holds
     * this same KEY object.
     */
    @Override
    public MAC MacInit(KEY key, BLOCKCIPHERPARAM encryptParam) {
        MAC result = new MAC();
        if (null == key.getBp() )
        {
            result.setInfo(CODE_SAR_FAIL,"MacInit","bp field of parameter sessionkey is null, please new a BLOCKCIPHERPARAM object first");
            return result;
        }

        if ((key.getAlgoID() != SGD_SMS4_MAC) && (key.getAlgoID() != SGD_SM1_MAC) )
        {
            result.setInfo(CODE_SAR_FAIL,"MacInit","parameter wrong , sessionkey algrithm should be SGD_SMS4_MAC/SGD_SM1_MAC, not " +key.getAlgoID());
            return result;
        }

        if ((null == key) || (!existSessionKeyID(key.getKEYID())))
        {
            result.setInfo(CODE_SAR_FAIL,"MacInit","parameter wrong , sessionkey is not available");
            return result;
        }

        key.setDecState(0);
        key.setEncState(0);
        key.setMacState(0);

        //check input params
        if ((encryptParam.IVLen != 16) || (encryptParam.getIV().length() != 32))
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_MacInit","macParam IVLen must be 16 bytes");
            return result;
        }

        // Padding would change the last CBC block and so the MAC; padding type 0 is required here
        // and EncryptInit copies it into bp for Encrypt to read.
        if (encryptParam.PaddingType != 0)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_MacInit","macParam  PaddingType must be nopadding");
            return result;
        }

        long AlgID = key.getAlgoID();

        // Together with the earlier algorithm check, only SGD_SMS4_MAC gets past both checks.
        if (!((AlgID == SGD_SMS4_CBC) || (AlgID == SGD_SM1_CBC) || (AlgID == SGD_SMS4_MAC)))
        {
            result.setInfo(CODE_SAR_FAIL,"MacInit","parameter wrong , only support SGD_SMS4_CBC/SGD_SM1_CBC/SGD_SMS4_MAC");
            return result;
        }

        // The MAC state becomes 1 whatever EncryptInit returned; its code and data are passed on
        // through setJsonData.
        COMMONDATA currentStatus = EncryptInit(key,encryptParam);
        result.setKey(key);
        result.getKey().setEncState(0);
        result.getKey().setMacState(1);

        result.setJsonData(currentStatus.getJsonData());
        result.setTips("SKF_MacInit");
        return result;
    }

    /**
     * One-shot MAC over bData, which must be a multiple of 16 bytes. It needs MAC state 1 and
     * clears it, runs Encrypt under macCalled, and keeps only the last 16-byte block of the CBC
     * output: for 32 input bytes the card returns 32 and the MAC is bytes 16 to 31.
     */
    @Override
    public COMMONDATA Mac(MAC mac, byte [] bData)
    {
        COMMONDATA result = new COMMONDATA();
        if( mac.getKey().getMacState() != 1)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_Mac","please execute SKF_DecryptInit first");
            return result;
        }

        if ((null == mac.getKey()) || (!existSessionKeyID(mac.getKey().getKEYID())))
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_ImportSessionKey2","parameter wrong , sessionkey is not available");
            return result;
        }

        mac.getKey().setMacState(0);
        if ((bData.length % 16) != 0)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_Mac","must be no padding mode, length should be integral multiple of 16 bytes");
            return result;
        }

        macCalled = true;
        result = Encrypt(mac.getKey(),bData);
        macCalled = false;
        if (result.getCode() == 0) result.setbData(macBlock(result.getbData(), null));

        result.setTips("SKF_Mac");
        return  result;
    }

    /**
     * Reads a named value with 00 82 00 1F; the name goes as ASCII without length prefix or
     * padding, and the answer is decoded as ASCII into the data field.
     */
    @Override
    public  COMMONDATA GetDynamicInfo(DEVICE device, String infoName)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(CODE_SAR_FAIL, "SKF_GetDynamicInfo", "device is not connected, please connect " + device.getReader().getName() + "first.");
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
            result.setInfo(CODE_SAR_FAIL,"SKF_GetDynamicInfo","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();

            String strResult = new String(bData,StandardCharsets.US_ASCII);
            result.setInfo(0,"SKF_GetDynamicInfo OK",strResult);
            return  result;
        }else {
            result.setInfo(CODE_SAR_FAIL, "SKF_GetDynamicInfo", GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    // 保存一组名称/值数据到卡片
    @Override
    public  COMMONDATA SaveDynamicInfo(DEVICE device, String infoName, String infoValue)
    {
        // Data layout: name length byte, name, value length byte, value; "ab" and "xyz" give 02 61
        // 62 03 78 79 7A. Both lengths come from String.length and are written as single bytes.
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(CODE_SAR_FAIL, "SKF_SaveDynamicInfo", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        byte [] nameData = infoName.getBytes(StandardCharsets.US_ASCII);
        byte [] valueData = infoValue.getBytes(StandardCharsets.US_ASCII);
        byte [] bSend;
        // send apdu: nameLen + name + valueLen + value
        CommandAPDU apdu=null;
        try {
            int nameLen = infoName.length();
            int valueLen = infoValue.length();
            bSend = new byte[nameLen+valueLen+2];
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
            result.setInfo(CODE_SAR_FAIL,"SKF_SaveDynamicInfo","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();
            String strResult = GPUtils.ByteArrayToHexString(bData);

            result.setInfo(0,"SKF_SaveDynamicInfo OK","");
            return  result;
        }else {
            result.setInfo(CODE_SAR_FAIL,"SKF_SaveDynamicInfo",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    //检查指定的 reader 是否存在
    @Override
    public COMMONDATA GetDevState(String devName){
        // Reports in data whether a reader named devName exists, "1" or "0", with code 0 either
        // way; secure-element presence is not checked and no card command is sent. Failure codes
        // come only from a missing or disconnected service or an empty reader list.
        COMMONDATA result = new COMMONDATA();
        long retLong ;

        if(devObj == null){
            DEVICE devObj = new DEVICE();
            result.setInfo(CODE_SAR_FAIL,"SKF_GetDevState","please excute SKF_EnumDev first");
            return result;
        }

        if((devObj.getService() == null)||(!devObj.getService().isConnected()))
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_GetDevState","please excute SKF_EnumDev first");
            return result;
        }

        Reader[] readers = devObj.getService().getReaders();

        if((null == readers)||(readers.length<1))
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_GetDevState","无法获取reader状态");
            return result;
        }

        for(Reader mReader:readers)
        {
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

    /**
     * Writes a label with 00 CA 05 01, the write form of the record GetDevInfo reads with P2 00.
     * The label is copied into a zero-filled 32-byte buffer, so the full 32-byte field is always
     * sent, zero-padded when shorter.
     */
    @Override
    public  COMMONDATA SetLabel(DEVICE device, String newLabel)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(CODE_SAR_FAIL, "SKF_SetLabel", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        if(newLabel.length()>32) {
            result.setInfo(CODE_SAR_FAIL, "SKF_SetLabel", "length of label should'nt more than 32 bytes ");
            return result;
        }

        byte [] bNewLabel = newLabel.getBytes(StandardCharsets.US_ASCII);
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
            result.setInfo(CODE_SAR_FAIL,"SKF_SetLabel","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            result.setInfo(0,"SKF_SetLabel OK","");
            return  result;
        }else {
            result.setInfo(CODE_SAR_FAIL,"SKF_SetLabel",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    /**
     * Sends pAuthKey unchanged as the data of 00 82 00 03; its length and format are left to the
     * card.
     */
    @Override
    public  COMMONDATA ChangeDevAuthKey(DEVICE device, byte [] pAuthKey)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(CODE_SAR_FAIL, "SKF_ChangeDevAuthKey", "device is not connected, please connect " + device.getReader().getName() + "first.");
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
            result.setInfo(CODE_SAR_FAIL,"SKF_ChangeDevAuthKey","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();
            String strResult = GPUtils.ByteArrayToHexString(bData);

            result.setInfo(0,"SKF_ChangeDevAuthKey OK","");
            return  result;
        }else {
            result.setInfo(CODE_SAR_FAIL,"SKF_ChangeDevAuthKey",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }
    /**
     * Sends pinBuffer unchanged as the data of 00 82 00 0E, with no length check.
     */
    @Override
    public  COMMONDATA SetPIN(DEVICE device, byte [] pinBuffer)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(CODE_SAR_FAIL, "SKF_SetPIN", "device is not connected, please connect " + device.getReader().getName() + "first.");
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
            result.setInfo(CODE_SAR_FAIL,"SKF_SetPIN","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            result.setInfo(0,"SKF_SetPIN OK","");
            return  result;
        }else {
            result.setInfo(CODE_SAR_FAIL,"SKF_SetPIN",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }
    /**
     * Reads with 00 82 00 0F and no Le field, returning the response data bytes as they are.
     */
    @Override
    public  COMMONDATA GetPIN(DEVICE device)
    {
        COMMONDATA result = new COMMONDATA();
        if (!device.getReader().getName().equals(devObj.getReader().getName())) {
            result.setInfo(CODE_SAR_FAIL, "SKF_GetPIN", "device is not connected, please connect " + device.getReader().getName() + "first.");
            return result;
        }

        // send apdu
        CommandAPDU apdu=null;
        try {
            apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x0f, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        ResponseAPDU response = processCommandApdu(apdu);
        if(null==response)
        {
            result.setInfo(CODE_SAR_FAIL,"SKF_GetPIN","null");
            return result;
        }

        if (0x9000 == response.getSW()) {
            byte [] bData = response.getData();

            result.setbData(bData);
            result.setInfo(0,"SKF_GetPIN OK","");
            return  result;
        }else {
            result.setInfo(CODE_SAR_FAIL,"SKF_GetPIN",GPUtils.ByteArrayToHexString(response.getBytes()));
            return result;
        }
    }

    /**
     * Reads a file's size and rights with 00 82 01 04 and Le 12. Unlike the other file commands,
     * data is only the application ID and the 32-byte padded name, with no fixed bytes. The 12
     * bytes are three 4-byte big-endian values, size, read rights and write rights; 00 00 04 00 in
     * front gives size 1024.
     */
    @Override
    public FILEATTRIBUTE GetFileInfo(APPLICATION app, String fileName) {
        FILEATTRIBUTE fileAttributeObj = new FILEATTRIBUTE();
        
        if (appIsOpened(app.getApplicationID()) == false) {
            fileAttributeObj.setInfo(0x0A000001, "SKF_GetFileInfo", "application is not opened");
            return fileAttributeObj;
        }
        if (fileName.length() > 32) {
            fileAttributeObj.setInfo(0x0A000001, "SKF_GetFileInfo", "parameter filename length should less than 32 bytes");
            return fileAttributeObj;
        }

        byte[] baFileName = fileName.getBytes(StandardCharsets.US_ASCII);
        //补全为32字节
        if (fileName.length() < 32) baFileName = paddingZero(baFileName, 32);

        String command = null;
        CommandAPDU commandObj = null;
        try {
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

    /**
     * Lists container names of an opened application with 00 82 01 13; names come back
     * zero-terminated and are joined with newlines.
     */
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
            byte[] nameData = responseObj.getData();
            int last = 0;
            String containerList = "";
            for (int i = 0; i < nameData.length; i++) {
                if (nameData[i] == 0) {
                    byte[] da = Arrays.copyOfRange(nameData, last, i);
                    last = i + 1;
                    containerList += new String(da, StandardCharsets.US_ASCII);
                    if (i != nameData.length - 1) containerList += "\n";
                }
            }
            commonData.setInfo(0, "SKF_EnumContainer", containerList);
        } else {
            commonData.setInfo(0x0A000001, "SKF_EnumContainer", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
        }
        return commonData;
    }

    /**
     * Generates an SM2 key pair in the container's key files and returns its public key. The first
     * command (00 C8) names the public and private key files; the second (00 CE 01 00, Le 64)
     * reads the public key, split into 32-byte X and Y halves with bit length 256.
     */
    @Override
    public ECCPUBLICKEYBLOB GenECCKeyPair(CONTAINER container, long algID) {
        ECCPUBLICKEYBLOB eccpubkeyblobObj = new ECCPUBLICKEYBLOB();

        if (containerIsOpened(container.getContainerID()) == false) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", "container is not opened");
            return eccpubkeyblobObj;
        }
        if (algID != SGD_SM2_1) {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_GenECCKeyPair", "parameter wrong , only support SGD_SM2_1 algorithm");
            return eccpubkeyblobObj;
        }

        // File number = container ID * 2 / 68 + 1 with integer division: ID "0044" (68) gives 3,
        // so the files are A0 03 and A1 03, and ExportPublicKey with the sign flag reads A0 03 for
        // the same container.
        int index = Integer.parseInt(container.getContainerID(), 16);
        String ID = String.format("%X", index * 2 / 68 + 1);

        String command = null;
        CommandAPDU commandObj = null;
        try {
            // Data is 0107, A0 0n, A1 0n, 01 00; like the other "A0"/"A10" strings it stays
            // byte-aligned only while the file number is a single hex digit.
            String foldFCI = "0107";
            String pubKeyFile = "A00" + ID;
            String kfaParms = "A10" + ID + "0100";
            command = foldFCI + pubKeyFile + kfaParms;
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

        byte[] key = responseObj.getData();
        eccpubkeyblobObj.setXCoordinate(Arrays.copyOf(key, 32));
        eccpubkeyblobObj.setYCoordinate(Arrays.copyOfRange(key, 32, 64));
        eccpubkeyblobObj.setBitLen(256);
        eccpubkeyblobObj.setInfo(0, "SKF_GenECCKeyPair OK", "");

        return eccpubkeyblobObj;
    }

    /**
     * Imports an SM2 key pair into a container with 00 CC 00 00. The body holds 22, key type, A1
     * 2i+2, A1 2i+1, 00, cipher length, the blob's key cipher, 00 20 and 32 bytes from the blob's
     * encrypted private key, with i = container ID / 68. Only SM1 ECB, SMS4 ECB and XOR algorithms
     * are accepted, with type bytes 2, 3 and 9 as in getKeyType.
     */
    @Override
    public COMMONDATA ImportECCKeyPair(CONTAINER container, ENVELOPEDKEYBLOB envelopedKeyBlob) {
        COMMONDATA commondataObj = new COMMONDATA();

        if (containerIsOpened(container.getContainerID()) == false) {
            commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "container is not opened");
            return commondataObj;
        }
        long symmAlgID = envelopedKeyBlob.getUlSymmAlgID();
        if (symmAlgID != SGD_SM1_ECB && symmAlgID != SGD_SMS4_ECB && symmAlgID != SGD_XOR) {
            commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "parameter envelopedKeyBlob should be SGD_SM1_ECB/SGD_XOR, not" + envelopedKeyBlob.getUlSymmAlgID());
            return commondataObj;
        }
        CommandAPDU commandObj = null;
        try {
            int index = Integer.parseInt(container.getContainerID(), 16) / 68;

            byte[] key = envelopedKeyBlob.getECCCipherBlob().getKeyCipherData();
            int len = key.length;
            // Size: 10 header and length bytes, the cipher and 32 key bytes, written as 34 + 8 +
            // len = len + 42; a 112-byte cipher gives 154 bytes.
            byte[] MSE_Body = new byte[34 + 8 + len];

            MSE_Body[0] = 0x22;
            if (symmAlgID == SGD_SM1_ECB) {
                MSE_Body[1] = 0x02;
            } else if (symmAlgID == SGD_SMS4_ECB) {
                MSE_Body[1] = 0x03;
            } else if (symmAlgID == SGD_XOR) {
                MSE_Body[1] = 0x09;
            } else {
                commondataObj.setInfo(0x0A000001, "SKF_ImportECCKeyPair", "parameter envelopedKeyBlob should be SGD_SM1_ECB/SGD_XOR, not" + envelopedKeyBlob.getUlSymmAlgID());
                return commondataObj;
            }

            // For container ID 68, i = 1, so bytes 2 to 5 are A1 04 A1 03.
            MSE_Body[2] = (byte) 0xA1;
            MSE_Body[3] = (byte) (2 * index + 2);
            MSE_Body[4] = (byte) 0xA1;
            MSE_Body[5] = (byte) (2 * index + 1);
            MSE_Body[6] = 0x00;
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

    /**
     * Encrypts plainText with an external SM2 public key. The key is first loaded with 00 CC and a
     * fixed 6-byte header; then plainText of up to 244 bytes goes in one 00 FA 00 00 command whose
     * header carries its length in two bytes. Longer input starts with 00 FA 01 00 holding only
     * header and length, continues with 244-byte chunks under 00 FA 02 00 and ends with 00 FA 03
     * 00. The last response becomes the cipher blob and cipherLen is set to the plaintext length.
     */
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
            // Chunk count: 600 bytes give 2 chunks (0 to 243 and 244 to 487) and a final 112; 488
            // bytes give one chunk and a final 244, so the final command always carries data.
            int number = plainText.length / 244; //分几次
            if (plainText.length % 244 == 0) number -= 1;

            String plainTextLenHex = String.format("%04X", plainText.length);
            try {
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

    /**
     * Reads a container's public key with 00 CE 01 00 and data A0 plus a file number: container ID
     * / 68 * 2, plus 1 with bSignFlag and 2 without, so ID 68 gives A0 03 or A0 04. An empty 9000
     * answer means the file holds no key and is reported as CODE_SAR_KEYNOTFOUNTERR.
     */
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
            if (responseObj.getData().length == 0) {
                eccpubkeyblobObj.setInfo(CODE_SAR_KEYNOTFOUNTERR, "SKF_ExportPublicKey", "key is not founded");
            } else {
                eccpubkeyblobObj.SetPublicKey(responseObj.getData());
                eccpubkeyblobObj.setInfo(0, "SKF_ExportPublicKey OK", "");
            }
        } else {
            eccpubkeyblobObj.setInfo(0x0A000001, "SKF_ExportPublicKey", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
        }
        return eccpubkeyblobObj;
    }

    /**
     * Streams decryption. New input joins the bytes cached in dataCacheDec; only when the total
     * passes 240 are blocks sent, and their output is returned while the rest stays cached. The
     * key moves to state 2, which DecryptFinal requires, and any send failure drops it to 0,
     * ending the stream.
     */
    @Override
    public COMMONDATA DecryptUpdate(KEY sessionKey, byte[] pbEncryptedData) {
        COMMONDATA commonData = new COMMONDATA();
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
        if (algID != SGD_SM1_ECB && algID != SGD_SM1_CBC && algID != SGD_SMS4_ECB && algID != SGD_SMS4_CBC && algID != SGD_SMS4_MAC
                && algID != SGD_XOR) {
            sessionKey.setDecState(0);
            commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", "parameter wrong , only support SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR");
            return commonData;
        }

        // data that does not fill a full 240-byte block stays cached for the next call
        int len = dataCacheDecLen + pbEncryptedData.length;
        // Up to 240 bytes, an exact 240 included, are kept without contacting the card and the
        // call returns empty output; dataCacheDec has room for exactly 240.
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
        // over. On an exact multiple of 240 the last block stays cached for DecryptFinal, which
        // strips the padding.
        int cnt = len / 240;
        if (len % 240 == 0) cnt -= 1;
        int index = 0;
        CommandAPDU commandObj = null;
        byte[] sm1_ecb_encrypt_data = new byte[240];
        String decryptedDataHex = "";
        for (int i = 0; i < cnt; i++) {
            try {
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
                decryptedDataHex += GPUtils.ByteArrayToHexString(responseObj.getData());
                index += 240;
            } else {
                commonData.setInfo(0x0A000001, "SKF_DecryptUpdate", GPUtils.ByteArrayToHexString(responseObj.getBytes()));
                sessionKey.setDecState(0);
                return commonData;
            }
        }
        commonData.setbData(GPUtils.convertHexStringToByteArray(decryptedDataHex));
        //将剩余的数据缓存
        byte[] dataCacheDecTmp = new byte[240];
        // The leftover, 1 to 240 bytes, is staged in a temporary buffer first because it may start
        // inside the cache that is about to be overwritten.
        if (index < dataCacheDecLen) {
            System.arraycopy(dataCacheDec, index, dataCacheDecTmp, 0, dataCacheDecLen - index);
            System.arraycopy(pbEncryptedData, 0, dataCacheDecTmp, dataCacheDecLen - index, len - dataCacheDecLen);
        } else {
            System.arraycopy(pbEncryptedData, index - dataCacheDecLen, dataCacheDecTmp, 0, len - index);
        }
        Arrays.fill(dataCacheDec, (byte) 0);
        dataCacheDecLen = len - index;
        System.arraycopy(dataCacheDecTmp, 0, dataCacheDec, 0, dataCacheDecLen);

        commonData.setInfo(0, "SKF_DecryptUpdate OK", "");
        sessionKey.setDecState(2);
        return commonData;
    }

    /**
     * Ends a decrypt stream: needs state 2 from DecryptUpdate and a cached length that is a
     * multiple of 16, then runs Decrypt with no new data under decryptFinalCalled. Decrypt sends
     * the cached bytes as the final block and strips padding by the key's padding type; a cached
     * 240 goes as one final command of 240 bytes.
     */
    @Override
    public COMMONDATA DecryptFinal(KEY sessionkey) {
        COMMONDATA result = new COMMONDATA();
        if (sessionkey.getDecState() != 2) {
            result.setInfo(0x0A000001, "SKF_DecryptFinal",
                    "please execute SKF_DecryptInit first");
            return result;
        }
        sessionkey.setDecState(0);
        // The state is cleared before this check, so a length error also ends the stream and needs
        // a new DecryptInit.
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
        decryptFinalCalled = true;
        COMMONDATA ret = Decrypt(sessionkey, new byte[0]);
        decryptFinalCalled = false;
        ret.setTips("SKF_DecryptFinal");
        return ret;
    }

    /**
     * Feeds data into a MAC. After the state and algorithm checks it runs EncryptUpdate under
     * MacUpdateCalled, which bypasses its encrypt-state check. Example: 300 bytes send one
     * 240-byte block and cache 60; the last 16 bytes of that block's output go into the MAC's
     * cache and the call returns no output.
     */
    @Override
    public COMMONDATA MacUpdate(MAC mac, byte[] pbData) {
        COMMONDATA result = new COMMONDATA();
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
        if (algoID != SGD_SMS4_CBC && algoID != SGD_SMS4_MAC
                && algoID != SGD_SM1_CBC) {
            mac.getKey().setMacState(0);
            result.setInfo(0x0A000001, "SKF_MacUpdate",
                    "parameter wrong , only support SGD_SMS4_CBC/SGD_SM1_CBC/SGD_SMS4_MAC");
            return result;
        }
        MacUpdateCalled = true;
        COMMONDATA ret = EncryptUpdate(mac.getKey(), pbData);
        MacUpdateCalled = false;
        ret.setTips("SKF_MacUpdate");
        // EncryptUpdate set encrypt state 2; clearing it keeps EncryptFinal from running on a key
        // that is in the middle of a MAC.
        mac.getKey().setEncState(0);
        if (ret.getCode() == 0) {
            mac.getKey().setMacState(2);
            // The last CBC block so far waits in the MAC's cache; an update answers no output.
            mac.setCache(GPUtils.ByteArrayToHexString(macBlock(ret.getbData(), mac.getCache())));
            ret.setbData(new byte[0]);
        } else {
            mac.getKey().setMacState(0);
        }
        return ret;
    }

    /**
     * Ends a MAC: needs MAC state 2 and a cached length that is a multiple of 16, then runs
     * Encrypt under macFinalCalled to send the cached bytes as the last CBC step. Padding type 0,
     * required by MacInit, means nothing is appended. The MAC is the last 16 bytes of that output,
     * or the block saved by MacUpdate when nothing was left to send.
     */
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
        mac.getKey().setMacState(0);
        if (dataCacheEncLen % 16 != 0) {
            result.setInfo(0x0A000001, "SKF_MacFinal",
                    "must be no padding mode, length should be integral multiple of 16 bytes");
            return result;
        }
        macFinalCalled = true;
        COMMONDATA ret = Encrypt(mac.getKey(), new byte[0]);
        macFinalCalled = false;
        ret.setTips("SKF_MacFinal");
        if (ret.getCode() == 0) ret.setbData(macBlock(ret.getbData(), mac.getCache()));
        return ret;
    }

    // The SDK sends SM4-MAC with the same mode byte as CBC, so the card answers the CBC chain:
    // the MAC is its last 16-byte block, or the cached one when this part of the chain is empty.
    static byte[] macBlock(byte[] chain, String cache) {
        // Worked cases: a 48-byte chain gives bytes 32 to 47; an empty chain with a cache gives
        // the cached block; an empty chain without a cache, as Mac passes it, comes back
        // unchanged.
        if (chain.length < 16) return cache == null ? chain : GPUtils.HexStringToByteArray(cache);
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length);
    }

    /**
     * Deletes a container with 00 82 01 12; data uses the file commands' fixed bytes, application
     * ID and 4 fixed bytes, with the name padded to 64 bytes. openedContainers is not updated.
     */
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
        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(CODE_SAR_FAIL, "SKF_DeleteContainer", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            ret.setInfo(0, "SKF_DeleteContainer", "");
        } else {
            ret.setInfo(CODE_SAR_FAIL, "SKF_DeleteContainer", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    /**
     * Blocks until a reader appears or disappears, the link breaks, or CancelWaitForDevEvent
     * clears waitForDevEvent. It snapshots readers with a secure element and polls every 200 ms.
     * The data is JSON with readerName and eventType: 2 insertion and 1 removal (code 0), -2
     * service down and -1 channel chain broken while a session is still open (failure codes). A
     * cancel returns code 0 with empty data.
     */
    @Override
    public COMMONDATA WaitForDevEvent() throws InterruptedException {
        COMMONDATA retval = new COMMONDATA();
        retval.setInfo(0, "SKF_WaitForDevEvent", "");
        JSONObject eventInfo = null;

        // 初始化已插设备集合
        String[] readers = getReaderList();
        waitForDevEvent = true;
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
                retval.setInfo(CODE_SAR_FAIL,
                        "SKF_WaitForDevEvent",
                        eventInfo.toString());
                return retval;
            }
            // 获取实时安卓读卡器服务信息
            String[] tmpReaders = getReaderList();
            // 和上次对比，判断是新插入了设备，还是拔出了设备
            String plugIn = getAdifferToB(readers, tmpReaders);
            // getAdifferToB returns names of its first list missing from the second, so
            // new-minus-old gives insertions and old-minus-new removals. Before [R1] and now [R1,
            // R2] gives plugIn "R2"; several names are joined by spaces.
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
                        retval.setInfo(CODE_SAR_FAIL,
                                "SKF_WaitForDevEvent",
                                eventInfo.toString());
                        return retval;
                    }

                    // sleep is static and pauses the calling thread; an interrupt during it ends
                    // the wait by throwing InterruptedException to the caller.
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

    /**
     * Clears the flag WaitForDevEvent polls; the waiting thread sees it after its current sleep of
     * up to 200 ms. No card command is sent.
     */
    @Override
    public COMMONDATA CancelWaitForDevEvent() {
        waitForDevEvent = false;
        COMMONDATA ret = new COMMONDATA(0, "SKF_CancelWaitForDevEvent", "");
        return ret;
    }

    /**
     * Reads a container's type with 00 82 01 15, the 2-byte container ID as data and Le 1, and
     * returns the first byte as unpadded hex: type 1 gives "1", type 0x12 gives "12".
     */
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
            ret.setInfo(CODE_SAR_FAIL, "SKF_GetContainerType", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            byte value = resp.getData()[0];
            ret.setInfo(0, "SKF_GetContainerType", String.format("%X", value));
        } else {
            ret.setInfo(CODE_SAR_FAIL, "SKF_GetContainerType", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    /**
     * Writes a certificate in 248-byte chunks with 00 82 01 16. Each command starts with the
     * container ID (2 bytes), a type byte (00 with bSignFlag, 02 otherwise), the total length and
     * this chunk's offset as 2-byte values, then the chunk: 7 + 248 = 255 bytes, the most a short
     * Lc allows. A 600-byte certificate goes as 248 at 0, 248 at 248 and 104 at 496.
     */
    @Override
    public COMMONDATA ImportCertificate(CONTAINER container, boolean bSignFlag,
                                        byte[] pbCert) {
        COMMONDATA ret = new COMMONDATA();
        if (!containerIsOpened(container.getContainerID())) {
            ret.setInfo(0x0A000001, "SKF_ImportCertificate", "container is not opened");
            return ret;
        }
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
                String apduStr = container.getContainerID() + typeStr + String.format("%04X", certLen) + String.format("%04X", sendDataLen);
                System.arraycopy(pbCert, sendDataLen, dataBuffer, 0, 248);

                apdu = new CommandAPDU(0x00, 0x82, 0x01, 0x16, GPUtils.ConcatArrays(GPUtils.HexStringToByteArray(apduStr), dataBuffer));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResponseAPDU resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(CODE_SAR_FAIL, "SKF_ImportCertificate", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setInfo(0, "SKF_ImportCertificate", "");
            } else {
                ret.setInfo(CODE_SAR_FAIL, "SKF_ImportCertificate", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return ret;
            }
            sendDataLen += 248;
        }
        // When the length is a multiple of 248 no remainder command is sent and the last full
        // chunk's result stands.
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
                ret.setInfo(CODE_SAR_FAIL, "SKF_ImportCertificate", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setInfo(0, "SKF_ImportCertificate", "");
            } else {
                ret.setInfo(CODE_SAR_FAIL, "SKF_ImportCertificate", GPUtils.ByteArrayToHexString(resp.getBytes()));
            }
        }
        return ret;
    }


    /**
     * Reads a certificate by offset with 00 82 01 17 until the total is reached. Each response
     * starts with the 2-byte total length, followed by a chunk; offset grows by the chunk size. A
     * 600-byte certificate answered in chunks of 250, 250 and 100 is requested at offsets 0, 250
     * and 500.
     */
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
                ret.setInfo(CODE_SAR_FAIL, "SKF_ExportCertificate", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                String tempStr = GPUtils.ByteArrayToHexString(resp.getData());
                // Requiring more than the 2 length bytes means each round moves offset forward by
                // at least one byte, so the loop cannot repeat on an empty chunk.
                if (tempStr.length() > 2*2) {
                    // 前2字节为证书总长度
                    respLen = Integer.parseInt(tempStr.substring(0, 2*2), 16);
                    respDataLen = (tempStr.length() / 2) - 2;
                    offset += respDataLen;
                    respStr += tempStr.substring(4);
                } else {
                    ret.setInfo(CODE_SAR_FAIL, "SKF_ExportCertificate", "return data length error, should more than 2 byte, not " + (tempStr.length()/2));
                    return ret;
                }
            } else {
                ret.setInfo(CODE_SAR_FAIL, "SKF_ExportCertificate", GPUtils.ByteArrayToHexString(resp.getBytes()));
                return ret;
            }
        } while (offset < respLen);
        byte[] bData = GPUtils.convertHexStringToByteArray(respStr);
        ret.setbData(bData);
        ret.setInfo(0, "SKF_ExportCertificate", "");
        return ret;
    }

    /**
     * Signs pbData with the container's key via 00 FA 00 00 and Le 64. Data: 02 09, A1 followed by
     * container ID * 2 / 68 + 1 (A1 03 for ID 68, the private-key file GenECCKeyPair names), the
     * constant 00 20, then pbData as given; the 00 20 field does not follow pbData's actual
     * length.
     */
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
            Integer type = containerIntValue * 2 / 68 + 1;

            String apduStr = "0209" +
                    "A10" + String.format("%X", type) +
                    "0020" +
                    GPUtils.ByteArrayToHexString(pbData);

            apdu = new CommandAPDU(0x00, 0xFA, 0x00, 0x00, GPUtils.HexStringToByteArray(apduStr), 64);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(CODE_SAR_FAIL, "SKF_ECCSignData", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            ret.setbData(resp.getData());
            ret.setInfo(0, "SKF_ECCSignData", "");
        } else {
            ret.setInfo(CODE_SAR_FAIL, "SKF_ECCSignData", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    /**
     * Verifies a signature against an external public key. The key is loaded with the same 00 CC
     * command and header as ExtECCEncrypt, then 00 FA 00 00 sends 03 09, B0 01 00 40, the
     * signature bytes, 00 20 and pbData. Code 0 means the card answered 9000 to the verify step;
     * any other status is returned raw.
     */
    @Override
    public COMMONDATA ECCVerify(DEVICE dev,
                                ECCPUBLICKEYBLOB eccPubKeyBlob, byte[] pbData,
                                ECCSIGNATUREBLOB signature) {
        COMMONDATA ret = new COMMONDATA();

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

        ResponseAPDU resp = processCommandApdu(apdu);
        if (resp == null) {
            ret.setInfo(CODE_SAR_FAIL, "SKF_ECCVerify", "null");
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
                ret.setInfo(CODE_SAR_FAIL, "SKF_ECCVerify", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setInfo(0, "SKF_ECCVerify", "");
            } else {
                ret.setInfo(CODE_SAR_FAIL, "SKF_ECCVerify", GPUtils.ByteArrayToHexString(resp.getBytes()));
            }
        } else {
            ret.setInfo(CODE_SAR_FAIL, "SKF_ECCVerify", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    /**
     * Generates a temporary key pair in the fixed files B0 02 and B1 02 with 00 C8, reads its
     * public key with 00 CE, and returns it in an AGREEMENT together with the key file IDs,
     * algorithm, id and container. GenerateKeyWithECC later uses this same B002/B102 pair. No
     * session-key slot is taken here.
     */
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
        if (ulAlgID != SGD_SM1_ECB && ulAlgID != SGD_SM1_CBC
                && ulAlgID != SGD_SMS4_ECB && ulAlgID != SGD_SMS4_CBC
                && ulAlgID != SGD_SMS4_MAC && ulAlgID != SGD_XOR) {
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
            ret.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataWithECC", "null");
            return ret;
        }
        if (0x9000 == resp.getSW()) {
            try {
                apdu = new CommandAPDU(0x00, 0xCE, 0x01, 0x00, new byte[] {(byte) 0xB0, (byte) 02});
            } catch (Exception e) {
                e.printStackTrace();
            }
            resp = processCommandApdu(apdu);
            if (resp == null) {
                ret.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataWithECC", "null");
                return ret;
            }
            if (0x9000 == resp.getSW()) {
                ret.setAlgoType(ulAlgID);
                ret.setId(IDa);
                ret.setPublicKeyID("B002");
                ret.setPrivateKeyID("B102");
                ret.setCon(container);
                ECCPUBLICKEYBLOB tempEccPubKeyBlob = new ECCPUBLICKEYBLOB();
                tempEccPubKeyBlob.SetPublicKey(resp.getData());
                ret.setTempECCPubKeyBlob(tempEccPubKeyBlob);

                ret.setInfo(0, "SKF_GenerateAgreementDataWithECC", "");
            } else {
                ret.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataWithECC", GPUtils.ByteArrayToHexString(resp.getBytes()));
            }
        } else {
            ret.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataWithECC", GPUtils.ByteArrayToHexString(resp.getBytes()));
        }

        return ret;
    }

    //发起方生成协商数据和会话密钥
    //ADPU 244
    @Override
    public AGREEMENT_KEY GenerateAgreementDataAndKeyWithECC(CONTAINER con, long algoType, ECCPUBLICKEYBLOB sponsorECCPubKeyBlob, ECCPUBLICKEYBLOB sponsorTempECCPubKeyBlob, byte[] id, byte[] sponsorID) {

        // Builds agreement data and a session key in one pass: a temporary key pair in B0 01 and
        // B1 01 (00 C8), its public key read back (00 CE), then 00 F4 computes the key into the
        // first free slot. F4 data: 00 07, a length code, A0 0n and A1 0n with n = container ID *
        // 2 / 68 + 2, B001 B101, id, the two passed public keys and sponsorID, each behind a
        // 2-byte length, flag byte 00, and C0 plus the slot ID. On 9000 the slot is marked used.
        AGREEMENT_KEY agreementData = new AGREEMENT_KEY();

        //判断容器是否已open
        if (!containerIsOpened(con.getContainerID())) {
            agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "container is not opened");
            return agreementData;
        }
        //判断算法类型是否支持 SGD_SM1_ECB、SGD_SM1_CBC、SGD_SMS4_ECB、SGD_SMS4_CBC、SGD_SM4_MAC、SGD_XOR
        if (algoType != SGD_SM1_ECB && algoType != SGD_SM1_CBC && algoType != SGD_SMS4_ECB && algoType != SGD_SMS4_CBC && algoType != SGD_SMS4_MAC && algoType != SGD_XOR) {
            agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "parameter wrong , only support " + "SGD_SM1_ECB" + "/" + "SGD_SM1_CBC" + "/" + "SGD_SMS4_ECB" + "/" + "SGD_SMS4_CBC" + "/" + "SGD_SMS4_MAC" + "/" + "SGD_XOR");
            return agreementData;
        }
        String sessionID = findIdleSessionKeyID();
        //判断是否还有空闲的sessionkeyID
        if (sessionID == "") {
            agreementData.setInfo(0x0A000001, "SKF_GenerateAgreementDataAndKeyWithECC", "The number of sessionkeyID has reached the upper limit");
            return agreementData;
        }
        //根据容器ID生成对应关键字符串的tag
        String serial = String.format("%X", Integer.parseInt(con.getContainerID(), 16) * 2 / 68 + 2);
        //根据算法类型生成对应秘钥长度
        CommandAPDU com = null;
        String plength = null;
        // Length codes: SM1 04, SMS4 05, XOR 06. The cases are the accepted IDs in decimal: 257
        // and 258 are 0x101 and 0x102; 1025, 1026 and 1040 are 0x401, 0x402 and 0x410; 4096 is
        // 0x1000.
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
                    // Public-key length fields are bitLen / 8 * 2, so a 256-bit key is announced
                    // as 0040, 64 bytes, the size of its X and Y coordinates together.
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
                    com = null;
                }
                ResponseAPDU agreementResp = processCommandApdu(com);
                if (agreementResp == null) {
                    agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", "null");
                    return agreementData;
                }
                if (0x9000 == agreementResp.getSW()) {
                    String KeyHandle = GPUtils.ByteArrayToHexString(agreementResp.getData());//协商秘钥句柄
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
                    key.setAlgoID(algoType);
                    key.setBp(new BLOCKCIPHERPARAM());
                    setUsedSessionKeyID(sessionID);
                    agreementData.setKey(key);
                    agreementData.setInfo(0, "GenerateAgreementDataAndKeyWithECC", "");
                    return agreementData;
                }
                agreementData.setInfo(0x0A000001, "GenerateAgreementDataAndKeyWithECC", GPUtils.ByteArrayToHexString(agreementResp.getBytes()));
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

        // Computes a session key from an AGREEMENT made by GenerateAgreementDataWithECC, with its
        // B002/B102 pair, into the first free slot via 00 F4. The data mirrors
        // GenerateAgreementDataAndKeyWithECC but puts the agreement's id first, the passed keys
        // and id after, and ends with flag byte 01. The container comes from the agreement and is
        // not checked against openedContainers; the slot is marked used only on 9000.
        KEY key = new KEY();
        String sessionID = findIdleSessionKeyID();
        if (sessionID.equals("")) {
            key.setInfo(0x0A000001, "SKF_GenerateKeyWithECC", "there are already 8 keys, not enough space, please execute clearSessionKey to clear all the keys first");
            return key;
        }
        //根据容器ID生成对应关键字符串的tag
        String serial = String.format("%X", Integer.parseInt(agreement.getCon().getContainerID(), 16) * 2 / 68 + 2);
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
            key.setAlgoID(agreement.getAlgoType());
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

        // Streams encryption and serves as the worker behind MacUpdate. Up to 240 bytes in total
        // stay in dataCacheEnc with empty output. Above that, every full 240-byte block goes with
        // 00 F8 02 00, the outputs are returned, and the remainder is cached. Unlike
        // DecryptUpdate, an exact multiple of 240 is sent in full and leaves the cache empty.
        // Example: 100 cached plus 500 new make 600, two blocks go and 120 stay cached.
        COMMONDATA result = new COMMONDATA();

        //防呆，必须先执行init
        if (key.getEncState() != 0x01 && key.getEncState() != 0x02 && !MacUpdateCalled) {
            key.setEncState(0x00);
            result.setInfo(0x0A000001, "SKF_EncryptUpdate", "please execute SKF_EncryptInit first");
            return result;
        }

        //判断算法类型是否支持 SGD_SM1_ECB、SGD_SM1_CBC、SGD_SMS4_ECB、SGD_SMS4_CBC、SGD_SM4_MAC、SGD_XOR
        if (key.getAlgoID() != SGD_SM1_ECB && key.getAlgoID() != SGD_SM1_CBC && key.getAlgoID() != SGD_SMS4_ECB && key.getAlgoID() != SGD_SMS4_CBC && key.getAlgoID() != SGD_SMS4_MAC && key.getAlgoID() != SGD_XOR) {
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
                // Three cases per block: wholly from the cache, across the cache end, or wholly
                // from the new data at cursor minus the cached length.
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

        // The remainder was staged in a temporary buffer because it may start inside the cache
        // being overwritten; in the 600-byte example it is 120 bytes.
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

        // Needs encrypt state 2 from EncryptUpdate, clears it, and runs Encrypt with no new data
        // under encryptFinalCalled. Encrypt pads the cached bytes when the key's padding type is
        // nonzero and sends them as the final block; without padding an empty cache still produces
        // a final command with no data.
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

        key.setEncState(0x00);
        encryptFinalCalled = true;
        result = Encrypt(key, new byte[0]);
        encryptFinalCalled = false;
        result.setTips("SKF_EncryptFinal");
        return result;
    }

    //SKF_DigestInit，初始化杂凑运算
    @Override
    public HASH DigestInit(DEVICE device, long algoType, ECCPUBLICKEYBLOB eccPubKeyBlob, byte[] id) {
        // Starts an SM3 hash. The hash cache is cleared first, even when the algorithm check then
        // fails. With a public key and a non-empty id, a 00 F1 command sends the key, a 1-byte id
        // length and the id, and its response is kept as ZA. Then 00 FC 01 00 with the single data
        // byte 02 starts the hash; on 9000 the state becomes 1 and the device is stored, both of
        // which Digest checks.
        HASH result = new HASH();
        result.setHashState(0x00);
        dataCacheHashLen = 0;
        Arrays.fill(dataCacheHash, (byte)0x00);
        //判断算法类型是否支持SGD_SM3、SGD_SHA1、SGD_SHA256
        if (algoType != SGD_SM3) {
            result.setInfo(0x0A000001, "SKF_DigestInit", "parameter wrong , only support " + "SGD_SM3" + "/" + "SGD_SHA1" + "/" + "SGD_SHA256");
            return result;
        }
        CommandAPDU initCommandApdu = null;
        if (algoType == SGD_SM3 && eccPubKeyBlob != null && id != null && id.length != 0) {
            //由公钥和id计算ZA：公钥 + id长度(1字节) + id
            try {
                byte[] pubKey = eccPubKeyBlob.GetPublicKey();
                byte[] data = new byte[pubKey.length + 1 + id.length];
                System.arraycopy(pubKey, 0, data, 0, pubKey.length);
                // The id length takes one byte between key and id; a 16-byte id writes 10.
                data[pubKey.length] = (byte)id.length;
                System.arraycopy(id, 0, data, pubKey.length + 1, id.length);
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

            if (algoType == SGD_SM3 && eccPubKeyBlob != null && id != null) {
                result.setZA(initResponse.getData());
            }
            //id或pubkey为空时ZA为空
        }else {
            result.setZA(new byte[0]);
        }

        initCommandApdu = null;
        try {
            byte[] p1p2 = {(byte) 0x02};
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

        // One-shot hash, also run by DigestFinal. It needs state 1 or digestFinalCalled, plus a
        // device stored by DigestInit, and sets the state to 0 so the next hash needs a new
        // DigestInit. Cached bytes go first; full 240-byte blocks use 00 FC 02 00 and the rest 00
        // FC 03 00, whose response is the digest.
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
        // 500 bytes give 2 blocks and a final 20; 480 give one block and a final 240.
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
            result.setbData(digestDataResponse.getData());
            result.setInfo(0, "SKF_Digest", "");
            hash.setHashState(0x00);
            return result;
        }
        result.setInfo(0x0A000001, "SKF_Digest", GPUtils.ByteArrayToHexString(digestDataResponse.getBytes()));
        hash.setHashState(0x00);
        return result;
    }




    @Override
    public COMMONDATA DigestUpdate(HASH hashObj, byte[] dataForHash) {
        // Feeds data into a hash. Totals below 240 only extend dataCacheHash and return empty
        // output, so exactly 240 is sent as a block, unlike the encrypt and decrypt updates.
        // Otherwise every full block goes with 00 FC 02 00 and the remainder, none on an exact
        // multiple, is cached for DigestFinal. State 2 records that an update ran.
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

        // 100 cached and 400 new make 500: 2 blocks go and 20 bytes stay cached.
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
        }else{
            dataCacheHashLen=0;
        }

        data.setbData(GPUtils.convertHexStringToByteArray(resultHex));
        data.setInfo(0, "SKF_DigestUpdate", "null");
        hashObj.setHashState(2);
        return data;
    }


    @Override
    public COMMONDATA DigestFinal(HASH hashObj) {
        // Needs state 2, clears it, and runs Digest with no data under digestFinalCalled; Digest
        // sends the cached remainder with 00 FC 03 00, which returns the digest. If the updates
        // ended on a 240-byte boundary, the final command carries no data.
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
        // Sends the given public key with a free slot ID via 00 CC 00 00 and Le 144. Data: 00, key
        // type in lower-case hex, C0, slot ID, 00 40, then the public key. The response's first
        // 112 bytes become the cipher blob and the next 32 the key handle, 144 in all. The slot is
        // marked used on 9000, and data reports the first response byte in hex.
        CIPHER_KEY retData = new CIPHER_KEY();

        if(!containerIsOpened(container.getContainerID())){
            retData.setInfo(0x0A000001, "SKF_ECCExportSessionKey", "container is not opened");
            return retData;
        }

        // SGD_SM1_ECB/SGD_SM1_CBC/SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC/SGD_XOR
        if (!((simAlgID == SGD_SM1_ECB) || (simAlgID == SGD_SM1_CBC)
                || (simAlgID == SGD_SMS4_ECB) || (simAlgID == SGD_SMS4_CBC)
                || (simAlgID == SGD_SMS4_MAC)|| (simAlgID == SGD_XOR))) {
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
        // Sends 00 82 00 0C with 2 fixed bytes and the application ID; openedAPPs is left
        // unchanged.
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
        // Changes a PIN of type adminPin, sent as one byte, with 00 82 00 08. Both PINs must be 8
        // characters and are XOR-masked with an 8-byte constant different from those VerifyPIN and
        // UnblockPIN use. Data: 2 fixed bytes, application ID, type byte, masked old PIN, masked
        // new PIN, 21 bytes. Status words map to locked and incorrect as in VerifyPIN.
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
                    data.setInfo(CODE_SAR_PIN_LOCKED, "SKF_ChangePIN ", strRet.equalsIgnoreCase("6A88")?strRet:strRet.substring(2, 4));
                }else if(strRet.substring(0, 2).equalsIgnoreCase("6A")){
                    data.setInfo(CODE_SAR_PIN_INCORRECT, "SKF_ChangePIN ", strRet.substring(2, 4));
                }else
                    data.setInfo(0x0A000001, "SKF_ChangePIN", strRet);
                return data;
            }
        }

    }

    @Override
    public COMMONDATA UnblockPIN(APPLICATION app, String AdminPIN, String newUserPIN) {
        // Sets a new user PIN using the admin PIN via 00 82 00 0B; data is 2 fixed bytes, the
        // application ID and both PINs masked with their own constant, 20 bytes. Only 6A88 reports
        // locked; 6A00 falls under the 6Axx rule and reports incorrect with data "00".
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
                    data.setInfo(CODE_SAR_PIN_LOCKED, "SKF_UnblockPIN ", strRet);
                }else if(strRet.substring(0, 2).equalsIgnoreCase("6A")){
                    data.setInfo(CODE_SAR_PIN_INCORRECT, "SKF_UnblockPIN ", strRet.substring(2, 4));
                }else
                    data.setInfo(0x0A000001, "SKF_UnblockPIN", strRet);
                return data;
            }
        }
    }

    @Override
    public PININFO GetPINInfo(APPLICATION app, long pinType){
        // Reads PIN information with 00 82 00 09 and data of application ID plus type byte.
        // Response bytes: maximum retries, remaining retries, default-PIN flag (nonzero means
        // true); 0A 07 00 gives maximum 10, remaining 7, not default.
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
        // Only removes the string from openedAPPs; no card command is sent and success is reported
        // even when nothing was removed. The set holds the hex IDs from OpenApplication, so the
        // argument must be that ID string for an entry to go.
        removeApp(APPName);
        return new COMMONDATA(0, "SKF_CloseApplication OK", "");
    }


    @Override
    public COMMONDATA CloseContainer(String APPName) {
        // Same for openedContainers: no card command, and the argument must be the container ID
        // string from OpenContainer.
        removeContainer(APPName);
        return new COMMONDATA(0, "SKF_CloseContainer OK", "");
    }


    /**
     * Returns the first free slot as two hex digits, or empty when all eight are taken; with slots
     * 01 and 02 in use it gives "03". It does not reserve the slot; setUsedSessionKeyID does.
     */
    public String findIdleSessionKeyID(){
        for(int i=0;i<keyUsed.length;i++) {
            if(keyUsed[i]==0){
                return String.format("%02X", i+1);
            }
        }
        return "";
    }
    /**
     * Parses the ID as hex and marks index ID - 1; "09" or higher falls outside the eight slots
     * and throws ArrayIndexOutOfBoundsException, so callers pass IDs from findIdleSessionKeyID.
     */
    public void setUsedSessionKeyID(String keyId){
        int i = Integer.parseInt(keyId,16) -1;
        keyUsed[i]=1;
    }
    /**
     * null and IDs above "08" report false instead of throwing.
     */
    public boolean existSessionKeyID(String keyId){
        if(keyId==null)
            return false;
        int i = Integer.parseInt(keyId,16) -1;
        if(i >= keyUsed.length) {
            return false;
        }
        return keyUsed[i] != 0;
    }
    /**
     * Frees one slot by hex ID; IDs above "08" return false and change nothing.
     */
    public boolean clearUsedSessionKeyID(String keyId){
        int i = Integer.parseInt(keyId,16) -1;
        if(i >= keyUsed.length) {
            return false;
        }
        keyUsed[i]=0;
        return true;
    }
    /**
     * Frees all eight local slots at once; no card command is sent, so keys held on the card are
     * not touched.
     */
    @Override
    public COMMONDATA clearSessionKey(){
        for(int i=0;i<keyUsed.length;i++)
            keyUsed[i]=0 ;
        return new COMMONDATA(0, "clearSessionKey OK", "");
    }

    /**
     * Extracts one field from a code/tips/data JSON string. code comes back as decimal text: -1
     * when parsing failed, 0 when the key is absent, as optInt defaults. tips and data default to
     * empty. A null input gives "null" and an unknown field name gives "".
     */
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

    /**
     * Builds the same code/tips/data JSON shape that EnumDev and onConnected send through the sync
     * callback.
     */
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

        // Appends '0' characters up to lens; a longer string comes back unchanged. "AB" with 4
        // gives "AB00".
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

        // Copies bsrc into a zero-filled array of nLen bytes; a bsrc longer than nLen makes
        // arraycopy throw, which is why callers check name lengths before padding.
        byte[] bres = new byte[nLen];
        System.arraycopy(bsrc, 0, bres, 0, bsrc.length);

        return bres;
    }


    /**
     * Lists names of readers with a secure element present, joined with spaces and split again on
     * whitespace; with none it returns an empty array. WaitForDevEvent compares two such lists.
     */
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


    /**
     * Returns the entries of stra that are missing from strb, in stra's order and joined by single
     * spaces, or empty when there are none.
     */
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

    /**
     * True when the ID was registered by OpenApplication and not since removed; the check is local
     * and sends nothing to the card.
     */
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

    /**
     * True when the container ID was registered by OpenContainer and not since removed; no card
     * command is involved.
     */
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

    /**
     * Resets everything tied to one card connection: opened application and container IDs, all
     * eight key slots, the three stream caches with their lengths, macCalled and the final-call
     * flags. ConnectDev calls it after a channel opens and onDisconnect before closing, so no key
     * slot or stream state carries over between connections.
     */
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





    /*
     * Maps the algorithm id to the card's key type:
     * SGD_SM1_ECB/SGD_SM1_CBC (257/258) -> 2,
     * SGD_SMS4_ECB/SGD_SMS4_CBC/SGD_SMS4_MAC (1025/1026/1040) -> 3,
     * SGD_XOR (4096) -> 9, anything else -> -1.
     */
    int getKeyType(long simAlgID) {
        int keyType = -1;

        if (simAlgID == SGD_SM1_ECB || simAlgID == SGD_SM1_CBC) {
            keyType = 2;
        } else if (simAlgID == SGD_SMS4_ECB || simAlgID == SGD_SMS4_CBC || simAlgID == SGD_SMS4_MAC) {
            keyType = 3;
        } else if (simAlgID == SGD_XOR) {
            keyType = 9;
        }
        return keyType;
    }
}
