/*
 * Static helpers that convert between byte arrays and hex strings, turn ASCII text into hex and
 * back, join arrays and XOR hex strings. XOR and the ASCII helpers work by parsing to bytes and
 * formatting back to uppercase hex.
 */
package com.valvivo.cardSDKLib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 十六进制、ASCII、数组拼接与异或工具
 */
public class GPUtils {

    public static String ByteArrayToHexString(byte[] b) {
        // A null array gives an empty string rather than throwing.
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking with 0xFF keeps negative bytes as two digits, so (byte) -1 prints as "FF".
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] HexStringToByteArray(String str) {
        int len = str.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit accepts both cases, so "0a" and "0A" both give 0x0A.
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static byte[] convertHexStringToByteArray(String str) {
        return HexStringToByteArray(str);
    }

    /**
     * The result length is the sum of all the input lengths, with the arrays copied in argument
     * order.
     */
    public static byte[] ConcatArrays(byte[] first, byte[]... rest) {
        int len = first.length;
        for (byte[] r : rest) {
            len += r.length;
        }
        byte[] result = new byte[len];
        System.arraycopy(first, 0, result, 0, first.length);
        int pos = first.length;
        for (byte[] r : rest) {
            System.arraycopy(r, 0, result, pos, r.length);
            pos += r.length;
        }
        return result;
    }

    /**
     * 十六进制串按字节异或，密钥不足时循环使用，结果与 data 等长
     */
    public static String XOR(String data, String key) {
        byte[] d = HexStringToByteArray(data);
        byte[] k = HexStringToByteArray(key);
        for (int i = 0; i < d.length; i++) {
            // For example, data "0102" with key "FF" gives "FEFD". An empty key makes i % 0 throw
            // ArithmeticException whenever data is non-empty.
            d[i] ^= k[i % k.length];
        }
        return ByteArrayToHexString(d);
    }

    public static String asciiToHexString(String str) {
        return ByteArrayToHexString(str.getBytes(StandardCharsets.US_ASCII));
    }

    public static String hexStringToAscii(String hex) {
        // ISO-8859-1 maps every byte to one char, so any hex string decodes, including bytes above
        // 0x7F.
        return new String(HexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    /**
     * 取到第一个 0 字节之前的有效部分
     */
    public static String byteArrayToString_valid(byte[] bytes, Charset charset) {
        int len = 0;
        // With no zero byte, the whole array is used.
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return new String(bytes, 0, len, charset);
    }
}
