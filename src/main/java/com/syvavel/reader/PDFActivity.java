/*
 * Shows a remote PDF whose URL and file name come from the launching intent. A background thread
 * downloads the file into a fixed folder under shared storage, or reuses the copy already there,
 * then loads the PDF view from that file with page-change callbacks. A handler bound to the main
 * thread closes the loading dialog when the thread reports success or failure. Reaching the last
 * page broadcasts the shared action and sets a read flag, which the back button returns as the
 * activity result.
 */
package com.syvavel.reader;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syvavel.reader.pdfviewer.PDFView;
import com.syvavel.reader.pdfviewer.listener.OnPageChangeListener;
import com.syvavel.reader.pdfviewer.scroll.DefaultScrollHandle;

import io.dcloud.uniplugin.comutil.loadDialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PDFActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, OnPageChangeListener {

    /**
     * Request code that onRequestPermissionsResult matches before starting the download.
     */
    private static final int PERMISSIONS_REQUEST = 0;
    private PDFView pdfView;
    private int defaultPage = 0;
    private String Url;
    private Uri uri;
    /**
     * Broadcast action that ReaderModule listens for; it is sent when the last page is shown.
     */
    public static final String action = "com.syvavel.Reader.action";
    private String fileName2;
    private String pdf_name = "test";
    private Dialog mDialog;

    private TextView tv_page;
    private ImageView back_btn;
    /**
     * True only while the last page is the current page; it is returned under the readover extra.
     */
    private boolean readornot = false;
    /**
     * Download thread, started at most once: either in onCreate when permissions are already held,
     * or after the permission answer.
     */
    private Thread loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdfactivitylayout);

        Url = getIntent().getStringExtra("PDFUrl");
        Log.e("Url++++++++", Url);
        pdf_name = getIntent().getStringExtra("PDFname");

        pdfView = findViewById(R.id.pdfView);
        tv_page = findViewById(R.id.tv_page);
        back_btn = findViewById(R.id.back_btn);
        mDialog = loadDialogUtils.createLoadingDialog(this, "文件加载中");

        if (!areRequiredPermissionsGranted()) {
            requestRequiredPermissions();
        }
        tv_page.setText(pdf_name);
        // The thread prepares a looper if it has none and runs the download. It quits the looper
        // before entering loop, so loop returns once pending messages are handled and the thread
        // ends.
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                download(Url, pdf_name);
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });
        // If permissions are missing, the thread stays NEW here and onRequestPermissionsResult
        // starts it instead.
        if (areRequiredPermissionsGranted()) {
            loader.start();
        }

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ReaderModule.onActivityResult looks for the readover extra to drop its receiver,
                // whatever the flag's value.
                Intent intent = new Intent();
                intent.putExtra("readover", readornot);
                setResult(ReaderModule.REQUEST_CODE, intent);
                finish();
            }
        });
    }


    /**
     * Runs on the loader thread. Each path ends by sending 1 (loaded) or 2 (failed) to mHandlerL,
     * and either message closes the dialog.
     */
    private void download(String Url, String PDFName) {
        try {
            // java.io.File drops the trailing slash, so this checks the same path the download
            // writes to; for the name a.pdf that is /storage/emulated/0/Pictures/a.pdf.
            fileName2 = "/storage/emulated/0/Pictures/" + PDFName + "/";
            if (!fileIsExists(fileName2)) {
                URL url = new URL(Url);
                URLConnection conn = url.openConnection();
                InputStream inStream = conn.getInputStream();

                String fileName = "/storage/emulated/0/Pictures/" + PDFName;
                File file = new File(fileName);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdir();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                int byteRead = 0;
                byte[] buffer = new byte[1024];
                // Both streams are closed when the block ends. The loop copies up to 1024 bytes
                // per read until read returns -1 at end of stream.
                try (inStream; FileOutputStream fs = new FileOutputStream(fileName)) {
                    while ((byteRead = inStream.read(buffer)) != -1) {

                        fs.write(buffer, 0, byteRead);

                    }

                    try {
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        System.out.println("错误的地址");
                    }

                    // The view reads the finished file through its file URI, opens at page 0 and
                    // reports page changes to onPageChanged.
                    pdfView.fromUri(uri)
                            .defaultPage(defaultPage)
                            .onPageChange(this)
                            .scrollHandle(new DefaultScrollHandle(this))
                            .load();
                    mHandlerL.sendEmptyMessage(1);
                } catch (FileNotFoundException e) {
                    System.out.println("文件不存在或者文件不可读或者文件是目录");
                    // Removing the partial file means the next open does not find a cached copy
                    // and downloads again.
                    file.delete();
                    mHandlerL.sendEmptyMessage(2);
                } catch (IOException e) {
                    System.out.println("读取过程存在异常");
                    file.delete();
                    mHandlerL.sendEmptyMessage(2);
                }
            } else {

                // Cached path: the existing file is loaded with no network access, and the title
                // is set on the UI thread.
                String fileName1 = "/storage/emulated/0/Pictures/" + PDFName + "/";
                File file1 = new File(fileName1);
                runOnUiThread(() -> tv_page.setText(PDFName));
                try {
                    uri = Uri.fromFile(file1);
                } catch (Exception e) {
                    System.out.println("错误的地址");
                }

                pdfView.fromUri(uri)
                        .defaultPage(defaultPage)
                        .onPageChange(this)
                        .scrollHandle(new DefaultScrollHandle(this))
                        .load();

                mHandlerL.sendEmptyMessage(1);
            }


        } catch (Exception e) {
            e.printStackTrace();
            mHandlerL.sendEmptyMessage(2);
        }

    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the activity
     * and closes the dialog there for both outcomes.
     */
    private Handler mHandlerL = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                loadDialogUtils.closeDialog(mDialog);
            }
            if (msg.what == 2) {
                loadDialogUtils.closeDialog(mDialog);
            }
        }
    };

    @Override
    public void onPageChanged(int page, int pageCount) {
        // page is zero-based. With pageCount 10, page 9 is the last, so 9 + 1 == 10 sends the
        // broadcast; moving back to page 8 clears readornot again.
        Log.e("1111111111111111111", page + "/" + pageCount);
        if ((page + 1) == pageCount) {
            Intent intent = new Intent(action);
            intent.putExtra("data", "1");
            sendBroadcast(intent);
            readornot = true;
        } else {
            readornot = false;
        }
    }


    /**
     * Returns true only when the path exists; an exception while checking counts as absent.
     */
    public boolean fileIsExists(String filePath) {
        try {

            File f = new File(filePath);
            if (!f.exists()) {

                return false;
            }
        } catch (Exception e) {

            return false;
        }

        return true;
    }


    private final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    private boolean areRequiredPermissionsGranted() {
        for (String perm : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestRequiredPermissions() {
        ActivityCompat.requestPermissions(this, requiredPermissions, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the download starts once the user has answered, granted or not
        if (requestCode == PERMISSIONS_REQUEST && loader.getState() == Thread.State.NEW) {
            // The NEW-state check stops a repeated callback from starting the thread twice, which
            // would throw IllegalThreadStateException.
            loader.start();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (pdfView != null) {
            pdfView.recycle();
        }
    }

}
