/*
 * A major and minor version pair, whose setters only assign the public fields.
 */
package com.valvivo.cardSDKLib;

/**
 * 版本号
 */
public class VERSION {
    public byte major;// 主版本号
    public byte minor;// 次版本号

    public void setMajor(byte major) {
        this.major = major;
    }

    public void setMinor(byte minor) {
        this.minor = minor;
    }
}
