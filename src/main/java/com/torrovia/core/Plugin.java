/*
 * Base class for plugins. Subclasses implement the lifecycle hooks and receive the bridge client
 * through setWvjbWebViewClient, which they can use to run script in the page. Run is overridden to
 * do nothing.
 */
package com.torrovia.core;

import com.torrovia.core.handler.Handler;

/**
 * 插件：PluginManager 创建并初始化，随页面所在 Activity 进入后台、前台和销毁
 */
public abstract class Plugin extends Handler {

    protected WVJBWebViewClient client;

    public void setWvjbWebViewClient(WVJBWebViewClient client) {
        this.client = client;
    }

    public abstract void initialize();

    public abstract void background();

    public abstract void foreground();

    public abstract void destroy();

    @Override
    public void Run(Object data, WResponse response) {
    }

    public void executeJavascript(String script, WVJBWebViewClient.JavascriptCallback callback) {
        // client is only set by setWvjbWebViewClient, so that call has to come first.
        client.executeJavascript(script, callback);
    }
}
