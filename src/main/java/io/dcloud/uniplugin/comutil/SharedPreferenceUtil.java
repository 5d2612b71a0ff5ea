/*
 * Keeps the PIN, the ICCID, whether a card is present and whether this is the first use of the
 * card, all in one private SharedPreferences file. Each call looks up that file. The setters use
 * apply, which changes the in-memory values at once and writes to disk in the background, so a
 * following get already sees the new value.
 */
package io.dcloud.uniplugin.comutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的 PIN、ICCID、是否有卡、是否初次用卡
 */
public class SharedPreferenceUtil {
    private static final String NAME = "hongka";
    private static final String PIN = "PIN";
    private static final String ICCID = "ICCID";
    private static final String HAVE_CARD = "haveCard";
    private static final String FIRST_USE = "firstUseCard";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getPIN(Context context) {
        // The PIN and the ICCID default to an empty string when never saved.
        return sp(context).getString(PIN, "");
    }

    public static void setPIN(Context context, String pin) {
        sp(context).edit().putString(PIN, pin).apply();
    }

    public static String getICCID(Context context) {
        return sp(context).getString(ICCID, "");
    }

    public static void setICCID(Context context, String iccid) {
        sp(context).edit().putString(ICCID, iccid).apply();
    }

    public static boolean isHaveCard(Context context) {
        return sp(context).getBoolean(HAVE_CARD, false);
    }

    public static void setHaveCard(Context context, boolean haveCard) {
        sp(context).edit().putBoolean(HAVE_CARD, haveCard).apply();
    }

    public static boolean isFirstUseCard(Context context) {
        // This defaults to true, so a fresh install counts as first use until
        // setFirstUseCard(false) is called.
        return sp(context).getBoolean(FIRST_USE, true);
    }

    public static void setFirstUseCard(Context context, boolean firstUse) {
        sp(context).edit().putBoolean(FIRST_USE, firstUse).apply();
    }
}
