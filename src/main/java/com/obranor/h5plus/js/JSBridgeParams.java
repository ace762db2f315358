/*
 * Wraps one bridge request: a JSON object whose params object holds the arguments and whose
 * callback string names a page function. Handlers read arguments through the typed getters and
 * answer through callBack, which turns Java values into JavaScript literals and loads
 * callback(args) into the WebView via MainActivity.handler.
 */
package com.obranor.h5plus.js;

import android.content.Context;
import android.webkit.WebView;

import com.torrovia.obranor.company.MainActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeParams {

	private JSONObject params;
	private String callback;
	private WebView webView;
	private Context context;

	public JSBridgeParams(JSONObject jsonObj){

		// A missing or non-object params leaves params null, and every getter then dereferences
		// it, so handlers need a request that carried params.
		if(jsonObj.has("params")){
			try {
				this.params = jsonObj.getJSONObject("params");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(jsonObj.has("callback")){
			try {
				this.callback = jsonObj.getString("callback");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}


	public JSBridgeParams(JSONObject jsonObj,Context context,WebView webView) {
		this(jsonObj);
		this.webView = webView;
		this.context = context;
	}

	public void callBack(Object... params){
		evalFunction(this.callback, params);
	}


	/**
	 * The load is posted to MainActivity.handler and runs later on that handler's thread, not on
	 * the caller's.
	 */
	public void evaluateJavascript(final String script){
		MainActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + script.replace("\n", "\\n").replace("%", "%25") + ";");
			}
		});
	}

	/**
	 * Example: callback cb with arguments 1, null and "it's" gives cb(1,'it\'s'): null converts to
	 * null and is skipped, and the trailing comma is removed. A null or empty callback sends
	 * nothing.
	 */
	public void evalFunction(String callback,Object... params){
		if(callback == null || callback.length() == 0)return ;
		StringBuffer args = new StringBuffer();
		if(params != null){
			for(Object param:params){
				String temp = this.nativeVarToJs(param);
				if(temp != null && temp.length() > 0)
					args.append(temp).append(",");
			}
		}
		String arg = args.toString();
		if(arg.endsWith(","))
			arg = arg.substring(0,arg.length()-1);
		System.out.println(callback+"("+arg+")");

		String script = callback+"("+arg+")";
		evaluateJavascript(script);

	}

	public String nativeVarToJs(Object object){
		// Long, Short and other types fall through to null and are dropped by evalFunction; Date
		// becomes epoch milliseconds. Backslashes are escaped before quotes so the backslashes
		// added for quotes aren't doubled.
		if(object instanceof Integer || object instanceof Boolean || object instanceof Float || object instanceof Double || object instanceof JSONObject || object instanceof JSONArray){
			return object.toString();
		}else if(object instanceof String || object instanceof CharSequence){
			// escape so the value stays inside the JS string literal
			return "'"+object.toString().replace("\\", "\\\\").replace("'", "\\'")+"'";
		}else if(object instanceof Date){
			return String.valueOf(((Date)object).getTime());
		}
		return null;
	}


	public WebView getWebView(){
		return this.webView;
	}

	public Context getContext(){
		return this.context;
	}

	public String getCallback() {
		return callback;
	}

	public JSONObject getParams(){
		return this.params;
	}

	//get param from key
	public Object get(String key){
		try {
			if(params.has(key)){
				return params.get(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	//get param string from key
	public String getString(String key){
		try {
			if(params.has(key)){
				return params.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	//get param string from key ,default value if absent
	public String getString(String key,String defaultValue){
		try {
			if(params.has(key)){
				return params.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	//get param double from key ,default value if absent
	public double getDouble(String key,double defaultValue){
		try {
			if(params.has(key)){
				return params.getDouble(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	//get param float from key ,default value if absent
	public float getFloat(String key,float defaultValue){
		// Narrowed from the double reader, so the same default and absence rules apply.
		return (float)getDouble(key,defaultValue);
	}

	//get param int from key
	public int getInt(String key){
		try {
			if(params.has(key)){
				return params.getInt(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns 0 both when the key is absent and when the value can't be read as an int.
		return 0;
	}

	//get param long from key
	public long getLong(String key){
		try {
			if(params.has(key)){
				return params.getLong(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	//get  boolean
	public boolean getBoolean(String key){
		try {
			if(params.has(key)){
				// Unlike the other getters, a conversion failure here is swallowed without
				// printing and gives false.
				return params.getBoolean(key);
			}
		} catch (JSONException e) {
		}
		return false;
	}

	//get  jsonarray
	public JSONArray getJSONArray(String key){
		try {
			if(params.has(key)){
				return params.getJSONArray(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	//get  jsonobject
	public JSONObject getJSONObject(String key){
		try {
			if(params.has(key)){
				return params.getJSONObject(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
