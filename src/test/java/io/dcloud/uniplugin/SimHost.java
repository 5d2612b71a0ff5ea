package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
}
