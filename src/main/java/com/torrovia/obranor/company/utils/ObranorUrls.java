package com.torrovia.obranor.company.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where the app keeps its web package and temporary pictures, and where its backend lives.
 */
public class ObranorUrls {

	/**
	 * The backend's address. A debuggable app asks the debug address. Both point at the backend
	 * stand-in on this machine (stubs/backend).
	 */
	public static String SERVER_URL = "http://127.0.0.1:18088";
	public static String SERVER_URL_DEBUG = "http://127.0.0.1:18088";

	/**
	 * Set by StartActivity from getAppFilePath before anything else reads it.
	 */
	public static String OBRANOR_APP_FILE_PATH;

	public static String getAppFilePath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	public static String getAppPageUrl(Context context) {
		return Uri.fromFile(new File(getAppFilePath(context), "index.html")).toString();
	}

	public static String getServerUrl(Context context) {
		return getServerUrl(ObranorUtils.isDebuggable(context));
	}

	public static String getServerUrl(boolean debuggable) {
		return debuggable ? SERVER_URL_DEBUG : SERVER_URL;
	}
}
