/*
 * Base class for bridge actions: init binds a subclass to one Activity and WebView, and call runs
 * its public (WRequest, WResponse) methods by name through reflection. callAction and callHandler
 * use the per-WebView managers, so one action can reach other actions or handlers.
 */
package com.torrovia.core.action;

import android.app.Activity;
import android.webkit.WebView;

import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.handler.Handler;
import com.torrovia.core.handler.HandlerManager;

import java.lang.reflect.Method;

public class Action {
	
	protected Activity activity;
	protected WebView webView;
	
	public void init(Activity activity, WebView webView){
		this.activity = activity;
		this.webView = webView;
	}
	
	/**
	 * Does nothing when no handler class matches the name; otherwise Run writes its result to the
	 * given response.
	 */
	public void callHandler(String handlerName, Object data, WResponse response) throws Exception{
		Handler handler = HandlerManager.getInstance(activity, webView).getHandlerInstance(handlerName);
		if(handler != null) {
			handler.Run(data, response);
		}
	}
	
	public void callAction(String action, Object object, WResponse.ResultCallback callback) throws Exception{
		WRequest request = new WRequest(object);
		WResponse response = new WResponse(callback, null);
		callAction(action, request, response);
	}
	
	/**
	 * For example, "user/login" calls login on the action "user", while "login" uses the same
	 * string as both action and method.
	 */
	public void callAction(String action, WRequest request, WResponse response) throws Exception{
		String method = action;
		
		// "action/method" selects a method on another action
		if(action.indexOf("/") > 0) {
			String[] tmp = action.split("/");
			action = tmp[0];
			method = tmp[1];
		}
		Action act = ActionManager.getInstance(activity, webView).getActionInstance(action);

		if(act != null) {
			act.call(method, request, response);
		}
	}
	
	/**
	 * Only a public method with exactly the parameters (WRequest, WResponse) is found; anything
	 * else makes getMethod throw.
	 */
	public void call(String name, WRequest request, WResponse response) throws Exception{
		Method method = this.getClass().getMethod(name, WRequest.class, WResponse.class);
		method.invoke(this, request, response);
	}
}
