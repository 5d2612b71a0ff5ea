/*
 * Opens the text file whose path arrives in the intent and shows it in a TextView inside a
 * ScrollView, decoding it as UTF-8 or, when that fails, as GBK. With vertical page mode off, a
 * touch listener takes every touch, so the text moves only when a finger lifts: on the right half
 * it moves to the next page, on the left half to the previous one, each page starting at a whole
 * line. Layout passes, scroll changes and page turns all call checkEnd, which sends the ACTION
 * broadcast the first time the bottom of the text is in view.
 */
package com.syvavel.reader.TXTreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavel.reader.R;
import com.syvavel.reader.TXTreader.main.TxtConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows a text file: scrolling in vertical page mode, otherwise one page per tap (right half: next,
 * left half: previous). Broadcasts ACTION once the end of the text is shown.
 */
public class HwTxtPlayActivity extends Activity {

    public static final String ACTION = "com.syvavel.Reader.action2";
    private static final String PATH = "path";

    private ScrollView sv_txt;
    private TextView tv_txt;
    /**
     * Set once by checkEnd and never reset, so each activity instance sends at most one broadcast.
     */
    private boolean readOver = false;

    public static void loadTxtFile(Context context, String path) {
        Intent intent = new Intent(context, HwTxtPlayActivity.class);
        intent.putExtra(PATH, path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.txt_play_activity);
        sv_txt = findViewById(R.id.sv_txt);
        tv_txt = findViewById(R.id.tv_txt);
        try {
            // A read failure only prints the stack trace, and the activity stays open.
            tv_txt.setText(read(new File(getIntent().getStringExtra(PATH))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // In vertical page mode no listener is added, and the ScrollView drags and flings as
        // usual.
        if (!TxtConfig.isOnVerticalPageMode(this)) {
            sv_txt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The width uses integer division. With a width of 1080 the middle is 540,
                        // so lifting at x = 700 turns forward and lifting at x = 300 turns back.
                        turnPage(event.getX() > v.getWidth() / 2);
                    }
                    // Returning true for every event keeps the ScrollView from handling the touch
                    // itself, so in page mode it never drags.
                    return true;
                }
            });
        }
        ViewTreeObserver observer = sv_txt.getViewTreeObserver();
        // After layout, a text shorter than one screen already cannot scroll, so checkEnd here
        // reports it without any scroll.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkEnd();
            }
        });
        // This fires for finger scrolling in vertical mode and for the scrollTo calls in turnPage.
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                checkEnd();
            }
        });
    }

    /** UTF-8, or GBK when the bytes are not valid UTF-8. */
    private static String read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            // A fresh decoder reports malformed input by throwing CharacterCodingException rather
            // than substituting characters, and that exception is what selects GBK.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            // This String constructor replaces undecodable bytes instead of throwing, so this
            // branch always returns text.
            return new String(bytes, Charset.forName("GBK"));
        }
    }

    /** Next page starts at the line cut by the bottom edge; the previous one ends about where this one starts. */
    private void turnPage(boolean next) {
        Layout layout = tv_txt.getLayout();
        // The layout is null before the first layout pass, and a tap then does nothing.
        if (layout == null) {
            return;
        }
        // For the next page, y is the viewport's bottom edge. For the previous page, y is one
        // screen higher, clamped at 0. With scrollY 1000 and height 800, next gives y = 1800 and
        // previous gives y = 200.
        int y = next ? sv_txt.getScrollY() + sv_txt.getHeight() : Math.max(0, sv_txt.getScrollY() - sv_txt.getHeight());
        // Scrolling to the top of the line that contains y brings a line cut by the bottom edge to
        // the top in full. ScrollView.scrollTo clamps to the content, so the last page sits flush
        // with the bottom.
        sv_txt.scrollTo(0, layout.getLineTop(layout.getLineForVertical(y)));
        checkEnd();
    }

    private void checkEnd() {
        // canScrollVertically(1) returning false means nothing lies below the viewport. The layout
        // check stops this from firing before the text has been measured.
        if (!readOver && tv_txt.getLayout() != null && !sv_txt.canScrollVertically(1)) {
            readOver = true;
            sendBroadcast(new Intent(ACTION));
        }
    }
}
