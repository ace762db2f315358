/*
 * Ties one activity and its WebView to a bridge web view client, a PluginManager and an
 * ActionManager, and the network-status event bus. init(), which bindJSInterface runs, installs
 * the client and a plain WebChromeClient and registers on the bus. Lifecycle calls are then
 * forwarded to the managers, and onDestroy must run to leave the bus. Native code listens for
 * named JS calls with addHandlerListener and pushes events to the page with dispatchEvent.
 */
package com.torrovia.core;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torrovia.core.action.ActionManager;
import com.torrovia.core.handler.HandlerManager;
import com.torrovia.core.utils.EventBusHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

public class JSBridge {

    private PluginManager pluginManager;
    private ActionManager actionManager;

    /**
     * Listeners per JS handler name. Each list is read at call time, so listeners added after the
     * first registration also receive calls.
     */
    private HashMap<String, ArrayList<EventHandler>> eventHandlers = new HashMap<>();
    private Activity activity;
    private WebView webView;
    private MSWebViewClient msWebViewClient;
    public JSBridge(Activity activity,WebView webView){
        this.activity =activity;
        this.webView = webView;
    }

    public JSBridge(Activity activity,WebView webView,MSWebViewClient webViewClient){
        this.activity =activity;
        this.webView = webView;
        this.msWebViewClient = webViewClient;
    }

    public static JSBridge bindJSInterface(Activity activity,WebView webView){
        JSBridge jsBridge =  new JSBridge(activity,webView);
        jsBridge.init();
        return jsBridge;
    }

    public static JSBridge bindJSInterface(Activity activity, WebView webView, MSWebViewClient webViewClient) {
        JSBridge jsBridge = new JSBridge(activity,webView,webViewClient);
        jsBridge.init();
        return jsBridge;
    }

    public void init(){
        // Only the two-argument path arrives here with no client; a supplied client is kept as it
        // is.
        if (msWebViewClient == null){
            msWebViewClient = new MSWebViewClient(activity,webView){
            };
        }
        webView.setWebViewClient(msWebViewClient);
        // Replaces any chrome client set earlier on this WebView.
        webView.setWebChromeClient(new WebChromeClient());

        this.actionManager = ActionManager.getInstance(this.activity,this.webView);
        // PluginManager is cached per activity hashCode, so a second bridge on the same activity
        // gets the first manager, still bound to the first client.
        this.pluginManager = PluginManager.getInstance(this.activity,this.msWebViewClient);
        // Registering on the bus makes the networkChanged subscriber below live; onDestroy removes
        // it.
        EventBusHelper.getNetworkStatusBus().register(this);
    }

    /**
     * 网络状况变化监听，通知JS监听器
     * @param map
     */
    @Subscriber(tag="networkChanged")
    public void networkChanged(HashMap<String,Object> map){
        dispatchEvent("networkChanged",map);
    }

    public void dispatchEvent(String eventName,Object data){
        // Before a client exists nothing is sent. The callback given to WResponse overrides
        // nothing; the event itself goes out through the client.
        if(this.msWebViewClient != null){
            WResponse response = new WResponse(new WResponse.ResultCallback() {
            },this.msWebViewClient);
            response.dispatchEvent(eventName,data);
        }
    }

    public void addHandlerListener(final String handlerName,EventHandler handlerCallback){

        if(this.msWebViewClient != null){
            ArrayList<EventHandler> eventHandlerList = eventHandlers.get(handlerName);
            // Only the first listener for a name registers a bridge handler with the client. For
            // example, adding A and then B for "scan" registers once, and a single JS call runs A
            // and then B, each with its own WResponse over the same callback.
            if(eventHandlerList == null){
               eventHandlerList = new ArrayList<>();
               eventHandlerList.add(handlerCallback);
               eventHandlers.put(handlerName, eventHandlerList);

                msWebViewClient.registerHandler(handlerName, new WVJBWebViewClient.WVJBHandler() {
                    @Override
                    public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
                        // Calls whose data is not a JSONObject are ignored and get no reply.
                        if(data instanceof JSONObject){
                            try {
                                ArrayList<EventHandler> arr =  eventHandlers.get(handlerName);
                                for (EventHandler eventHandler:arr) {
                                    eventHandler.handler(new WRequest(data),new WResponse(callback,msWebViewClient));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                new WResponse(callback,msWebViewClient).error(e.getMessage());
                            }
                        }
                    }
                });
            }else {
                eventHandlerList.add(handlerCallback);
            }
        }
    }

    public interface EventHandler{
        void handler(WRequest request, WResponse response);
    }

    public void loadPlugin(String pluginName){
        this.pluginManager.loadPlugin(pluginName);
    }

    /**
     * 注册方法包名
     * @param packageName
     */
    public void registerPluginPackage(String packageName){
        this.pluginManager.registerPackage(packageName);
    }

    /**
     * 注册方法包名
     * @param packageName
     */
    public void registerPluginPackage(String packageName[]){
        for (int i = 0; i < packageName.length; i++) {
            this.pluginManager.registerPackage(packageName[i]);
        }
    }

    public void unregisterPluginPackage(String packageName){
        this.pluginManager.unregisterPackage(packageName);
    }

    /**
     * 注册方法包名
     * @param packageName
     */
    public void registerActionPackage(String packageName){
        this.actionManager.registerPackage(packageName);
    }

    /**
     * 注册方法包名
     * @param packageName
     */
    public void registerActionPackages(String packageName[]){
        // The whole array goes to the manager's array overload in one call, unlike
        // registerPluginPackage above, which loops.
        this.actionManager.registerPackage(packageName);
    }

    public void unregisterActionPackage(String packageName){
        this.actionManager.unregisterPackage(packageName);
    }

    public void onResume(){
        this.pluginManager.onResume();
    }

    public void onPause(){
        this.pluginManager.onPause();
    }

    /**
     * Shuts down the plugins, the actions and the handler manager for this activity and WebView,
     * then leaves the network bus.
     */
    public void onDestroy() {
        this.pluginManager.onDestroy();
        this.actionManager.onDestroy();
        HandlerManager.getInstance(this.activity, this.webView).onDestroy();

        EventBusHelper.getNetworkStatusBus().unregister(this);
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        // The key code is only forwarded as a keyDown event; nothing here reports whether it was
        // handled.
        dispatchEvent("keyDown",keyCode);
    }

    public MSWebViewClient getMSWebViewClient() {
        return msWebViewClient;
    }
}
