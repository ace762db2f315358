/*
 * Keeps one plugin registry per activity, keyed by the activity's hashCode. A plugin name gets the
 * suffix Plugin and is looked up in the registered packages. The class found is instantiated,
 * given the activity, WebView and client, initialized and cached. The cached plugins then receive
 * foreground, background and destroy calls as the activity resumes, pauses and is destroyed.
 */
package com.torrovia.core;

import android.app.Activity;
import android.webkit.WebView;

import com.torrovia.core.handler.Handler;
import com.torrovia.core.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 管理所有插件
 */
public class PluginManager {
    private WebView webView;
    private Activity activity;
    private WVJBWebViewClient wvjbWebViewClient;
    /**
     * Static, so each manager and its activity stay referenced until onDestroy removes the entry;
     * activities with equal hashCodes share one manager.
     */
    private static HashMap<Integer,PluginManager> _instances = new HashMap<>();
    private HashMap<String,Plugin> _pluginInstances = new HashMap<>();
    private ArrayList<String> pluginPackages = new ArrayList<>();


    public PluginManager(Activity activity,WVJBWebViewClient wvjbWebViewClient) {
        this.activity = activity;
        this.webView = wvjbWebViewClient.webView;
        this.wvjbWebViewClient = wvjbWebViewClient;

        // The base plugin package is always first in the list passed to the class search.
        registerPackage("com.torrovia.base.plugins");
    }

    public static PluginManager getInstance(Activity activity,WVJBWebViewClient wvjbWebViewClient){
        Integer key = activity.hashCode();
        PluginManager instance = null;
        // For an existing key the client argument is ignored and the first manager is returned.
        if(! _instances.containsKey(key)){
            instance = new PluginManager(activity,wvjbWebViewClient);
            _instances.put(key,instance);
        }else {
            instance = _instances.get(key);
        }
        return instance;
    }

    public Plugin getPluginInstance(String pluginName) throws Exception {
        // For example, Scan becomes ScanPlugin, which is both the class name searched for and the
        // cache key.
        pluginName += "Plugin";
        Plugin instance = _pluginInstances.get(pluginName);
        if(instance == null) {
            Class<?> handlerClass = ClassUtils.findActionClass(pluginName,pluginPackages.toArray(new String[pluginPackages.size()]));
            // The class needs a public no-argument constructor and a public init(Activity,
            // WebView) method. A name with no match returns null and is not cached, so later calls
            // search again.
            if(handlerClass != null && Handler.class.isAssignableFrom(handlerClass)){
                instance = Plugin.class.cast(handlerClass.newInstance());
                Method method = handlerClass.getMethod("init", Activity.class, WebView.class);
                method.invoke(instance,activity,this.webView);
                instance.setWvjbWebViewClient(this.wvjbWebViewClient);
                instance.initialize();
                _pluginInstances.put(pluginName,instance);
            }
        }
        return instance;
    }
    /**
     * 注册插件包名
     * @param packageName
     */
    public void registerPackage(String packageName){
        // Duplicates are kept; unregisterPackage removes only the first match.
        pluginPackages.add(packageName);
    }

    public void unregisterPackage(String packageName) {
        pluginPackages.remove(packageName);
    }

    public void loadPlugin(String pluginName){
        try {
            // Loads and caches the plugin ahead of use; any failure is only printed.
            getPluginInstance(pluginName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        // Dropping this activity's entry makes the next getInstance build a fresh manager. Each
        // cached plugin is sent to the background before it is destroyed, and the cache itself is
        // not cleared.
        if(_instances.containsKey(activity.hashCode())){
            _instances.remove(activity.hashCode());
        }

        for (String key:_pluginInstances.keySet()) {
            Plugin plugin = _pluginInstances.get(key);
            plugin.background();
            plugin.destroy();
        }
    }

    public void onResume() {
        for (String key:_pluginInstances.keySet()) {
            Plugin plugin = _pluginInstances.get(key);
            plugin.foreground();
        }
    }

    public void onPause() {
        for (String key:_pluginInstances.keySet()) {
            Plugin plugin = _pluginInstances.get(key);
            plugin.background();
        }
    }
}
