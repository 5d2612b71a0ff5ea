/*
 * Plain holder for a digital envelope: version, symmetric algorithm ID, key pair bit length, the
 * encrypted private key, the key pair's public key and the cipher blob of the symmetric key.
 * Fields are package-private, the public setters store the given references as they are, and
 * unlike the other result types here it does not extend STRUCRESULT.
 */
package com.valvivo.cardSDKLib;

/**
 * 数字信封结构定义
 */
public class ENVELOPEDKEYBLOB {
    long	Version;				/* 版本号*/
    long	ulSymmAlgID;			/* 对称算法标识*/
    long	ulBits;					/* 加密密钥对的密钥位长度*/
    byte[]	cbEncryptedPriKey ;	    /* 被加密的私钥*/
    ECCPUBLICKEYBLOB	PubKey;		/* 加密密钥对的公钥*/
    CIPHERBLOB	ECCCipherBlob;	    /* 用加密公钥加密的对称密钥密文*/

    public byte[] getCbEncryptedPriKey(){
        return cbEncryptedPriKey;
    }

    public CIPHERBLOB getECCCipherBlob(){
        return ECCCipherBlob;
    }

    public ECCPUBLICKEYBLOB getPubKey(){
        return PubKey;
    }

    public long getUlBits(){
        return ulBits;
    }

    public long getUlSymmAlgID(){
        return ulSymmAlgID;
    }

    public long getVersion(){
        return Version;
    }

    public void setCbEncryptedPriKey(byte[] cbEncryptedPriKey){
        this.cbEncryptedPriKey = cbEncryptedPriKey;
    }

    public void setECCCipherBlob(CIPHERBLOB eCCCipherBlob){
        ECCCipherBlob = eCCCipherBlob;
    }

    public void setPubKey(ECCPUBLICKEYBLOB pubKey){
        PubKey = pubKey;
    }

    public void setUlBits(long ulBits){
        this.ulBits = ulBits;
    }

    public void setUlSymmAlgID(long ulSymmAlgID){
        this.ulSymmAlgID = ulSymmAlgID;
    }

    public void setVersion(long version){
        Version = version;
    }

}
