/*
 * Hosts the app's web view: on creation it shows a saved advertisement image as the background if
 * one exists, starts the push SDK, and, only when launched without intent extras, starts the
 * ad-image and app-update checks. It then loads the start page plus any deep link. The web view is
 * held in a static field that any code reading MainActivity.webView shares. Lifecycle callbacks
 * forward foreground and background events into the page. Picker results go first to the web view,
 * then by request code to the avatar or business-license uploader.
 */
package com.torrovia.obranor.company;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.igexin.sdk.PushManager;
import com.obranor.h5plus.AndroidBug5497Workaround;
import com.obranor.h5plus.MSWebView;
import com.obranor.h5plus.js.bridge.WidgetBridge;
import com.obranor.h5plus.util.UploadIBusinessLicense;
import com.obranor.h5plus.util.UploadImage;
import com.torrovia.obranor.company.utils.ADImageUpdate;
import com.torrovia.obranor.company.utils.AppUpdate;
import com.torrovia.obranor.company.utils.ObranorUrls;
import com.torrovia.obranor.company.utils.ObranorUtils;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {
	public static MSWebView webView;
	public static Handler handler = new Handler();
	static final String H5_WEBAPP_STARTUP_PAGE = "";
	static final Boolean ENABLED_AUTO_CHECK_UPDATE = true;
	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 means the first
	 * press always toasts.
	 */
	private long backClickTime = 0;
	private UploadImage uploadImage;
	private UploadIBusinessLicense uploadIBusinessLicense;
	private LinearLayout mainLineLayout;
	
	private String appkey = "";
	private String appsecret = "";
	private String appid = "";

	@SuppressWarnings("unused")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainLineLayout = (LinearLayout) findViewById(R.id.mainLineLayout);
		// If no ad file exists, the layout's own background stays; a read failure falls back to
		// the bundled start image.
		File filePath = new File(ObranorUtils.AD_IMAGE_PATH);
		if (ObranorUtils.fileIsExists(filePath)) {
			try {			
				Drawable drawable = ObranorUtils.getImageDrawable(ObranorUtils.AD_IMAGE_PATH);
				mainLineLayout.setBackground(drawable);
			} catch (IOException e) {
				mainLineLayout.setBackgroundResource(R.drawable.start);
				e.printStackTrace();
			}
		} 
		uploadImage = new UploadImage(MainActivity.this);
		uploadIBusinessLicense = new UploadIBusinessLicense(MainActivity.this);
		// The push SDK gets the application context, so it is not tied to this activity's
		// lifetime.
		PushManager.getInstance().initialize(this.getApplicationContext());	
		
		String deepLink = "";
        // Extras mean the activity was opened with a payload: the "url" extra becomes the deep
        // link, defaulting to empty when absent, and the ad and update checks are skipped. Without
        // extras both checks start.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	deepLink = bundle.getString("url", "");
        } else {
        	ADImageUpdate adImageUpdate = new ADImageUpdate(MainActivity.this);
        	adImageUpdate.run();
	        if (ENABLED_AUTO_CHECK_UPDATE) {
				AppUpdate appUpdate = new AppUpdate(MainActivity.this, null, ObranorUtils.isDebuggable(MainActivity.this));
				appUpdate.run();
	        }
		}
	  
	
		webView = (MSWebView) findViewById(R.id.webView);
		webView.init();
		// The web view starts fully transparent, so the page stays hidden until something raises
		// its alpha again.
		webView.setAlpha(0);
		String appPageUrl = ObranorUrls.getAppPageUrl(MainActivity.this);
		String startUrl = appPageUrl + H5_WEBAPP_STARTUP_PAGE;
		// The deep link is appended as raw text. The result is kept only if isWithinAppPage still
		// sees the same scheme and authority and no '..' in the path; otherwise the bare start URL
		// loads.
		String targetUrl = startUrl + deepLink;
		if (!isWithinAppPage(startUrl, targetUrl)) {
			targetUrl = startUrl;
		}
		webView.loadUrl(targetUrl);//加载需要显示的网页

		// The keyboard-resize workaround is applied only on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AndroidBug5497Workaround.assistActivity(this);
		}
		
		// Paired with onPageEnd in onKeyUp, just before the process exits.
		StatService.onPageStart(this, "index");
	}

	/**
	 * Returns true only when both URLs share scheme and authority (compared null-safely by
	 * TextUtils.equals) and the target path, if any, contains no "..". For example, a deep link
	 * that adds a port to a start URL with no path changes the authority, and one that adds "/../"
	 * changes the path; either makes it false.
	 */
	private static boolean isWithinAppPage(String baseUrl, String url) {
		Uri base = Uri.parse(baseUrl);
		Uri target = Uri.parse(url);
		String path = target.getPath();
		return TextUtils.equals(base.getScheme(), target.getScheme())
				&& TextUtils.equals(base.getAuthority(), target.getAuthority())
				&& (path == null || !path.contains(".."));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first walks the web view history, unless the history is empty or the URL contains
		// "#!/index.html"; otherwise a press-twice rule applies. Example: a press at 10000 ms
		// toasts and records the time. A second press at 11500 ms (gap 1500, not over 2000) ends
		// the process, while one at 12500 ms (gap 2500) toasts again and restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String webViewUrl = webView.getUrl();
			if (webView.canGoBack() && !webViewUrl.contains("#!/index.html")) {
				webView.goBack();
				return false;
			} else {
				long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - backClickTime > 2000) {
					backClickTime = currentTimeMillis;
					Toast toast = Toast.makeText(MainActivity.this, "再按一次退出程序",
							Toast.LENGTH_SHORT);
					toast.show();
					return false;
				} else {
					StatService.onPageEnd(this, "index");
					// Ends the whole process rather than only finishing this activity.
					System.exit(0);
				}	
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The web view sees every result first, whatever the code; the switch then handles the
		// upload codes and ignores the rest.
		webView.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case WidgetBridge.UPLOADAVATAR_UPLOAD_REQUEST_CODE:
			uploadImage.uploadAvatar(data);
			break;
		case WidgetBridge.UPLOADAVATAR_CAMERA_REQUEST_CODE:
			uploadImage.cameraRequest();
			break;
		case WidgetBridge.UPLOADAVATAR_ALBUM_REQUEST_CODE:
			uploadImage.albumRequest();
			break;
		case WidgetBridge.UPLOADBUSINESSLICENSE_CAMERA_REQUEST_CODE:
			try {
				// The photo is read from a fixed file name under OBRANOR_APP_FILE_PATH, not from
				// the intent, so this branch finds it only if it was written under that name.
				File businessLicense = new File(ObranorUrls.OBRANOR_APP_FILE_PATH,
						"tmp_pic_business.jpg");
				String businesspath = businessLicense.getAbsolutePath();//变成绝对地址
				uploadIBusinessLicense.getPathFromResult(businesspath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case WidgetBridge.UPLOADBUSINESSLICENSE_ALBUM_REQUEST_CODE:
			try {
				// Takes column index 1 of the first row the resolver returns for the picked URI as
				// the path. A null intent, a null cursor or an empty result throws; the exception
				// is only logged, and no upload happens.
				Uri uribusinesspath = data.getData();
				ContentResolver cr = this.getContentResolver();
				Cursor cursor = cr.query(uribusinesspath,null, null, null, null);
				cursor.moveToFirst();
				String businesspath = cursor.getString(1);
				cursor.close();
				uploadIBusinessLicense.getPathFromResult(businesspath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public Resources getResources() {
		// Every lookup overwrites the resource configuration with default values (such as a font
		// scale of 1.0), so the user's system font size does not change text here.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Signals the page on each resume; the leading "native &&" skips the trigger when the
		// page's native object is falsy.
		webView.getJsBridge().evaluateJavascript("native && native.trigger('foreground');");
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.getJsBridge().evaluateJavascript("native && native.trigger('background');");
	}
}
