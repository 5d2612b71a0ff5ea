package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.uniplugin.comutil.ConstantUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AARTestTest {
    final AARTest aar = new AARTest();

    @Before
    public void setUp() throws Exception {
        TestModuleTest.freshPhone();
    }

    @Test
    public void aarPrintAnswersNanoOnceDetectionHasRunOnTheSim() throws Exception {
        SimHost.insertCard();
        assertEquals("25256", aar.aarPrint());  // detection is still waiting
        TestModuleTest.await(() -> ConstantUtil.isHave);
        assertEquals("NANO", aar.aarPrint());
        TestModuleTest.await(() -> aar.ssim.useSimSocket == SuperSIM.SIM_NANO);  // the second call's detection
    }

    @Test
    public void withNoSimAarPrintKeepsItsValue() throws Exception {
        assertEquals("25256", aar.aarPrint());
        SimHost.idle();  // the OMAPI service connects and lists no reader
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());  // the detection's message
        SimHost.idle();
        assertEquals("25256", aar.simType);  // what the next call returns (a call would start another detection)
        assertFalse(ConstantUtil.isHave);
    }
}
