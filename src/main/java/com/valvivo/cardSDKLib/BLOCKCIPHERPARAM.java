/*
 * Carries block-cipher settings (IV, its length, padding type and feedback bit length) into the
 * init calls; unlike the result classes it does not extend STRUCRESULT.
 */
package com.valvivo.cardSDKLib;

// 分组密码参数
public class BLOCKCIPHERPARAM {
    public String IV; // 初始向量
    /**
     * Held apart from IV, so nothing here keeps it in step with the length of the IV string.
     */
    public long IVLen; // 初始向量的长度
    public long PaddingType; // 填充方式
    public long FeedBitLen; // 反馈值的长度(单位为bit) （当加密模式是OFB或CFB时，有效）

    public String getIV() {
        return IV;
    }

    public long getIVLen() {
        return IVLen;
    }

    public long getPaddingType() {
        return PaddingType;
    }

    public long getFeedBitLen() {
        return FeedBitLen;
    }

    public void setIV(String IV) {
        this.IV = IV;
    }

    public void setIVLen(long IVLen) {
        this.IVLen = IVLen;
    }

    public void setPaddingType(long paddingType) {
        PaddingType = paddingType;
    }

    public void setFeedBitLen(long feedBitLen) {
        FeedBitLen = feedBitLen;
    }
}
