/*
 * Each showLoading builds a new dialog and keeps only that one; dismissDialog hides the dialog
 * kept last.
 */
package com.qualevel.taxi.driver.helper;

import android.app.ProgressDialog;
import android.content.Context;

/** A progress dialog over the screen while it waits for the server. */
public class Loading {

    private Context context;
    private ProgressDialog dialog;

    public Loading(Context context) {
        this.context = context;
    }

    public void showLoading(String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Not cancellable, so the back key cannot close it; only dismissDialog does.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismissDialog() {
        // The check makes this a no-op when nothing was shown or the dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
