/*
 * Holds the state of a symmetric key session: device, container, block cipher parameters, padding,
 * a string cache and separate CLEARED, INITED or UPDATED states for encryption, decryption and
 * MAC. The algorithm ID and key name can each be set only once, other setters assign freely, and
 * clear() resets the states and drops the references.
 */
package com.valvivo.cardSDKLib;

/**
 * SKF数据加密相关结构体
 */
public class KEY extends STRUCRESULT {
    public DEVICE device;
    private long algoID;
    private String KEYID;    // 秘钥名称
    public int encState;
    public int decState;
    public int macState;
    public String cache;
    public BLOCKCIPHERPARAM bp;
    public CONTAINER containner;
    public byte paddingType;
    /**
     * Counts calls to setAlgoID that took effect; once it is 1, later calls change nothing.
     */
    private int keyAlgoSetCounter = 0;
    private int keyIDSetCounter = 0;
    public String keyHandle;

    /**
     * Sets all six reference fields to null, algoID and paddingType to 0, and the encryption,
     * decryption and MAC states to CLEARED.
     */
    public void clear() {
        device = null;
        encState = CLEARED;
        decState = CLEARED;
        macState = CLEARED;
        containner = null;
        algoID = 0;
        paddingType = 0;
        bp = null;
        cache = null;
        KEYID = null;
        keyHandle = null;
    }

    public static final int CLEARED = 0;
    public static final int INITED = 1;
    public static final int UPDATED = 2;

    public KEY() {
        encState = CLEARED;
        decState = CLEARED;
        macState = CLEARED;
    }

    public long getAlgoID() {
        return algoID;
    }

    public BLOCKCIPHERPARAM getBp() {
        return bp;
    }

    public String getCache() {
        return cache;
    }

    public CONTAINER getContainner() {
        return containner;
    }

    public int getDecState() {
        return decState;
    }

    public DEVICE getDevice() {
        return device;
    }

    public int getEncState() {
        return encState;
    }

    public String getKEYID() {
        return KEYID;
    }

    public String getKeyHandle() {
        return keyHandle;
    }

    public int getMacState() {
        return macState;
    }

    public byte getPaddingType() {
        return paddingType;
    }

    public void setAlgoID(long algoID) {
        // The first call wins: setAlgoID(5) followed by setAlgoID(7) leaves algoID at 5.
        if (keyAlgoSetCounter == 0) {
            this.algoID = algoID;
            keyAlgoSetCounter++;
        }
    }

    public void setBp(BLOCKCIPHERPARAM bp) {
        this.bp = bp;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public void setContainner(CONTAINER containner) {
        this.containner = containner;
    }

    public void setDecState(int decState) {
        this.decState = decState;
    }

    public void setDevice(DEVICE device) {
        this.device = device;
    }

    public void setEncState(int encState) {
        this.encState = encState;
    }

    public void setKEYID(String KEYID) {
        // Same one-shot rule through its own counter: only the first call stores a name, even when
        // that name is null.
        if (keyIDSetCounter == 0) {
            this.KEYID = KEYID;
            keyIDSetCounter++;
        }
    }

    public void setKeyHandle(String keyHandle) {
        this.keyHandle = keyHandle;
    }

    public void setMacState(int macState) {
        this.macState = macState;
    }

    public void setPaddingType(byte paddingType) {
        this.paddingType = paddingType;
    }
}
