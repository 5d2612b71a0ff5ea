/*
 * Turns on Baidu statistics debug logging and automatic tracing once, when the application process
 * is created.
 */
package com.syvavel.baidumtj;

import android.app.Application;

import com.baidu.mobstat.StatService;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StatService.setDebugOn(true);
        StatService.autoTrace(this, true, false);
    }
}
