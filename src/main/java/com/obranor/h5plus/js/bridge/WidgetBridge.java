/*
 * Exposes native phone features to page JavaScript: each public method taking JSBridgeParams is an
 * entry point that reads its arguments from the params and answers through that params' callback
 * ID. Location and share results call params.callBack directly from their listeners. QR scanning,
 * photo uploads and payment leave the app for another activity, so the callback ID is carried in
 * an intent extra or kept in a static field until the result returns. Sensor readings and payment
 * results arrive as Handler messages and are evaluated through MainActivity.webView's bridge, so
 * startGyro or startAccelerator must run before readings reach a page callback.
 */
package com.obranor.h5plus.js.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.LocationManager;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.core.AMapLocException;
import com.igexin.sdk.PushManager;
import com.obranor.h5plus.CloudMapActivity;
import com.obranor.h5plus.MSSensor;
import com.obranor.h5plus.ObranorShareContentCustomizeCallback;
import com.obranor.h5plus.alipay.AlipayPayment;
import com.obranor.h5plus.alipay.PayResult;
import com.obranor.h5plus.js.JSBridgeParams;
import com.obranor.h5plus.js.JavaScriptBridgeInterface;
import com.obranor.h5plus.qrcode.MipcaActivityCapture;
import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.R;
import com.torrovia.obranor.company.utils.AppUpdate;
import com.torrovia.obranor.company.utils.ObranorUrls;
import com.torrovia.obranor.company.utils.ObranorUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * WidgetBridge 供HTML JavaScript调用，所有的接口函数都必须定义JSBridgeParams 参数，
 * 这个参数包含参数的个数，自动转化数据类型，以及一个callback ID 在异步调用时，返回数据。
 */
public class WidgetBridge extends JavaScriptBridgeInterface
{
	/**
	 * Each started activity gets its own request code so the activity result can be told apart;
	 * the payment code 1001 is also the message `what` checked in alipayCallbackHandle.
	 */
	public static final int SCANNING_REQUEST_CODE = 1;
	public static final int UPLOADAVATAR_UPLOAD_REQUEST_CODE = 100;
	public static final int UPLOADAVATAR_CAMERA_REQUEST_CODE = 101;
	public static final int UPLOADAVATAR_ALBUM_REQUEST_CODE = 102;
	
	public static final int UPLOADBUSINESSLICENSE_CAMERA_REQUEST_CODE = 103;
	public static final int UPLOADBUSINESSLICENSE_ALBUM_REQUEST_CODE = 104;
	
	/**
	 * Output target for the avatar camera shot and the cropped album pick; uploadAvatar deletes it
	 * first, so an earlier picture is not picked up again.
	 */
	private File tempFile = new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_msHead.jpg");
	/**
	 * Only the camera branch of uploadBusinessLicense writes here; the album branch passes no
	 * output file.
	 */
	private File businessFile  = new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_business.jpg");
	
	/**
	 * Static, so every instance shares these callback IDs; each new call overwrites them and only
	 * the latest request's callback receives the result.
	 */
	public static String AlipayJSBridgeParamsCallback = "";
	public static final int ALIPAY_PAY_REQUEST_CODE = 1001;
	/**
	 * Shared by the avatar and licence uploads, so whichever was called last decides the upload
	 * address.
	 */
	public static String UploadImageUrl ="";
	public static String UploadHeaderJSBridgeParamsCallback ="";
	public static String UploadBusinessLicenseJSBridgeParamsCallback ="";
	private Context mContext;
	private AlertDialog dialog;
	private AlertDialog businessDialog;
	private MSSensor mMSSensor;

	/**
	 * Empty until the matching start method stores the page's callback ID.
	 */
	private String gyroCallBack = "";
	private String acceleratorCallBack = "";

    
	public WidgetBridge(Context context, WebView webView)
	{
		super(context, webView);
		mContext = context;
		init();
	}
	
	// 初始化陀螺仪和重力传感器
	public void init()
	{
		// Field initializers run before the constructor body, so sensorHandler already exists when
		// init() is called from the constructor.
		mMSSensor = new MSSensor(mContext, sensorHandler);
	}
	
	// 定位功能
	public void getCurrentLocation(final JSBridgeParams params)
	{
		// 创建定位对象，并且指定目前位的回调函数
		LocationManager locationManager = new LocationManager(context);
		// A new manager is made per call and stopped in both listener methods, so each request
		// reports at most once.
		locationManager.getCurrentLocation(new LocationManager.LocationOnListener()
		{
			@Override
			public void onLocationChanged(AMapLocation aLoc, LocationManager manager)
			{
				// Keys are unquoted and values are strings; org.json's lenient parser accepts
				// this, e.g. latitude 30.5 becomes {"latitude":"30.5",...}, and the raw text is
				// sent only if parsing fails.
				String data = "{latitude:\"" + Double.toString(aLoc.getLatitude())
						+ "\",longitude:\"" + Double.toString(aLoc.getLongitude())
						+ "\"}";
				
				try {
					params.callBack(1, new JSONObject(data));
				} catch (JSONException e) {
					params.callBack(1, data);
				}
				
				manager.stopLocation();
			}

			@Override
			public void onError(AMapLocException e, LocationManager manager)
			{
				String data = "";
				if( e != null )
				{
					data = String.format("{\"code\":%d,\"message\":\"%s\"}",
							e.getErrorCode(),
							e.getMessage());
				}
				
				try {
					// Status 0 marks failure for the page; status 1 above marks a fix.
					params.callBack(0, new JSONObject(data));
				} catch (JSONException ex) {
					params.callBack(0, data);
				}
				
				manager.stopLocation();
			}
		});
	}
	
	// 播放二维码扫描层
	public void scanQRCode(final JSBridgeParams params)
	{
		Intent intent = new Intent(mContext, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The callback ID rides in the intent so the scan result can be matched to the page
		// request.
		intent.putExtra("JSBridgeParamsCallback", params.getCallback());
		
		// Only an Activity can start for a result; with any other context nothing is launched and
		// the callback is never called.
		if( mContext instanceof Activity)
			((Activity)mContext).startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}

	// 分享功能
	public void oneKeyShare(final JSBridgeParams params)
	{
		// The SDK is initialised on every share call before the share dialog is built.
		ShareSDK.initSDK(mContext);
	    OnekeyShare oks = new OnekeyShare();
	    oks.disableSSOWhenAuthorize();
	    // Falls back to the app name when the page gives no title.
	    oks.setTitle(params.getString("title",mContext.getString(R.string.app_name)));
	    oks.setTitleUrl(params.getString("titleUrl"));
	    oks.setText(params.getString("text"));
	    oks.setImageUrl(params.getString("src"));
	    oks.setUrl(params.getString("url"));
	    oks.setComment(params.getString("comment"));
	    oks.setSite(mContext.getString(R.string.app_name));
	    oks.setSiteUrl(params.getString("siteUrl"));
	    oks.setShareContentCustomizeCallback(new ObranorShareContentCustomizeCallback());

	    oks.setCallback(new PlatformActionListener()
		{
			@Override
			public void onError(Platform platform, int action, Throwable throwable)
			{
				// Errors report only the message, while cancel below reports the platform name and
				// ID with the same status 0.
				params.callBack(0, throwable.getMessage());
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res)
			{
				params.callBack(1, platform.getName(), platform.getId());
			}

			@Override
			public void onCancel(Platform platform, int action)
			{
				params.callBack(0, platform.getName(), platform.getId());
			}
		});
	    oks.show(mContext);
	}

	// 高德地图显示坐标功能
	public void showMap(final JSBridgeParams params) {
		Intent intent = new Intent(mContext, CloudMapActivity.class);
		// Latitude is sent as "point.x" and longitude as "point.y"; a missing value becomes 0.
		intent.putExtra("point.x", params.getFloat("latitude", 0.0f));
		intent.putExtra("point.y", params.getFloat("longitude", 0.0f));
		((Activity) mContext).startActivity(intent);
	}


	// 上传头像
	public void uploadAvatar(final JSBridgeParams params)
	{
		// 获取url
		UploadImageUrl = params.getString("imageUrl");
		UploadHeaderJSBridgeParamsCallback = params.getCallback();
		// 如果文件存在的话，删除文件
		ObranorUtils.deleteFile(tempFile);
		
		// The dialog is built once and reused; its listener reads the static callback and URL
		// fields, so a reused dialog still serves the latest request.
		if( null == dialog )
		{
			dialog = new AlertDialog.Builder(mContext)
				.setItems(new String[] { "相机", "相册" }, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int which)
				{
					if( which == 0 )//相机
					{
						// The camera writes the full-size image straight into tempFile.
						Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
						((Activity) mContext).startActivityForResult(cameraintent, UPLOADAVATAR_CAMERA_REQUEST_CODE);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
						// These extras ask the picker to crop square (1:1) to 300x300 pixels and
						// save into tempFile.
						intent.putExtra("crop", "true");

						// aspectX , aspectY :
						// 宽高的比例
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);

						// outputX , outputY :
						// 裁剪图片宽高
						intent.putExtra("outputX", 300);
						intent.putExtra("outputY", 300);
						((Activity) mContext).startActivityForResult(intent, UPLOADAVATAR_ALBUM_REQUEST_CODE);
					}
				}
				}).create();
		}
		
		// Prevents a second show while the chooser is already open.
		if (!dialog.isShowing())
		{
			dialog.show();
		}
		
	}
	
	/**
	 * Works like uploadAvatar but keeps any old businessFile and asks the album for a plain pick
	 * with no crop or output file.
	 */
	public void uploadBusinessLicense(final JSBridgeParams params)
	{
		UploadImageUrl = params.getString("imageUrl");
		UploadBusinessLicenseJSBridgeParamsCallback = params.getCallback();
		if (businessDialog == null) {
			businessDialog = new AlertDialog.Builder(mContext).setItems(new String[] { "相机", "相册" },
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog1, int which)
					{
						if (which == 0)// 相机
						{
							Environment.getExternalStorageState();

							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(businessFile));
							((Activity) mContext).startActivityForResult(intent, UPLOADBUSINESSLICENSE_CAMERA_REQUEST_CODE);
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
							((Activity) mContext).startActivityForResult(intent,UPLOADBUSINESSLICENSE_ALBUM_REQUEST_CODE);
						}
					}
				}).create();
		}
		if (!businessDialog.isShowing())
		{
			businessDialog.show();
		}
	}
	

	// 陀螺仪
	Handler sensorHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String result = null;
			int isSuccess = 0;
			
			// `what` 1 carries gyroscope readings and 2 accelerometer readings, each as x, y, z
			// floats in the bundle, defaulting to 0.
			switch (msg.what)
			{
				// 陀螺仪
			case 1:
				
				Bundle bundle = msg.getData();
				float x = bundle.getFloat("x", 0);
				float y = bundle.getFloat("y", 0);
				float z = bundle.getFloat("z", 0);
				
				// A reading counts as success only when all three axes differ pairwise; x=0.1,
				// y=0.1, z=0.3 fails because x equals y, leaving result null and status 0.
				if ((x != y) && (y != z) && (z != x))
				{
					isSuccess = 1;
			        result = "{x:"+"\""+x+"\",y:"+"\""+y+"\",z:"+"\""+z+"\""+"}";
				}
				
				// Goes to the callback stored by the latest startGyro call.
				MainActivity.webView.getJsBridge().evalFunction(gyroCallBack, isSuccess, toJSON(result));
				break;
				
				//重力传感器
			case 2:
				
				Bundle bundle2 = msg.getData();
				float x2 = bundle2.getFloat("x", 0);
				float y2 = bundle2.getFloat("y", 0);
				float z2 = bundle2.getFloat("z", 0);
				
				if ((x2 != y2) && (y2 != z2) && (z2 != x2))
				{
					isSuccess = 1;
			        result = "{x:"+"\""+x2+"\",y:"+"\""+y2+"\",z:"+"\""+z2+"\""+"}";
				}
				
				// Goes to the callback stored by the latest startAccelerator call.
				MainActivity.webView.getJsBridge().evalFunction(acceleratorCallBack, isSuccess, toJSON(result));
				break;
			}
		}
	};

	// 开启陀螺仪
	public void startGyro(final JSBridgeParams params)
	{
		gyroCallBack = params.getCallback();
		mMSSensor.startGyro();
	}

	// 关闭陀螺仪
	public void stopGyro(final JSBridgeParams params)
	{
		// The stored callback is kept, so a later startGyro without a new ID would still not be
		// needed to reuse it; only the sensor stops.
		mMSSensor.stopGyro();
	}
	
	// 开启重力传感器
	public void startAccelerator(final JSBridgeParams params)
	{
		acceleratorCallBack = params.getCallback();
		mMSSensor.startAccelerometer();
	}

	// 关闭重力传感器
	public void stopAccelerator(final JSBridgeParams params)
	{
		mMSSensor.stopAccelerometer();
	}
	
	/**  
	 * 将 String 类型转换成 JSONObject 类型，失败时返回 null
	 */  
	public JSONObject toJSON(String JsonString)
	{  
		// Returns null after printing the stack trace when the text is not valid JSON.
		JSONObject jobject = null;
		// A reading with equal axes leaves no string: org.json throws NullPointerException on null.
		if (JsonString == null)
			return null;
		try
		{  
			jobject = new JSONObject(JsonString);  
		} catch (JSONException e) 
		{  
			e.printStackTrace();  
		}  
		return jobject;  	
	}
	
	Handler checkNativeUpdateHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only the up-to-date and failed-check outcomes show a toast; any other code is
			// ignored here.
			switch (msg.what)
			{
			// 已是最新版本
			case AppUpdate.UP_TO_DATE:
				Toast.makeText(context, "当前已是最新版本！", Toast.LENGTH_LONG).show();
				break;
			// 检查更新失败
			case AppUpdate.CHECK_FAILED:
				Toast.makeText(context, "检查更新失败！", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	
	// 检查更新功能
	public void checkNativeUpdate(final JSBridgeParams params)
	{
		// Whether the app is debuggable is passed to the update check, and run() is called
		// directly on the calling thread.
		AppUpdate appUpdate = new AppUpdate(context,checkNativeUpdateHandle,ObranorUtils.isDebuggable(context));
		appUpdate.run();
	}
	
	// 开启关闭推送功能
	public void setPushSwitch(final JSBridgeParams params)
	{
		// True turns push on; false or anything read as false turns it off.
		if( params.getBoolean("pushOn") )
			PushManager.getInstance().turnOnPush(context);
		else
			PushManager.getInstance().turnOffPush(context);
	}
	
	public void alipayPayment(final JSBridgeParams params) 
	{
        AlipayJSBridgeParamsCallback = params.getCallback();
		String payInfo = params.getString("payInfo");
		AlipayPayment ali = new AlipayPayment();
        //取出sign
        String sign = payInfo.substring(payInfo.indexOf("&sign=\"")+7, payInfo.indexOf("\"&sign_type"));
        try
		{
			 //将sign编码
			sign = URLEncoder.encode(sign,"utf-8"); 
	        //替换掉payInfo中原始的sign
	        payInfo=payInfo.replaceAll("sign=\".*?\"", "sign=\"" + sign + "\"");
        } 
        catch (UnsupportedEncodingException e)
		{
			// If encoding fails, payInfo is sent unchanged.
			e.printStackTrace();
		}
		// The payment result comes back as a message on alipayCallbackHandle with `what` set to
		// the request code.
		ali.pay(context, payInfo,ALIPAY_PAY_REQUEST_CODE,alipayCallbackHandle);
    }
	

	Handler shareCallbackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes 1, 2 and 3 show success, failure and cancel toasts.
			switch (msg.what)
			{
			// 分享成功
			case 1:
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
				break;
			// 分享失败
			case 2:
				Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			// 取消分享
			case 3:
				Toast.makeText(mContext, "操作取消", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	
	/**
	 * 支付宝回调方法
	 */
	
	Handler alipayCallbackHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String result;
			String memo;
			String status;
			switch (msg.what)
			{
			case ALIPAY_PAY_REQUEST_CODE:
				// msg.obj holds the raw result text, which PayResult splits into result, memo and
				// status.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果
                result = payResult.getResult();
            	memo =  payResult.getMemo();
                status = payResult.getResultStatus();
                
                Log.i("alipay result ",result);
                Log.i("alipay memo ",memo);
                Log.i("alipay status ",status);
                
				JSONObject jsonReturn = new JSONObject();
				try {
					jsonReturn.put("result", result);
					jsonReturn.put("memo", memo);
					jsonReturn.put("status", status);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only status "9000" is reported as success (1); any other status gives 0, and the
				// same JSON is sent in both cases.
				if (TextUtils.equals(status, "9000"))
					MainActivity.webView.getJsBridge().evalFunction(AlipayJSBridgeParamsCallback,1,jsonReturn);
				else{
					MainActivity.webView.getJsBridge().evalFunction(AlipayJSBridgeParamsCallback,0,jsonReturn);
				}
				break;
			}
		}
	};

}
