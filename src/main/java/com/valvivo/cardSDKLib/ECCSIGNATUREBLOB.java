/*
 * Holds an ECC signature as two 64-byte arrays that are split from, and joined back into, a flat
 * r||s array.
 */
package com.valvivo.cardSDKLib;

/**
 * SKF算法相关结构体 ECC签名数据结构，r 和 s 各右对齐存放于 64 字节中
 */
public class ECCSIGNATUREBLOB extends STRUCRESULT {
	public byte[] r = new byte[64];
	public byte[] s = new byte[64];

	/**
	 * 签名值 r||s，如 64 字节的签名拆为各 32 字节
	 */
	public void setSignature(byte[] signature) {
		// A 64-byte signature gives len = 32, so bytes 0–31 go to r[32..63] and bytes 32–63 go to
		// s[32..63].
		int len = signature.length / 2;
		System.arraycopy(signature, 0, r, 64 - len, len);
		System.arraycopy(signature, len, s, 64 - len, len);
	}

	public byte[] getSignature() {
		byte[] signature = new byte[64];
		// The result takes only the last 32 bytes of r and then of s, always 64 bytes.
		System.arraycopy(r, 32, signature, 0, 32);
		System.arraycopy(s, 32, signature, 32, 32);
		return signature;
	}
}
