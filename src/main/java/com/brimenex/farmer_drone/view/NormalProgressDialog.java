/*
 * Keeps at most one ProgressDialog in a static field. Showing a dialog first dismisses the
 * previous one, and stopLoading dismisses it and clears the field.
 */
package com.brimenex.farmer_drone.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One modal loading dialog at a time.
 */
public class NormalProgressDialog {

    private static ProgressDialog dialog;

    public static void showLoading(Context context, String message, boolean cancelable) {
        // Dismissing first means a repeated call replaces the dialog instead of stacking one that
        // the field no longer reaches.
        stopLoading();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void stopLoading() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
