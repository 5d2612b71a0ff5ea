/*
 * Robolectric tests that compare StatService.calls, a list of strings recorded per call, against
 * what application start, BaiduMTJMoudle and TestClass should report. Each entry ends with the
 * class name of the context used.
 */
package com.syvavel.baidumtj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric creates the application from the manifest before each test, so MyApplication's
 * startup calls are already recorded here.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void applicationStartTurnsStatisticsOn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The list was not cleared, so it still holds the calls made at application start.
        assertTrue(StatService.calls.contains("setDebugOn true"));
        assertTrue(StatService.calls.contains("autoTrace true false " + MyApplication.class.getName()));
    }

    @Test
    public void moduleReportsStatisticsAndPages() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduMTJMoudle module = new BaiduMTJMoudle();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
        // Clearing drops the startup calls, leaving only those made by the module.
        StatService.calls.clear();
        module.StartMtj(new JSONObject());
        module.StartNewPage("home");
        module.stopNewPage("home");
        String ctx = " " + Activity.class.getName();
        // The exact order matters here, and the three page calls produce onPageEnd twice.
        assertEquals(Arrays.asList("setDebugOn true", "autoTrace true false" + ctx, "onPageStart home" + ctx,
                "onPageEnd home" + ctx, "onPageEnd home" + ctx), StatService.calls);

        // 非 Activity 的上下文不启动统计
        module.mUniSDKInstance = new UniModule.UniSDKInstance(RuntimeEnvironment.getApplication());
        StatService.calls.clear();
        // With an Application as the context, StartMtj must record nothing at all.
        module.StartMtj(new JSONObject());
        assertTrue(StatService.calls.isEmpty());
    }

    @Test
    public void testClassReportsWhatItSays() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TestClass test = new TestClass();
        StatService.calls.clear();
        test.BAIDUTest(page);
        test.startPage(page, "news");
        test.StopPage(page, "news");
        String ctx = " " + Activity.class.getName();
        // BAIDUTest records autoTrace but no setDebugOn, unlike StartMtj.
        assertEquals(Arrays.asList("autoTrace true false" + ctx, "onPageStart news" + ctx, "onPageEnd news" + ctx,
                "onPageEnd news" + ctx), StatService.calls);
    }
}
