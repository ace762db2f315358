package com.obranor.h5plus.js.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.igexin.sdk.PushManager;
import com.obranor.h5plus.js.JSBridgeParams;
import com.obranor.h5plus.js.JavaScriptBridgeInterface;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.torrovia.core.utils.UtilsHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultBridge extends JavaScriptBridgeInterface{

	public DefaultBridge(Context context, WebView webView) {
		super(context, webView);
	}

	public void stopStartActivity(final JSBridgeParams params){
		Class c = this.context.getClass();
		try {
			// Calls a public no-argument stopStartActivity on the context's own class; if that
			// class has none, the error is printed and nothing happens.
			Method m = c.getMethod("stopStartActivity");
			m.invoke(this.context);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public void hideLaunchView (JSBridgeParams params){
		if(webView != null){
			// Only a fully transparent view is made visible; any other alpha is left as is.
			if(webView.getAlpha() == 0){
				webView.setAlpha(1f);
			}
		}
	}

	public void setFullScreen(JSBridgeParams jsParams){
		Activity activity = ((Activity) context);

		// A missing bool key reads as false, so it clears both flags.
		if(jsParams.getBoolean("bool")){
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(attrs);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}else{
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().setAttributes(attrs);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		}
	}

	public void setTranStatusBar(JSBridgeParams jsParams){
		// Reports the status bar height in pixels to the callback.
		jsParams.callBack(UtilsHelper.getStatusBarHeightPixel(context));
	}

	public void setStatusBarStyle(JSBridgeParams params){

		System.out.println("color:"+params.getString("color","#dddddd"));
		SystemBarTintManager tintManager = new SystemBarTintManager(((Activity) context));
		tintManager.setStatusBarTintEnabled(true);
		// An unparseable color throws from parseColor; JSBridge.call catches it as an
		// InvocationTargetException and prints it.
		tintManager.setTintColor(Color.parseColor(params.getString("color","#dddddd")));

	}

	public void getGeTuiClientId (JSBridgeParams params){
		String cid = PushManager.getInstance().getClientid(context.getApplicationContext());
		Log.d("getui","clientId:"+cid);
		// If the client id is null it converts to nothing, so the page receives callback(1) alone.
		params.callBack(1,cid);
	}


}
