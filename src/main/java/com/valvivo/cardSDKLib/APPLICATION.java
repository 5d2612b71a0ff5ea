/*
 * Describes one opened application on a card: the DEVICE it belongs to, its name and handle
 * string, the current authorisation type, file-creation rights and a token. The fields are public
 * as well as wrapped by accessors, so code can change them without going through the setters.
 */
package com.valvivo.cardSDKLib;

/**
 * 应用结构
 */

public class APPLICATION extends STRUCRESULT {
    public DEVICE device;// 应用所属设备
    public String appName;// 应用名称
    public String applicationID;// 应用句柄
    /**
     * Starts at 0 until setCurrentAuthType assigns another value.
     */
    public byte currentAuthType = 0;// 当前的授权类型
    public long ulCreateFileRights;// 创建文件权限
    /**
     * Token string with no comment of its own; null until setToken runs.
     */
    public String token;

    public APPLICATION() {
    }

    public DEVICE getDevice() {
        return device;
    }

    public String getAppName() {
        return appName;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public byte getCurrentAuthType() {
        return currentAuthType;
    }

    public long getUlCreateFileRights() {
        return ulCreateFileRights;
    }

    public String getToken() {
        return token;
    }

    public void setDevice(DEVICE device) {
        this.device = device;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public void setCurrentAuthType(byte currentAuthType) {
        this.currentAuthType = currentAuthType;
    }

    public void setUlCreateFileRights(long ulCreateFileRights) {
        this.ulCreateFileRights = ulCreateFileRights;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
