/*
 * Runs a JSON request of the form {"action", "method", optional "params"} against a method on an
 * Action found through the per-WebView ActionManager. The params are passed wrapped in a WRequest.
 * Each failure ends with an error on the same response.
 */
package com.torrovia.core.handler;

import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.Action;
import com.torrovia.core.action.ActionManager;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class ActionHandler extends Handler{

	@Override
	public void Run(Object data, WResponse response) {
		if (data instanceof JSONObject) {
			JSONObject jsonData = (JSONObject) data;
			
			String action = null;
			String method = null;
			try {
				if(jsonData.has("action")) {
					action = jsonData.getString("action");
				}
				if(jsonData.has("method")) {
					method = jsonData.getString("method");
				}
				
				// Both keys are required; if either is missing, the request fails before any class
				// lookup.
				if(action == null || method == null) {
					response.error("调用失败");
					return;
				}
				Action bridgeAction = ActionManager.getInstance(activity, webView).getActionInstance(action);
				if(bridgeAction != null) {
					Method m = bridgeAction.getClass()
							.getMethod(method, WRequest.class, WResponse.class);
					Object o = null;
					if (jsonData.has("params")) {
						o = jsonData.get("params");
					}
					m.invoke(bridgeAction, new WRequest(o), response);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.error("调用失败 " + e.getLocalizedMessage());
				return;
			}
		}
		// Reached when data is not a JSONObject or when no action matches the name.
		response.error("调用失败");
	}
}
