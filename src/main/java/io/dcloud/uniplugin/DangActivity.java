/*
 * Shows a fixed HTTPS page in a full-screen WebView with JavaScript on, and lets the back key walk
 * the page history before leaving the activity.
 */
package io.dcloud.uniplugin;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import uni.dcloud.io.uniplugin_module.R;

public class DangActivity extends AppCompatActivity {


    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dang);
        webView= findViewById(R.id.webview);
        intView();
    }

    /**
     * The client is set before loadUrl so that its SSL handling already covers the first page
     * load.
     */
    private void intView() {
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops that load; the page is never shown past the error.
                handler.cancel();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://zbzwfw.sd.gov.cn/zb/public/index");
        WebSettings webSettings = webView.getSettings();

        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小

        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while there is any; otherwise the key goes to the
        // default activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
