/*
 * Process-wide startup that records whether the installed APK is debuggable in DEBUG, which
 * MSWebViewClient reads, and creates the EasyFile and KVStorage singletons from the application.
 */
package com.torrovia.core;

import android.app.Application;

import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.KVStorage;
import com.torrovia.core.utils.UtilsHelper;

public class HybridApplication extends Application {

    public static boolean DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();
        DEBUG = UtilsHelper.isApkDebuggable(this,getPackageName());

        EasyFile.getInstance(this);
        KVStorage.getInstance(this);
    }
}
