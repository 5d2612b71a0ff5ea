package com.syvavel.reader.TXTreader.main;

import android.content.Context;
import android.content.SharedPreferences;

/** The TXT reader's settings, kept in SharedPreferences. */
public class TxtConfig {

    private static final String PREFS = "TxtConfig";
    private static final String VERTICAL_PAGE_MODE = "isOnVerticalPageMode";

    /** true: the text scrolls; false: it turns page by page. */
    public static void saveIsOnVerticalPageMode(Context context, boolean isOnVerticalPageMode) {
        prefs(context).edit().putBoolean(VERTICAL_PAGE_MODE, isOnVerticalPageMode).apply();
    }

    public static boolean isOnVerticalPageMode(Context context) {
        return prefs(context).getBoolean(VERTICAL_PAGE_MODE, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
