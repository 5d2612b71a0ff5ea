/*
 * Generic call result that adds a type byte and a raw byte payload to STRUCRESULT; dataType starts
 * at 0 and bData at null.
 */
package com.valvivo.cardSDKLib;

/**
 * 接口常规返回值结构
 */

public class COMMONDATA extends STRUCRESULT {
    byte dataType = 0;
    byte[] bData;


    public COMMONDATA() {

    }

    /**
     * Hands all three values straight to the inherited setInfo.
     */
    public COMMONDATA(int code, String tips, String jsonData) {
        setInfo(code, tips, jsonData);
    }

    public byte[] getbData() {
        return bData;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public void setbData(byte[] bData) {
        this.bData = bData;
    }

}
