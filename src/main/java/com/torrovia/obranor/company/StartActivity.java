/*
 * Shows a splash screen that makes sure the web app resources from the bundled zip asset are
 * extracted, then opens MainActivity after a fixed delay. It first stores the app file path in
 * ObranorUrls, then shows the ad image as the background if present. It derives the bundled
 * package version from the digits in the zip's name. A background thread sleeps 1500 ms and posts
 * to a main-thread handler, which starts MainActivity with a fade and finishes the splash.
 */
package com.torrovia.obranor.company;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.torrovia.obranor.company.utils.ObranorUrls;
import com.torrovia.obranor.company.utils.ObranorUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartActivity extends Activity {
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the splash cannot be dismissed before the timed jump.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private ImageView startImageView;
	private boolean isFirst; 
	AssetManager assets = null ;
	String[] fileList = null ;
	String zipVersion = "";
	String fileName = "";
	

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// This must run first: isFirstOpen and MainActivity's business-license camera branch build
		// paths from this static value.
		ObranorUrls.OBRANOR_APP_FILE_PATH = ObranorUrls.getAppFilePath(this);

	
		startImageView = (ImageView) findViewById(R.id.start_image);
		File filePath = new File(ObranorUtils.AD_IMAGE_PATH);
		if (ObranorUtils.fileIsExists(filePath)) {
			try {			
				Drawable drawable = ObranorUtils.getImageDrawable(ObranorUtils.AD_IMAGE_PATH);
				startImageView.setBackground(drawable);
			} catch (IOException e) {
				startImageView.setBackgroundResource(R.drawable.start);
				e.printStackTrace();
			}
		} 

		try {
				assets = getAssets() ;
				// Lists the asset root and takes the first name ending in "zip"; all its digits
				// join into the version, e.g. "pkg_1.0.5.zip" gives "105". With no such asset,
				// both strings stay empty.
				fileList = assets.list("") ;
				for (int i = 0; i < fileList.length; i++) {
				 if (fileList[i].endsWith("zip")) {
					 fileName = fileList[i];
					 Pattern pattern = Pattern.compile("[^0-9]");
					 Matcher matcher = pattern.matcher(fileList[i]);
					 zipVersion = matcher.replaceAll("");
					 break;
				 }
				}
			} catch (IOException e1) {
			e1.printStackTrace();
		}

		// 首次打开或内置包版本较新时解压资源包
		try {
			// Extracts on first open, when no version file exists, or when the bundled number
			// exceeds the stored one (e.g. 105 > 104). The number comparison is reached only if
			// both earlier checks are false. Any exception, such as parsing an empty zipVersion,
			// also leads to extraction in the catch.
			if ( isFirstOpen() || !ObranorUtils.haveVersionFile(this)|| Integer.parseInt(zipVersion) > Integer.parseInt(ObranorUtils.readTxt())) {
				ObranorUtils.openMsfile(fileName,this);

				SharedPreferences settings = getSharedPreferences("ObraNor",MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				if (isFirst) {
					editor.putBoolean("isFirstOpen", false);
				}
				 editor.commit();
			}
		} catch (Exception e) {
			ObranorUtils.openMsfile(fileName,this);  
		}

		
		// The wait runs on a plain thread, and the message returns to the main thread through
		// jumpHandler, which was created there together with this activity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1500);
					jumpHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public boolean isFirstOpen() {
		// First open means webapp_version.txt is absent from the app file path, so that path must
		// be set before this runs.
		File version_file = new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "webapp_version.txt");
		return !version_file.exists();
	}

	Handler jumpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A splash closed before the jump (or recreated, which starts its own jump) opens nothing.
			if (isDestroyed()) {
				return;
			}
			Intent intent = new Intent(StartActivity.this, MainActivity.class);
			StartActivity.this.startActivity(intent);
			StartActivity.this.overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
			// Finishing after the jump removes the splash from the back stack.
			finish();
		}
	};
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public Resources getResources() {
		// Applies the same default-configuration override as MainActivity.getResources.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
