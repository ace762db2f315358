package com.torrovia.upgradesplash;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashManger {

    private static final String TAG = "SplashManger";
    private static SplashManger splashManger;
    private Context context;

    private SplashManger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SplashManger getInstance(Context context) {
        synchronized (SplashManger.class) {
            if (splashManger == null) {
                splashManger = new SplashManger(context);
            }
        }
        return splashManger;
    }

    /**
     * 把服务器给的启动页列表存到 files/splash/splash.json
     */
    public void saveSplashInfo(JSONArray splashs) {
        File file = new File(EasyFile.fullFileName(context, "splash/splash.json"));
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(splashs.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "save splash info error. " + e.getLocalizedMessage());
        }
    }

    /**
     * 把每个启动页的 image 下载到 files/splash/
     */
    public void downloadSplashImages(JSONArray splashs) {
        for (int i = 0; i < splashs.length(); i++) {
            JSONObject splash = splashs.optJSONObject(i);
            String image = (splash != null) ? splash.optString("image") : "";
            if (image.length() == 0) {
                continue;
            }
            File file = new File(EasyFile.fullFileName(context, "splash/" + Uri.parse(image).getLastPathSegment()));
            file.getParentFile().mkdirs();
            HttpUtils.download(image, new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Log.e(TAG, "download splash image failed: " + file.getAbsolutePath());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Log.i(TAG, "download splash image: " + file.getAbsolutePath());
                }
            });
        }
    }
}
