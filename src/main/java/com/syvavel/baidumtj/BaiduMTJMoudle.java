/*
 * Exposes Baidu statistics to uni-app script. StartMtj turns on debug logging and automatic
 * tracing, but only when the module's context is an Activity. The page methods report start and
 * end events for a page name through that context.
 */
package com.syvavel.baidumtj;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class BaiduMTJMoudle extends UniModule {
    private Handler mHandlerLL = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * 启动百度统计
     */
    @UniJSMethod(uiThread = true)
    public void StartMtj(JSONObject options) {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            StatService.setDebugOn(true);
            StatService.autoTrace(mUniSDKInstance.getContext(), true, false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void StartNewPage(String pageName) throws InterruptedException {
        // Start and end are sent around a 500 ms sleep, so each call records a visit of about half
        // a second and blocks the thread that runs it for that time.
        StatService.onPageStart(mUniSDKInstance.getContext(), pageName);
        Thread.sleep(500);
        StatService.onPageEnd(mUniSDKInstance.getContext(), pageName);
    }


    @UniJSMethod(uiThread = true)
    public void stopNewPage(String pageName) {
        StatService.onPageEnd(mUniSDKInstance.getContext(), pageName);
    }

    /**
     * Sends a message with what 1 to mHandlerLL after half a second; that handler does nothing
     * beyond the default handling.
     */
    public class MyThread implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
                Message msg = new Message();
                msg.what = 1;
                mHandlerLL.sendMessage(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
