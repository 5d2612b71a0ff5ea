/*
 * Holds an ECC-encrypted key as X and Y coordinates in 64-byte buffers, a 32-byte hash and the
 * cipher bytes, and converts between these fields and one flat byte array. The setKeyCipherData
 * methods copy into the existing X, Y and HASH buffers and allocate only Cipher.
 */
package com.valvivo.cardSDKLib;

/**
 * 密钥密文结构
 */

public class CIPHERBLOB extends COMMONDATA {

    public byte[] XCoordinate = new byte[64];//密文公钥的X坐标
    public byte[] YCoordinate = new byte[64];//密文公钥的Y坐标

    public byte[] HASH = new byte[32];//HASH
    public long CipherLen;// 密文数据长度
    public byte[] Cipher;// 密文数据

    /**
     * Writes the last 32 bytes of X, then of Y, then HASH, then Cipher; for example, a 16-byte
     * Cipher gives 96 + 16 = 112 bytes. Cipher must not be null.
     */
    public byte[] getKeyCipherData() {
        byte[] keyCipherData = new byte[Cipher.length + 32 * 3];
        System.arraycopy(XCoordinate, XCoordinate.length - 32, keyCipherData, 0, 32);
        System.arraycopy(YCoordinate, YCoordinate.length - 32, keyCipherData, 32, 32);
        System.arraycopy(HASH, 0, keyCipherData, 32 * 2, 32);
        System.arraycopy(Cipher, 0, keyCipherData, 32 * 3, Cipher.length);
        return keyCipherData;
    }

    /**
     * Reads full 64-byte coordinates: X from 0, Y from 64, HASH from 128 and Cipher from 160 to
     * the end, so the input needs at least 160 bytes; CipherLen is not updated.
     */
    public void setKeyCipherData(byte[] keyCipherData) {
        System.arraycopy(keyCipherData, 0, XCoordinate, 0, 64);
        System.arraycopy(keyCipherData, 32 * 2, YCoordinate, 0, 64);
        System.arraycopy(keyCipherData, 32 * 4, HASH, 0, 32);
        Cipher = new byte[keyCipherData.length - 32 * 5];
        System.arraycopy(keyCipherData, 32 * 5, Cipher, 0, keyCipherData.length - 32 * 5);
    }

    /**
     * Copies byteLen-byte coordinates into the right end of X and Y, then HASH, then the rest as
     * Cipher; with byteLen 32, the 112-byte output of getKeyCipherData yields the 16-byte Cipher
     * back. Leading bytes of X and Y keep their earlier contents.
     */
    public void setKeyCipherData(byte[] keyCipherData, int byteLen) {
        System.arraycopy(keyCipherData, 0, XCoordinate, 64 - byteLen, byteLen);
        System.arraycopy(keyCipherData, byteLen, YCoordinate, 64 - byteLen, byteLen);
        System.arraycopy(keyCipherData, byteLen * 2, HASH, 0, 32);
        Cipher = new byte[keyCipherData.length - byteLen * 2 - 32];
        System.arraycopy(keyCipherData, byteLen * 2 + 32, Cipher, 0, keyCipherData.length - byteLen * 2 - 32);
    }

    public byte[] getCipher() {
        return Cipher;
    }

    public long getCipherLen() {
        return CipherLen;
    }

    public byte[] getHASH() {
        return HASH;
    }

    public byte[] getXCoordinate() {
        return XCoordinate;
    }

    public byte[] getYCoordinate() {
        return YCoordinate;
    }

    public void setCipher(byte[] cipher) {
        Cipher = cipher;
    }

    public void setCipherLen(long cipherLen) {
        CipherLen = cipherLen;
    }

    public void setHASH(byte[] HASH) {
        this.HASH = HASH;
    }

    public void setXCoordinate(byte[] XCoordinate) {
        this.XCoordinate = XCoordinate;
    }

    public void setYCoordinate(byte[] YCoordinate) {
        this.YCoordinate = YCoordinate;
    }

}
