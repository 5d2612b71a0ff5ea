/*
 * Converts a Word 97 .doc in its constructor. Apache POI reads the document's paragraphs, and each
 * becomes one trimmed, HTML-escaped paragraph. The page is written as UTF-8 next to the source,
 * and its file URL is stored.
 */
package com.syvavel.reader.poiReader;

import android.text.TextUtils;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Turns a Word 97 .doc into an HTML file beside it, one paragraph per &lt;p&gt;; returnPath is its URL. */
public class FR {

    /**
     * This field is set whether or not reading or writing succeeded.
     */
    public String returnPath;

    public FR(String path) {
        String htmlPath = path + ".html";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        try (InputStream in = new FileInputStream(path)) {
            Range range = new HWPFDocument(in).getRange();
            for (int i = 0; i < range.numParagraphs(); i++) {
                // stripFields removes field codes, and trim drops the paragraph mark and
                // surrounding spaces. An empty paragraph still yields an empty <p></p>.
                String text = Range.stripFields(range.getParagraph(i).text()).trim();
                html.append("<p>").append(TextUtils.htmlEncode(text)).append("</p>");
            }
        } catch (IOException e) {
            // On a read failure, the paragraphs gathered so far are kept, and the closing tags and
            // file write still happen.
            e.printStackTrace();
        }
        html.append("</body></html>");
        try (OutputStream out = new FileOutputStream(htmlPath)) {
            out.write(html.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        returnPath = "file://" + htmlPath;
    }
}
