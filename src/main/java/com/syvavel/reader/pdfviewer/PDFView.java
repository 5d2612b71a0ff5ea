/*
 * A ViewPager that shows a PDF one page per item. fromUri, scrollHandle and defaultPage must be
 * called before load, because load and show read them. The listener can be set at any time,
 * because it is read on each change. load parses the file on the calling thread and posts show to
 * the main looper. show adds the handle as a bottom decor child and sets an adapter that renders
 * each page to a bitmap at display width when the pager asks for it. The initial page and every
 * selected page go through pageChanged. recycle closes the document the adapter renders from, so
 * call it only when the view is finished.
 */
package com.syvavel.reader.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvavel.reader.pdfviewer.scroll.DefaultScrollHandle;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF file page by page: the user swipes through the pages, each rendered by pdfbox-android
 * to the screen's width. load() may be called from any thread; the view work runs on the main thread.
 */
public class PDFView extends ViewPager {

    private Uri uri;
    private int defaultPage;
    private com.syvavel.reader.pdfviewer.listener.OnPageChangeListener listener;
    private DefaultScrollHandle handle;
    private PDDocument document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * load uses only uri.getPath() as a file path, so the Uri must name a local file.
     */
    public PDFView fromUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * This is a zero-based index. setCurrentItem clamps a value outside 0..count-1.
     */
    public PDFView defaultPage(int defaultPage) {
        this.defaultPage = defaultPage;
        return this;
    }

    public PDFView onPageChange(com.syvavel.reader.pdfviewer.listener.OnPageChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * show adds the handle as a child. Because its class is a ViewPager decor view, the pager lays
     * it over the pages rather than treating it as a page.
     */
    public PDFView scrollHandle(DefaultScrollHandle handle) {
        this.handle = handle;
        return this;
    }

    /** Opens the file on the calling thread, then shows defaultPage on the main thread. */
    public void load() throws IOException {
        // The resource loader is initialised before parsing. PDDocument.load blocks on file I/O,
        // which is why load can run off the main thread.
        PDFBoxResourceLoader.init(getContext());
        final PDDocument doc = PDDocument.load(new File(uri.getPath()));
        // Only the parsed document crosses to the main thread, where every view change happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(doc);
            }
        });
    }

    private void show(PDDocument doc) {
        document = doc;
        final PDFRenderer renderer = new PDFRenderer(doc);
        final int pageCount = doc.getNumberOfPages();
        // The display width is known even before this view is measured, and every page is scaled
        // to it.
        final int width = getResources().getDisplayMetrics().widthPixels;
        if (handle != null) {
            // This is ViewPager.LayoutParams, whose gravity places the decor handle at the bottom
            // edge.
            LayoutParams lp = new LayoutParams();
            lp.width = lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            addView(handle, lp);
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, which instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                try {
                    // The scale is the target pixels divided by the page width in points. A
                    // 612-point page on a 1080-pixel display gives 1080 / 612 ≈ 1.76, so the
                    // bitmap is about 1080 px wide.
                    float scale = width / document.getPage(position).getMediaBox().getWidth();
                    page.setImageBitmap(renderer.renderImage(position, scale));
                } catch (IOException e) {
                    // If rendering fails, the page slot is still added, as an empty ImageView.
                    e.printStackTrace();
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pager keeps only pages near the current one. A removed page is rendered
                // again when it comes back into range.
                container.removeView((View) object);
            }
        });
        // This runs before the listener is added, so the jump to defaultPage fires no
        // onPageSelected. The call below reports the start page instead.
        setCurrentItem(defaultPage, false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageChanged(position);
            }
        });
        // getCurrentItem returns the clamped value of defaultPage.
        pageChanged(getCurrentItem());
    }

    private void pageChanged(int page) {
        int pageCount = document.getNumberOfPages();
        if (handle != null) {
            handle.setPage(page, pageCount);
        }
        if (listener != null) {
            listener.onPageChanged(page, pageCount);
        }
    }

    /** Closes the document. */
    public void recycle() {
        try {
            // The document stays null until show has run, so recycle before loading closes
            // nothing. A close failure is only printed.
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
