/*
 * Carries the result of one bridge request back to where it came from. It is built with either a
 * page callback or a native ResultCallback. execute sends {success, data} to the page callback, or
 * calls onSuccess or onError on the native one. dispatchEvent goes through the client instead and
 * works whichever callback was given.
 */
package com.torrovia.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回应页面（或原生调用者）：页面收到 {success, data}，凭 success 区分成功与失败
 */
public class WResponse {

    private WVJBWebViewClient.WVJBResponseCallback callback;
    private ResultCallback resultCallback;
    private WVJBWebViewClient client;

    public WResponse(WVJBWebViewClient.WVJBResponseCallback callback, WVJBWebViewClient client) {
        this.callback = callback;
        this.client = client;
    }

    public WResponse(ResultCallback resultCallback, WVJBWebViewClient client) {
        this.resultCallback = resultCallback;
        this.client = client;
    }

    public void success(Object data) {
        execute(true, data);
    }

    public void error(Object data) {
        execute(false, data);
    }

    public void execute(boolean success, Object data) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("success", success);
                // wrap turns maps, collections and arrays into JSON types before they are put.
                result.put("data", JSONObject.wrap(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The callback is called even if building the JSON failed, with whatever fields had
            // been set.
            callback.callback(result);
        }
        if (resultCallback != null) {
            if (success) {
                resultCallback.onSuccess(data);
            } else {
                resultCallback.onError(data);
            }
        }
    }

    /**
     * 向页面发送事件，页面用 WebViewJavascriptBridge.registerHandler(eventName, fn) 接收
     */
    public void dispatchEvent(String eventName, Object data) {
        if (client != null) {
            client.callHandler(eventName, data);
        }
    }

    /**
     * Both methods do nothing by default, so a caller overrides only the outcome it needs.
     */
    public static abstract class ResultCallback {
        public void onSuccess(Object data) {
        }

        public void onError(Object data) {
        }
    }
}
