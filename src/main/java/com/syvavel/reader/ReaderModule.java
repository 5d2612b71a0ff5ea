/*
 * Lets uni-app script open a remote document by URL, choosing a viewer from the file extension.
 * PDFs go to PDFActivity, which downloads them itself. Txt and all other files are downloaded here
 * on a worker thread into the same Pictures folder, then opened in HwTxtPlayActivity or
 * FileReadActivity. Each branch registers one shared broadcast receiver for the chosen viewer's
 * action; the first broadcast answers the stored script callback with readover true and
 * unregisters the receiver. A result carrying readover from a viewer started with REQUEST_CODE
 * also unregisters it, so a viewer closed without broadcasting never answers the callback.
 */
package com.syvavel.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvavel.reader.TXTreader.main.TxtConfig;
import com.syvavel.reader.TXTreader.ui.HwTxtPlayActivity;
import com.syvavel.reader.poiReader.FileReadActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.comutil.loadDialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ReaderModule extends UniModule {

    /**
     * Loading dialog for the txt branch and the branch for other types; mHandlerL closes it.
     */
    private Dialog mDialog;
    String fileName;
    String TAG = "ReaderModule";
    /**
     * Request code for every viewer this module starts, and the value onActivityResult checks.
     */
    public static int REQUEST_CODE = 1000;
    private Uri uri;

    @UniJSMethod(uiThread = true)
    public void PDFReader(final String PDFUrl, UniJSCallback jsCallback) {

        // The name is the text after the last slash and the type is the text after the name's last
        // dot, so a/b/report.v2.pdf gives report.v2.pdf and pdf. A name without a dot yields the
        // whole name as its type. Matching is case-sensitive, so such names and an upper-case PDF
        // fall to the last branch.
        final String PDFname = PDFUrl.substring(PDFUrl.lastIndexOf("/") + 1);
        String fileType = PDFname.substring(PDFname.lastIndexOf(".") + 1);

        if (fileType.equals("pdf")) {
            Intent PDFIntent = new Intent(mUniSDKInstance.getContext(), PDFActivity.class);
            PDFIntent.putExtra("PDFUrl", PDFUrl);
            PDFIntent.putExtra("PDFname", PDFname);
            // The callback is stored before the viewer starts so the receiver can answer it later;
            // a second call replaces it.
            this.jsCallback = jsCallback;
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(PDFIntent, REQUEST_CODE);
            // The receiver is registered on the module's context for the action that PDFActivity
            // broadcasts when its last page is shown.
            IntentFilter intentFilter = new IntentFilter(PDFActivity.action);
            mUniSDKInstance.getContext().registerReceiver(broadcastReceiver, intentFilter);
        } else if (fileType.equals("txt")) {

            mDialog = loadDialogUtils.createLoadingDialog(mUniSDKInstance.getContext(), "文件加载中");

            // Looper.prepare gives the worker a looper, which Toast needs. Quitting before loop
            // lets loop return once queued messages are handled, which ends the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    downloadTXT(PDFUrl, PDFname);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }).start();
            this.jsCallback = jsCallback;
            IntentFilter intentFilter = new IntentFilter(HwTxtPlayActivity.ACTION);
            mUniSDKInstance.getContext().registerReceiver(broadcastReceiver, intentFilter);

        } else {

            mDialog = loadDialogUtils.createLoadingDialog(mUniSDKInstance.getContext(), "文件加载中");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    downloadWord(PDFUrl, PDFname);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }).start();
            this.jsCallback = jsCallback;
            IntentFilter intentFilter = new IntentFilter(FileReadActivity.action);
            mUniSDKInstance.getContext().registerReceiver(broadcastReceiver, intentFilter);
        }

    }

    /**
     * Set by PDFReader and read by the receiver; it holds only the latest caller.
     */
    private UniJSCallback jsCallback;

    /**
     * Every registered action gets the same reply, because the data does not depend on which
     * viewer sent it. Unregistering straight after means each registration answers once.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject data = new JSONObject();
            data.put("readover", true);
            jsCallback.invoke(data);
            onDestroy();
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered. This
     * happens when both the broadcast and the activity result arrive.
     */
    public void onDestroy() {
        try {
            mUniSDKInstance.getContext().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was already unregistered
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result from PDFActivity always carries readover, so the receiver is dropped whether or
        // not the last page was reached.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("readover")) {
            onDestroy();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Worker-thread download for txt files. Like downloadWord, it sends 1 or 2 to mHandlerL to
     * close the dialog; on success it also opens the text reader.
     */
    private void downloadTXT(String Url, String PDFName) {
        try {

            // The field gets a trailing slash, which java.io.File drops. Inside the download
            // branch, the local fileName below shadows this field.
            fileName = "/storage/emulated/0/Pictures/" + PDFName + "/";
            if (!fileIsExists(fileName)) {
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
                // Both streams close when the block ends; data is copied in 1024-byte chunks until
                // read returns -1.
                try (inStream; FileOutputStream fs = new FileOutputStream(fileName)) {
                    while ((byteRead = inStream.read(buffer)) != -1) {

                        fs.write(buffer, 0, byteRead);

                    }

                    try {
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        System.out.println("错误的地址");
                    }
                    mHandlerL.sendEmptyMessage(1);
                    // Saves the vertical page mode setting as false before each open.
                    TxtConfig.saveIsOnVerticalPageMode(mUniSDKInstance.getContext(), false);
                    // Existence is checked again before opening; if the file is missing, a short
                    // toast is shown using this worker thread's looper.
                    if (!TextUtils.isEmpty(fileName) && new File(fileName).exists()) {
                        HwTxtPlayActivity.loadTxtFile(mUniSDKInstance.getContext(), fileName);
                    } else {
                        Toast.makeText(mUniSDKInstance.getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                    }
                } catch (FileNotFoundException e) {
                    System.out.println("文件不存在或者文件不可读或者文件是目录");
                    // Deleting the partial file makes the next call download again instead of
                    // reusing a broken copy.
                    file.delete();
                    mHandlerL.sendEmptyMessage(2);
                } catch (IOException e) {
                    System.out.println("读取过程存在异常");
                    file.delete();
                    mHandlerL.sendEmptyMessage(2);
                }
            } else {

                String fileName1 = "/storage/emulated/0/Pictures/" + PDFName + "/";
                File file1 = new File(fileName1);
                try {
                    uri = Uri.fromFile(file1);
                } catch (Exception e) {
                    System.out.println("错误的地址");
                }

                mHandlerL.sendEmptyMessage(1);
                TxtConfig.saveIsOnVerticalPageMode(mUniSDKInstance.getContext(), false);
                if (!TextUtils.isEmpty(fileName1) && new File(fileName1).exists()) {
                    HwTxtPlayActivity.loadTxtFile(mUniSDKInstance.getContext(), fileName1);
                } else {
                    Toast.makeText(mUniSDKInstance.getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandlerL.sendEmptyMessage(2);
        }
    }

    /**
     * Same flow as downloadTXT for all other extensions, but the path has no trailing slash and
     * the file is handed to FileReadActivity.
     */
    private void downloadWord(String Url, String PDFName) {
        try {

            fileName = "/storage/emulated/0/Pictures/" + PDFName;
            if (!fileIsExists(fileName)) {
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
                try (inStream; FileOutputStream fs = new FileOutputStream(fileName)) {
                    while ((byteRead = inStream.read(buffer)) != -1) {

                        fs.write(buffer, 0, byteRead);

                    }

                    try {
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        System.out.println("错误的地址");
                    }
                    mHandlerL.sendEmptyMessage(1);

                    Intent mIntent = new Intent();
                    mIntent.setClass(mUniSDKInstance.getContext(), FileReadActivity.class);
                    Bundle bundle = new Bundle();
                    // The reader gets the local path and display name as extras and is started
                    // with REQUEST_CODE, so its result reaches onActivityResult.
                    bundle.putString("filePath", fileName);
                    bundle.putString("PDFname", PDFName);
                    mIntent.putExtras(bundle);
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(mIntent, REQUEST_CODE);
                } catch (FileNotFoundException e) {
                    System.out.println("文件不存在或者文件不可读或者文件是目录");
                    file.delete();
                    mHandlerL.sendEmptyMessage(2);
                } catch (IOException e) {
                    System.out.println("读取过程存在异常");
                    file.delete();
                    mHandlerL.sendEmptyMessage(2);
                }
            } else {

                // Cached file: it is opened straight away with no network access.
                String fileName1 = "/storage/emulated/0/Pictures/" + PDFName;
                File file1 = new File(fileName1);
                try {
                    uri = Uri.fromFile(file1);
                } catch (Exception e) {
                    System.out.println("错误的地址");
                }

                mHandlerL.sendEmptyMessage(1);
                Intent mIntent = new Intent();
                mIntent.setClass(mUniSDKInstance.getContext(), FileReadActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("filePath", fileName1);
                bundle.putString("PDFname", PDFName);
                mIntent.putExtras(bundle);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(mIntent, REQUEST_CODE);

            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandlerL.sendEmptyMessage(2);
        }
    }

    /**
     * Bound to the thread that constructs the module, so dialog closing runs there. what 1 marks
     * success and 2 marks failure; both close the same dialog.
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

    /**
     * True only when the path exists; an exception while checking counts as absent.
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
}
