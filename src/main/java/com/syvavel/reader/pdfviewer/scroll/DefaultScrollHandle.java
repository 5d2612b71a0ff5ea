/*
 * A right-aligned TextView with fixed pixel padding that shows PDFView's page label, turning a
 * zero-based index into a one-based "n/count" text.
 */
package com.syvavel.reader.pdfviewer.scroll;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/** Shows the current page ("1/3") over the pages of PDFView. */
@ViewPager.DecorView
public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
        setPadding(24, 8, 24, 8);
        setGravity(Gravity.RIGHT);
    }

    public void setPage(int page, int pageCount) {
        // For example, page 2 with pageCount 3 shows "3/3".
        setText((page + 1) + "/" + pageCount);
    }
}
