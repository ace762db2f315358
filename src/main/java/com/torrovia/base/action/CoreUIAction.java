/*
 * Shows toasts, a progress indicator and dialogs on the host activity for page requests. One
 * progress indicator is created lazily and kept in a field, so showIndicator and hideIndicator act
 * on the same instance. The dialog methods answer only from a button press, so the page's callback
 * waits on the user.
 */
package com.torrovia.base.action;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.Action;
import com.torrovia.hybridcore.R;

public class CoreUIAction extends Action {

    /**
     * Created by the first showIndicator and reused afterwards; it stays null until then, which
     * hideIndicator tolerates.
     */
    SVProgressHUD hud;

    public void showToast(WRequest request, WResponse response) {
        Toast.makeText(activity, request.params.getString("message"), Toast.LENGTH_LONG).show();
        response.success("success");
    }

    public void showIndicator(WRequest request, WResponse response) {
        String text = request.params.getString("text", "请稍等...");
        if (hud == null) {
            hud = new SVProgressHUD(activity);
        }

        // An absent text key gets the default with an ellipsis, while an explicitly empty text
        // falls back to the same words without it.
        if (text.length() == 0) text = "请稍等";
        hud.setText(text);
        hud.showWithStatus(text);
    }

    public void hideIndicator(WRequest request, WResponse response) {
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
        // Answers success whether or not an indicator was showing.
        response.success("success");
    }

    /**
     * Title and button text fall back to app string resources; the single button answers close.
     */
    public void showAlert(WRequest request, final WResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(request.params.getString("title", activity.getString(R.string.app_name)))
                .setMessage(request.params.getString("message"))
                .setNegativeButton(request.params.getString("cancelText", activity.getString(R.string.close)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        response.success("close");
                    }
                });
        builder.show();
    }

    public void showConfirm(WRequest request, final WResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(request.params.getString("title", activity.getString(R.string.app_name)))
                .setMessage(request.params.getString("message"))
                .setNegativeButton(request.params.getString("cancelText", activity.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                    // Cancel answers error and OK answers success, so the page can branch on the
                    // outcome.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        response.error("cancel");
                        dialog.cancel();
                    }
                }).setPositiveButton(request.params.getString("okText", activity.getString(R.string.confirm)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        response.success("ok");
                    }
                });
        builder.show();
    }

}
