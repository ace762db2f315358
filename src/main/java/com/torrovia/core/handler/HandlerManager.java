/*
 * Finds and caches Handler subclasses by name for one WebView, in the same way ActionManager does
 * for actions. A static map keyed by the WebView's hashCode holds one manager per WebView. Each
 * manager searches its packages in registration order, creates a handler once, calls init on it
 * and reuses it afterwards.
 */
package com.torrovia.core.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.torrovia.core.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class HandlerManager 
{
	/**
	 * Shared by all WebViews; an entry is removed only by onDestroy.
	 */
	private static HashMap<Integer, HandlerManager> _instances = new HashMap<Integer, HandlerManager>();
	
	private Activity activity;
	private WebView webView;
	
	private HashMap<String, Handler> _handlerInstances = new HashMap<String, Handler>();
	
	private ArrayList<String> handlerPackages = new ArrayList<>();
	
	public HandlerManager(Activity acti, WebView webView) {
		this.activity = acti;
		this.webView = webView;
		
		// The core package is searched before the base package, so when both hold a class with the
		// same name, the core class wins.
		registerPackage("com.torrovia.core.handler");
		registerPackage("com.torrovia.base.handler");
	}
	
	public static HandlerManager getInstance(Activity acti, WebView webView){
		HandlerManager handlerManager = _instances.get(webView.hashCode());
        if (handlerManager == null) {
        	handlerManager = new HandlerManager(acti, webView);
        	_instances.put(webView.hashCode(), handlerManager);
        }
        return handlerManager;
	}
	
	@SuppressWarnings("unchecked")
	public Handler getHandlerInstance(String handlerName) throws Exception 
	{
		// For example, "Action" becomes "ActionHandler", which resolves to ActionHandler in the
		// core handler package.
		handlerName = handlerName.concat("Handler");
		
		Handler handler = _handlerInstances.get(handlerName);
        if (handler == null) {
        	Class handlerClass = ClassUtils.findActionClass(handlerName, handlerPackages.toArray(new String[handlerPackages.size()]));
        	if(handlerClass != null) {
        		// A class that exists but is not a Handler leaves the result null, and nothing is
        		// cached.
        		if(Handler.class.isAssignableFrom(handlerClass)) {
        			handler = (Handler) handlerClass.newInstance();
        			Method initMethod = handlerClass.getMethod("init", Activity.class, WebView.class);
        			initMethod.invoke(handler, activity, webView);
        			_handlerInstances.put(handlerName, handler);
        		}
        	}
        }
        return handler;
	}

	public void registerPackage(String name) {
		handlerPackages.add(name);
	}

	public void unregisterPackage(String name) {
		// ArrayList.remove drops only the first occurrence of the name.
		handlerPackages.remove(name);
	}

	public void onDestroy() {
		_instances.remove(webView.hashCode());
	}
}
