/*
 * Wraps a SkfNanoCard so that PIN, key, signing, certificate, encryption and container calls go to
 * the card once detectSimDev has found a device list. The constructor builds the card object,
 * refreshDevice rescans through it, and detectSimDev must run afterwards to select the card. A
 * later failed detection does not clear an earlier selection.
 */
package io.dcloud.uniplugin;

import android.content.Context;

/**
 * Routes each call to the nano card, chosen by useSimSocket. Until detectSimDev succeeds, calls
 * return -1, {0}, "" or null without touching the card.
 */
public class SuperSIM {
    static final int SIM_TF = 0;
    static final int SIM_NANO = 1;

    SkfNanoCard nano;
    String nanoSimList = null;
    /**
     * -1 means no card is selected; detectSimDev sets it to SIM_NANO and nothing here resets it.
     */
    int useSimSocket = -1;

    public SuperSIM(Context context) {
        nano = new SkfNanoCard(context);
    }

    public void refreshDevice(Context context) {
        nano.detectDevice(context);
    }


    /**
     * Returns 0 and records the list whenever the card reports a non-null device list, even an
     * empty one.
     */
    public int detectSimDev() {
        String simList = nano.getDevList();
        if (simList != null) {
            nanoSimList = simList;
            if (nanoSimList != null)
                useSimSocket = SIM_NANO;
            return 0;
        }
        return -1;
    }


    public int changeUserPin(String oldPin, String newPin) {
        switch (useSimSocket) {
            case SIM_NANO:
                // A nonzero card result falls through to default and becomes -1, so callers see
                // only 0 or -1.
                if (0 == nano.ChangeUserPin(oldPin, newPin))
                    return 0;
            default:
                break;
        }
        return -1;
    }


    public int resetUserPin(String newPin) {
        switch (useSimSocket) {
            case SIM_NANO:
                if (0 == nano.ResetUserPin(newPin))
                    return 0;
            default:
        }
        return -1;
    }


    public int genSM2KeyPair() {
        switch (useSimSocket) {
            case SIM_NANO:
                if (0 == nano.GenSM2KeyPair())
                    return 0;
            default:
        }
        return -1;
    }


    public byte[] getPublicKey() {
        byte[] dummyResp = {0};
        switch (useSimSocket) {
            case SIM_NANO:
                // The card's array, which may be null, replaces the one-byte placeholder; the
                // fallthrough to default only breaks.
                dummyResp = nano.GetPublicKey();
            default:
                break;
        }
        return dummyResp;
    }


    public byte[] getSignData(byte[] toBeSign, int algNum) {
        // algNum is ignored: the nano card signs with SM2 over SM3.
        switch (useSimSocket) {
            case SIM_NANO:
                return nano.GetSignData(toBeSign);
            default:
        }
        return null;
    }


    public int installCert(String resp, boolean containerType) {
        switch (useSimSocket) {
            case SIM_NANO:
                // containerType is passed to the card unchanged, as it is in getCert.
                if (0 == nano.InstallCert(resp, containerType))
                    return 0;
            default:
                break;
        }
        return -1;
    }

    public String getCert(boolean containerType) {
        String dummyResp = "";
        switch (useSimSocket) {
            case SIM_NANO:
                dummyResp = nano.GetCert(containerType);
            default:
                break;
        }
        return dummyResp;
    }


    public String encrypt(String src, String version) {
        String dummyResp = "";
        switch (useSimSocket) {
            case SIM_NANO:
                // Returns whatever the card gives for src and version; only an unselected card
                // yields the empty string.
                dummyResp = nano.Encrypt(src, version);
            default:
        }

        return dummyResp;
    }


    public String decrypt(String src, String version) {
        String dummyResp = "";
        switch (useSimSocket) {
            case SIM_NANO:
                dummyResp = nano.Decrypt(src, version);
            default:
        }
        return dummyResp;
    }


    public int deleteContainer() {
        switch (useSimSocket) {
            case SIM_NANO:
                // Unlike the PIN and key methods, this passes the card's own return code to the
                // caller without mapping it.
                return nano.DeleteContainer();
            default:
        }
        return -1;
    }
}
