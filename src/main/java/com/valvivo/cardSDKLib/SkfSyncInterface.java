/*
 * Exposes a card SDK as one process-wide object that checks each call and forwards it to a backend
 * chosen by Android API level. Most SKF_ methods first ask the backend whether a card is
 * connected, then null-check their reference arguments, and only then delegate. When a guard
 * fails, they return a result of their own return type carrying CODE_SAR_FAIL and a message,
 * instead of throwing or returning null. A few calls gate on the backend's service status instead,
 * and SKF_EnumDev reports a null context through the stored callback. Per the method notes,
 * SKF_EnumDev starts the background service, SKF_ConnectDev connects a named device, and
 * CloseSyncService ends the service. Handle objects are passed back in by the caller, and the
 * close methods reset them locally, several of them also handing an id to the backend.
 */
package com.valvivo.cardSDKLib;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor, so the only instance comes from getSkfSyncInstance. That one
 * instance keeps its backend for as long as the class is loaded. Connection and service state are
 * read from the backend on every call rather than cached here, so this class holds no session
 * state of its own besides the callback.
 */
public final class  SkfSyncInterface {
	/**
	 * The single failure code used by every guard in this class, whether the card is not
	 * connected, the service is not open or an argument is null. Callers cannot tell these cases
	 * apart by code alone and must read the accompanying message text.
	 */
	protected static final int CODE_SAR_FAIL = 0x0A000001;

    /**
     * Assigned once in the constructor and never reassigned. Every SKF_ call and every connection
     * or service check in this class goes through it, so the backend chosen at construction serves
     * the whole lifetime of the singleton.
     */
    private BaseCardInterface smartCardSyncInterface;
    /**
     * Null until SKF_SetSyncCallback succeeds. In this class it is only invoked by SKF_EnumDev
     * when the context is null. Because the setter rejects null, once a callback is stored it can
     * be replaced but never cleared.
     */
    private SkfSyncCallback syncCallback = null;

    /**
     * Volatile so that the double-checked lock in getSkfSyncInstance publishes a fully constructed
     * object. Without it, another thread could see a non-null reference before the constructor's
     * writes, including the backend field, are visible.
     */
    private static volatile SkfSyncInterface skfSyncInterface;

    private static final String TAG = "SkfSyncInterface";

    private SkfSyncInterface() {
        // Build.VERSION_CODES.P is API level 28. On devices at that level or newer,
        // CommandPieService is used; older devices get CommandApduService. Both are stored as
        // BaseCardInterface, so no other method here needs to know which one is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            smartCardSyncInterface = new CommandPieService();
        }else{
            smartCardSyncInterface = new CommandApduService();
        }
    }

    /**
     * Double-checked locking. The outer null test skips the lock on every call after the first.
     * The inner test, run under the class lock, stops two threads that both saw null from each
     * building an instance. The second thread would otherwise replace the first thread's backend.
     */
    public static SkfSyncInterface getSkfSyncInstance() {
        if(skfSyncInterface == null) {
            synchronized (SkfSyncInterface.class) {
                if(skfSyncInterface == null)
                    skfSyncInterface = new SkfSyncInterface();
            }
        }

        return skfSyncInterface;
    }

    /**
     * Reports the backend's service flag rather than the card connection. SKF_GetDevState,
     * SKF_WaitForDevEvent and SKF_CancelWaitForDevEvent gate on this flag, so they can work
     * between SKF_EnumDev and SKF_ConnectDev.
     */
    public boolean getServiceStatus(){
        return smartCardSyncInterface.getServiceStatus();
    }

   /**
    * Only forwards the close to the backend. The singleton and its backend object stay in place,
    * so later calls reach the same backend and will hit the service or connection guards until the
    * service is started again.
    */
   public void CloseSyncService() {
        smartCardSyncInterface.closeService();
    }

    public boolean getConnectionStatus()
    {
        // The same check that guards most SKF_ methods. Callers can use it to test for a
        // connection before a call instead of decoding a failure result afterwards.
        return smartCardSyncInterface.getConnectStatus();
    }

    /**
     * Builds the "not connected" failure used by most COMMONDATA-returning methods. The code, tips
     * and data are carried as JSON text through setJsonData, rather than through the
     * three-argument constructor used by the parameter-null failures. Note that data is the string
     * "false", not a boolean.
     */
    protected COMMONDATA GenJsonDevice(){
        COMMONDATA comData = new COMMONDATA();
        JSONObject json = new JSONObject();
        try {
            json.put("code", CODE_SAR_FAIL);
            json.put("tips", "please excute SKF_EnumDev first.");
            json.put("data", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        comData.setJsonData(json.toString());
        return comData;
    }

    /**
     * Same JSON shape as GenJsonDevice but with a different tip. Among the SKF_ methods, only
     * SKF_GenRandom and SKF_DevAuth use this variant for the disconnected case.
     */
    protected COMMONDATA GenJsonConnect(){
        COMMONDATA comData = new COMMONDATA();
        JSONObject json = new JSONObject();
        try {
            json.put("code", CODE_SAR_FAIL);
            json.put("tips", "device does not connect, please connect firstly.");
            json.put("data", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        comData.setJsonData(json.toString());
        return comData;
    }

    /**
     * 回调函数接口，回调SDK callback 函数
     * @return SkfSyncCallback type
     */
    public SkfSyncCallback SKF_GetSyncCallback() {
        // Returns null if SKF_SetSyncCallback has never succeeded.
        return syncCallback;
    }

    /**
     * A null argument is rejected with false and leaves any earlier callback in place. A non-null
     * argument overwrites the previous callback and returns true.
     */
    public boolean SKF_SetSyncCallback(SkfSyncCallback callback) {
        if (callback == null ) return false;
        syncCallback = callback;
        return true;
    }

/**
*函数名：SKF_GetSDKInfo
*说明：返回SDK的版本、日期, 无需连接卡，可以随时调用。
*参数：无。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_GetSDKInfo() {
        // Returns a fixed string with code 0 without consulting the backend. This is why it works
        // before SKF_EnumDev and without a connected card.
        return new COMMONDATA(0, "SKF_GetSDKInfo", "1.0.2 2021-04-19 01");
    }

/**
 *函数名：SKF_EnumDev
 *说明：枚举可用设备，将启动后台服务，使用结束后请执行CloseSyncService结束后台服务。
 *参数：context - 上下文，为空时通过回调返回错误信息。
 *返回值：true-表示成功，false-表示失败。
 */
    public boolean SKF_EnumDev(Context context) {
        // On a null context, the failure goes to onEnumDev as JSON text in the same code/tips/data
        // shape as GenJsonDevice, and false is also returned. If no callback is set, false is the
        // only signal. The backend is never called in that case.
        boolean ret = false;
		if(context == null)
        {
            if(syncCallback != null)
            {
                JSONObject json = new JSONObject();
                try {
                    json.put("code", CODE_SAR_FAIL);
                    json.put("tips", "parameter is null.");
                    json.put("data", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                syncCallback.onEnumDev(json.toString());
            }
            return false;
        }
        // The backend's result is returned unchanged. According to the method note, this is the
        // call that starts the background service that getServiceStatus reports.
        ret = smartCardSyncInterface.EnumDev(context);
        return ret;
    }

    /**
 *函数名：SKF_ConnectDev
 *说明：通过枚举的设备名称，连接到相应的设备，请先启动后台服务并确保设备名存在。
 *参数：szName - 设备名称。
 *返回值：device - 设备对象。
 */
    public DEVICE SKF_ConnectDev(String szName) {
        // No connection or null check is made here, so a null szName reaches the backend as is.
        // The backend alone decides whether the returned DEVICE is usable.
        return smartCardSyncInterface.ConnectDev(szName);
    }

/**
*函数名：SKF_DisconnectDev
*说明：断开连接设备，释放DEVICE对象，无需连接卡，可以随时调用。用SKF_ConnectDev连接后请务必执行。
*参数：dev - 设备对象。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_DisconnectDev(DEVICE dev) {
    // Only the device is checked, not the connection status. This lets a caller release a DEVICE
    // even after the card has dropped, as the method note asks after every SKF_ConnectDev.
    if (dev == null)
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_DisconnectDev", "parameter device is null");

    return smartCardSyncInterface.DisconnectDev(dev);
}

/**
*函数名：SKF_GenRandom
*说明：产生随机数。
*参数：dev - 设备对象, size - 需要产生的随机数字节数。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_GenRandom(DEVICE   dev, long size)
{
    // Unlike most methods here, the disconnected case uses GenJsonConnect. dev is not null-checked
    // and size is not range-checked, so both go to the backend unchanged.
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonConnect();

    return smartCardSyncInterface.GenRandom(dev, size);
}

/**
*函数名：SKF_CreateApplication
*说明：创建应用。安装卡应用后请务必执行SKF_CloseApplication结束会话。
*参数：dev - 设备对象，appName - 应用名称，adminPIN - Admin密码，adminRetryNum - Admin密码错误重试次数，
*	 userPIN - 用户PIN的值，userRetryNum - 用户PIN错误重试次数，
*	 FileRights - 应用中创建文件的默认权限。
*返回值：返回APPLICATION对象。
*/
public APPLICATION SKF_CreateApplication(DEVICE dev, String appName, String adminPIN, byte adminRetryNum, String userPIN, byte userRetryNum, long FileRights) {

    // The result is always a non-null APPLICATION. On a guard failure, it is a fresh object whose
    // info carries CODE_SAR_FAIL, so callers must check its code rather than test for null.
    APPLICATION app;
    if(smartCardSyncInterface.getConnectStatus() == false)
    {
        app = new APPLICATION();
        app.setInfo(CODE_SAR_FAIL, "SKF_CreateApplication", "device does not connect, please connect firstly.");
        return app;
    }

    // Only the reference arguments are checked. The retry counts and FileRights are passed through
    // without range checks, so the backend or card decides whether values like 0 or a negative
    // byte are accepted.
    if (appName == null || dev == null || adminPIN == null || userPIN == null )
    {
        app = new APPLICATION();
        app.setInfo(CODE_SAR_FAIL, "SKF_CreateApplication", "parameter appName/device/adminPin/userPin is null");
        return app;
    }

    app = smartCardSyncInterface.CreateApplication(dev, appName, adminPIN, adminRetryNum, userPIN, userRetryNum, FileRights);

    return app;
}

/**
*函数名：SKF_DeleteApplication
*说明：删除应用。
*参数：dev - 设备对象, appName - 应用名称。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_DeleteApplication( DEVICE dev, String appName) {
        // A disconnected card yields GenJsonDevice's JSON failure, while null arguments yield a
        // plain three-part COMMONDATA. A caller must handle both result shapes.
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (appName == null || dev == null ) {
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_DeleteApplication", "parameter appName/device is null");
        }

        return smartCardSyncInterface.DeleteApplication(dev, appName);
    }

/**
*函数名：SKF_CloseHandle
*说明：关闭加密对象的句柄，句柄使用完后请务必执行此函数。
*参数：key - 加密对象句柄（密钥句柄、消息摘要、密钥协商、MAC 句柄）。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_CloseHandle(KEY key) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if(key == null)
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CloseHandle", "parameter key is null");

        // The id is read before key.clear() runs, so the backend still receives it. Because the
        // local clear happens first, the caller's KEY is cleared even if the backend close then
        // fails.
        String keyid = key.getKEYID();
        key.clear();
        return smartCardSyncInterface.CloseHandle(keyid);
    }

    public COMMONDATA SKF_CloseHandle(MAC mac) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        // The MAC's key must be non-null because the handle id comes from it. A null MAC and a MAC
        // without a key give the same failure.
        if(mac == null || mac.getKey() == null)
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CloseHandle", "parameter mac/mackey is null");

        // The MAC's key id is what the backend closes. The MAC object itself is detached from its
        // key and cache before that call, so it cannot be reused afterwards whatever the backend
        // returns.
        String macid = mac.getKey().getKEYID();
        mac.setKey(null);
        mac.setCache(null);
        return smartCardSyncInterface.CloseHandle(macid);
    }

    /**
     * No backend call is made for a HASH. Closing it only resets the local object to HASH.CLEARED
     * and drops its ZA and device. Even so, the connection guard still applies, so this fails
     * while disconnected.
     */
    public COMMONDATA SKF_CloseHandle(HASH hash) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if(hash == null)
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CloseHandle", "parameter hash is null");

        hash.setZA(null);
        hash.setHashState( HASH.CLEARED);
        hash.setDevice(null);
        return new COMMONDATA(0, "SKF_CloseHandle OK", "");
    }

    /**
     * Like the HASH overload, this is local only. agreement.clear() runs and code 0 is returned
     * without any backend call.
     */
    public COMMONDATA SKF_CloseHandle(AGREEMENT agreement) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if(agreement == null)
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CloseHandle", "parameter key is null");

        agreement.clear();
        return new COMMONDATA(0, "SKF_CloseHandle OK", "");
    }

/**
*函数名：SKF_EnumApplication
*说明：枚举应用。
*参数：dev - 设备对象。
*返回值：COMMONDATA为成功后枚举到的应用名称列表。
*/
    public COMMONDATA SKF_EnumApplication(DEVICE dev) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (dev == null)
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_EnumApplication", "parameter device is null");

        // Per the method note, the returned COMMONDATA holds the list of application names found
        // on the device.
        return smartCardSyncInterface.EnumApplication(dev);
    }

/**
*函数名：SKF_OpenApplication
*说明：打开应用。
*参数：dev - 设备对象，appName - 应用名称。
*返回值：APPLICATION对象(含错误码及错误描述)。
*/
    public APPLICATION SKF_OpenApplication( DEVICE dev, String appName) {
        // As with SKF_CreateApplication, every path returns a non-null APPLICATION, and failures
        // are signalled through its info.
        APPLICATION app;
        if(smartCardSyncInterface.getConnectStatus() == false)
        {
            app = new APPLICATION();
            app.setInfo(CODE_SAR_FAIL, "SKF_OpenApplication", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return app;
        }

        if (appName == null || dev == null ){
            app = new APPLICATION();
            app.setInfo(CODE_SAR_FAIL, "SKF_OpenApplication", "parameter appName/device is null");
            return app;
        }

        // The returned APPLICATION is the handle that the file, container, PIN and close methods
        // below take as their app argument.
        app = smartCardSyncInterface.OpenApplication(dev, appName);

        return app;
    }

/**
*函数名：SKF_VerifyPIN
*说明：PIN验证。
*参数：app - 应用对象，type - 用户类型，pin - PIN码。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_VerifyPIN(APPLICATION app, long type, String pin) {
        // The user type is not validated here. Only the application and PIN references are checked
        // before delegating.
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (app == null || pin == null ){
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_VerifyPIN", "parameter application/PIN is null");
        }

        return smartCardSyncInterface.VerifyPIN(app, type, pin);
    }

/**
*函数名：SKF_CloseApplication
*说明：关闭应用，并清除应用对象中的信息。
*参数：app - 应用对象。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_CloseApplication(APPLICATION app) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (app == null )
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CloseApplication", "parameter application is null");

        // The id is captured first because the next steps null it out on the caller's object. The
        // local reset, including auth type 0 and file rights -1, happens before the backend call,
        // so it takes effect even if that call fails.
        String appid  = app.getApplicationID();

        app.setDevice(null);
        app.setAppName(null);
        app.setApplicationID(null);
        app.setCurrentAuthType( (byte)0);
        app.setUlCreateFileRights(-1L);

        return smartCardSyncInterface.CloseApplication(appid);
    }

/**
*函数名：SKF_CreateFile
*说明：在应用下创建文件。
*参数：app - 应用对象，fileName - 文件名称，fileSize - 文件大小，readRights - 读权限，writeRights - 写权限 。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_CreateFile( APPLICATION app, String fileName, long fileSize, long readRights, long writeRights) {
        // fileSize, readRights and writeRights are passed through without range checks.
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (app == null || fileName == null ) {
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CreateFile", "parameter application/fileName is null");
        }

        return smartCardSyncInterface.CreateFile(app, fileName, fileSize, readRights, writeRights);
    }

/**
*函数名：SKF_CreateContainer
*说明：创建容器。
*参数：app - 应用对象，conName - 容器名称 。
*返回值：CONTAINER容器对象(含错误码及错误描述)。
*/
    public CONTAINER SKF_CreateContainer(APPLICATION app, String conName) {
        // Only conName is null-checked. A null app is forwarded to the backend.
        CONTAINER con = null;
        if(smartCardSyncInterface.getConnectStatus() == false)
        {
            con = new CONTAINER();
            con.setInfo(CODE_SAR_FAIL, "SKF_CreateContainer", "parameter appName is null");
            return con;
        }

        if (conName == null ){
            con = new CONTAINER();
            con.setInfo(CODE_SAR_FAIL, "SKF_CreateContainer", "parameter containerName is null");
            return con;
        }

        // The returned CONTAINER is the handle later taken by key, certificate, signing and close
        // methods.
        return smartCardSyncInterface.CreateContainer(app, conName);
    }

/**
*函数名：SKF_OpenContainer
*说明：打开容器。
*参数：app - 应用对象，conName - 容器名称 。
*返回值：CONTAINER容器对象(含错误码及错误描述)。
*/
    public CONTAINER SKF_OpenContainer(APPLICATION app, String conName) {
        // As in SKF_CreateContainer, app is not null-checked here. A failed guard returns a fresh
        // CONTAINER carrying the failure info.
        CONTAINER con = null;
        if(smartCardSyncInterface.getConnectStatus() == false)
        {
            con = new CONTAINER();
            con.setInfo(CODE_SAR_FAIL, "SKF_OpenContainer", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return con;
        }

        if (conName == null ){
            con = new CONTAINER();
            con.setInfo(CODE_SAR_FAIL, "SKF_OpenContainer", "parameter containerName is null");
            return con;
        }

        return smartCardSyncInterface.OpenContainer(app, conName);
    }

/**
*函数名：SKF_CloseContainer
*说明：关闭容器，并清除容器对象中的信息。
*参数：con - 容器对象。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_CloseContainer(CONTAINER con) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();
        if (con == null)
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_CloseContainer", "parameter container is null");

        // The container id is read before the local fields are cleared. The container type is
        // reset to 0, and the app link is dropped, before the backend is asked to close that id.
        String conid = con.getContainerID();
        con.setContainerID(null);
        con.setAppliction(null);
        con.setConType( (byte)0 );

       return smartCardSyncInterface.CloseContainer( conid);
    }

/**
*函数名：SKF_ReadFile
*说明：从文件中读取信息。
*参数：app - 应用对象，fileName - 文件名称，offset - 文件偏移量，size - 读取长度。
*返回值：COMMONDATA信息，含读取到的文件内容。
*/
public COMMONDATA SKF_ReadFile(APPLICATION app, String fileName, long offset, long size) {

    // offset and size are not range-checked here. For example, a size of 0 or an offset past the
    // end is left for the backend to judge.
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    if (app == null || fileName == null ) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_ReadFile", "parameter application/fileName is null");
    }

    return smartCardSyncInterface.ReadFile(app, fileName, offset, size);
}

/**
*函数名：SKF_WriteFile
*说明：向文件中写入信息。
*参数：app - 应用对象，fileName - 文件名称，offset - 文件偏移量，data - 写入内容，以字节数组表示。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_WriteFile( APPLICATION app, String fileName, long offset, byte[] data) {

        // data must be non-null but may be empty. Its length is not compared with the file size or
        // offset here.
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (app == null || fileName == null || data == null ) {
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_WriteFile", "parameter application/fileName/data is null");
        }

        return smartCardSyncInterface.WriteFile(app, fileName, offset, data);
    }

/**
*函数名：SKF_DeleteFile
*说明：删除文件。
*参数：app - 应用对象，fileName - 文件名称。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_DeleteFile( APPLICATION app, String fileName) {
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (app == null || fileName == null ) {
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_DeleteFile", "parameter application/fileName is null");
        }

        // Deletion is by name within the given application, as passed through unchanged.
        return smartCardSyncInterface.DeleteFile(app, fileName);
    }

/**
*函数名：SKF_EnumFiles
*说明：枚举应用下文件。
*参数：app - 应用对象。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_EnumFiles( APPLICATION app) {
        // Only the application reference is checked. The backend produces the list of file names.
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        if (app == null ) {
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_EnumFiles", "parameter application is null");
        }

        return smartCardSyncInterface.EnumFiles(app);
    }

/**
*函数名：SKF_DevAuth
*说明：设备认证。
*参数：dev - 设备对象，randomHex - 设备认证数据。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_DevAuth( DEVICE dev, String randomHex) {
        // Uses GenJsonConnect for the disconnected case, like SKF_GenRandom. randomHex is
        // forwarded as the given string, with no length or format check.
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonConnect();

        if (dev == null || randomHex == null ) {
            return new COMMONDATA(CODE_SAR_FAIL, "SKF_DevAuth", "parameter device/authData is null");
        }
        return smartCardSyncInterface.DevAuth(dev, randomHex);
    }

/**
*函数名：SKF_GetDevInfo
*说明：获取设备信息。
*参数：dev - 设备对象。
*返回值：DEVINFO信息(含错误码及错误描述)。
*/
    public DEVINFO SKF_GetDevInfo( DEVICE dev){
        // Always returns a non-null DEVINFO. Guard failures are carried in its info, as with
        // APPLICATION and CONTAINER.
        DEVINFO devinfo;
        if(smartCardSyncInterface.getConnectStatus() == false)
        {
            devinfo = new DEVINFO();
            devinfo.setInfo(CODE_SAR_FAIL, "SKF_GetDevInfo","card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return devinfo;
        }

        if (dev == null){
            devinfo = new DEVINFO();
            devinfo.setInfo(CODE_SAR_FAIL, "SKF_GetDevInfo", "parameter device is null");
            return devinfo;
        }

        return smartCardSyncInterface.GetDevInfo(dev);
    }

/**
*函数名：SKF_ImportSessionKey
*说明：向密码设备导入会话密钥，为算法加密、MAC做准备。
*参数：con - 容器对象，algID - 对称算法标识，SessionKey - 会话密钥密文。
*返回值：KEY对象(含错误码及错误描述)。
*/
    public KEY SKF_ImportSessionKey(CONTAINER con, long algID, CIPHERBLOB SessionKey) {
        // Only SessionKey is null-checked. con is forwarded even if null, and algID is not
        // validated.
        KEY keyObj;
        if (smartCardSyncInterface.getConnectStatus() == false) {
            keyObj = new KEY();
            keyObj.setInfo(CODE_SAR_FAIL, "SKF_ImportSessionKey", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return keyObj;
        }

         if (SessionKey == null) {
            keyObj = new KEY();
            keyObj.setInfo(CODE_SAR_FAIL, "SKF_ImportSessionKey", "parameter wrapedData is null");
            return keyObj;
         }

        return smartCardSyncInterface.ImportSessionKey(con, algID, SessionKey);
    }

	/**
	 *函数名：SKF_ImportSessionKey2
	 *说明：向密码设备导入会话密钥，为算法加密、MAC做准备。
	 *參數：con - 导入密钥使用的容器对象, algID - 密钥算法标志, wrapedData - 加密后的密钥数据包，
     * * key - 用来解密wrapedData的密钥对象。
	 *返回值：KEY对象(含错误码及错误描述)。
	 */
	public KEY SKF_ImportSessionKey2(CONTAINER con, long algID, byte[] wrapedData, KEY key) {
		// Only wrapedData is null-checked. con and the unwrapping key go to the backend unchanged,
		// even when null.
		KEY keyObj;
		if (smartCardSyncInterface.getConnectStatus() == false) {
			keyObj = new KEY();
			keyObj.setInfo(CODE_SAR_FAIL, "SKF_ImportSessionKey2", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
			return keyObj;
		}
		
		 if (wrapedData == null) {
			keyObj = new KEY();
			keyObj.setInfo(CODE_SAR_FAIL, "SKF_ImportSessionKey2", "parameter wrapedData is null");
			return keyObj;
		 }

		return smartCardSyncInterface.ImportSessionKey2(con, algID, wrapedData, key);
	}
/*
  *函数名：SKF_SetSymmKey
  *说明：设置对称密钥，为算法加密、MAC做准备。
  *參數：dev - 设备对象, key - 密钥数据, algid - 密钥算法标识
  *返回值：KEY对象。
*/
    public KEY SKF_SetSymmKey(DEVICE dev, byte[] key,long algid) {
        // Both the device and the raw key bytes must be non-null. The key length and algid are not
        // checked against each other here.
        KEY keyObj;
        if (smartCardSyncInterface.getConnectStatus() == false) {
            keyObj = new KEY();
            keyObj.setInfo(CODE_SAR_FAIL, "SKF_SetSymmKey", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return keyObj;
        }
        if (dev == null || key == null) {
            keyObj = new KEY();
            keyObj.setInfo(CODE_SAR_FAIL, "SKF_SetSymmKey", "parameter device/sessionKey is null");
            return keyObj;
        }

        return smartCardSyncInterface.SetSymmKey(dev, key, algid);
    }

    /**
     * 函数名; clearSessionKey
     * 说明:清除缓存的会话密钥
     * 返回值; COMMONDATA信息
     */
    public COMMONDATA clearSessionKey()
    {
        // Not gated on connection or service status. It always reaches the backend.
        return smartCardSyncInterface.clearSessionKey();
    }


    /**
*函数名：SKF_DecryptInit
*说明：解密初始化，为算法解密做准备。
*参数：sessionkey - 解密密钥对象, decryptParam - 算法描述信息。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_DecryptInit( KEY sessionkey, BLOCKCIPHERPARAM decryptParam) {
        if(smartCardSyncInterface.getConnectStatus() == false){
            sessionkey = new KEY();
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptInit", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }

        // Per the method notes, this initialisation is meant to precede SKF_Decrypt or
        // SKF_DecryptUpdate/SKF_DecryptFinal. Each of those calls takes the same KEY object, which
        // is what ties them to this setup.
        if ((sessionkey == null )|| ( decryptParam == null)){
            sessionkey = new KEY();
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptInit", "parameter sessionkey/decryptParam is null");
            return comData;
        }

        return  smartCardSyncInterface.DecryptInit( sessionkey, decryptParam);
    }

/**
*函数名：SKF_Decrypt
*说明：单个数据包的解密。
*參數：sessionkey - 解密密钥对象, encryptedData - 加密数据。
*返回值：COMMONDATA信息，含解密后的明文。
*/
    public COMMONDATA SKF_Decrypt( KEY sessionkey, byte[] encryptedData){
        if(smartCardSyncInterface.getConnectStatus() == false){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Decrypt", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }

        // Single-shot decryption of one packet. For multi-packet input, the notes point to
        // SKF_DecryptUpdate followed by SKF_DecryptFinal with the same key.
        if ((sessionkey == null )|| ( encryptedData == null)){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Decrypt", "parameter sessionkey/decryptParam is null");
            return comData;
        }

        return  smartCardSyncInterface.Decrypt( sessionkey, encryptedData);
    }

/**
 *函数名：SKF_EncryptInit
 *说明：加密初始化，为算法加密做准备。
 *參數：encryption - 加密密钥，encryParam - 算法描述信息。
 *返回值：COMMONDATA信息。
 */
    public COMMONDATA SKF_EncryptInit( KEY encryption, BLOCKCIPHERPARAM encryParam) {
        if(smartCardSyncInterface.getConnectStatus() == false){
            encryption = new KEY();
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptInit", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }

        // Mirrors SKF_DecryptInit for the encrypt direction. SKF_Encrypt, or SKF_EncryptUpdate
        // then SKF_EncryptFinal, follow with the same KEY.
        if ((encryption == null )|| ( encryParam == null)){
            encryption = new KEY();
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptInit", "parameter sessionkey/decryptParam is null");
            return comData;
        }

        return  smartCardSyncInterface.EncryptInit( encryption, encryParam);
    }

/**
 *函数名：SKF_Encrypt
 *说明：单个数据包的加密。
 *參數：encryption - 加密密钥对象, clearData - 原始数据。
 *返回值：COMMONDATA信息，含加密后的数据。
 */
    public COMMONDATA SKF_Encrypt( KEY encryption, byte[] clearData){
        if(smartCardSyncInterface.getConnectStatus() == false){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Encrypt", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }

        // Both the key and the clear data must be non-null. An empty array passes this check and
        // is left to the backend.
        if ((encryption == null )|| ( clearData == null)){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Encrypt", "parameter sessionkey/decryptParam is null");
            return comData;
        }
        return  smartCardSyncInterface.Encrypt( encryption, clearData);
    }

/**
 *函数名：SKF_MacInit
 *说明：MAC初始化。
 *参数：key - 密钥对象，macParam - 算法描述信息。
 *返回值：MAC对象(含错误码及错误描述)。
 */
    public MAC SKF_MacInit( KEY key, BLOCKCIPHERPARAM macParam) {
        // The MAC returned here is what SKF_Mac, SKF_MacUpdate, SKF_MacFinal and
        // SKF_CloseHandle(MAC) expect. Each of those rejects a MAC whose getKey() is null.
        MAC mac;

        if(smartCardSyncInterface.getConnectStatus() == false){
            mac = new MAC();
            mac.setInfo(CODE_SAR_FAIL, "SKF_MacInit", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return mac;
        }

        if ((key == null )|| ( macParam == null)){
            mac = new MAC();
            mac.setInfo(CODE_SAR_FAIL, "SKF_MacInit", "parameter sessionkey/macParam is null");
            return mac;
        }

        mac =  smartCardSyncInterface.MacInit( key, macParam);

        return  mac;
    }

/**
 *函数名：SKF_Mac
 *说明：单个数据包的MAC运算。
 *參數：mac - MAC对象, inData - 输入数据。
 *返回值：COMMONDATA信息，含MAC结果。
 */
    public COMMONDATA SKF_Mac( MAC mac, byte[] inData){
        if(smartCardSyncInterface.getConnectStatus() == false){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Mac", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }

        // A MAC object without a key is treated the same as a null MAC.
        if ((mac == null )|| ( inData == null) || (mac.getKey() == null)){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Mac", "parameter mac/inData is null");
            return comData;
        }

        return  smartCardSyncInterface.Mac( mac, inData);
    }


/**
*函数名：SKF_GetDynamicInfo
*说明：获取保存的信息。
*参数：dev - 设备对象，key - 键名。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_GetDynamicInfo(DEVICE dev, String key){
        if(smartCardSyncInterface.getConnectStatus() == false) {
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_GetDynamicInfo", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }else{

            // The null checks sit in the else branch, so they only run once the card is connected.
            // The outcome is the same as the sequential guards used elsewhere.
            if (dev == null || key == null) {
                COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_GetDynamicInfo", "parameter device/key is null");
                return comData;
            }
        }

        return  smartCardSyncInterface.GetDynamicInfo( dev, key);
    }

/**
*函数名：SKF_SaveDynamicInfo
*说明：保存相关信息。
*参数：dev - 设备对象，key - 键名，value - 键值。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_SaveDynamicInfo( DEVICE dev, String key, String value){
        if(smartCardSyncInterface.getConnectStatus() == false) {
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_SaveDynamicInfo", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }else{
            // The value must also be non-null, although the failure message only names device and
            // key.
            if (dev == null || key == null || value == null) {
                COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_SaveDynamicInfo", "parameter device/key is null");
                return comData;
            }
        }

        return  smartCardSyncInterface.SaveDynamicInfo( dev, key, value);
    }

/**
*函数名：SKF_Transmit
*说明：透传指令，需连接卡。
*参数：dev - 设备对象, inCmd - 待传指令。
*返回值：COMMONDATA信息。
*/
    public COMMONDATA SKF_Transmit( DEVICE dev, String inCmd) {
        if(smartCardSyncInterface.getConnectStatus() == false) {
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Transmit", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
            return comData;
        }else{
            // inCmd is forwarded as given. No format or length check is made here, so the backend
            // receives exactly the caller's string.
            if (dev == null || inCmd == null){
                COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Transmit", "parameter device/command is null");
                return comData;
            }
        }

        return  smartCardSyncInterface.Transmit( dev, inCmd);
    }

/**
*函数名：SKF_GetDevState
*说明：根据设备名称获取设备状态，无需连接卡，需先启动后台服务。
*参数：szName - 设备名称。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_GetDevState(String szName){

    // Gated on the service status rather than the connection, so a device's state can be queried
    // after SKF_EnumDev without connecting.
    if(smartCardSyncInterface.getServiceStatus() == false){
        COMMONDATA comData =  new COMMONDATA(CODE_SAR_FAIL, "SKF_GetDevState", "service is not open\uff0cplease execute SKF_EnumDev first");
        return comData;
    }else {
        if (szName == null){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_GetDevState", "parameter devName is null");
            return comData;
        }
    }

    return smartCardSyncInterface.GetDevState(szName);
}

/**
*函数名：SKF_SetLabel
*说明：设置设备标签。
*参数：dev - 设备对象，szLabel - 标签名字，不能为空。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_SetLabel( DEVICE dev, String szLabel){
    // Per the method note, the label must not be empty. However, only null is rejected here, so an
    // empty string reaches the backend.
    if(smartCardSyncInterface.getConnectStatus() == false)
         return GenJsonDevice();

     if (dev == null || szLabel == null){
         COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_SetLabel", "parameter dev/label is null");
         return comData;
     }

     return smartCardSyncInterface.SetLabel(dev, szLabel);
 }

/**
*函数名：SKF_ChangeDevAuthKey
*说明：更改设备认证密钥。
*参数：dev - 设备对象，keyValue - Key数据。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_ChangeDevAuthKey( DEVICE dev, byte[] keyValue){
        if(smartCardSyncInterface.getConnectStatus() == false)
            return GenJsonDevice();

        // keyValue is not checked for length. Any non-null array is forwarded.
        if (dev == null || keyValue == null){
            COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ChangeDevAuthKey", "parameter device/keyValue is null");
            return comData;
        }

        return smartCardSyncInterface.ChangeDevAuthKey(dev, keyValue);
 }

/**
*函数名：SKF_SetPIN
*说明：设置PIN。
*参数：dev - 设备对象，pin - PIN值。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_SetPIN(DEVICE dev, byte[] pin){
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // The PIN is taken as raw bytes here, whereas the application-level PIN methods take a String.
    if (pin == null || dev == null){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_SetPIN", "parameter key/device is null");
        return comData;
    }

    return smartCardSyncInterface.SetPIN(dev, pin);
}

/**
*函数名：SKF_GetPIN
*说明：是否设置过PIN。
*参数：dev - 设备对象。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_GetPIN(DEVICE dev){
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // Per the method note, this reports whether a PIN has been set. Only the device reference is
    // validated before delegating.
    if (dev == null){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_GetPIN", "parameter device is null");
        return comData;
    }

    return smartCardSyncInterface.GetPIN(dev);
}

/**
*函数名：SKF_GetFileInfo
*说明：获取指定文件的信息。
*参数：app - 应用对象，fileName - 文件名称。
*返回值：FILEATTRIBUTE信息(含错误码及错误描述)。
*/
public FILEATTRIBUTE SKF_GetFileInfo(APPLICATION app, String fileName){
    // Returns a non-null FILEATTRIBUTE in every case, with failures carried in its info.
    FILEATTRIBUTE fileAttr;

    if(smartCardSyncInterface.getConnectStatus() == false) {
        fileAttr = new FILEATTRIBUTE();
        fileAttr.setInfo(CODE_SAR_FAIL, "SKF_GetFileInfo", "device is null");
        return fileAttr;
    }else{
        if (app == null || fileName == null) {
            fileAttr = new FILEATTRIBUTE();
            fileAttr.setInfo(CODE_SAR_FAIL, "SKF_GetFileInfo", "parameter application/fileName is null");
            return fileAttr;
        }
    }

    return smartCardSyncInterface.GetFileInfo(app, fileName);
}

/**
*函数名：SKF_EnumContainer
*说明：枚举指定应用下所有容器。
*参数：app - 应用对象。
*返回值：COMMONDATA信息，枚举到的容器名称列表。
*/
public COMMONDATA SKF_EnumContainer(APPLICATION app){
    // Per the method note, the result lists the container names found in the application.
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    if (app == null){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_EnumContainer", "parameter application is null");
        return comData;
    }

    return smartCardSyncInterface.EnumContainer(app);
}

/**
*函数名：SKF_GenECCKeyPair
*说明：在密码设备上生成指定算法的公私钥对。
*参数：con - 容器对象，algID - 算法标识符。
*返回值：ECCPUBLICKEYBLOB对象(含错误码及错误描述)。
*/
public ECCPUBLICKEYBLOB SKF_GenECCKeyPair(CONTAINER con, long algID){
    // Only the container is checked. algID is not validated, and failures come back inside a fresh
    // ECCPUBLICKEYBLOB.
    ECCPUBLICKEYBLOB ecc;

    if(smartCardSyncInterface.getConnectStatus() == false) {
        ecc = new ECCPUBLICKEYBLOB();
        ecc.setInfo(CODE_SAR_FAIL, "SKF_GenECCKeyPair", "device is null");
        return ecc;
    }else{
        if (con == null ) {
            ecc = new ECCPUBLICKEYBLOB();
            ecc.setInfo(CODE_SAR_FAIL, "SKF_GenECCKeyPair", "parameter container is null");
            return ecc;
        }
    }

    return smartCardSyncInterface.GenECCKeyPair(con, algID);
}

/**
*函数名：SKF_ImportECCKeyPair
*说明：将加密密钥对导入密码设备中。
*参数：con - 容器对象，envelopedKeyBlob - 受保护的密钥对，其PubKey与ECCCipherBlob不能为空。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_ImportECCKeyPair(CONTAINER con, ENVELOPEDKEYBLOB envelopedKeyBlob) {
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // Beyond the two arguments, the blob's public key and cipher blob must also be present. A
    // missing inner field fails with the same message as a missing argument.
    if (con == null || envelopedKeyBlob == null || envelopedKeyBlob.getPubKey() == null || envelopedKeyBlob.getECCCipherBlob() == null) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_ImportECCKeyPair", "parameter container/envelopedKeyBlob/PubKey/ECCCipherBlob is null");
    }

    return smartCardSyncInterface.ImportECCKeyPair(con, envelopedKeyBlob);
}

/**
*函数名：SKF_ExtECCEncrypt
*说明：使用指定外来ECC公钥加密数据。
*参数：device - 设备对象，eccPublicKeyBlob - ECC公钥，plainText - 待加密的明文。
*返回值：CIPHERBLOB对象(含错误码及错误描述)。
*/
    public CIPHERBLOB SKF_ExtECCEncrypt(DEVICE device, ECCPUBLICKEYBLOB eccPublicKeyBlob, byte[] plainText){
        CIPHERBLOB cipher;

        if(smartCardSyncInterface.getConnectStatus() == false) {
            cipher = new CIPHERBLOB();
            cipher.setInfo(CODE_SAR_FAIL, "SKF_ExtECCEncrypt", "device is null");
            return cipher;
        }else{
            // All three inputs are required. An empty plainText array still passes and goes to the
            // backend.
            if ((device == null ) || (eccPublicKeyBlob == null) || (plainText == null)) {
                cipher = new CIPHERBLOB();
                cipher.setInfo(CODE_SAR_FAIL, "SKF_ExtECCEncrypt", "parameter device/eCCPubKeyBlob/plainText is null");
                return cipher;
            }
        }

        return smartCardSyncInterface.ExtECCEncrypt(device, eccPublicKeyBlob, plainText);
    }

/**
*函数名：SKF_ExportPublicKey
*说明：导出公钥。
*参数：con - 容器对象，signFlag - true : 签名用公钥，false : 加密用公钥。
*返回值：ECCPUBLICKEYBLOB对象(含错误码及错误描述)。
*/
public ECCPUBLICKEYBLOB SKF_ExportPublicKey(CONTAINER con, boolean signFlag){
    // signFlag true selects the signing public key and false the encryption key. Any failure is
    // returned inside a fresh ECCPUBLICKEYBLOB.
    ECCPUBLICKEYBLOB ecc;

    if(smartCardSyncInterface.getConnectStatus() == false) {
        ecc = new ECCPUBLICKEYBLOB();
        ecc.setInfo(CODE_SAR_FAIL, "SKF_ExportPublicKey", "device is null");
        return ecc;
    }else{
        if (con == null) {
            ecc = new ECCPUBLICKEYBLOB();
            ecc.setInfo(CODE_SAR_FAIL, "SKF_ExportPublicKey", "parameter container is null");
            return ecc;
        }
    }

    return smartCardSyncInterface.ExportPublicKey(con, signFlag);
}

/**
*函数名：SKF_DecryptUpdate
*说明：对多组分包密文进行解密。
*参数：sessionKey - 解密密钥对象，encryptedData - 密文数据。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_DecryptUpdate(KEY sessionKey, byte[] encryptedData){
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // Each call passes one further chunk for the same session key. The decrypted output is
    // finished by SKF_DecryptFinal.
    if (sessionKey == null || encryptedData == null ){
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptUpdate", "parameter key/encryptedData is null");
    }

    return smartCardSyncInterface.DecryptUpdate(sessionKey, encryptedData);
}

/**
*函数名：SKF_DecryptFinal
*说明：结束多组分包密文的解密。
*参数：sessionKey - 解密密钥对象。
*返回值：COMMONDATA信息，含解密的明文。
*/
public COMMONDATA SKF_DecryptFinal(KEY sessionKey){
    if(smartCardSyncInterface.getConnectStatus() == false){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptFinal", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    // Only the key is needed here. The backend completes the multi-part decryption started with
    // SKF_DecryptUpdate for this key.
    if (sessionKey == null ){
        COMMONDATA comData =  new COMMONDATA(CODE_SAR_FAIL, "SKF_DecryptFinal", "parameter mac/inData is null");
        return comData;
    }

    return smartCardSyncInterface.DecryptFinal( sessionKey);
}

/**
*函数名：SKF_MacUpdate
*说明：继续一次MAC运算。
*参数：mac - MAC对象, inData - 输入数据。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_MacUpdate(MAC mac, byte[] inData){
    if(smartCardSyncInterface.getConnectStatus() == false){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_MacUpdate", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    // Same checks as SKF_Mac: the MAC, its key and the input must all be present.
    if ((mac == null )|| ( inData == null) || (mac.getKey() == null)){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_MacUpdate", "parameter mac/data is null");
        return comData;
    }

    return smartCardSyncInterface.MacUpdate(mac, inData);
}

/**
*函数名：SKF_MacFinal
*说明：结束一次MAC运算。
*参数：mac - MAC对象。
*返回值：COMMONDATA信息，含MAC结果。
*/
public COMMONDATA SKF_MacFinal( MAC mac){
    if(smartCardSyncInterface.getConnectStatus() == false){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_MacFinal", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    // Ends the run fed by SKF_MacUpdate. A MAC without a key is rejected before the backend is
    // called.
    if ((mac == null )|| (mac.getKey() == null)){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_MacFinal", "parameter mac/data is null");
        return comData;
    }

    return smartCardSyncInterface.MacFinal(mac);
}

/**
*函数名：SKF_DeleteContainer
*说明：删除容器。
*参数：app - 应用对象, conName - 容器名称。
*返回值：COMMONDATA信息。
*/
public COMMONDATA SKF_DeleteContainer(APPLICATION app, String conName)
{
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // Both the application and the container name must be present. The container is removed by
    // name, not through a CONTAINER handle.
    if (app == null || conName == null ) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_DeleteContainer", "parameter application/fileName is null");
    }

    return smartCardSyncInterface.DeleteContainer(app, conName);
}

/*********************************************************************************
 * *函数名：SKF_WaitForDevEvent
 * *说明：阻塞监听设备事件，需先启动后台服务，可用SKF_CancelWaitForDevEvent停止监听。
 * *参数：NULL。
 * *返回值：COMMONDATA信息。
********************************************************************************/
public COMMONDATA SKF_WaitForDevEvent() throws InterruptedException{
    // Blocks in the backend until a device event arrives, and InterruptedException propagates to
    // the caller. Only the service status is required, so this works without a connected card.
    // SKF_CancelWaitForDevEvent is the way to release it from another thread.
    if(smartCardSyncInterface.getServiceStatus() == false) {
        COMMONDATA comData =  new COMMONDATA(CODE_SAR_FAIL, "SKF_WaitForDevEvent", "service is not open\uff0cplease execute SKF_EnumDev first");
        return comData;
    }

    return smartCardSyncInterface.WaitForDevEvent();
}

/*********************************************************************************
 * *函数名：SKF_CancelWaitForDevEvent
 * *说明：停止阻塞监听设备事件。
 * *参数：NULL。
 * *返回值：COMMONDATA信息。
 * *********************************************************************************/
public COMMONDATA SKF_CancelWaitForDevEvent(){
    // Needs the service to be open, like the wait it cancels. No device or connection is involved.
    if(smartCardSyncInterface.getServiceStatus() == false) {
        COMMONDATA comData =  new COMMONDATA(CODE_SAR_FAIL, "SKF_CancelWaitForDevEvent", "service is not open\uff0cplease execute SKF_EnumDev first");
        return comData;
    }

    return smartCardSyncInterface.CancelWaitForDevEvent();
}

/**********************************************************************************
 *函数名：SKF_GetContainerType
 *说明：获得容器类型。
 *參數：con - 容器句柄。
 *返回值：COMMONDATA信息。
 **********************************************************************************/
public COMMONDATA SKF_GetContainerType(CONTAINER con) {

    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // Only the container reference is checked before its type is looked up.
    if (con == null ) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_GetContianerType", "parameter container is null");
    }

    return smartCardSyncInterface.GetContainerType(con);
}

/**********************************************************************************
 *函数名：SKF_ImportCertificate
 *说明：导入签名或加密证书。
 *參數：con - 容器句柄，signFlag - TRUE:签名证书，FALSE:加密证书, text - 导入的证书内容。
 *返回值：COMMONDATA信息。
 **********************************************************************************/
public COMMONDATA SKF_ImportCertificate(CONTAINER con, boolean signFlag, byte[] text) {

    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // signFlag true imports a signing certificate and false an encryption certificate. The
    // certificate bytes are not parsed or checked here.
    if (con == null || text == null) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_ImportCertificate", "parameter container/cert is null");
    }

    return smartCardSyncInterface.ImportCertificate(con, signFlag, text);
}

/**********************************************************************************
 *函数名：SKF_ExportCertificate
 *说明：导出签名或加密证书。
 *參數：con - 容器句柄，signFlag - TRUE:签名证书，FALSE:加密证书。
 *返回值：COMMONDATA信息。
 **********************************************************************************/
public COMMONDATA SKF_ExportCertificate(CONTAINER con, boolean signFlag) {

    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // The same signFlag meaning as SKF_ImportCertificate selects which certificate is exported.
    if (con == null) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_ExportCertificate", "parameter container is null");
    }

    return smartCardSyncInterface.ExportCertificate(con, signFlag);
}

/**********************************************************************************
 *函数名：SKF_ECCSignData
 *说明：使用指定容器中的私钥对数据做签名。
 *參數：con - 容器句柄，pucData - 签名的数据。
 *返回值：COMMONDATA信息，含签名的内容。
 **********************************************************************************/
public COMMONDATA SKF_ECCSignData(CONTAINER con, byte[] pucData) {
    if (smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // Signing uses the private key held in the given container. The data is forwarded without any
    // length check.
    if (con == null || pucData == null) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_ECCSignData", "parameter container/data is null");
    }

    return smartCardSyncInterface.ECCSignData(con, pucData);
}

/**********************************************************************************
 *函数名：SKF_ECCVerify
 *說明：使用ECC公钥验证签名数据的正确性。
 *參數：dev - 设备对象, ECCPubKeyBlob - 公钥, strByte - 待验证签名的原文数据, ECCSignatureBlob - 签名。
 *返回值：COMMONDATA信息。
 **********************************************************************************/
public COMMONDATA SKF_ECCVerify( DEVICE dev, ECCPUBLICKEYBLOB ECCPubKeyBlob, byte[] strByte, ECCSIGNATUREBLOB ECCSignatureBlob){
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    // All four inputs are required, and the device is the one whose backend performs the
    // verification.
    if (dev == null || ECCPubKeyBlob == null || strByte == null || ECCSignatureBlob == null) {
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_ECCVerify", "parameter dev/ECCPubKeyBlob/data/signature is null");
    }

    return smartCardSyncInterface.ECCVerify(dev, ECCPubKeyBlob, strByte, ECCSignatureBlob);
}

/**********************************************************************************
 *函数名：SKF_GenerateAgreementDataWithECC
 *說明：产生协商参数并输出协商句柄。
 *參數：con - 容器句柄,  keyBits - 协商密钥长度, id - 发起方ID。
 *返回值：AGREEMENT对象(含错误码及错误描述)。
 **********************************************************************************/
public AGREEMENT SKF_GenerateAgreementDataWithECC(CONTAINER con, long keyBits, byte[] id ){
    // A single AGREEMENT is created up front and returned with failure info on either guard.
    // keyBits is not validated, and only con and id are null-checked.
    AGREEMENT agr = new AGREEMENT();
    if (smartCardSyncInterface.getConnectStatus() == false) {
        agr.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataWithECC", "service is not open\uff0cplease execute SKF_EnumDev first");
        return agr;
    }

    if (con == null || id == null) {
        agr.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataWithECC", "parameter container/tempECCPubKeyBlob/ID is null");
        return agr;
    }

    return smartCardSyncInterface.GenerateAgreementDataWithECC(con, keyBits, id);
}

/**********************************************************************************
 *函数名：SKF_GenerateAgreementDataAndKeyWithECC
 *說明：产生协商数据并计算会话密钥。
 *參數：con - 容器句柄,  keyBits - 协商密钥长度, eccPubKey - 发起方公钥, eccTempPubKey - 临时公钥,
 *     sponsorID - 发起方ID, id - 响应方ID。
 *返回值：AGREEMENT_KEY对象(含错误码及错误描述)。
 **********************************************************************************/
public AGREEMENT_KEY SKF_GenerateAgreementDataAndKeyWithECC(CONTAINER con, long keyBits, ECCPUBLICKEYBLOB eccPubKey, ECCPUBLICKEYBLOB eccTempPubKey, byte[] sponsorID, byte[] id){

    // Only con and sponsorID are null-checked. eccPubKey, eccTempPubKey and id reach the backend
    // even when null.
    AGREEMENT_KEY agKey = new AGREEMENT_KEY();

    if (smartCardSyncInterface.getConnectStatus() == false) {
        agKey.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataAndKeyWithECC", "service is not open\uff0cplease execute SKF_EnumDev first");
        return agKey;
    }

    if (con == null || sponsorID == null) {
        agKey.setInfo(CODE_SAR_FAIL, "SKF_GenerateAgreementDataAndKeyWithECC", "parameter container/tempECCPubKeyBlob/ID is null");
        return agKey;
    }

    // Per the method note, this is the responder side: it produces its own agreement data and
    // derives the session key in one step.
    return smartCardSyncInterface.GenerateAgreementDataAndKeyWithECC(con, keyBits, eccPubKey, eccTempPubKey,  sponsorID, id);
}

/**********************************************************************************
 *函数名：SKF_GenerateKeyWithECC
 *說明：计算会话密钥。
 *參數：agreeData - 协商句柄, eccPubKey - 响应方公钥, eccTempPubKey - 响应方临时公钥, cResponseID - 响应方的ID。
 *返回值：KEY对象(含错误码及错误描述)。
 **********************************************************************************/
public KEY SKF_GenerateKeyWithECC( AGREEMENT agreeData, ECCPUBLICKEYBLOB eccPubKey, ECCPUBLICKEYBLOB eccTempPubKey, byte[] cResponseID) {

    // eccTempPubKey is not null-checked here, unlike the other three arguments. Guard failures
    // come back inside the KEY object created up front.
    KEY key = new KEY();
    if (smartCardSyncInterface.getConnectStatus() == false) {
        key.setInfo(CODE_SAR_FAIL, "SKF_GenerateKeyWithECC", "service is not open\uff0cplease execute SKF_EnumDev first");
        return key;
    }

    if (agreeData == null || eccPubKey == null || cResponseID == null) {
        key.setInfo(CODE_SAR_FAIL, "SKF_GenerateKeyWithECC", "parameter agreement/ECCPubKeyBlob/tempECCPubKeyBlob/ID is null");
        return key;
    }

    // Completes the agreement started by SKF_GenerateAgreementDataWithECC, using the AGREEMENT
    // handle it returned. That handle can later be released with SKF_CloseHandle(AGREEMENT).
    return smartCardSyncInterface.GenerateKeyWithECC(agreeData, eccPubKey, eccTempPubKey, cResponseID);
}

/**
 * Encrypt-side counterpart of SKF_DecryptUpdate: one more chunk for a key prepared by
 * SKF_EncryptInit. Despite its name, encryptedData holds the input to be encrypted.
 */
public COMMONDATA SKF_EncryptUpdate(KEY key, byte[] encryptedData){
    if(smartCardSyncInterface.getConnectStatus() == false)
        return GenJsonDevice();

    if (key == null || encryptedData == null ){
        return new COMMONDATA(CODE_SAR_FAIL, "SKF_EncryptUpdate", "parameter key/encryptedData is null");
    }

    return smartCardSyncInterface.EncryptUpdate(key, encryptedData);
}

/**
 * Ends the multi-part encryption for the key. Only the connection and the key reference are
 * checked.
 */
public COMMONDATA SKF_EncryptFinal(KEY key){
    if(smartCardSyncInterface.getConnectStatus() == false){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_EncryptFinal", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    if (key == null ){
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_EncryptFinal", "parameter mac/inData is null");
        return comData;
    }

    return smartCardSyncInterface.EncryptFinal( key);
}

/***************************************************************************************************************
 *函数名：SKF_DigestInit
 *說明：创建杂凑运算对象。
 *參數：device - 设备对象，algID - 杂凑算法标识，pubKeyBlob - 公钥对象，id - 用户的ID值
 *返回值：HASH对象(含错误码及错误描述)。
 *****************************************************************************************************************/
public HASH SKF_DigestInit( DEVICE device, long algID, ECCPUBLICKEYBLOB pubKeyBlob, byte[] id ) {

    // Only the connection is checked. device, pubKeyBlob and id are not null-checked, so nulls
    // reach the backend unchanged. The returned HASH is then fed to SKF_Digest, or to
    // SKF_DigestUpdate followed by SKF_DigestFinal.
    HASH hah = new HASH();
    if( smartCardSyncInterface.getConnectStatus() == false ) {
        hah.setInfo(CODE_SAR_FAIL, "SKF_DigestInit", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return hah;
    }

    return smartCardSyncInterface.DigestInit( device, algID, pubKeyBlob, id );
}

/*****************************************************************************
 *函数名：SKF_Digest
 *說明：生成杂凑摘要。
 *參數：hah - 杂凑运算句柄，messageIn - 原文数据。
 *返回值：COMMONDATA信息，含摘要数据。
 ****************************************************************************/
public COMMONDATA SKF_Digest( HASH hah, byte[] messageIn ) {
    if( smartCardSyncInterface.getConnectStatus() == false ) {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Digest", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    // Single-call digest of one message. Both the hash handle and the message must be non-null.
    if( hah == null || messageIn == null ) {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_Digest", "parameter hash/data is null");
        return comData;
    }

    return smartCardSyncInterface.Digest( hah, messageIn );
}

/*****************************************************************************
 *函数名：SKF_DigestUpdate
 *說明：继续一次杂凑运算，多个数据包的杂凑计算。
 *參數：hah - HASH对象，msg - 数据包。
 *返回值：COMMONDATA信息。
 ****************************************************************************/
public COMMONDATA SKF_DigestUpdate( HASH hah, byte[] msg ) {
    if( smartCardSyncInterface.getConnectStatus() == false )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DigestUpdate", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    // Adds one packet to a running digest. The HASH object carries the state between calls.
    if( hah == null || msg == null )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DigestUpdate", "parameter hash/data is null");
        return comData;
    }

    return smartCardSyncInterface.DigestUpdate( hah, msg);
}

/*****************************************************************************
 *函数名：SKF_DigestFinal
 *說明：结束一次杂凑运算，多个数据包的杂凑计算。
 *參數：hah - HASH对象。
 *返回值：COMMONDATA信息，含摘要内容。
 ****************************************************************************/
public COMMONDATA SKF_DigestFinal( HASH hah ) {
    if( smartCardSyncInterface.getConnectStatus() == false )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DigestFinal", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    // Finishes the digest built up by SKF_DigestUpdate. After use, SKF_CloseHandle(HASH) resets
    // the object to HASH.CLEARED.
    if( hah == null )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_DigestFinal", "parameter hash/data is null");
        return comData;
    }
    return smartCardSyncInterface.DigestFinal( hah );
}

/*****************************************************************************
 *函数名：SKF_ECCExportSessionKey
 *說明：生成会话密钥并导出。
 *參數：con - 容器对象, algID - 算法标识，pubKeyBlob - 加密会话密钥用的公钥。
 *返回值：CIPHER_KEY对象(含错误码及错误描述)。
 ****************************************************************************/
public CIPHER_KEY SKF_ECCExportSessionKey( CONTAINER con, long algID, ECCPUBLICKEYBLOB pubKeyBlob) {
    // Always returns a non-null CIPHER_KEY. Per the method note, on success it holds a session key
    // that was generated and then encrypted under pubKeyBlob.
    CIPHER_KEY cipherKey = new CIPHER_KEY();
    if( smartCardSyncInterface.getConnectStatus() == false ) {
        cipherKey.setInfo(CODE_SAR_FAIL, "SKF_ECCExportSessionKey", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return cipherKey;
    }

    if( con == null || pubKeyBlob == null ) {
        cipherKey.setInfo(CODE_SAR_FAIL, "SKF_ECCExportSessionKey", "parameter container/pubKey is null");
        return cipherKey;
    }

    return smartCardSyncInterface.ECCExportSessionKey( con, algID, pubKeyBlob);
}

/******************************************************************************
 *函数名：SKF_ClearSecureState
 *說明：清除安全状态。
 *參數：app - 应用句柄。
 *返回值：COMMONDATA信息。
 ***************************************************************************************************************/
public COMMONDATA SKF_ClearSecureState( APPLICATION app ) {
    // Only the application reference is required to clear its secure state.
    if( smartCardSyncInterface.getConnectStatus() == false )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ClearSecureState", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    if( app == null )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ClearSecureState", "parameter hash/data is null");
        return comData;
    }

    return smartCardSyncInterface.ClearSecureState( app);
}

/******************************************************************************
 *函数名：SKF_ChangePIN
 *說明：修改PIN码。
 *參數：app - 应用句柄, userType - 用户类型, oldPin - 旧的PIN码, newPin - 新的PIN码。
 *返回值：COMMONDATA信息。
 *****************************************************************************************************************/
public COMMONDATA SKF_ChangePIN( APPLICATION app, long userType, String oldPin, String newPin )
{
    // userType is not validated. All three references must be non-null before the backend is asked
    // to change the PIN.
    if( smartCardSyncInterface.getConnectStatus() == false )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ChangePIN", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    if( app == null || oldPin== null || newPin == null )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ChangePIN", "parameter application/oldPin/newPin is null");
        return comData;
    }

    return smartCardSyncInterface.ChangePIN( app, userType, oldPin, newPin );
}

/******************************************************************************
 *函数名：SKF_UnblockPIN
 *說明：解锁PIN码。
 *參數：app - 应用句柄, adminPin - ADMIN 权限的PIN码, userPin - 新的用户PIN码。
 *返回值：COMMONDATA信息。
 ****************************************************************************************************************/
public COMMONDATA SKF_UnblockPIN( APPLICATION app, String adminPin, String userPin )
{
    // Uses the admin PIN to set a new user PIN. All three references are required, and failures
    // are reported under the name SKF_ChangePIN.
    if( smartCardSyncInterface.getConnectStatus() == false )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ChangePIN", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return comData;
    }

    if( app == null || adminPin== null || userPin == null )
    {
        COMMONDATA comData = new COMMONDATA(CODE_SAR_FAIL, "SKF_ChangePIN", "parameter application/adminPIN/adminPIN is null");
        return comData;
    }

    return smartCardSyncInterface.UnblockPIN( app, adminPin, userPin);
}

    /******************************************************************************
     *函数名：SKF_GetPINInfo
     *說明：获取PIN信息。
     *參數：app - 应用句柄, userType - 用户类型。
     *返回值：PININFO信息。
     ****************************************************************************************************************/
public PININFO SKF_GetPINInfo( APPLICATION app, long userType ) {

    // Returns a non-null PININFO in every case, with guard failures recorded in its info. userType
    // goes to the backend unchanged.
    PININFO pinInfo = new PININFO();
    if( smartCardSyncInterface.getConnectStatus() == false )
    {
        pinInfo.setInfo(CODE_SAR_FAIL, "SKF_GetPINInfo", "card is not connected, please try to execute SKF_EnumDev and SKF_ConnectDev again.");
        return pinInfo;
    }

    if( app == null )
    {
        pinInfo.setInfo(CODE_SAR_FAIL, "SKF_GetPINInfo", "parameter application is null");
        return pinInfo;
    }

    return smartCardSyncInterface.GetPINInfo( app, userType);
}

}
