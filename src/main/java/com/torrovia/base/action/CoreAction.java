/*
 * Exposes device, theme, window, storage, push and HTTP operations to the web page as action
 * methods, each reading arguments from a WRequest's params and replying through its WResponse.
 * Most methods answer once with success or error. ajax instead answers at once with a tag and then
 * reports progress as dispatched events that carry that tag. The methods use the activity field
 * inherited from Action, and setTheme also uses webView. Lasting state lives outside the class, in
 * KVStorage, ThemeUtils, PushManager and the shared HTTP client.
 */
package com.torrovia.base.action;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.torrovia.activity.BaseActivity;
import com.torrovia.activity.WebActivity;
import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.Action;
import com.torrovia.core.utils.DensityUtil;
import com.torrovia.core.utils.HttpUtils;
import com.torrovia.core.utils.KVStorage;
import com.torrovia.core.utils.ThemeUtils;
import com.torrovia.core.utils.UtilsHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreAction extends Action {

    /**
     * Maps the four level strings to the matching Log priority under the HYBRID tag; any other
     * level string logs nothing.
     */
    public void logger(WRequest request, WResponse response) {
        String level = request.params.getString("level");
        String args = request.params.getString("args");
        String LOGGER_TAG = "HYBRID";
        switch (level) {
            case "INFO":
                Log.i(LOGGER_TAG, args.toString());
                break;
            case "WARNING":
                Log.w(LOGGER_TAG, args.toString());
                break;
            case "ERROR":
                Log.e(LOGGER_TAG, args.toString());
                break;
            case "DEBUG":
                Log.d(LOGGER_TAG, args.toString());
                break;
        }
    }

    /**
     * Flattens UtilsHelper's device snapshot, the UUID and the network info into one JSON object.
     * localizedModel repeats model and orientation is always 0. appVersion and appVersionCode
     * appear only when the package info lookup returns non-null.
     */
    public void getDeviceInfo(WRequest request, WResponse response) {
        UtilsHelper.UIDevice deviceInfo = UtilsHelper.getDeviceInfo();
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("brand",deviceInfo.getBrand());
        result.put("name",deviceInfo.getName());
        result.put("systemName",deviceInfo.getSystemName());
        result.put("systemVersion",deviceInfo.getSystemVersion());
        result.put("batteryLevel",deviceInfo.getBatteryLevel());
        result.put("batteryState",deviceInfo.getBatteryState());
        result.put("batteryMonitoringEnabled",deviceInfo.isBatteryMonitoringEnabled());
        result.put("uuid",UtilsHelper.getUUID(activity));
        result.put("model",deviceInfo.getModel());
        result.put("localizedModel",deviceInfo.getModel());
        result.put("orientation",0);
        // networkState and networkStatus copy the status and statusString entries of the same map
        // that getNetworkInfo returns whole to getNetworkStatus.
        HashMap<String, Object> networkInfo = UtilsHelper.getNetworkInfo(activity);
        result.put("networkState",networkInfo.get("status"));
        result.put("networkStatus",networkInfo.get("statusString"));

        PackageInfo packageInfo = UtilsHelper.getAppPackageInfo(activity);
        if (packageInfo != null) {
            result.put("appVersion", packageInfo.versionName);
            result.put("appVersionCode", packageInfo.versionCode);
        }

        response.success(new JSONObject(result));
    }

    public void getNetworkStatus(WRequest request, WResponse response) {
        // The network map is sent unchanged, so its keys reach the page as they are.
        HashMap<String, Object> result = UtilsHelper.getNetworkInfo(activity);
        response.success(new JSONObject(result));
    }

    /**
     * The colour goes straight to the status bar tint with no full-screen check. color must be a
     * string Color.parseColor accepts, such as #RRGGBB, or parseColor throws
     * IllegalArgumentException.
     */
    public void setStatusBarStyle(WRequest request, WResponse response) {
        String color = request.params.getString("color");
        SystemBarTintManager mTintManager = new SystemBarTintManager(activity);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setTintColor(Color.parseColor(color));
    }

    public void setTheme(WRequest request, WResponse response) {
        boolean lightStatusBar = request.params.getBoolean("lightStatusBar");
        String primaryColor = request.params.getString("primaryColor");
        String color = request.params.getString("color");

        //加此判断，防止全屏和特殊页面状态栏变色
        try {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            final View rootView = content.getChildAt(0);
            // The tint waits for the root view's next layout pass, when full-screen state can be
            // measured. The listener removes itself first so the tint runs once, using the API 16
            // method where available and the older deprecated name below that.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    if (!DensityUtil.isViewFullScreen(activity, webView)) {
                        //状态栏全局变色
                        SystemBarTintManager mTintManager = new SystemBarTintManager(activity);
                        mTintManager.setStatusBarTintEnabled(true);
                        mTintManager.setTintColor(Color.parseColor(primaryColor));
                    }
                }
            });
        } catch (Exception ex) {

        }

        // Unlike the deferred tint, these parses run right away, so a bad primaryColor or color
        // string throws here. primaryColor fills the first three ThemeUtils slots and color the
        // fourth.
        int primaryColorValue = Color.parseColor(primaryColor);
        int textColorValue = Color.parseColor(color);
        ThemeUtils.setAll(primaryColorValue, primaryColorValue, primaryColorValue, textColorValue, lightStatusBar);

        response.success("设置成功!");
    }

    /**
     * Only hosts that extend BaseActivity can toggle their header; other activities ignore the
     * request.
     */
    public void setNavigationBarHide(WRequest request, WResponse response) {
        boolean hidden = request.params.getBoolean("hide");
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            if (hidden) {
                baseActivity.hideHeader();
            } else {
                baseActivity.showHeader();
            }
        }
    }

    /**
     * Starts a new WebActivity with the given url as its url extra and answers success once the
     * activity is started, not once the page loads.
     */
    public void openWindow(WRequest request, WResponse response) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", request.params.getString("url"));
        activity.startActivity(intent);
        response.success("success");
    }

    /**
     * An activity whose class name contains MainActivity stays open, so the root screen can't be
     * closed from the page; every other host finishes.
     */
    public void closeWindow(WRequest request, WResponse response) {
        if (!activity.getClass().getName().contains("MainActivity")) {
            activity.finish();
        }
    }

    public void playVibrate(WRequest request, WResponse response) {
        Vibrator vm = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        // Durations are in milliseconds and alternate off and on, starting with off: 100 off, 0
        // on, 100 off, 200 on, 100 off, 200 on. That gives two 200 ms pulses over 700 ms, and a
        // repeat index of -1 plays the pattern once.
        long[] pattern = {100, 0, 100, 200, 100, 200};   // 停止 开启 停止 开启
        vm.vibrate(pattern, -1);
        response.success("success");
    }

    public void playSound(WRequest request, WResponse response) {
        response.success("success");
    }

    /**
     * Always answers with an error on this platform.
     */
    public void setIconBadge(WRequest request, WResponse response) {
        response.error("android does not support this operation.");
    }

    /**
     * Null or empty keys are rejected before storage; the value is stored as given, whatever type
     * the params hold for it.
     */
    public void setValue(WRequest request, WResponse response) {
        String key = (String) request.params.get("key");
        if (key == null || key.length() == 0) {
            response.error("key 不能为空");
        } else {
            KVStorage.getInstance(activity).setValue(key, request.params.get("value"));
            response.success("success");
        }
    }

    public void getValue(WRequest request, WResponse response) {
        String key = (String) request.params.get("key");
        if (key == null || key.length() == 0) {
            response.error("key 不能为空");
        } else {
            // Reads through the static KVStorage accessor rather than the activity-bound instance
            // setValue uses, and passes whatever it returns, null included, to success.
            Object value = KVStorage.getValueForKey(key);
            response.success(value);
        }
    }

    public void getGeTuiClientId(WRequest request, WResponse response) {
        // A null or empty client id from PushManager answers with an error instead of success.
        String clientId = PushManager.getInstance().getClientid(activity.getApplicationContext());
        Log.d("getui", "clientId:" + clientId);
        if (clientId != null && clientId.length() > 0) {
            response.success(clientId);
        } else {
            response.error("获取错误");
        }
    }

    public void setPushSwitch(WRequest request, WResponse response) {
        // pushOn defaults to true, so a request without it turns push on.
        boolean pushOn = request.params.getBoolean("pushOn", true);
        if (pushOn) {
            PushManager.getInstance().turnOnPush(activity);
        } else {
            PushManager.getInstance().turnOffPush(activity);
        }
        response.success("ok");
    }

    public void ajax(WRequest request, WResponse response) {
        // type and dataType default to get and json; data is optional and url is required.
        String type = request.params.getString("type", "get");
        String dataType = request.params.getString("dataType", "json");
        JSONObject data = request.params.getJSONObject("data");
        String url = request.params.getString("url");
        AsyncHttpClient httpClient = HttpUtils.getAjaxClient();
        // The tag joins the current time in milliseconds and a random double with no separator.
        // For example, time 1000 and 0.5 give ajax_tag_10000.5. The tag identifies this request in
        // every event below.
        final String tag = "ajax_tag_" + System.currentTimeMillis() + new Random().nextDouble();
        request.params.getBoolean("showMask", true);
        // Any url starting with http, https included, passes. A null url or any other scheme
        // answers with an error and sends no request.
        if (url == null || !url.startsWith("http")) {
            response.error("Wrong url!");
        } else {
            // dataType is treated as a file extension to pick the request's content type.
            String mimeType = UtilsHelper.getMimeTypeFromExtension(dataType);
            BasicHttpEntity httpEntity = new BasicHttpEntity();
            // The data object is sent as its JSON text for every method, GET and DELETE included;
            // without data the body is an empty stream.
            ByteArrayInputStream paramsIn = new ByteArrayInputStream((data != null ? data.toString() : "").getBytes());
            httpEntity.setContent(paramsIn);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(30);
            // Each callback forwards to the page as an event. The overloads cover text, object and
            // array bodies, so any response shape reaches ajax:success or ajax:error with its
            // status code and tag.
            JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    response.dispatchEvent("ajax:beforeSend", tag);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("data", responseString);
                    params.put("statusCode", statusCode);
                    params.put("tag", tag);
                    response.dispatchEvent("ajax:success", new JSONObject(params));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("data", responseBody);
                    params.put("statusCode", statusCode);
                    params.put("tag", tag);
                    response.dispatchEvent("ajax:success", new JSONObject(params));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("data", responseBody);
                    params.put("statusCode", statusCode);
                    params.put("tag", tag);
                    response.dispatchEvent("ajax:success", new JSONObject(params));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("data", responseString);
                    params.put("statusCode", statusCode);
                    // error carries the throwable's localized message alongside the raw body text.
                    params.put("error", throwable.getLocalizedMessage());
                    params.put("tag", tag);
                    response.dispatchEvent("ajax:error", new JSONObject(params));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("data", errorResponse);
                    params.put("statusCode", statusCode);
                    params.put("error", throwable.getLocalizedMessage());
                    params.put("tag", tag);
                    response.dispatchEvent("ajax:error", new JSONObject(params));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("data", errorResponse);
                    params.put("statusCode", statusCode);
                    params.put("error", throwable.getLocalizedMessage());
                    params.put("tag", tag);
                    response.dispatchEvent("ajax:error", new JSONObject(params));
                }

                // ajax:complete follows both success and failure, so the page can clear
                // per-request state keyed by tag here.
                @Override
                public void onFinish() {
                    super.onFinish();
                    response.dispatchEvent("ajax:complete", tag);
                }

            };
            RequestHandle handle;
            // type is matched case-insensitively; anything other than post, delete or put, such as
            // patch, is sent as GET.
            switch (type.toLowerCase()) {
                case "post":
                    handle = httpClient.post(activity, url, httpEntity, mimeType, jsonHttpResponseHandler);
                    break;
                case "delete":
                    handle = httpClient.delete(activity, url, httpEntity, mimeType, jsonHttpResponseHandler);
                    break;
                case "put":
                    handle = httpClient.put(activity, url, httpEntity, mimeType, jsonHttpResponseHandler);
                    break;
                default:
                    handle = httpClient.get(activity, url, httpEntity, mimeType, jsonHttpResponseHandler);
            }
            // Ties the library's request handle to the same tag the page receives.
            handle.setTag(tag);

            // success answers right away with the tag, before any network result; the page matches
            // later events to this call by that tag.
            response.success(tag);
        }
    }
}
