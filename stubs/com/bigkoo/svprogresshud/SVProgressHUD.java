/* Stand-in for SVProgressHUD (com.bigkoo.svprogresshud): a small dialog, built in code, with a spinner and the status text. */
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {

    /** None: the screen under the HUD still takes touches and keys. */
    public enum SVProgressHUDMaskType {
        /**
         * Only None exists here; the library also has mask types such as Clear, Black and
         * Gradient.
         */
        None
    }

    private final Dialog dialog;
    private final TextView statusView;

    public SVProgressHUD(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 32, 48, 32);
        layout.addView(new ProgressBar(context));
        statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER);
        layout.addView(statusView);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
    }

    public void setText(String text) {
        statusView.setText(text);
    }

    public void showWithStatus(String status) {
        setText(status);
        show();
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        if (maskType == SVProgressHUDMaskType.None) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        showWithStatus(status);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
