/* Stand-in for ShareSDK's one-key share sheet (cn.sharesdk.onekeyshare.OnekeyShare): show() lists the
 * platforms not hidden in a dialog with the title and text; for the one chosen it builds the
 * ShareParams, runs the customize callback on them, then reports onError with action 9 (share) to
 * the callback, as there is no account on this machine. */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class OnekeyShare {
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private final HashSet<String> hidden = new HashSet<String>();
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    // No client app signs in here (SSO), and the sheet is always a dialog: nothing to switch.
    public void disableSSOWhenAuthorize() {
    }

    public void setDialogMode() {
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void show(Context context) {
        final ArrayList<Platform> shown = new ArrayList<Platform>();
        for (Platform platform : ShareSDK.getPlatformList()) {
            if (!hidden.contains(platform.getName())) {
                shown.add(platform);
            }
        }
        String[] names = new String[shown.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = shown.get(i).getName();
        }
        TextView text = new TextView(context);
        text.setText((String) params.get("text"));
        new AlertDialog.Builder(context)
                .setTitle((String) params.get("title"))
                .setView(text)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        share(shown.get(which));
                    }
                }).show();
    }

    private void share(Platform platform) {
        Platform.ShareParams shareParams = new Platform.ShareParams(new HashMap<String, Object>(params));
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, shareParams);
        }
        if (callback != null) {
            callback.onError(platform, 9, new Throwable("no " + platform.getName() + " account on this machine"));
        }
    }
}
