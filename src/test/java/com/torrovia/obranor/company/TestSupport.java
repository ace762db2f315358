package com.torrovia.obranor.company;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the job tests: the app as a user starts it, page calls, the backend stand-in. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for work that other threads hand back. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The backend stand-in on the port the app's settings name, serving the given folder. */
    public static BackendServer backend(File data) throws IOException {
        return BackendServer.start(data, BackendServer.PORT);
    }

    public static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** The URL MainActivity's web view loaded when it was last opened. */
    public static String loadedUrl;

    /** Starts the app at its launcher screen and waits out the splash: answers the screen it hands on to. */
    public static Intent launch() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Thread.sleep(1600);
        idle();
        return shadowOf(start).getNextStartedActivity();
    }

    /** Opens MainActivity as the intent asks and keeps the URL it loads in loadedUrl. */
    public static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        loadedUrl = shadowOf(MainActivity.webView).getLastLoadedUrl();
        return main.start().postCreate(null).resume().visible();
    }

    /** The app's page in MainActivity loads ms://domain/function?{json}. */
    public static void msCall(String domain, String function, String json) {
        msCall(loadedUrl, domain, function, json);
    }

    /** The page at pageUrl, in front in MainActivity (Robolectric's getUrl also follows javascript: loads), loads ms://domain/function?{json}. */
    public static void msCall(String pageUrl, String domain, String function, String json) {
        WebView webView = MainActivity.webView;
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", pageUrl);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ms://" + domain + "/" + function + "?" + json);
        idle();
    }

    /** A page in a hybrid core screen sends a bridge message (the injected script's form); runs what it starts. */
    public static void pageSend(WebView webView, String message) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("WVJBInterface");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message);
        idle();
    }

    /** The last script loaded into MainActivity's page. */
    public static String lastScript() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }
}
