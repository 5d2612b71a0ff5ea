/*
 * Describes an opened container: its type byte, its ID string, the owning APPLICATION held in
 * appliction, and an RSA key length, with public fields and matching accessors. Through
 * appliction.device, code can reach the DEVICE the container lives on.
 */
package com.valvivo.cardSDKLib;

/**
 * 证书容器结构
 */

public class CONTAINER extends STRUCRESULT {
    public byte conType = 0;
    public String containerID;
    public APPLICATION appliction;
    public int rsaKeyLen;

    public CONTAINER() {
    }

    public byte getConType() {
        return conType;
    }

    public String getContainerID() {
        return containerID;
    }

    public APPLICATION getAppliction() {
        return appliction;
    }

    public int getRsaKeyLen() {
        return rsaKeyLen;
    }

    public void setConType(byte conType) {
        this.conType = conType;
    }

    public void setContainerID(String containerID) {
        this.containerID = containerID;
    }

    public void setAppliction(APPLICATION appliction) {
        this.appliction = appliction;
    }

    public void setRsaKeyLen(int rsaKeyLen) {
        this.rsaKeyLen = rsaKeyLen;
    }

}
