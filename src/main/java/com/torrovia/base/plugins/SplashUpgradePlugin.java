/*
 * Shows the splash screen at startup and schedules an upgrade check 500 ms later through a Handler
 * message. A downloaded web package reloads the web view when it is on the local index page. A
 * native upgrade description is stored and then offered in a dialog when the splash completes. An
 * event-bus "checkUpgrade" posts another check, and destroy cancels pending checks, hides the
 * splash and unregisters.
 */
package com.torrovia.base.plugins;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.torrovia.core.Plugin;
import com.torrovia.core.WVJBWebViewClient;
import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.HttpUtils;
import com.torrovia.core.utils.UtilsHelper;
import com.torrovia.upgradesplash.SplashItem;
import com.torrovia.upgradesplash.SplashManger;
import com.torrovia.upgradesplash.SplashView;
import com.torrovia.upgradesplash.UpgradeManger;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 启动页和版本升级
 */
public class SplashUpgradePlugin extends Plugin
{
    /**
     * The message code that initialize, checkUpgrade and destroy use to schedule or cancel a
     * check.
     */
    private final int UPGRADE_CHECK_WHAT = 1;

    private SplashItem splashItem;
    private SplashManger splashManger;
    /**
     * Written by the upgrade listener and read in onCompleted; a result that arrives after the
     * splash has completed shows no dialog there.
     */
    private JSONObject nativeUpgrade;
    /**
     * A new UpgradeManger is built for each check message, and returning false leaves the message
     * to the Handler's default handling.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what) {
                case UPGRADE_CHECK_WHAT:
                    UpgradeManger manger = new UpgradeManger(activity);
                    manger.checkUpgrade(new UpgradeManger.UpgradeListener() {
                        @Override
                        public boolean newVersionCallback(boolean isForce)
                        {
                            return true;
                        }

                        @Override
                        public void checkUpgradeDownloadComplete(Object obj)
                        {
                            if (obj != null && splashManger != null) {
                                // Absolute path of the local web/index.html, used to tell whether
                                // the page shows the bundled entry page.
                                final String index = EasyFile.getInstance(activity.getApplicationContext()).fullFileName("web/index.html");

                                // Reloads directly when the web view is on the local index while
                                // the splash still shows with getTime() above 1.
                                if (webView.getUrl().contains(index) && splashManger.isShowing() && splashManger.getTime() > 1) {
                                    webView.reload();
                                } else {
                                    // Otherwise it reads the page's visible text and reloads only
                                    // when that text contains the index path.
                                    executeJavascript("document.body.innerText", new WVJBWebViewClient.JavascriptCallback() {
                                        @Override
                                        public void onReceiveValue(String s)
                                        {
                                            if (s.contains(index)) {
                                                webView.reload();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void nativeUpgrade(Object obj)
                        {
                            // Keeps only JSONObject results; instanceof is also false for null.
                            if (obj != null && obj instanceof JSONObject) {
                                nativeUpgrade = (JSONObject) obj;
                            }
                        }
                    });
                    break;
            }

            return false;
        }
    });

    @Override
    public void initialize()
    {
        splashManger = SplashManger.getInstance(webView);
        splashItem = splashManger.getSplashItem();
        splashManger.setSplashListener(new SplashView.SplashListener() {
            @Override
            public void onCompleted(SplashView splashView)
            {
                // Hides the splash before any dialog appears.
                splashManger.hide();

                if (nativeUpgrade != null) {

                    // These defaults stay for keys that are absent; a JSONException stops the
                    // remaining reads and leaves the later defaults in place.
                    boolean isForce = false;
                    String title = "更新提示",
                            updateButtonTitle = "升级",
                            cancelButtonTitle = "取消";

                    try {
                        // has() avoids an exception for a missing key, but a non-boolean "force"
                        // value still throws and skips the title and button reads.
                        if (nativeUpgrade.has("force") && nativeUpgrade.getBoolean("force")) {
                            isForce = true;
                        }

                        if (nativeUpgrade.has("title")) {
                            title = nativeUpgrade.getString("title");
                        }

                        if (nativeUpgrade.has("updateButton")) {
                            updateButtonTitle = nativeUpgrade.getString("updateButton");
                        }

                        if (nativeUpgrade.has("cancelButton")) {
                            cancelButtonTitle = nativeUpgrade.getString("cancelButton");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A final copy is needed to use the flag inside the button listeners.
                    final boolean finalIsForce = isForce;
                    try {
                        // "note" is required: if it is missing, getString throws and no dialog is
                        // shown. setCancelable(false) means the dialog closes only through a
                        // button.
                        new AlertDialog.Builder(activity).setTitle(title).setCancelable(false).setMessage(nativeUpgrade.getString("note"))
                                .setPositiveButton(updateButtonTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();

                                        try {
                                            String url = nativeUpgrade.getString("file");
                                            // Passes the inverse of the force flag to the download
                                            // helper.
                                            HttpUtils.downloadFileAndOpen(activity, url, !finalIsForce);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // 强制更新退出程序
                                        if (finalIsForce) {
                                            // For a forced upgrade, cancelling finishes the
                                            // activity and then ends the process.
                                            activity.finish();
                                            System.exit(0);
                                        }
                                    }
                                }).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onImageClick(SplashView splashView)
            {
                // Only a URL longer than 5 characters opens; otherwise the click leaves the splash
                // visible.
                String url = splashItem.getUrl();
                if (url != null && url.length() > 5) {
                    UtilsHelper.openUrlInWebView(activity, url);
                    splashManger.hide();
                }
            }

            @Override
            public void onTimeClick(SplashView splashView)
            {
                splashManger.hide();
            }
        });
        // Shown after the listener is set, so the callbacks are in place.
        splashManger.show(splashItem);

        // 延迟检查版本
        handler.sendEmptyMessageDelayed(UPGRADE_CHECK_WHAT, 500);

        // Registers for the tagged subscribers below; destroy undoes this.
        EventBus.getDefault().register(this);
    }

    @Override
    public void background()
    {

    }

    @Override
    public void foreground()
    {
    }

    @Override
    public void destroy()
    {
        // Removes a pending check so none fires after teardown.
        handler.removeMessages(UPGRADE_CHECK_WHAT);
        if (splashManger != null) {
            if (splashManger.isShowing()) {
                splashManger.hide();
            }
            // Clearing the field makes a later download-complete callback skip its reload logic.
            splashManger = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Subscribed to "call_ms_scheme" but does nothing with the URI.
     */
    @Subscriber(tag = "call_ms_scheme")
    public void callMsScheme(Uri data)
    {
    }

    /**
     * Each event posts another delayed message, so several events before the delay ends queue
     * several checks.
     */
    @Subscriber(tag = "checkUpgrade")
    public void checkUpgrade()
    {
        // 延迟检查版本
        handler.sendEmptyMessageDelayed(UPGRADE_CHECK_WHAT, 500);
    }
}
