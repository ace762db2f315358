/*
 * Base class for handlers created by HandlerManager: init binds the Activity and WebView, Run
 * takes request data and a response, and call invokes subclass methods by name.
 */
package com.torrovia.core.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.torrovia.core.WResponse;

import java.lang.reflect.Method;

public abstract class Handler {
	protected Activity activity;
	protected WebView webView;
	
	public void init(Activity activity, WebView webView){
		this.activity = activity;
		this.webView = webView;
	}
	
	public abstract void Run(Object data, WResponse response);

	/**
	 * Parameter types come from the runtime classes of the arguments, so declared types must match
	 * exactly; a null argument throws here.
	 */
	public void call(String name, Object... params) throws Exception{
		Class ptype[] = new Class[params.length];
		for (int i = 0; i < params.length; i++) {
			ptype[i] = params[i].getClass();
		}
		Method method = this.getClass().getMethod(name, ptype);
		method.invoke(this, params);
	}
	
	public void call(String name, Object data, WResponse response) throws Exception{
		Method method = this.getClass().getMethod(name, Object.class, WResponse.class);
		method.invoke(this, data, response);
	}
}
