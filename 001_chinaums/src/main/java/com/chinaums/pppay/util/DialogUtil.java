/*
 * Shows short toasts and one shared loading dialog kept in a static field. Only one progress
 * dialog from here is up at a time, and cancelLoading() closes whichever one is current.
 */
package com.chinaums.pppay.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class DialogUtil {
    private static ProgressDialog loadingDialog;

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示加载框；已在显示时只更新文字，不再叠加新的
     */
    public static void showLoading(Context context, String text, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setMessage(text);
            loadingDialog.setCancelable(cancelable);
            return;
        }
        // A dialog that was dismissed some other way is replaced here by a new one bound to the
        // given context.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(text);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    public static void cancelLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Clearing the field makes the next showLoading build a fresh dialog.
            loadingDialog = null;
        }
    }
}
