/*
 * Base for the handler classes JSBridge invokes by reflection, giving each the page's Context and
 * WebView.
 */
package com.obranor.h5plus.js;

import android.content.Context;
import android.webkit.WebView;

public abstract class JavaScriptBridgeInterface {

	protected Context context;
	protected WebView webView;

	public JavaScriptBridgeInterface(Context context,WebView webView){
		this.context = context;
		this.webView = webView;
	}

}
