/*
 * Plugin lifecycle hooks that print each stage to standard output; initialize also gets the
 * ActionManager for the host activity and web view and registers the com.torrovia.alipay.action
 * package with it.
 */
package com.torrovia.alipay;

import com.torrovia.core.Plugin;
import com.torrovia.core.action.ActionManager;

public class AlipayPlugin extends Plugin {

    @Override
    public void initialize() {
        System.out.println("AlipayPlugin initialize");

        ActionManager manager = ActionManager.getInstance(activity, webView);
        manager.registerPackage("com.torrovia.alipay.action");
    }

    @Override
    public void background() {
        System.out.println("AlipayPlugin background");
    }

    @Override
    public void foreground() {
        System.out.println("AlipayPlugin foreground");
    }

    @Override
    public void destroy() {
        System.out.println("AlipayPlugin destroy");
    }


}
