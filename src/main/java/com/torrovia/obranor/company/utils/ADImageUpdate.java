/*
 * Keeps the advertisement image in step with the server. The constructor reads the stored ad
 * version. run() writes "0" to the version file when that version is 0, then starts a thread that
 * posts the request JSON and compares the returned versionNo. If they differ, the thread records
 * the new version. When an update is needed, the thread sends the picture URL to a handler bound
 * to the constructing thread. The handler downloads the image with Volley and saves it as a PNG
 * under OUT_FILE_PATH/advert.
 */
package com.torrovia.obranor.company.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ADImageUpdate {

	/**
	 * Request body posted by GetServerInfo; the reply's "body" object is read for versionNo,
	 * picUrl and linkUrl.
	 */
	public static String CHECK_UPDATE_ADIMAGE_JSON = "{"
			+ "\"header\":{"
			+ "\"auth\":\"String\"," + "\"ver\":\"String\","
			+ "\"source\":\"String\"," + "\"act\":\"String\"" 
			+ "}," 
			+ "\"body\":{"
			+ "\"oSType\":\"A\"," 
			+ "\"projectName\":\"com.yanyang.maosui\"" 
			+ "}" 
			+ "}"; 
	
	private static final String UPDATE_VERSION_NO = "versionNo";
	private static final String UPDATE_PICTURE_URL = "picUrl";
	private static final String UPDATE_LINK_URL = "linkUrl";
	private static final int UPDATE_AD_IMAGE = 0;
	Context _mContext;
	JSONObject responseJsonObject;
	DownloadManager downloadManager;
	/**
	 * Parsed from ad_version.txt at construction and compared with the server's versionNo.
	 */
	int localVersion = 0;
	long uureference = 0;

	public ADImageUpdate(Context mContext) {
		_mContext = mContext;
		// Integer.parseInt throws NumberFormatException if the text read is not a decimal integer,
		// so construction fails rather than defaulting to 0.
		localVersion = Integer.parseInt(ObranorUtils.readTxt(ObranorUtils.OUT_FILE_PATH + "/advert"+ "/ad_version.txt"));
	}

	public void run() {
		// A zero version writes "0" into the version file before the check starts.
		if (this.localVersion == 0) {
			ObranorUtils.writeTxtToFile("0", ObranorUtils.OUT_FILE_PATH + "/advert",
					"/ad_version.txt");
		}
		ADImageCheckVersionTask task = new ADImageCheckVersionTask();
		new Thread(task).start();
	}

	/**
	 * Returns the reply's "body" object only for HTTP 200. Any other status, a network error or
	 * malformed JSON yields null, which makes the task's getInt throw, so the check ends with only
	 * a logged trace.
	 */
	public JSONObject GetServerInfo(String updateModel) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			String uri = ObranorUrls.getServerUrl(_mContext) + "/api/StartPage/Picture";
			HttpPost httppost = new HttpPost(uri);

			httppost.addHeader("Authorization", "your token");
			httppost.addHeader("Content-Type", "application/json");
			httppost.addHeader("User-Agent", "obranor");
			httppost.addHeader("Accept", "application/json, text/javascript");

			JSONObject obj = new JSONObject(updateModel);
			httppost.setEntity(new StringEntity(obj.toString()));

			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				return new JSONObject(rev).getJSONObject("body");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Width and height limits of 0 make Volley decode at full size, and RGB_565 drops alpha and
	 * uses 2 bytes per pixel instead of 4. On success the bitmap is saved; on failure the error is
	 * only logged.
	 */
	protected void downLoadADImage(final String downloadUrl, final String filePath, final String fileName) {
		RequestQueue mQueue = Volley.newRequestQueue(_mContext);
		ImageRequest imageRequest = new ImageRequest(downloadUrl,
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    saveMyBitmap(filePath, fileName, response);
                }
            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        mQueue.add(imageRequest);
	}
	 /**
	  * Writes mBitmap as a PNG to filePath + fileName joined directly, so fileName must carry its
	  * own leading "/". A failed createNewFile is only logged and the write is still tried; only
	  * failing to open the stream aborts. The quality of 100 is ignored for PNG, which is
	  * lossless.
	  */
	 public void saveMyBitmap(String filePath,String fileName, Bitmap mBitmap)
	    {
	        File f = new File(filePath + fileName);
	        try
	        {
	            f.createNewFile();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        FileOutputStream fOut = null;
	        try
	        {
	            fOut = new FileOutputStream(f);
	        }
	        catch (FileNotFoundException e)
	        {
	            e.printStackTrace();
	            return;
	        }
	        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        try
	        {
	            fOut.flush();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        try
	        {
	            fOut.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }

	// 检测版本
	public class ADImageCheckVersionTask implements Runnable {
		@SuppressWarnings("deprecation")
		public void run() {
			try {
				responseJsonObject = GetServerInfo(CHECK_UPDATE_ADIMAGE_JSON);
				int versionCode = responseJsonObject.getInt(UPDATE_VERSION_NO);
				File filePath = new File(ObranorUtils.AD_IMAGE_PATH);
				// Updates when the server version differs in either direction or when the
				// AD_IMAGE_PATH file is missing. The new version is written before the image is
				// fetched, so after a failed download another fetch happens only if that file is
				// absent or the version changes again.
				if (localVersion != versionCode || !ObranorUtils.fileIsExists(filePath)) {
					ObranorUtils.writeTxtToFile(versionCode+"", ObranorUtils.OUT_FILE_PATH +"/advert","/ad_version.txt");	
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// 把服务器返回的图片地址和链接传入bundle
					bundle.putString(UPDATE_PICTURE_URL, responseJsonObject.getString(UPDATE_PICTURE_URL));
					bundle.putString(UPDATE_LINK_URL, responseJsonObject.getString(UPDATE_LINK_URL));
					msg.setData(bundle);
					msg.what = UPDATE_AD_IMAGE;
					// Hands the URLs to the handler so that the Volley request is queued from the
					// thread that built this object, not from this worker.
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so it binds to the looper of the thread
	 * constructing ADImageUpdate; without a looper that construction throws.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_AD_IMAGE:
				// The image is saved as OUT_FILE_PATH + "/advert" + "/ad_image.png".
				String downLoadUrl = bundle.getString(UPDATE_PICTURE_URL);
				try {
					ADImageUpdate.this.downLoadADImage(downLoadUrl,
							ObranorUtils.OUT_FILE_PATH + "/advert", "/ad_image.png");
				} catch (Exception e) {
					e.printStackTrace();
				}			
				break;
			default:
				break;
			}
		}
	};

}
