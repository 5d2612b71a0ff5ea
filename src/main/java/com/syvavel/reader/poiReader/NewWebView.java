/*
 * WebView that sorts each scroll change into bottom, top or middle and forwards it to one
 * registered listener.
 */
package com.syvavel.reader.poiReader;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NewWebView extends WebView {
    public NewWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Content height times scale is the rendered height, e.g. 2000 × 1.5 = 3000; height 800
        // plus scrollY 2200 also gives 3000, so that is the bottom. Bottom is tested first, and
        // the listener must be set before any scroll.
        if(Math.abs(getContentHeight() * getScale() - (getHeight() + getScrollY())) < 1) {
            //处于底端
            mOnScrollChangeListener.onPageEnd(l,t,oldl,oldt);
        }else if(getScrollY() == 0) {
            //处于顶端
            mOnScrollChangeListener.onPageTop(l,t,oldl,oldt);
        }else {
            //处于中间位置
            mOnScrollChangeListener.onScrollChanged(l,t,oldl,oldt);
        }
    }

    private OnScrollChangeListener mOnScrollChangeListener;
    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.mOnScrollChangeListener = listener;
    }

    public interface OnScrollChangeListener{
        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);

    }
}
