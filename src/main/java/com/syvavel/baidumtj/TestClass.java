/*
 * Thin helpers around StatService: enable auto-tracing for a given context, record a half-second
 * page visit by starting a page and ending it after a 500 ms sleep, or end a page.
 */
package com.syvavel.baidumtj;

import android.content.Context;

import com.baidu.mobstat.StatService;

public class TestClass {

    public void BAIDUTest(Context context) {
        StatService.autoTrace(context, true, false);
    }

    public void startPage(Context context, String pageName) throws InterruptedException {
        StatService.onPageStart(context, pageName);
        Thread.sleep(500);
        StatService.onPageEnd(context, pageName);
    }


    public void StopPage(Context context, String pageName) {
        StatService.onPageEnd(context, pageName);
    }
}
