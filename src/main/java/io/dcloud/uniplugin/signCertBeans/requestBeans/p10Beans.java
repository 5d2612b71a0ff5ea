/*
 * Holds the single p10 value of the request body, read and written through its getter and setter.
 */
package io.dcloud.uniplugin.signCertBeans.requestBeans;

/**
 * 证书申请请求：{"p10": Base64 DER PKCS#10}
 */
public class p10Beans {
    private String p10;

    public String getP10() {
        return p10;
    }

    public void setP10(String p10) {
        this.p10 = p10;
    }
}
