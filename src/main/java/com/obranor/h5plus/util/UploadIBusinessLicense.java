/*
 * Recompresses a picked image and uploads it, reporting the outcome to the web page through
 * UploadBusinessLicenseJSBridgeParamsCallback. getPathFromResult decodes the image at the given
 * path and writes it as JPEG at quality 80 to tmp_pic_business.jpg, the file businessFile names.
 * Only then does it call uploadBusinessLicense, which must run after that write because it uploads
 * businessFile. The upload runs on an AsyncTask that hands the raw reply to mHandler. mHandler
 * dismisses the progress dialog and calls back with 1 and the file url, or with 0 and a message.
 */
package com.obranor.h5plus.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obranor.h5plus.js.bridge.WidgetBridge;
import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.utils.ObranorUrls;
import com.torrovia.obranor.company.utils.UploadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadIBusinessLicense {

    Context context;
    //图片保存地址
    private File businessFile = new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_business.jpg");
    private ProgressDialog progressDialog;

    public UploadIBusinessLicense(Context context) {
        this.context = context;
        this.initAlert();
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON; the callers pass unquoted
     * keys, which this parser accepts.
     */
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
        progressDialog.setMessage("图片上传中..");
        progressDialog.setCanceledOnTouchOutside(false);
    }
    
    // 读取图片，压缩保存后上传
    public void getPathFromResult(String path){
    	 InputStream inputStream = null;
    	 FileOutputStream outputStream = null;
    	 try {
    		 inputStream = new FileInputStream(path);
			 // If the file is not a decodable image this returns null. compress below then throws,
			 // which lands in the catch and reports upload failure.
			 Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			 File dirFile =  new File(ObranorUrls.OBRANOR_APP_FILE_PATH);  //目录不存在则创建
		        if(!dirFile.exists()){
		            dirFile.mkdirs();                                       
		           }
		         File photo = new File(dirFile,"tmp_pic_business.jpg");
			 outputStream  =  new FileOutputStream(photo);
			 // Quality 80 on the 0–100 JPEG scale trades some detail for a smaller upload.
			 int quality=80;
	 		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
	 		inputStream.close();
	 		outputStream.close();
	 		// Called only after both streams are closed, so the upload reads a fully written file.
	 		uploadBusinessLicense();
			
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.webView.getJsBridge().evalFunction(
					WidgetBridge.UploadBusinessLicenseJSBridgeParamsCallback, 0, toJSON("{" + "message:\"" + "图片上传失败" + "\"}"));
		} finally {
			// Closes any stream an exception left open.
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
         
    }
    
    public void uploadBusinessLicense() {
        //图片上传
        String[] _picPaths = new String[]{businessFile.getAbsolutePath(), "url"};
        progressDialog.show();
        UploadBusinessLicenseTask task = new UploadBusinessLicenseTask();
        task.execute(_picPaths);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructed this object. handleMessage touches the progress dialog, so construction has to
     * happen on the UI thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String info = msg.getData().getString("result");
                    progressDialog.dismiss();
                    // The reply is expected as JSON and a status code joined by "_/_". For
                    // example, {"isSuccess":true,"message":"ok","body":{"fileUrl":"a.jpg"}}_/_200
                    // puts the JSON in results[0] and "200" in results[1], leading to callback 1
                    // with {url:"a.jpg"}.
                    String[] results = info.split("_/_");
                    Log.i("uploadimg", results[0]);
                    try {
                        JSONObject resultJSON = null;
                        String message = "";
                        boolean isSuccess = false;
                        String header_url = "";
                        resultJSON = new JSONObject(results[0]);
                        // A missing body or fileUrl throws before the status is checked, so such
                        // replies always end in the data-error callback.
                        JSONObject body = resultJSON.getJSONObject("body");
                        header_url = body.getString("fileUrl");
                        message = resultJSON.getString("message");
                        isSuccess = resultJSON.getBoolean("isSuccess");
                        if (results[1].equals("200")) {
                            if (isSuccess) {
                                MainActivity.webView.getJsBridge().evalFunction(
                                        WidgetBridge.UploadBusinessLicenseJSBridgeParamsCallback, 1, toJSON("{" + "url:" + JSONObject.quote(header_url) + "}"));
                            } else {
                                MainActivity.webView.getJsBridge().evalFunction(
                                        WidgetBridge.UploadBusinessLicenseJSBridgeParamsCallback, 0, toJSON("{" + "message:" + JSONObject.quote(message) + "}"));
                            }
                        } else {
                            MainActivity.webView.getJsBridge().evalFunction(
                                    WidgetBridge.UploadBusinessLicenseJSBridgeParamsCallback, 0, toJSON("{" + "message:\"" + "图片上传失败" + "\"}"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        MainActivity.webView.getJsBridge().evalFunction(
                                WidgetBridge.UploadBusinessLicenseJSBridgeParamsCallback, 0, toJSON("{" + "message:\"" + "返回数据错误" + "\"}"));
                    }
                    break;
            }
        }
    };


    /**
     * 上传营业执照图片
     */
    public class UploadBusinessLicenseTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // params[0] is the file path. UploadUtil.uploadFile blocks on this background thread,
            // and its result is handed to mHandler rather than returned to onPostExecute.
            File file = new File(params[0]);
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
