/*
 * A plain holder for the OMAPI service, reader, session and channel, plus the authentication type.
 * Every field is public, and the getters and setters only read and assign them.
 */
package com.valvivo.cardSDKLib;

import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

/**
 * 设备结构：卡服务保存的 OMAPI 服务、读卡器、会话与通道，及设备认证状态
 */
public class DEVICE extends STRUCRESULT {
    public SEService service;
    public Reader reader;
    /**
     * The session and channel have no setters, so code assigns these public fields directly.
     */
    public Session session;
    public Channel channel;
    /**
     * The field starts at 0, so a new DEVICE counts as not authenticated until setCurrentAuthType
     * stores another value.
     */
    public byte currentAuthType = 0;// 当前的授权类型，1 为已通过设备认证

    public SEService getService() {
        return service;
    }

    public Reader getReader() {
        return reader;
    }

    public Session getSession() {
        return session;
    }

    public Channel getChannel() {
        return channel;
    }

    public byte getCurrentAuthType() {
        return currentAuthType;
    }

    public void setService(SEService service) {
        this.service = service;
    }

    public void setReader(Reader reader) {
        this.reader = reader;
    }

    public void setCurrentAuthType(byte currentAuthType) {
        this.currentAuthType = currentAuthType;
    }
}
