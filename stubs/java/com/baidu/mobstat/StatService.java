// Stand-in for Baidu's statistics SDK (an analytics service, not served): records each call with
// its page and context and logs it, so that a run shows what the code reported.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StatService {
    private static final String TAG = "StatService";
    /** Each call as "name page context", in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private StatService() {
    }

    private static void record(String call) {
        calls.add(call);
        Log.i(TAG, call);
        System.out.println(TAG + ": " + call);
    }

    public static void setDebugOn(boolean debugOn) {
        record("setDebugOn " + debugOn);
    }

    public static void autoTrace(Context context, boolean autoTrace, boolean autoTraceWebView) {
        record("autoTrace " + autoTrace + " " + autoTraceWebView + " " + context.getClass().getName());
    }

    public static void onPageStart(Context context, String pageName) {
        record("onPageStart " + pageName + " " + context.getClass().getName());
    }

    public static void onPageEnd(Context context, String pageName) {
        record("onPageEnd " + pageName + " " + context.getClass().getName());
    }
}
