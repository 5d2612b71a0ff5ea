package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import org.robolectric.shadows.ShadowSecureElementService;

import simstub.SimCardApplet;

/** The phone's side of the SIM card for Robolectric tests. */
public final class SimHost {
    /** Puts a fresh stand-in card in reader SIM1 of this test's OMAPI service; call before the first SKF_EnumDev. */
    public static SimCardApplet insertCard() {
        SimCardApplet card = new SimCardApplet();
        ShadowSecureElementService.addMockApplet(card);
        return card;
    }

    /** Runs the main looper, where SEService reports onConnected and the SDK then calls onEnumDev. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SM4-ECB encryption on the host, to check the card's answers. */
    public static byte[] sm4(byte[] key, byte[] data) {
        SM4Engine e = new SM4Engine();
        e.init(true, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) e.processBlock(data, i, out, i);
        return out;
    }
}
