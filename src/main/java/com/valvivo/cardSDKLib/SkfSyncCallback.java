/*
 * Callback that receives the device enumeration result as a string.
 */
package com.valvivo.cardSDKLib;

/**
 * 同步回调接口
 *
 */
public interface SkfSyncCallback {
    public void onEnumDev(String result);
}
