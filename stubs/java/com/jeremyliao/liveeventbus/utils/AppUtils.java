// Replacement for LiveEventBus' AppUtils.getApplicationContext() (the served 1.8.0 lacks that
// member): the running application, found through ActivityThread as the library does.
package com.jeremyliao.liveeventbus.utils;

import android.app.Application;
import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    public static Context getApplicationContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
