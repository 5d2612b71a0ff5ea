/*
 * Shared base for card implementations: static constants for algorithm identifiers, operation
 * codes, APDU bytes, hex command strings, key IDs and error codes, plus an optional debug log.
 * DEFAULT_DEBUG gates the log: while it is false, setDebugLogFile refuses the file,
 * getDebugLogFile returns null and writeDebugLog writes nothing, so debug mode has to be on before
 * a file is set. writeDebugLog only appends to a file that already exists.
 */
package com.valvivo.cardSDKLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * IC卡基类
 */
public abstract class BaseSmartCard {


    /**
     * Static, so every subclass and instance shares one log target.
     */
    static File debugLogFile;

    /**
     * Starts false by Java default and gates all three debug-log methods below.
     */
    protected static boolean DEFAULT_DEBUG;

    protected static final String DEFAULT_DEVICE = "tmssim";

    protected static boolean isDEMO;

    /**
     * Kept as a hex string like the other command strings below, not as a byte array.
     */
    protected static final String DEFAULT_CONNECT = "00A4040006746D7373696D";

    protected static final int PACKET_SIZE = 128;

    // 分组算法标识
    protected static final long SGD_SM1_ECB = 0x00000101, SGD_SM1_CBC = 0x00000102, SGD_SM1_CFB = 0x00000104, SGD_SM1_OFB = 0x00000108, SGD_SM1_MAC = 0x00000110;
    /**
     * Same layout as the SM1 row: the low byte picks the mode (0x01 ECB, 0x02 CBC, 0x04 CFB, 0x08
     * OFB, 0x10 MAC) and the next byte picks the cipher, which is 0x04 here, 0x01 for SM1 and 0x02
     * for SSF33.
     */
    protected static final long SGD_SMS4_ECB = 0x00000401, SGD_SMS4_CBC = 0x00000402, SGD_SMS4_CFB = 0x00000404, SGD_SMS4_OFB = 0x00000408, SGD_SMS4_MAC = 0x00000410;
    protected static final long SGD_SSF33_ECB = 0x00000201, SGD_SSF33_CBC = 0x00000202, SGD_SSF33_CFB = 0x00000204, SGD_SSF33_OFB = 0x00000208, SGD_SSF33_MAC = 0x00000210;

    // 非对称算法标识
    protected static final long SGD_RSA = 0x00010000, SGD_SM2 = 0x00020100, SGD_SM2_1 = 0x00020200, SGD_SM2_2 = 0x00020400, SGD_SM2_3 = 0x00020800;

    // 杂凑算法标识
    protected static final long SGD_SM3 = 0x00000001, SGD_SHA1 = 0x00000002, SGD_SHA256 = 0x00000004;

    /**
     * Its second byte, 0x10, differs from the cipher bytes 0x01, 0x02 and 0x04 above, so it
     * matches none of the block-cipher identifiers.
     */
    protected static final long SGD_XOR = 0x00001000;


    /**
     * Consecutive int codes from 1 to 24, one for each named operation.
     */
    protected static final int SKF_ENUMDEV = 1;
    protected static final int SKF_CONNECT = 2;
    protected static final int SKF_DEVINFO = 3;
    protected static final int SKF_DISCONNECT = 4;
    protected static final int SKF_CREATE_APP = 5;
    protected static final int SKF_OPEN_APP = 6;
    protected static final int SKF_CREATE_CONT = 7;
    protected static final int SKF_SET_KEY = 8;
    protected static final int SKF_GET_KEY = 9;
    protected static final int SKF_CHECK_KEY = 10;
    protected static final int SKF_ENCRYPT_INIT = 11;
    protected static final int SKF_ENCRYPT_DATA = 12;
    protected static final int SKF_DECRYPT_INIT = 13;
    protected static final int SKF_DECRYPT_DATA = 14;
    protected static final int SKF_ENCRYPT_FILE = 15;
    protected static final int SKF_DECRYPT_FILE = 16;
    protected static final int SKF_DIGEST_OPEN = 17;
    protected static final int SKF_DIGEST_DATA = 18;
    protected static final int SKF_ECCKEYPAIR = 19;
    protected static final int SKF_ECCSIGNDATA = 20;
    protected static final int SKF_ECCVERIFY = 21;
    protected static final int SKF_SETPIN = 22;
    protected static final int SKF_GETPIN = 23;
    protected static final int SKF_GETVER = 24;

    // APDU 指令字节
    protected static final int SKF_CLA = 0x00;
    /**
     * Same value as SKF_CLA; the pairs SKF_CA and SKF_INS_CA, SKF_FA and SKF_INS_FA, and SKF_FC
     * and SKF_INS_FC are likewise equal.
     */
    protected static final int SKF_CLA_0 = 0x00;
    protected static final int SKF_INS = 0x82;
    protected static final int SKF_RANDOM = 0x84;
    protected static final int SKF_A4 = 0xA4;
    protected static final int SKF_CA = 0xCA;
    protected static final int SKF_D1 = 0xD1;
    protected static final int SKF_FA = 0xFA;
    protected static final int SKF_FC = 0xFC;
    protected static final int SKF_INS_C8 = 0xC8;
    protected static final int SKF_INS_CA = 0xCA;
    protected static final int SKF_INS_CC = 0xCC;
    protected static final int SKF_INS_CE = 0xCE;
    protected static final int SKF_INS_E1 = 0xE1;
    protected static final int SKF_INS_F1 = 0xF1;
    protected static final int SKF_INS_F4 = 0xF4;
    protected static final int SKF_INS_F8 = 0xF8;
    protected static final int SKF_INS_FA = 0xFA;
    protected static final int SKF_INS_FC = 0xFC;

    protected static final int SKF_P0 = 0x00;
    protected static final int SKF_P1 = 0x01;
    protected static final int SKF_P2 = 0x02;
    protected static final int SKF_P3 = 0x03;
    protected static final int SKF_P4 = 0x04;
    protected static final int SKF_P5 = 0x05;
    protected static final int SKF_P6 = 0x06;
    protected static final int SKF_P7 = 0x07;
    protected static final int SKF_P8 = 0x08;
    protected static final int SKF_P9 = 0x09;
    protected static final int SKF_PA = 0x0A;
    protected static final int SKF_PB = 0x0B;
    protected static final int SKF_PC = 0x0C;
    protected static final int SKF_PE = 0x0E;
    protected static final int SKF_PF = 0x0F;
    protected static final int SKF_P11 = 0x11;
    protected static final int SKF_P12 = 0x12;
    protected static final int SKF_P13 = 0x13;
    protected static final int SKF_P14 = 0x14;
    protected static final int SKF_P15 = 0x15;
    protected static final int SKF_P16 = 0x16;
    protected static final int SKF_P17 = 0x17;
    protected static final int SKF_P1E = 0x1E;
    protected static final int SKF_P1F = 0x1F;
    protected static final int SKF_P28 = 0x28;
    protected static final int SKF_P30 = 0x30;

    // 状态字：成功
    protected static final int SKF_SW = 0x9000;

    /**
     * Not final, so package or subclass code can change it for everyone; it starts at 0x00000401,
     * the value of SGD_SMS4_ECB, but is an int rather than a long.
     */
    protected static int AlgID = 0x00000401;

    /**
     * SM4_TYPE is 0x03, while the SMS4 algorithm IDs above use 0x04 in their cipher byte, so these
     * one-byte type tags are a separate numbering from the algorithm IDs.
     */
    protected static final byte SM1_TYPE = 0x02;
    protected static final byte SM4_TYPE = 0x03;
    protected static final byte xor_TYPE = 0x09;

    /**
     * Named like the three arguments of COMMONDATA(code, tips, jsonData).
     */
    protected static final String CODE = "code";
    protected static final String TIPS = "tips";
    protected static final String DATA = "data";

    protected static final String SKF_KID = "C001";
    protected static final String SKF_ECC_PUB_KID = "A001";
    protected static final String SKF_ECC_PRI_KID = "A101";
    protected static final String SKF_ECC_VER_KID = "B001";

    /**
     * This group is not final, unlike the command strings from SKF_DIGEST_INIT onward, so it can
     * be reassigned at run time; SKF_KEY_HANDLE and SKF_PUBLIC_KEY hold the same text.
     */
    protected static String SKF_CHECK_MKEY = "81C1000002C001";
    protected static String SKF_GET_MKEY = "81D1000002C001";
    protected static String SKF_SYM_MKEY = "81CC0000160001C0010010";
    protected static String SKF_KEY_HANDLE = "81CA050000";
    protected static String SKF_PUBLIC_KEY = "81CA050000";
    protected static String SKF_ENCRYPT_ECB_INIT = "81F80100040008C001";
    protected static String SKF_DECRYPT_ECB_INIT = "81F80100040108C001";
    protected static String SKF_ENCRYPT_CBC_INIT = "81F80100160009C001001011223344556677881122334455667788";
    protected static String SKF_DECRYPT_CBC_INIT = "81F80100160109C001001011223344556677881122334455667788";

    protected static final String SKF_DIGEST_INIT = "81FC01000102";
    protected static final String SKF_ECC_KEY_PAIR = "81C80000080107A001A1010100";
    protected static final String SKF_ECC_KEY_PUB = "81CE010002A001";
    protected static final String SKF_ECC_SIGN = "81FA0000260209A1010020";
    protected static final String SKF_ECC_VERIFY = "81CC0000460107B0010040";
    protected static final String SKF_ECC_VERIFY2 = "81FA0000680309B0010040";
    protected static final String SKF_GET_PIN = "00B0810024";
    protected static final String SKF_SET_PIN = "00D6810024";

    protected static final int CODE_SAR_KEYNOTFOUNTERR = 0x0A00001B;

    protected static final int CODE_SAR_PIN_LOCKED = 0x0A000025;

    protected static final int CODE_SAR_PIN_INCORRECT = 0x0A000024;

    protected static final int CODE_SAR_FAIL = 0x0A000001;

    // 调试模式下向已存在的日志文件追加内容
    public static boolean writeDebugLog(String s) {
        // Checked first, so with debug off the file system is never touched.
        if (!DEFAULT_DEBUG) {
            return false;
        }
        // The exists() check means this method never creates the log file, even though FileWriter
        // would.
        if (debugLogFile != null && debugLogFile.exists()) {
            try {
                // The true flag opens the file in append mode, so each call adds s after the
                // earlier entries; no line break is added.
                BufferedWriter writer = new BufferedWriter(new FileWriter(debugLogFile, true));
                writer.write(s);
                writer.flush();
                writer.close();
                return true;
            } catch (Exception e) {
                // Any I/O failure is printed and reported as false instead of reaching the caller.
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static File getDebugLogFile() {
        // Returns null while debug is off, even if a file was stored earlier.
        if (!DEFAULT_DEBUG) {
            return null;
        }
        return debugLogFile;
    }

    public static boolean setDebugLogFile(File debugLogFile) {
        // With debug off the file is not stored; with debug on a null argument is accepted and
        // makes writeDebugLog return false.
        if (!DEFAULT_DEBUG) {
            return false;
        }
        BaseSmartCard.debugLogFile = debugLogFile;
        return true;
    }

}
