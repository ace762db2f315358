/*
 * Wraps a WebView that, once init() is called, turns on scripting, storage, file, content and
 * location settings and binds a JSBridge to itself. The hosting activity must forward
 * onActivityResult here. A scan result either navigates to a scanned http(s) link or is written
 * into the current page as escaped text. A file-chooser result goes to whichever upload callback
 * was stored through the setters, and that callback is then cleared.
 */
package com.obranor.h5plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obranor.h5plus.js.JSBridge;

/**
 * 定制的浏览器
 */
public class MSWebView extends WebView {
    /**
     * Results arriving with this request code are treated as scans whose text sits in the "result"
     * extra.
     */
    private static final int QRCODE_REQUEST_CODE = 9009;
    /**
     * Public so the code that launches the file picker can use the same request code that
     * onActivityResult matches.
     */
    public static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Pending single-file upload callback; when both this and UploadMessageMut are set, a picker
     * result goes only to this one.
     */
    private ValueCallback<Uri> UploadMessage;
    private ValueCallback<Uri[]> UploadMessageMut;
    private JSBridge jsBridge;

    public MSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MSWebView(Context context) {
        super(context);
    }

    public MSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * No constructor calls this, so getJsBridge returns null until init has run.
     */
    public void init(){
        getContext();

        try {
            // Any exception thrown while applying settings is swallowed, so the bridge below is
            // still bound.
            WebSettings settings =  this.getSettings();
            /**
             * 启用JavaScript
             */
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            /**
             * File域访问
             */
            settings.setAllowFileAccess(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setDefaultTextEncodingName("utf-8");
            settings.setGeolocationEnabled(true);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                settings.setAllowContentAccess(true);
            }
            // The setter for file URLs reading other file URLs only exists from API 16, hence the
            // version check.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                settings.setAllowFileAccessFromFileURLs(true);
            }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                settings.setMediaPlaybackRequiresUserGesture(true);
            }
        }catch (Exception e){

        }
        // Kept so onActivityResult can run scripts through it and getJsBridge can hand it out.
        jsBridge = JSBridge.bindJSInterface(getContext(), this);
    }

    public JSBridge getJsBridge() {
        return jsBridge;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case QRCODE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String text = intent.getStringExtra("result");
                    // A scanned http or https link replaces the page; any other text, including a
                    // missing extra, is shown inside the current page instead.
                    if(text != null && (text.startsWith("http://") || text.startsWith("https://"))) {
                        loadUrl(text);
                    }else{
                        // escape the scanned text as HTML, then so it stays inside the JS string literal
                        String imgscript =  "var result = ('" + (text != null ? TextUtils.htmlEncode(text).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") : null) + "');"
                                + "document.writeln(result);";
                        // Adds a viewport meta tag so the written result is laid out at device
                        // width, with zoom limited to between 1.0 and 2.0.
                        String imgStr = "var meta = document.createElement('meta');meta.setAttribute(\"content\",\"width=device-width, minimum-scale=1.0, maximum-scale=2.0\");meta.setAttribute(\"name\",\"viewport\");document.head.appendChild(meta);";
                        // The viewport script runs first, then the result script. For example, a
                        // scan of <b>x</b> shows the visible text <b>x</b> because htmlEncode
                        // turned the brackets into entities. With no extra, the null operand is
                        // concatenated, so the word null is written.
                        jsBridge.evaluateJavascript(imgStr + imgscript);
                    }
                }
                break;
            case FILECHOOSER_RESULTCODE:
                // With no pending callback nothing is waiting for a file, so the result is
                // dropped.
                if (null == UploadMessage && null == UploadMessageMut) {
                    break;
                }
                // A cancelled picker, or one that returns no intent, yields null; this still goes
                // to the waiting callback so it is always answered.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (UploadMessage != null) {
                    UploadMessage.onReceiveValue(result);
                    // Cleared after one delivery so a later picker result cannot reach a callback
                    // that has already been answered.
                    UploadMessage = null;
                }else if(UploadMessageMut != null){
                    // The multi-file callback gets a one-element array when a file was picked and
                    // null on cancel; only the single Uri from getData is ever passed.
                    if(result != null) {
                        UploadMessageMut.onReceiveValue(new Uri[]{result});
                    }else{
                        UploadMessageMut.onReceiveValue(null);
                    }
                    UploadMessageMut = null;
                }
                break;
        }
    }

    public ValueCallback<Uri> getUploadMessage() {
        return UploadMessage;
    }

    public ValueCallback<Uri[]> getUploadMessageMut() {
        return UploadMessageMut;
    }

    /**
     * Must be set before the picker's result arrives; onActivityResult consumes it and then clears
     * it.
     */
    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        UploadMessage = uploadMessage;
    }

    public void setUploadMessageMut(ValueCallback<Uri[]> uploadMessageMut) {
        UploadMessageMut = uploadMessageMut;
    }
    public void setTitle(String title){
        // The cast throws ClassCastException when the view was created with a context that is not
        // an Activity.
        Activity activity = (Activity)getContext();
        activity.setTitle(title);
    }
}
