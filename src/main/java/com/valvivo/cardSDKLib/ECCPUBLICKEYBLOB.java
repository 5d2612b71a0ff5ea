/*
 * Holds an ECC public key as two 64-byte arrays, each coordinate right-aligned and zero-padded,
 * plus a bit length that says how many trailing bytes count. The setters and SetPublicKey write
 * bytes at the tail of the arrays, and GetPublicKey reads BitLen/8 bytes back from each tail and
 * joins them as X then Y.
 */
package com.valvivo.cardSDKLib;

/**
 * SKF算法相关结构体 ECC公钥数据结构定义.描述ECC的公钥
 */
public class ECCPUBLICKEYBLOB extends STRUCRESULT {
	public long BitLen;                   /* 模数的实际位长度。必须是8的倍数，不足的部分补充为0*/
	public byte[] XCoordinate;         /* 公钥的X值,右对齐存放。不足的部分补充为0*/
	public byte[] YCoordinate;         /* 公钥的Y值,右对齐存放。不足的部分补充为0*/
	public ECCPUBLICKEYBLOB(){
		BitLen = 256;
		XCoordinate = new byte[64];
		YCoordinate =  new byte[64];
	}
	public void setXCoordinate(byte[] xCoord){
		if(XCoordinate == null ) XCoordinate = new byte[64];
		// Right-aligns the input, so a 32-byte value lands at offsets 32 to 63; the input may be
		// at most 64 bytes.
		System.arraycopy(xCoord,0,XCoordinate, 64-xCoord.length, xCoord.length);
	}
	public void setYCoordinate(byte[] yCoord){
		if(YCoordinate == null ) YCoordinate = new byte[64];
		System.arraycopy(yCoord,0,YCoordinate, 64-yCoord.length, yCoord.length);
	}

	public byte[] GetPublicKey(){
		if(XCoordinate==null || YCoordinate==null){
			return null;
		}
		int coordLen;
		if (BitLen == 0) {
			return null;
		} else {
			// Example: BitLen 256 gives coordLen 32, so the result is 64 bytes, X's last 32
			// followed by Y's last 32.
			coordLen = (int) (BitLen / 8);       //公钥中X和Y的长度
		}

		byte[] pubkey = new byte[coordLen*2]; //公钥X和Y构成的公钥
		System.arraycopy(XCoordinate, 64-coordLen, pubkey, 0, coordLen);
		System.arraycopy(YCoordinate, 64-coordLen, pubkey, coordLen, coordLen);
		return pubkey;
	}
	public void SetPublicKey(byte[] pubkey){

		int coordLen = pubkey.length / 2;       //公钥中X和Y的长度

		if(XCoordinate==null ) XCoordinate = new byte[64];
		if(YCoordinate==null ) YCoordinate = new byte[64];

		System.arraycopy(pubkey,0, XCoordinate, 64-coordLen, coordLen);
		System.arraycopy(pubkey,coordLen, YCoordinate, 64-coordLen, coordLen);

		// A 64-byte input gives 32 bytes per coordinate and a BitLen of 256.
		BitLen = (pubkey.length /2) * 8;
	}
	public long getBitLen(){
		return BitLen;
	}
	public byte[] getXCoordinate(){
		return XCoordinate;
	}
	public byte[] getYCoordinate(){
		return YCoordinate;
	}
	public void setBitLen(long bitLen){
		BitLen = bitLen;
	}
}
