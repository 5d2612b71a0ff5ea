/*
 * Tracks a hash session: the device it runs on, a ZA byte value and a state that starts at
 * CLEARED. The constants 0, 1 and 2 name the states, and setHashState accepts any int without
 * checks.
 */
package com.valvivo.cardSDKLib;

/**
 * SKF哈希相关结构体
 */
public class HASH extends STRUCRESULT{
	DEVICE device;
	
	public int hashState = CLEARED;
	
	public byte[] ZA;
	
	public static final int CLEARED = 0;
	public static final int INITED = 1;
	public static final int UPDATED = 2;

    public static int getCLEARED() {
        return CLEARED;
    }

    public static int getINITED() {
        return INITED;
    }

    public static int getUPDATED() {
        return UPDATED;
    }

    public DEVICE getDevice() {
        return device;
    }

    public int getHashState() {
        return hashState;
    }

    public byte[] getZA() {
        return ZA;
    }

    public void setDevice(DEVICE device) {
        this.device = device;
    }

    public void setHashState(int hashState) {
        this.hashState = hashState;
    }

    public void setZA(byte[] ZA) {
        this.ZA = ZA;
    }
	
}
