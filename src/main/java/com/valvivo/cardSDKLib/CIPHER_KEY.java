/*
 * Bundles the wrapped session key (CIPHERBLOB), its KEY and the CONTAINER it came from into one
 * return object; the fields are package-private and null until set.
 */
package com.valvivo.cardSDKLib;

/**
 * 会话密钥密文信息
 */

public class CIPHER_KEY extends STRUCRESULT {
    CIPHERBLOB cipherblob;
    KEY key;
    CONTAINER container;

    public CIPHER_KEY() {
    }

    public CIPHERBLOB getCipherblob() {
        return cipherblob;
    }

    public KEY getKey() {
        return key;
    }

    public CONTAINER getContainer() {
        return container;
    }

    public void setCipherblob(CIPHERBLOB cipherblob) {
        this.cipherblob = cipherblob;
    }

    public void setKey(KEY key) {
        this.key = key;
    }

    public void setContainer(CONTAINER container) {
        this.container = container;
    }


}
