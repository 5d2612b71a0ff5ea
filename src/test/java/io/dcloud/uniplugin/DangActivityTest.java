/*
 * Checks DangActivity's WebView setup and its back-key handling under Robolectric. The activity
 * loads the portal page with JavaScript and a wide viewport enabled. A back press steps back
 * through the page history while there is any; otherwise it lets the activity finish.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class DangActivityTest {

    @Test
    public void opensPortalAndBackWalksHistoryThenCloses() {
        DangActivity activity = Robolectric.buildActivity(DangActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://zbzwfw.sd.gov.cn/zb/public/index", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUseWideViewPort());

        // With history available, onKeyDown consumes the back key, calls goBack once and keeps the
        // activity open.
        shadow.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With no history, the activity finishes through the framework's back handling on key up.
        // That handling acts only on a tracked key, hence FLAG_TRACKING on the up event. goBack
        // stays at one call.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
