/*
 * Bridges a WebView page and native handlers. After each page load the bridge script is injected.
 * It defines window.WebViewJavascriptBridge, which sends messages as JSON through the
 * WVJBInterface object into receive. receive runs on the main thread and dispatches to the handler
 * registered for handlerName, or to messageHandler when the message has none. A response goes back
 * only if the page supplied a callbackId. Messages to the page go through dispatchMessage, which
 * calls _handleMessageFromNative with either {handlerName, data} or {responseId, responseData}.
 */
package com.torrovia.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面与原生之间的消息桥
 * 页面加载完成后注入 WebViewJavascriptBridge：send(data, callback) 交给 messageHandler，
 * callHandler(name, data, callback) 交给 registerHandler 注册的处理器，registerHandler(name, fn) 接收原生事件。
 */
public class WVJBWebViewClient extends WebViewClient {

    private static final String TAG = "WVJBWebViewClient";
    private static final String INTERFACE = "WVJBInterface";
    /**
     * The script returns at once if the bridge already exists, so injecting it again keeps the
     * existing callbacks and handlers. Page callbacks are stored under ids cb_0, cb_1 and so on
     * and removed when their response arrives. The WebViewJavascriptBridgeReady event lets page
     * code start once injection is done.
     */
    private static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var callbacks={},handlers={},uniqueId=0;"
            + "function send(message,callback){if(callback){var id='cb_'+(uniqueId++);callbacks[id]=callback;message.callbackId=id;}"
            + INTERFACE + ".send(JSON.stringify(message));}"
            + "window.WebViewJavascriptBridge={"
            + "send:function(data,callback){send({data:data},callback);},"
            + "callHandler:function(name,data,callback){send({handlerName:name,data:data},callback);},"
            + "registerHandler:function(name,handler){handlers[name]=handler;},"
            + "_handleMessageFromNative:function(message){"
            + "if(message.responseId){var callback=callbacks[message.responseId];delete callbacks[message.responseId];if(callback)callback(message.responseData);}"
            + "else if(handlers[message.handlerName]){handlers[message.handlerName](message.data);}}};"
            + "var event=document.createEvent('Events');event.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(event);})();";

    WebView webView;
    /**
     * Default handler for messages without handlerName, which are those from send().
     */
    protected WVJBHandler messageHandler;
    /**
     * Named handlers for callHandler messages; registering a name again replaces the earlier
     * handler.
     */
    private HashMap<String, WVJBHandler> messageHandlers = new HashMap<>();
    /**
     * All WebView work is posted here because JavascriptInterface calls arrive on a WebView
     * background thread, while evaluateJavascript must run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean logging = false;

    public WVJBWebViewClient(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // The page can only see methods marked @JavascriptInterface, and send is the one entry
        // point from script.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(String message) {
                receive(message);
            }
        }, INTERFACE);
    }

    public void enableLogging() {
        logging = true;
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /**
     * 调用页面 registerHandler 注册的处理器
     */
    public void callHandler(String handlerName, Object data) {
        // On the page the message goes to handlers[handlerName]; if nothing is registered under
        // that name it is dropped, and no response comes back.
        dispatchMessage("handlerName", handlerName, "data", data);
    }

    public void executeJavascript(final String script, final JavascriptCallback callback) {
        // Because the main looper runs posted work one item at a time, scripts are evaluated in
        // the order they were requested.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Whatever the script returns arrives as a JSON-encoded string.
                webView.evaluateJavascript(script, callback == null ? null : new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        callback.onReceiveValue(value);
                    }
                });
            }
        });
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Injected after every finished page so each navigation gets the bridge again; the guard
        // in the script prevents a second definition.
        executeJavascript(BRIDGE_SCRIPT, null);
    }

    /**
     * 发给页面的消息：{handlerName, data} 或 {responseId, responseData}
     */
    private void dispatchMessage(String idKey, String id, String dataKey, Object data) {
        JSONObject message = new JSONObject();
        try {
            message.put(idKey, id);
            message.put(dataKey, JSONObject.wrap(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log("SEND", message);
        // JSONObject.toString() yields a JavaScript object literal, so the message can be
        // concatenated straight into the call.
        executeJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }

    private void receive(final String messageJSON) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject message = new JSONObject(messageJSON);
                    log("RECEIVED", message);
                    // A null default leaves callbackId null when the page gave no callback, and
                    // that later suppresses the response.
                    final String callbackId = message.optString("callbackId", null);
                    // A message with handlerName only goes to the named handler; an unknown name
                    // is logged and not passed on to messageHandler.
                    WVJBHandler handler = message.has("handlerName")
                            ? messageHandlers.get(message.getString("handlerName")) : messageHandler;
                    if (handler == null) {
                        Log.e(TAG, "No handler for message: " + messageJSON);
                        return;
                    }
                    // The handler may answer later and from any thread, because dispatchMessage
                    // posts to the main thread in any case.
                    handler.request(message.opt("data"), new WVJBResponseCallback() {
                        @Override
                        public void callback(Object data) {
                            // A message sent without a callback gets no response, even when the
                            // handler answers.
                            if (callbackId == null) {
                                return;
                            }
                            dispatchMessage("responseId", callbackId, "responseData", data);
                        }
                    });
                } catch (JSONException e) {
                    // Malformed JSON is logged and dropped, and the page gets nothing back.
                    Log.e(TAG, "Bad message: " + messageJSON, e);
                }
            }
        });
    }

    private void log(String action, Object message) {
        if (logging) {
            Log.i(TAG, action + ": " + message);
        }
    }

    /**
     * Implemented by native handlers. The page deletes its callback after the first response, so
     * later answers reach the page but find no callback.
     */
    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface JavascriptCallback {
        void onReceiveValue(String value);
    }
}
