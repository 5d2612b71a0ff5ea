/*
 * Holds one side of an ECC key agreement: the owning container, the algorithm type, the ID bytes,
 * a temporary public key blob and two key identifier strings, all set and read through plain
 * accessors.
 */
package com.valvivo.cardSDKLib;

/**
 * 密钥协商信息
 */

public class AGREEMENT extends STRUCRESULT {
    CONTAINER con;
    long algoType;
    byte[] id;
    ECCPUBLICKEYBLOB tempECCPubKeyBlob;
    String privateKeyID;
    String publicKeyID;

    /**
     * Nulls only the four object references; algoType and id keep their values, so a cleared
     * instance still reports its algorithm and the same ID array.
     */
    public void clear(){
        con = null;
        tempECCPubKeyBlob = null;
        privateKeyID = null;
        publicKeyID = null;
    }

    public CONTAINER getCon() {
        return con;
    }

    public long getAlgoType() {
        return algoType;
    }

    public byte[] getId() {
        return id;
    }

    public ECCPUBLICKEYBLOB getTempECCPubKeyBlob() {
        return tempECCPubKeyBlob;
    }

    public String getPrivateKeyID() {
        return privateKeyID;
    }

    public String getPublicKeyID() {
        return publicKeyID;
    }

    public void setCon(CONTAINER con) {
        this.con = con;
    }

    public void setAlgoType(long algoType) {
        this.algoType = algoType;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public void setTempECCPubKeyBlob(ECCPUBLICKEYBLOB tempECCPubKeyBlob) {
        this.tempECCPubKeyBlob = tempECCPubKeyBlob;
    }

    public void setPrivateKeyID(String privateKeyID) {
        this.privateKeyID = privateKeyID;
    }

    public void setPublicKeyID(String publicKeyID) {
        this.publicKeyID = publicKeyID;
    }


}
