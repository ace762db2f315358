/*
 * Prepares and uploads an avatar image kept in tmp_pic_msHead.jpg, reporting the outcome to the
 * web page through UploadHeaderJSBridgeParamsCallback. cameraRequest starts a square crop of that
 * file. uploadAvatar uploads the file when given non-null result data, and albumRequest uploads it
 * only when it was written within the last 10 seconds. Each upload shows the progress dialog and
 * runs on an AsyncTask that passes the raw server reply to mHandler. mHandler dismisses the dialog
 * and calls back with 1 and the url, or with 0 and a message.
 */
package com.obranor.h5plus.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.obranor.h5plus.js.bridge.WidgetBridge;
import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.utils.ObranorUrls;
import com.torrovia.obranor.company.utils.ObranorUtils;
import com.torrovia.obranor.company.utils.UploadUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImage {
	Context context;
	private ProgressDialog progressDialog;
	/**
	 * Shared by all three entry points: the crop writes into it and every upload reads from it.
	 */
	private File tempFile = new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_msHead.jpg");

	public UploadImage(Context context) {
		this.context = context;
		this.initAlert();
	}

	public JSONObject toJSON(String json) {
		JSONObject resultJSON = null;
		try {
			resultJSON = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJSON;
	}

	private void initAlert() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("头像上传中..");
		progressDialog.setCanceledOnTouchOutside(false);
	}

	//相机图片剪切
	public void cameraRequest() {
		boolean isHave = ObranorUtils.fileIsExists(this.tempFile);
		if (isHave) {
			Uri tempUri = Uri.fromFile(this.tempFile);
			// context must be an Activity, because it is cast for the startActivityForResult call
			// below.
			Intent intent = new Intent("com.android.camera.action.CROP");

			intent.setDataAndType(tempUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// The crop output overwrites the same file it reads, so a later upload picks up the
			// cropped image.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			// Asks for a 300×300 result, matching the 1:1 aspect ratio set above.
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			intent.putExtra("noFaceDetection", true);
			((Activity) context).startActivityForResult(intent, WidgetBridge.UPLOADAVATAR_UPLOAD_REQUEST_CODE);
		}
	}
    //相册图片在10秒内生成时上传
	public void albumRequest() {
		boolean isHave = ObranorUtils.fileIsExists(this.tempFile);
		// Age in whole seconds. For example, with now at 1000 s and the last write at 995 s the
		// age is 5, so the file uploads, while a 12-second-old file is skipped.
		long second = System.currentTimeMillis() / 1000 - this.tempFile.lastModified() / 1000; // 秒
		if (isHave && second < 10) {
			String[] _picPaths = new String[] { this.tempFile.getAbsolutePath(), "url" };
			progressDialog.show();
			UploadUserHeaderTask headTask = new UploadUserHeaderTask();
			headTask.execute(_picPaths);
		}
	}

	public void uploadAvatar(Intent data) {
		// data is only checked for null; the uploaded bytes always come from tempFile, not from
		// the intent.
		if (data != null) {
			String[] _picPaths = new String[] { this.tempFile.getAbsolutePath(), "url" };
			progressDialog.show();
			UploadUserHeaderTask headTask = new UploadUserHeaderTask();
			headTask.execute(_picPaths);
		}
	}

	/**
	 * Handles the reply the same way as the business licence uploader but reports to the header
	 * callback. It also binds to the constructing thread's looper, so this object should be built
	 * on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String info = msg.getData().getString("result");
				progressDialog.dismiss();
				// results[0] is the reply JSON and results[1] the status; only "200" together with
				// isSuccess true yields callback code 1.
				String[] results = info.split("_/_");
				Log.i("uploadimg", results[0]);
				try {
					JSONObject resultJSON = null;
					String message = "";
					boolean isSuccess = false;
					String header_url = "";
					resultJSON = new JSONObject(results[0]);
					JSONObject body = resultJSON.getJSONObject("body");
					header_url = body.getString("fileUrl");
					message = resultJSON.getString("message");
					isSuccess = resultJSON.getBoolean("isSuccess");
					if (results[1].equals("200")) {
						if (isSuccess) {
							MainActivity.webView
									.getJsBridge()
									.evalFunction(WidgetBridge.UploadHeaderJSBridgeParamsCallback, 1,
											toJSON("{" + "url:" + JSONObject.quote(header_url) + "}"));
						} else {
							MainActivity.webView
									.getJsBridge()
									.evalFunction(WidgetBridge.UploadHeaderJSBridgeParamsCallback, 0,
											toJSON("{" + "message:" + JSONObject.quote(message) + "}"));
						}
					} else {
						MainActivity.webView
								.getJsBridge()
								.evalFunction(WidgetBridge.UploadHeaderJSBridgeParamsCallback, 0,
										toJSON("{" + "message:\"" + "图片上传失败" + "\"}"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					MainActivity.webView
							.getJsBridge()
							.evalFunction(WidgetBridge.UploadHeaderJSBridgeParamsCallback, 0,
									toJSON("{" + "message:\"" + "返回数据错误" + "\"}"));
				}
				break;
			}
		}
	};

	/**
	 * 上传用户头像
	 */
	public class UploadUserHeaderTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			File file = new File(params[0]);
			Log.i("log", WidgetBridge.UploadImageUrl);
			// Runs off the main thread; the reply is posted to mHandler so the dialog and web view
			// work happens on its looper.
			String result = UploadUtil.uploadFile(file, WidgetBridge.UploadImageUrl);
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("result", result);
			msg.setData(b);
			mHandler.sendMessage(msg);
			return null;
		}
	}

}
