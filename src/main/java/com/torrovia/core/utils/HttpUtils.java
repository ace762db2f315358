package com.torrovia.core.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

public class HttpUtils {

    private static AsyncHttpClient ajaxClient;

    public static AsyncHttpClient getAjaxClient() {
        synchronized (HttpUtils.class) {
            if (ajaxClient == null) {
                ajaxClient = new AsyncHttpClient();
            }
        }
        return ajaxClient;
    }

    /**
     * 下载 url 到 handler 的文件
     */
    public static void download(String url, FileAsyncHttpResponseHandler handler) {
        getAjaxClient().get(url, handler);
    }
}
