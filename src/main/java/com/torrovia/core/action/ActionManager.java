/*
 * Finds and caches Action subclasses by name, one manager per WebView. A static map keyed by the
 * WebView's hashCode holds the managers. Each manager keeps its own list of packages to search and
 * its own cache, so an action is created and initialised once per WebView and then reused.
 * onDestroy removes the manager from the static map.
 */
package com.torrovia.core.action;

import android.app.Activity;
import android.webkit.WebView;

import com.torrovia.core.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class ActionManager {
	/**
	 * Shared by all WebViews; an entry stays here until onDestroy removes it.
	 */
	private static HashMap<Integer, ActionManager> _instances = new HashMap<Integer, ActionManager>();
	
	private HashMap<String, Action> _actionInstances = new HashMap<String, Action>();
	
	private ArrayList<String> actionPackages = new ArrayList<>();
	
	private WebView webView;
	private Activity activity;
	
	public ActionManager(Activity acti, WebView webView) {
		this.activity = acti;
		this.webView = webView;
		
		// The base action package is registered first, so it is searched before any package added
		// later.
		registerPackage("com.torrovia.base.action");
	}

	public static ActionManager getInstance(Activity acti, WebView webView){
		ActionManager actionManager = _instances.get(webView.hashCode());
        if (actionManager == null) {
        	actionManager = new ActionManager(acti, webView);
        	_instances.put(webView.hashCode(), actionManager);
        }
        return actionManager;
	}
	
	/**
	 * 获取类实例对象
	 * @param actionName
	 * @return
	 * @throws Exception
	 */
	public Action getActionInstance(String actionName) throws Exception 
	{
		// For example, "user" is looked up as a class named userAction in the registered packages.
		actionName = actionName.concat("Action");
		
		Action action = _actionInstances.get(actionName);
        if (action == null) {
        	Class actionClass = ClassUtils.findActionClass(actionName, actionPackages.toArray(new String[actionPackages.size()]));
        	if(actionClass != null) {
        		// A class that is found but is not an Action subclass leaves the result null and
        		// is not cached.
        		if(Action.class.isAssignableFrom(actionClass)) {
        			action = (Action) actionClass.newInstance();
        			// init runs before the instance is cached, so every cached action has its
        			// activity and webView set.
        			Method initMethod = actionClass.getMethod("init", Activity.class, WebView.class);
                	initMethod.invoke(action, activity, webView);
        			_actionInstances.put(actionName, action);
        		}
        	}
        }
        return action;
	}

	/**
	 * Unlike the array overload, this adds the name even if it is already present.
	 */
	public void registerPackage(String name) {
		actionPackages.add(name);
	}

	public void registerPackage(String[] names) {
		for(String name : names) {
			if(!actionPackages.contains(name)) {
				actionPackages.add(name);
			}
		}
	}

	public void unregisterPackage(String name) {
		if(actionPackages.contains(name)) {
			actionPackages.remove(name);
		}
	}

	public void onDestroy() {
		_instances.remove(webView.hashCode());
	}
}
