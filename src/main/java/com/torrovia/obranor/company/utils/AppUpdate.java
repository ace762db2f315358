package com.torrovia.obranor.company.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.HttpUtils;
import com.torrovia.core.utils.UtilsHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the backend for the newest native version. A newer one offers its download in a dialog;
 * otherwise the handler gets what 2 (up to date) or 3 (check failed).
 */
public class AppUpdate {

	public static final int UP_TO_DATE = 2;
	public static final int CHECK_FAILED = 3;
	private Context context;
	private Handler handler;
	private boolean debuggable;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public AppUpdate(Context context, Handler handler, boolean debuggable) {
		this.context = context;
		this.handler = handler;
		this.debuggable = debuggable;
	}

	public void run() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject version = new JSONObject(EasyFile.readFileAsText(
							new URL(ObranorUrls.getServerUrl(debuggable) + "/api/AppVersion").openStream()));
					if (version.getInt("versionCode") > UtilsHelper.getAppPackageInfo(context).versionCode) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(version.optString("note"), version.optString("file"));
							}
						});
					} else {
						send(UP_TO_DATE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					send(CHECK_FAILED);
				}
			}
		}).start();
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	private void showUpdateDialog(String note, final String url) {
		new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(note)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(url);
					}
				}).setNegativeButton("取消", null).show();
	}

	private void download(String url) {
		File apk = new File(ObranorUrls.getAppFilePath(context), Uri.parse(url).getLastPathSegment());
		HttpUtils.download(url, new FileAsyncHttpResponseHandler(apk) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				send(CHECK_FAILED);
			}
		});
	}
}
