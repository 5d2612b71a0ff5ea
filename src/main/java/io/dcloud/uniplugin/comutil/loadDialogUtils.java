/*
 * createLoadingDialog shows a dialog holding only the given message and returns it. The dialog is
 * not cancelable, so the back key does not close it, and the caller must pass it to closeDialog.
 */
package io.dcloud.uniplugin.comutil;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 加载中对话框
 */
public class loadDialogUtils {

    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText(msg);
        text.setPadding(48, 48, 48, 48);
        dialog.setContentView(text);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        // A null or already hidden dialog is ignored, so closing twice does no harm.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
