/*
 * Drives ReaderModule.PDFReader against a local HttpServer that serves a generated three-page PDF,
 * a GBK text file and a .doc resource. Paths starting with "/cut" send half the bytes and then
 * break off. A PDF's activity is started at once, while text and Word files start theirs only
 * after downloading, so tests wait for the started intent before building the reader from it.
 * Tests pump the main looper while worker threads download, then check the reader's view and that
 * exactly one {"readover":true} reaches the callback.
 */
package com.syvavel.reader;

import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.syvavel.reader.TXTreader.ui.HwTxtPlayActivity;
import com.syvavel.reader.pdfviewer.PDFView;
import com.syvavel.reader.pdfviewer.scroll.DefaultScrollHandle;
import com.syvavel.reader.poiReader.FileReadActivity;
import com.syvavel.reader.poiReader.NewWebView;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReaderModuleTest {

    /**
     * The assertions expect downloaded and converted files here.
     */
    private static final File DIR = new File("/storage/emulated/0/Pictures/");
    /**
     * Repeated 200 times, this text is long enough to need many page turns.
     */
    private static final String NOTE = "第一行\n第二行\n";

    /**
     * Maps a request path to the bytes served for it. Paths not in the map get a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Collects every value the module passes to the callback.
     */
    private final List<Object> answers = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Activity host;
    private ReaderModule module;

    @Before
    public void setUp() throws Exception {
        // Removing leftovers keeps the existence checks and the "already downloaded" case specific
        // to each test.
        DIR.mkdirs();
        for (String name : new String[]{"three.pdf", "note.txt", "letter.doc", "letter.doc.html", "old.doc", "old.doc.html", "cut.pdf", "cut.txt", "cut.doc"}) {
            new File(DIR, name).delete();
        }
        served.put("/three.pdf", pdf(3));
        // The text test's prefix check passes only if the reader decodes these bytes as GBK.
        served.put("/note.txt", NOTE.repeat(200).getBytes(Charset.forName("GBK")));
        try (InputStream in = getClass().getResourceAsStream("/letter.doc")) {
            served.put("/letter.doc", in.readAllBytes());
        }
        // The cut paths carry the same bytes as the whole files, but only half of each is sent.
        served.put("/cut.pdf", served.get("/three.pdf"));
        served.put("/cut.txt", served.get("/note.txt"));
        served.put("/cut.doc", served.get("/letter.doc"));
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            boolean cut = exchange.getRequestURI().getPath().startsWith("/cut");
            // In HttpServer, a length of -1 means no body and 0 means chunked with an unknown
            // length. Cut responses therefore announce no size the client could check.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : cut ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            // A 1000-byte file on a cut path sends only its first 500 bytes.
            if (body != null) out.write(body, 0, cut ? body.length / 2 : body.length);
            if (cut) {
                // Flushing pushes the half body to the client before the handler fails.
                out.flush();
                throw new IOException("connection lost midway"); // the chunked body never ends
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The module's context is this activity, whose shadow records each activity it starts.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // With these permissions granted up front, downloads go ahead without a permission
        // request.
        shadowOf(host.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, INTERNET);
        module = new ReaderModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(host);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void pdfAnswersReadoverOnTheLastPageAndBackReturnsTheExtra() throws Exception {
        module.PDFReader(base + "three.pdf", answers::add);
        // The PDF reader starts before any download, so its intent is available straight away.
        PDFActivity reader = Robolectric.buildActivity(PDFActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        PDFView pdfView = reader.findViewById(R.id.pdfView);
        // The adapter appears only after the file has loaded and show has run on the main thread.
        waitFor(() -> pdfView.getAdapter() != null);
        assertEquals(3, pdfView.getAdapter().getCount());
        // "1/3" shows that the default page is the first one.
        assertEquals("1/3", handleOf(pdfView).getText().toString());
        // The loading dialog must be dismissed once the document is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertPageShown(pdfView, 0);

        // This jumps without animation, and idling lets the pager lay out the new page.
        pdfView.setCurrentItem(1, false);
        idle();
        assertEquals("2/3", handleOf(pdfView).getText().toString());
        assertPageShown(pdfView, 1);
        // No answer may come before the last page.
        assertTrue(answers.isEmpty());
        // This is a smooth scroll to the third and last page, and idling lets it finish.
        pdfView.setCurrentItem(2);
        idle();
        assertEquals("[{\"readover\":true}]", JSONObject.toJSONString(answers));

        reader.findViewById(R.id.back_btn).performClick();
        assertTrue(reader.isFinishing());
        Intent result = shadowOf(reader).getResultIntent();
        assertTrue(result.hasExtra("readover"));
        // Feeds the reader's result back to the module, which only has to accept it without
        // throwing.
        module.onActivityResult(ReaderModule.REQUEST_CODE, shadowOf(reader).getResultCode(), result);
    }

    @Test
    public void txtTurnsPagesUntilTheEndAndAnswersReadover() throws Exception {
        module.PDFReader(base + "note.txt", answers::add);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        HwTxtPlayActivity reader = Robolectric.buildActivity(HwTxtPlayActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        TextView text = reader.findViewById(R.id.tv_txt);
        assertTrue(text.getText().toString().startsWith(NOTE));
        ScrollView pages = reader.findViewById(R.id.sv_txt);
        assertTrue(answers.isEmpty());
        // The loop sends at most 500 page turns and stops as soon as an answer arrives.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            long now = SystemClock.uptimeMillis();
            // A lone ACTION_UP at width − 1 lies past the middle, so each event turns one page
            // forward.
            pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pages.getWidth() - 1, 1, 0));
            idle();
        }
        // Exactly one answer shows that the end was reported once despite the later taps.
        assertEquals("[{\"readover\":true}]", JSONObject.toJSONString(answers));
    }

    @Test
    public void wordShowsTheDocumentAndAnswersReadoverAtTheBottom() throws Exception {
        module.PDFReader(base + "letter.doc", answers::add);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        FileReadActivity reader = Robolectric.buildActivity(FileReadActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        NewWebView web = reader.findViewById(R.id.wv_view);
        // The loaded URL is the file URL of the .doc path plus ".html".
        assertEquals("file:///storage/emulated/0/Pictures/letter.doc.html", shadowOf(web).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(new File(DIR, "letter.doc.html").toPath()), StandardCharsets.UTF_8);
        // The escaped paragraph text must appear inside its own <p>.
        assertTrue(html, html.contains("<p>This letter has three short paragraphs.</p>"));

        // the user drags down and comes to rest at the bottom (the host's web view lays out no content)
        int bottom = (int) (web.getContentHeight() * web.getScale()) - web.getHeight();
        // Overshooting and then settling at the bottom produces a scroll change that ends exactly
        // at the last position.
        web.scrollTo(0, bottom + 100);
        web.scrollTo(0, bottom);
        idle();
        assertEquals("[{\"readover\":true}]", JSONObject.toJSONString(answers));
    }

    @Test
    public void aFileAlreadyDownloadedOpensWithoutTheServer() throws Exception {
        // The server has no "/old.doc", so opening it shows the local copy was used instead of a
        // download.
        Files.write(new File(DIR, "old.doc").toPath(), served.get("/letter.doc"));
        module.PDFReader(base + "old.doc", answers::add);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("/storage/emulated/0/Pictures/old.doc", intent.getStringExtra("filePath"));
    }

    @Test
    public void pdfDownloadWaitsForTheStorageAnswer() throws Exception {
        // With storage denied, the PDF activity still starts but must ask before writing.
        shadowOf(host.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        module.PDFReader(base + "three.pdf", answers::add);
        PDFActivity reader = Robolectric.buildActivity(PDFActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        Thread.sleep(500);
        idle();
        // Nothing may be written while the permission answer is pending.
        assertFalse(new File(DIR, "three.pdf").exists());
        shadowOf(host.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // This is the request the reader made, and the grant is answered with the same code and
        // permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
        reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED
        PDFView pdfView = reader.findViewById(R.id.pdfView);
        // Only after the grant does the download run and the pages appear.
        waitFor(() -> pdfView.getAdapter() != null);
        assertEquals(3, pdfView.getAdapter().getCount());
    }

    @Test
    public void aFailedDownloadOpensNothingAnswersNothingAndLeavesNoFile() throws Exception {
        // The gone paths get a 404, and the cut paths get a truncated body.
        for (String name : new String[]{"gone.txt", "gone.doc", "cut.txt", "cut.doc"}) {
            module.PDFReader(base + name, answers::add);
            // A fixed wait is used because nothing becomes true that waitFor could watch for.
            Thread.sleep(500);
            idle();
            assertFalse(name, ShadowDialog.getLatestDialog().isShowing());
            // A failed download must leave no partial file behind.
            assertFalse(name, new File(DIR, name).exists());
        }
        // Text and Word files start an activity only after a successful download, so none was
        // queued.
        assertNull(shadowOf(host).getNextStartedActivity());
        for (String name : new String[]{"gone.pdf", "cut.pdf"}) {
            module.PDFReader(base + name, answers::add);
            // A PDF's activity starts before its download, so each loop consumes one started
            // intent.
            PDFActivity reader = Robolectric.buildActivity(PDFActivity.class,
                    shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
            Thread.sleep(500);
            idle();
            // A null adapter means show never ran for the failed document.
            assertNull(((PDFView) reader.findViewById(R.id.pdfView)).getAdapter());
            assertFalse(name, ShadowDialog.getLatestDialog().isShowing());
            assertFalse(name, new File(DIR, name).exists());
        }
        assertTrue(answers.isEmpty());
        // each download's worker thread ends with it
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith("com.syvavel.reader.") && f.getMethodName().equals("run"))));
    }

    /**
     * Builds an in-memory PDF of the given number of default-size pages, each reading "Page i"
     * with i counting from 1.
     */
    private static byte[] pdf(int pages) throws Exception {
        // pdfbox-android needs its resources initialised before fonts and pages are used.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 24);
                    text.newLineAtOffset(72, 700);
                    text.showText("Page " + i);
                    text.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Returns the pager's DefaultScrollHandle child, or null when no handle was added.
     */
    private static DefaultScrollHandle handleOf(PDFView pdfView) {
        for (int i = 0; i < pdfView.getChildCount(); i++) {
            if (pdfView.getChildAt(i) instanceof DefaultScrollHandle) return (DefaultScrollHandle) pdfView.getChildAt(i);
        }
        return null;
    }

    /** The page's view fills the viewport, which pages scroll through one width each, and the next page lies to its right. */
    private static void assertPageShown(PDFView pdfView, int page) {
        int width = pdfView.getWidth();
        assertTrue(width > 0);
        // Page 1 in a 1080-pixel pager needs scrollX 1080.
        assertEquals(page * width, pdfView.getScrollX());
        List<Integer> lefts = new ArrayList<>();
        for (int i = 0; i < pdfView.getChildCount(); i++) {
            View child = pdfView.getChildAt(i);
            // Only children exactly as wide as the pager count as page views, and the handle is
            // skipped.
            if (!(child instanceof DefaultScrollHandle) && child.getWidth() == width) lefts.add(child.getLeft());
        }
        // For page 0, the lefts must include both 0 and the width.
        assertTrue(lefts.toString(), lefts.contains(page * width) && lefts.contains((page + 1) * width));
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms and runs the tasks that fall due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper while the worker threads download, up to 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop ends early once done is true. The final assertion fails the test if the time
        // runs out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
