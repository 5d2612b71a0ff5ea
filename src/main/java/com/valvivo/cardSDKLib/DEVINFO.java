/*
 * A holder of device information with public fields and one setter per field, each of which only
 * assigns. The three VERSION fields stay null until set. The capability, algorithm and space
 * values are plain longs, and nothing here interprets or checks them.
 */
package com.valvivo.cardSDKLib;

/**
 * 设备信息
 */
public class DEVINFO extends STRUCRESULT {
    /**
     * The setter keeps the given VERSION object itself, so later changes to that object show
     * through this field.
     */
    public VERSION version;// 版本号
    public String manufacturer;// 设备厂商信息
    public String issuer;// 发行厂商信息
    public String label;// 设备标签
    public String serialNumber;// 序列号
    public VERSION HWVersion;// 设备硬件版本
    public VERSION firmwareVersion;// 设备固件版本
    /**
     * These values are stored exactly as given, and no class in this document decodes them.
     */
    public long algSymCap;// 分组密码算法标识
    public long algAsymCap;// 非对称密码算法标识
    public long algHashCap;// 密码杂凑算法标识
    public long devAuthAlgId;// 设备认证使用的分组密码算法标识
    public long totalSpace;// 设备总空间大小
    /**
     * freeSpace is set separately from totalSpace, and nothing here keeps it at or below
     * totalSpace.
     */
    public long freeSpace;// 用户可用空间大小

    public void setVersion(VERSION version) {
        this.version = version;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setHWVersion(VERSION HWVersion) {
        this.HWVersion = HWVersion;
    }

    public void setFirmwareVersion(VERSION firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setAlgSymCap(long algSymCap) {
        this.algSymCap = algSymCap;
    }

    public void setAlgAsymCap(long algAsymCap) {
        this.algAsymCap = algAsymCap;
    }

    public void setAlgHashCap(long algHashCap) {
        this.algHashCap = algHashCap;
    }

    public void setDevAuthAlgId(long devAuthAlgId) {
        this.devAuthAlgId = devAuthAlgId;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }
}
