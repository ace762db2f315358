/*
 * Reads the app's bundled splash and upgrade settings and its version numbers, and makes sure the
 * bundled web app is unpacked to local storage. getConfig parses an asset JSON file once and
 * caches it, and getConfigString and the key getters read from that cache, falling back to an
 * empty string. getWebAppUrl compares the app's versionCode with the number stored in
 * web/webapp_version.txt, and re-extracts web.zip when the app is newer or either file is missing.
 * A single shared instance from getInstance holds the cached config and the cached web version
 * code.
 */
package com.torrovia.upgradesplash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.torrovia.core.HybridApplication;
import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashUpgradeUtils {

    private static final String TAG = "SplashUpgradeUtils";

    private Context context;
    /**
     * Shared instance. The first getInstance call fixes its context, and later calls reuse it and
     * ignore the context they pass.
     */
    private static SplashUpgradeUtils splashUpgradeUtils;
    private JSONObject config;
    /**
     * Cached web version code. Zero means it was not read yet or could not be read, so
     * getCurrentWebVersionCode keeps retrying until it finds a nonzero value.
     */
    private int currentVersionCode;

    public SplashUpgradeUtils(Context context) {
        this.context = context;
    }

    public static SplashUpgradeUtils getInstance(Context context) {
        synchronized (SplashUpgradeUtils.class) {
            if (splashUpgradeUtils == null) {
                splashUpgradeUtils = new SplashUpgradeUtils(context);
            }
        }
        return splashUpgradeUtils;
    }

    public JSONObject getConfig() {
        if (this.config == null) {
            try {
                InputStream in = context.getAssets().open("splash/splash_upgrade.json");
                String json = EasyFile.readFileAsText(in);
                // Only text that starts with { and ends with } is parsed. Otherwise config stays
                // null, and the next call reads the asset again.
                if ((json != null) && json.startsWith("{") && json.endsWith("}")) {
                    this.config = new JSONObject(json);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        return this.config;
    }

    public String getWebAppUrl() {
        File indexFile = new File(EasyFile.fullFileName(this.context, "web/index.html"));

        File verFile = new File(EasyFile.fullFileName(this.context, "web/webapp_version.txt"));

        int webVerCode = getVersionCode();
        int currentWebVerCode = 0;

        if (verFile.exists()) {
            String verstr = EasyFile.readFileAsText(this.context, "web/webapp_version.txt");
            try {
                // An unreadable number leaves currentWebVerCode at 0, so any positive app
                // versionCode forces the extraction below.
                currentWebVerCode = Integer.parseInt(verstr.trim());
            } catch (Exception e) {
                Log.e(TAG, "parse version code error. " + e.getLocalizedMessage());
            }
        }

        // Example: with app versionCode 12 and webapp_version.txt holding 10, 12 > 10, so web.zip
        // is unpacked into the parent directory of web/index.html. Equal numbers skip the
        // extraction when both files exist.
        if ((!indexFile.exists()) || (!verFile.exists()) || (webVerCode > currentWebVerCode)) {
            try {
                InputStream in = this.context.getAssets().open("web.zip");
                ZipUtils.unZip(in, indexFile.getParent());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The file URI is returned even if extraction failed and index.html does not exist.
        return Uri.fromFile(indexFile).toString();
    }

    public String getConfigString(String name) {
        JSONObject cfg = getConfig();
        if ((cfg != null) && (cfg.has(name))) {
            try {
                return cfg.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A missing config, a missing key or a JSONException all yield an empty string.
        return "";
    }

    public String getAppId() {
        return getConfigString("appId");
    }

    public String getAppKey() {
        return getConfigString("appKey");
    }

    public String getUpgradeUrl() {
        String upgradeUrl;
        if (HybridApplication.DEBUG) {
            //如果是 DEBUG 模式更新地址使用 DEBUG 更新地址
            upgradeUrl = getConfigString("upgradeUrlDebug");
        } else {
            upgradeUrl = getConfigString("upgradeUrl");
        }
        return upgradeUrl;
    }

    public JSONObject getDefaultSplash() {
        JSONObject cfg = getConfig();
        if ((cfg != null) && (cfg.has("defaultSplash"))) {
            try {
                return cfg.getJSONObject("defaultSplash");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns null when the config is unavailable, the key is absent or its value is not a
        // JSON object.
        return null;
    }

    public int getCurrentWebVersionCode() {
        if (this.currentVersionCode == 0) {
            String version_file = "web/webapp_version.txt";
            EasyFile file = EasyFile.getInstance(this.context.getApplicationContext());
            if (file.isFileExists(version_file)) {
                String vcode = file.readTextFile(version_file);
                if (vcode != null) {
                    try {
                        this.currentVersionCode = Integer.parseInt(vcode.trim());
                    } catch (Exception e) {
                        Log.e(TAG, "parse version code error. " + e.getLocalizedMessage());
                    }
                }
            }
        }

        // Once the value is nonzero it is kept for this instance's lifetime, so later rewrites of
        // the version file are not picked up here.
        return this.currentVersionCode;
    }

    public int getVersionCode() {
        int versionCode = 0;

        PackageManager packageManager = this.context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            // versionCode stays 0 if the package lookup throws NameNotFoundException.
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public String getVersion() {
        String versionName = "";
        PackageManager packageManager = this.context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static int getWebAppVersionCode(Context context) {
        // Static shortcut through the shared instance, so it returns the same cached value as
        // getCurrentWebVersionCode.
        return getInstance(context).getCurrentWebVersionCode();
    }
}
