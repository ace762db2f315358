package com.obranor.h5plus.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obranor.h5plus.js.bridge.DefaultBridge;
import com.obranor.h5plus.js.bridge.UserInterfaceBridge;
import com.obranor.h5plus.js.bridge.WidgetBridge;
import com.torrovia.obranor.company.utils.ObranorUrls;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {


	private WebView webView;
	private Context context;
	/**
	 * Optional client wrapped by the one bind installs; only page start, URL override and page
	 * finish are forwarded to it.
	 */
	private WebViewClient webViewClient;
	private WebViewClient newWebViewClient;
	private HashMap<String,JavaScriptBridgeInterface> interfaces;

	public final static String WIDGET_DOMAIN = "widget";
	public final static String DEFAULT_DOMAIN = "default";
	public final static String USERINTERFACE_DOMAIN = "userinterface";

	public JSBridge (Context context,WebView webView){
		this.context = context ;
		this.webView = webView;
		this.init();
	}

	public JSBridge(Context context,WebView webView ,WebViewClient webViewClient){
		this.context = context ;
		this.webView = webView;
		this.webViewClient = webViewClient;
		this.init();
	}


	public static JSBridge bindJSInterface(Context context,WebView webView){
		JSBridge jsBridge = new JSBridge(context,webView);
		jsBridge.bind();
		return jsBridge;
	}

	public static JSBridge bindJSInterface(Context context,WebView webView ,WebViewClient webViewClient){
		JSBridge jsBridge = new JSBridge(context,webView,webViewClient);
		jsBridge.bind();
		return jsBridge;
	}

	/**
	 * A domain already present, including the three built-in ones, is replaced.
	 */
	public void addDomainListener (final String domain , final JavaScriptBridgeInterface jsInterface){
		interfaces.put(domain,jsInterface);
	}

	/**
	 * 生成一个新的bridgeWebViewClient，重写shouldOverrideUrlLoading方法
	 * 可以通过ms://的url方式与js交互
	 * scheme: ms
	 * domain：来源读取
	 * function：url path解析
	 * params：url param解析
	 */
	private WebViewClient bind(){

		newWebViewClient = new WebViewClient(){

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon){
				Log.i("log", "onPageStarted");
				if(webViewClient != null){
					webViewClient.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// 得到url解析
				Uri uri = Uri.parse(url);
				Log.i("log", "NATIVE URL:"+url);
				//得到url scheme，若为ms，则表示需要调用java代码
				if (uri.getScheme().equals("ms")) {
					// 只有应用自己的页面（解压在应用文件目录中）可以调用java代码
					if (!isAppPage(view.getUrl())) {
						return true;
					}

					//得到domain
					String domain = uri.getHost();
					//得到需要执行的方法名
					String function = uri.getPath().substring(1);
					//得到参数，json格式
					JSONObject params = null;
					JSBridgeParams jsParams = null;

					try {
						params = new JSONObject(uri.getQuery());
						jsParams = new JSBridgeParams(params,context,webView);
					} catch (Exception e) {
						e.printStackTrace();
					}
					JSBridge.this.call(function, jsParams,domain);
				} else if (url.toLowerCase().startsWith("tel:")) {
					// The cast needs context to be an Activity; returning true keeps the WebView
					// from loading the tel: URL itself.
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(url));
					((Activity) context).startActivity(intent);
				}else{
					// Other URLs go to the wrapped client's decision if there is one; otherwise
					// this view loads them itself and reports them handled.
					if(webViewClient != null){
						return webViewClient.shouldOverrideUrlLoading(webView, url);
					}
					view.loadUrl(url);
				}
				return true;
			}


			@Override
			public void onPageFinished (WebView view, String url){
				// Publishes the view's pixel size and a ready flag to the page before the wrapped
				// client hears of the finished load.
				view.loadUrl(String.format("javascript:window.deviceWidth=%d;window.deviceHeight=%d;window.nativeReady=true;",webView.getWidth(),webView.getHeight()));
				if(webViewClient != null){
					webViewClient.onPageFinished(view, url);
				}
			}

		};
		this.webView.setWebViewClient(this.newWebViewClient);
		return newWebViewClient;
	}

	private boolean isAppPage(String url){
		// The trailing slash keeps a sibling folder that shares the same name prefix from
		// matching.
		String appFolder = Uri.fromFile(new File(ObranorUrls.getAppFilePath(context))) + "/";
		return url != null && url.startsWith(appFolder);
	}

	public void init(){
		interfaces = new HashMap<String,JavaScriptBridgeInterface>();
		interfaces.put(DEFAULT_DOMAIN,new DefaultBridge(this.context,this.webView));
		interfaces.put(WIDGET_DOMAIN,new WidgetBridge(this.context,this.webView));
		interfaces.put(USERINTERFACE_DOMAIN,new UserInterfaceBridge(this.context,this.webView));
	}

	public void call(String function,JSBridgeParams params){
		this.call(function, params, DEFAULT_DOMAIN);
	}

	public void call(String function,JSBridgeParams params,String domain){
		Log.i("Log", "call(String action, JSBridgeParams params, String domain)");
		JavaScriptBridgeInterface jsInterface = interfaces.get(domain);
		if(jsInterface != null){
			Class c = jsInterface.getClass();
			try {
				// getMethod finds only public methods taking exactly one JSBridgeParams; an
				// unknown domain is skipped silently, and a missing method or a failure inside it
				// is printed and swallowed, so the page gets no callback.
				Method m = c.getMethod(function, JSBridgeParams.class);
				m.invoke(jsInterface,params);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}


	public void evaluateJavascript(String script){
		// Newlines become a literal \n and % becomes %25 so the javascript: URL keeps the script
		// intact; this loads at once on the calling thread.
		webView.loadUrl("javascript:" + script.replace("\n", "\\n").replace("%", "%25") + ";");
	}

	public void evalFunction(String script,Object... params){
		JSONObject jsonObj = null;
		try {
			// Only the wrapper's evalFunction is used, and it takes script directly, so this JSON
			// just satisfies the constructor.
			jsonObj = new JSONObject("{\"callback\":\""+script+"\", \"params\":\"{}\"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new JSBridgeParams(jsonObj,this.context,this.webView).evalFunction(script,params);
	}

	public WebViewClient getNewWebViewClient() {
		return newWebViewClient;
	}
}
