/*
 * Web view client for the JS bridge. Its message handler reads handlerName from each JSON message,
 * looks the handler up in the per-activity HandlerManager, runs it on the thread that built the
 * client and replies through a WResponse. The constructor also applies WebView settings, including
 * a user agent suffix carrying the app version. shouldOverrideUrlLoading sends ms links to an
 * event bus, sms links to the SMS composer and tel links to UtilsHelper.openURI.
 */
package com.torrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.torrovia.core.handler.HandlerManager;
import com.torrovia.core.utils.UtilsHelper;

import java.io.File;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class MSWebViewClient extends WVJBWebViewClient {
    /**
     * Points at this instance so the anonymous classes below can pass it to WResponse; inside
     * them, this would mean the anonymous object.
     */
    MSWebViewClient client;
    /**
     * Bound to the looper of the thread that constructs the client; handler runs are posted to it.
     */
    private Handler osHandler = new Handler();

    public MSWebViewClient(final Activity activity, final WebView webView) {
        super(webView);
        client = this;
        messageHandler = new WVJBHandler() {
            @Override
            public void request(Object data,final WVJBResponseCallback callback) {
                if(data instanceof JSONObject){
                    try {
                        final JSONObject jsonData = (JSONObject)data;
                        // A missing handlerName throws, and the outer catch turns that into an
                        // error reply.
                        final String handlerName  = jsonData.getString("handlerName");
                        osHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    com.torrovia.core.handler.Handler handler =  HandlerManager.getInstance(activity,webView).getHandlerInstance(handlerName);
                                    // An unknown handler name gets no reply at all.
                                    if(handler != null){
                                        handler.Run(jsonData.get("data"),new WResponse(callback,client));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new WResponse(callback,client).error(e.getMessage());
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        new WResponse(callback,client).error(e.getMessage());
                    }
                }else {
                    // Non-JSON messages are only shown as a toast and are never answered.
                    Toast.makeText(webView.getContext(),"Android Native Received message from JS:" + data, Toast.LENGTH_LONG).show();
                }
            }
        };

        enableLogging();
        initSettings(webView);
    }

    public void initSettings(WebView webView){
        WebSettings webSettings =  webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        try {
            File file = webView.getContext().getApplicationContext().getDatabasePath("webview");
            // Creates the webview database folder under the app's database directory when it is
            // not already a directory; any failure is only logged.
            if (!file.isDirectory()) {
                file.mkdirs();
                System.out.println("mkdir paths:" + file.getAbsolutePath());
            }
            webSettings.setDatabasePath(file.getAbsolutePath());
        } catch (Exception ex) {
            System.err.println("paths:" + ex.getMessage());
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setGeolocationEnabled(true);

        // Strictly greater than GINGERBREAD_MR1, which means API 11 and up.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
            webSettings.setAllowContentAccess(true);
        }
        // From API 16, file pages may read other file URLs, while access to any origin from file
        // URLs stays off.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }


        // Content debugging applies to the whole process and is only turned on for debuggable
        // builds on API 19 and up.
        if(HybridApplication.DEBUG && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        /**
         * 根据SDK版本设置浏览器界面文字大小
         */
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){

            // Pins text to 100 percent; older versions use the NORMAL text size instead.
            webSettings.setTextZoom(100);
        }else{
            webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        }

        String userAgent = webSettings.getUserAgentString();
        PackageInfo packageInfo = UtilsHelper.getAppPackageInfo(webView.getContext());
        if(packageInfo != null){
            // For example, a stock agent string S becomes S MSNative followed by versionName. With
            // no package info the agent is left unchanged.
            userAgent += " MSNative "+packageInfo.versionName;
            webSettings.setUserAgentString(userAgent);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        boolean isCustom = false;
        switch (scheme){
            case "ms":
                isCustom = true;
                // The whole Uri is posted to the default EventBus under the call_ms_scheme tag for
                // any subscriber to handle.
                EventBus.getDefault().post(uri,"call_ms_scheme");
                break;
            case "sms":
                isCustom = true;
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + uri.getHost()));
                sendIntent.putExtra("sms_body", uri.getQueryParameter("body"));
                webView.getContext().startActivity(sendIntent);
                break;
            case "tel":
                isCustom = true;
                Uri telUri = Uri.parse(url.replace("://",":"));
                UtilsHelper.openURI(webView.getContext(),telUri);
                break;
            default:break;
        }
        if(!isCustom){
            return super.shouldOverrideUrlLoading(view,url);
        }else{
            // Returning true tells the WebView the URL was handled here and must not be loaded.
            return true;
        }
    }
}
