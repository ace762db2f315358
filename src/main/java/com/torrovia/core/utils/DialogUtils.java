/*
 * Builds a dialog with confirm and cancel buttons that report true or false to a ValueCallback;
 * showing the dialog is left to the caller.
 */
package com.torrovia.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.ValueCallback;

import com.torrovia.hybridcore.R;

public class DialogUtils {

    /**
     * 确认框，由调用者 show()；确认回调 true，取消回调 false
     */
    public static AlertDialog Confirm(Context context, String message, String title, final ValueCallback<Boolean> callback) {
        // Button labels come from string resources. No cancel listener is set, so dismissing with
        // back or an outside touch calls neither button listener and the callback gets no value.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onReceiveValue(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onReceiveValue(false);
                    }
                })
                .create();
    }
}
