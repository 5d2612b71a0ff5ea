/*
 * Pairs the agreement state with the session KEY it produced, so one call can return both; either
 * field stays null until its setter runs.
 */
package com.valvivo.cardSDKLib;

/**
 * 密钥和密钥协商信息
 */

public class AGREEMENT_KEY extends STRUCRESULT {
    AGREEMENT agreement;
    KEY key;

    public AGREEMENT_KEY() {
    }

    public AGREEMENT getAgreement() {
        return agreement;
    }

    public KEY getKey() {
        return key;
    }

    public void setAgreement(AGREEMENT agreement) {
        this.agreement = agreement;
    }

    public void setKey(KEY key) {
        this.key = key;
    }


}
