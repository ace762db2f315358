/*
 * Connects Baidu Mobile Statistics to the plugin lifecycle: initialize binds its JavaScript
 * interface to the web view and client, with debug output following HybridApplication.DEBUG, and
 * destroy turns debug off.
 */
package com.torrovia.base.plugins;

import com.baidu.mobstat.StatService;
import com.torrovia.core.HybridApplication;
import com.torrovia.core.Plugin;

/**
 * 百度统计插件
 */
public class StatServicePlugin extends Plugin
{
    @Override
    public void initialize()
    {
        // Without a client, neither binding nor the debug setting happens.
        if (client != null) {
            StatService.bindJSInterface(activity, webView, client);
            StatService.setDebugOn(HybridApplication.DEBUG);
        }
    }

    @Override
    public void background()
    {

    }

    @Override
    public void foreground()
    {

    }

    @Override
    public void destroy()
    {
        StatService.setDebugOn(false);
    }
}
