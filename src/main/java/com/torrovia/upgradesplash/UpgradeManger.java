/*
 * Asks a remote server whether new splash screens, a web app bundle or a native update are
 * available, and installs a downloaded web bundle after an MD5 check. The constructor reads appId
 * and the upgrade URL from SplashUpgradeUtils once. checkUpgrade sends app, device and screen
 * details as GET parameters and routes the JSON reply. Splash entries go to SplashManger, while
 * update decisions go back through an UpgradeListener, whose newVersionCallback can approve
 * downloadUpgrade. downloadUpgrade saves the zip, verifies its MD5 and unpacks it into web/.
 */
package com.torrovia.upgradesplash;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.HttpUtils;
import com.torrovia.core.utils.SecureUtils;
import com.torrovia.core.utils.UtilsHelper;
import com.torrovia.core.utils.ZipUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManger {

    private static final String TAG = "UpgradeManger";
    private Context context;
    private SplashUpgradeUtils utils;
    private String upgradeUrl;
    private String appId;
    private SplashManger splashManger;

    public UpgradeManger(Context context) {
        this.context = context;
        utils = SplashUpgradeUtils.getInstance(context);
        appId = utils.getAppId();
        // Resolved once here, so the DEBUG flag at construction time decides which URL this
        // instance uses.
        upgradeUrl = utils.getUpgradeUrl();
        splashManger = SplashManger.getInstance(context);
    }

    public void checkUpgrade(final UpgradeListener upgradeListener) {
        if (upgradeUrl == null) {
            Log.e(TAG, "未配置 UpgradeURL.");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("appId", appId);
        params.put("appKey", utils.getAppKey());
        // This value is cached by SplashUpgradeUtils, so the server sees the first nonzero version
        // read from web/webapp_version.txt.
        params.put("webAppVerCode", utils.getCurrentWebVersionCode());
        params.put("version", utils.getVersion());
        params.put("versionCode", utils.getVersionCode());

        UtilsHelper.UIDevice uiDevice = UtilsHelper.getDeviceInfo();
        params.put("name", uiDevice.getName());
        params.put("systemName", uiDevice.getSystemName());
        params.put("systemVersion", uiDevice.getSystemVersion());
        params.put("model", uiDevice.getModel());
        params.put("brand", uiDevice.getBrand());
        Point size = UtilsHelper.getScreenSize(context);
        params.put("screenWidth", size.x);
        params.put("screenHeight", size.y);

        params.put("uuid", UtilsHelper.getUUID(context));

        HttpUtils.getAjaxClient().get(upgradeUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Success requires HTTP 200, both the status and info keys, and a status of
                // integer 1 or boolean true. Anything else falls through to the no-update
                // callbacks at the end.
                if ((statusCode == 200) && (response != null)) {
                    try {
                        if ((response.has("status")) && (response.has("info"))) {
                            Object status = response.get("status");
                            if (((status instanceof Integer) && (status == (Integer) 1)) || ((status instanceof Boolean) && (status == (Boolean) true))) {
                                JSONObject info = response.getJSONObject("info");
                                if (info.has("splashs")) {
                                    JSONArray splashs = info.getJSONArray("splashs");

                                    // Splash data is saved and its images requested before, and
                                    // independently of, the upgrade branches below.
                                    splashManger.saveSplashInfo(splashs);
                                    splashManger.downloadSplashImages(splashs);
                                }

                                // Only one branch runs, and upgrade takes precedence over
                                // upgradeNative. Each branch returns early, which skips the
                                // no-update callbacks. If newVersionCallback(true) returns false,
                                // no further callback is made.
                                if (info.has("upgrade")) {
                                    if (upgradeListener != null) {
                                        if (upgradeListener.newVersionCallback(true)) {
                                            downloadUpgrade(info.getJSONObject("upgrade"), upgradeListener);
                                        }
                                    }
                                    return;
                                } else if (info.has("upgradeNative")) {
                                    if (upgradeListener != null) {
                                        upgradeListener.nativeUpgrade(info.getJSONObject("upgradeNative"));
                                    }
                                    return;
                                } else {
                                    if (upgradeListener != null) {
                                        upgradeListener.nativeUpgrade(null);
                                    }
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException, including one raised after splashes were saved or after
                        // newVersionCallback(true), continues to the no-update callbacks.
                        e.printStackTrace();
                    }
                }

                // 不更新
                if (upgradeListener != null) {
                    // The no-update path calls all three callbacks in this order, with false or
                    // null.
                    upgradeListener.newVersionCallback(false);
                    upgradeListener.checkUpgradeDownloadComplete(null);
                    upgradeListener.nativeUpgrade(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // 不更新
                if (upgradeListener != null) {
                    // The same no-update sequence runs for network and HTTP failures.
                    upgradeListener.newVersionCallback(false);
                    upgradeListener.checkUpgradeDownloadComplete(null);
                    upgradeListener.nativeUpgrade(null);
                }
            }
        });
    }

    public void downloadUpgrade(final JSONObject upgrade, final UpgradeListener upgradeListener) {
        // Expected shape is upgrade.file holding url and md5 strings. Without file or a context,
        // only a null completion is reported.
        if ((upgrade == null) || (!upgrade.has("file")) || (context == null)) {
            if (upgradeListener != null) {
                upgradeListener.checkUpgradeDownloadComplete(null);
            }
            return;
        }

        try {
            final JSONObject upgradeFile = upgrade.getJSONObject("file");
            final Uri uri = Uri.parse(upgradeFile.getString("url"));
            // Example: a url ending in /bundles/web_12.zip is saved as web_12.zip at the path
            // EasyFile.fullFileName builds.
            String path = EasyFile.fullFileName(context.getApplicationContext(), uri.getLastPathSegment());
            File f = new File(path);

            HttpUtils.download(uri.toString(), new FileAsyncHttpResponseHandler(f) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Log.e("download onFailure", file.getAbsolutePath());
                    if (upgradeListener != null) {
                        upgradeListener.checkUpgradeDownloadComplete(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Log.e("download onSuccess", file.getAbsolutePath());
                    try {
                        String md5 = upgradeFile.getString("md5");
                        String fileMD5 = SecureUtils.MD5(file);
                        // String.equals is case-sensitive, so the server's md5 must match the
                        // letter case that SecureUtils.MD5 produces.
                        if (fileMD5.equals(md5)) {
                            String webPath = EasyFile.getInstance(UpgradeManger.this.context.getApplicationContext()).fullFileName("web/");
                            // Unpacked into web/ under the path EasyFile builds; the returned
                            // entry list is only logged.
                            Object[] files = ZipUtils.unZip(file, webPath).toArray();
                            Log.i(TAG, "升级成功, " + Arrays.toString(files));

                            // 升级成功
                            if (upgradeListener != null) {
                                // The listener receives the original upgrade object on success,
                                // and null on each failure branch in this method.
                                upgradeListener.checkUpgradeDownloadComplete(upgrade);
                            }
                            return;
                        } else {
                            Log.e(TAG, "升级失败, MD5 校验失败");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "升级失败, " + e.getLocalizedMessage());
                    }

                    // 升级失败
                    if (upgradeListener != null) {
                        upgradeListener.checkUpgradeDownloadComplete(null);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            if (upgradeListener != null) {
                upgradeListener.checkUpgradeDownloadComplete(null);
            }
        }
    }

    public interface UpgradeListener {
        /**
         * The return value gates the download: true starts downloadUpgrade when the server offers
         * an upgrade. It is ignored when called with false.
         */
        boolean newVersionCallback(boolean newVersion);

        /**
         * Receives the upgrade JSONObject after a verified unpack, otherwise null.
         */
        void checkUpgradeDownloadComplete(Object upgrade);

        /**
         * Receives the upgradeNative JSONObject, or null on the no-update paths and when the
         * server sent neither upgrade key.
         */
        void nativeUpgrade(Object upgradeNative);
    }
}
