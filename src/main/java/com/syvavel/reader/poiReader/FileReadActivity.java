/*
 * Shows a document in a zoomable web view and reports when the reader scrolls to its end. On
 * creation it reads the file path and display name from the launching intent's extras and shows
 * the name in the title text. It then builds an FR from the path and loads that object's
 * returnPath into the NewWebView. A scroll listener sends an app broadcast whenever the view
 * reports it is at the bottom. Missing storage or internet permissions are requested, but loading
 * does not wait for the answer.
 */
package com.syvavel.reader.poiReader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.syvavel.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.TableIterator;

public class FileReadActivity extends Activity {
    public String nameStr = null;
    public Range range = null;
    public HWPFDocument hwpf = null;
    public FileOutputStream output;
    public File myFile ;
    public NewWebView view;

    public TableIterator tableIterator;

    public String picturePath ;
    public String htmlPath;
    public int presentPicture = 0;
    public List pictures;

    public int screenWidth;


    StringBuffer lsb = new StringBuffer();

    FR fr = null;

    String pdf_name;

    TextView tv;
    private TextView tv_page;

    /**
     * Intent action of the broadcast sent on reaching the end of the page; receivers must filter
     * on this exact string.
     */
    public static final String action = "com.syvavel.Reader.action";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_view_activity);
        tv_page = this.findViewById(R.id.tv_page);
        view =this.findViewById(R.id.wv_view);
        WebSettings settings = view.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);   //设置比例
        settings.setSupportZoom(true);
        Display display = this.getWindowManager().getDefaultDisplay();
        // Display width in pixels less a 10-pixel margin, e.g. 1080 becomes 1070.
        screenWidth = display.getWidth()-10;
        // The request is asynchronous, so the steps below run before the user answers.
        if (!areRequiredPermissionsGranted()) {
            requestRequiredPermissions();
        }

        Bundle bundle = getIntent().getExtras();
        nameStr = bundle.getString("filePath");
        pdf_name = bundle.getString("PDFname");
        tv_page.setText(pdf_name);
        Log.e("name",pdf_name);
        fr = new FR(nameStr);


        view.loadUrl(fr.returnPath);

        view.setOnScrollChangeListener(new NewWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                //滚动中
            }

            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {
                //WebView滑动到底部
                Log.e("111111111","已经到达底端");
                // Runs on every scroll event that ends within a pixel of the bottom, so several
                // broadcasts can go out while the reader stays there; the data extra is always the
                // string 1.
                Intent intent = new Intent(action);
                intent.putExtra("data", "1");
                sendBroadcast(intent);

            }

            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {
                //WebView滑动到顶部
                Log.e("111111111","已经到达顶端");

            }
        });

    }


    private final String[] requiredPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    private static final int PERMISSIONS_REQUEST = 0;

    /**
     * True only when every entry of requiredPermissions is granted; it stops at the first one that
     * is not.
     */
    private boolean areRequiredPermissionsGranted() {
        for (String permission : requiredPermissions)
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    private void requestRequiredPermissions() {
        ActivityCompat.requestPermissions(this, requiredPermissions, PERMISSIONS_REQUEST);
    }







}
