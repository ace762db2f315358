/* Stand-in for Baidu statistics (com.baidu.mobstat.StatService): nothing is sent anywhere, each call
 * is only logged. */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class StatService {
    private static final String TAG = "StatService";

    public static void onPageStart(Context context, String page) {
        Log.d(TAG, "page start: " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.d(TAG, "page end: " + page);
    }

    /**
     * The web view and client stay untouched here; Baidu's call binds its script interface to
     * them.
     */
    public static void bindJSInterface(Context context, WebView webView, WebViewClient client) {
        Log.d(TAG, "bind web view");
    }

    public static void setDebugOn(boolean debugOn) {
        Log.d(TAG, "debug " + debugOn);
    }
}
