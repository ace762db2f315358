/*
 * Handles broadcast intents from the push SDK by branching on the integer "action" extra. For
 * action 10001 the byte payload is parsed as JSON holding act, cmd, content and title.
 * getPendingIntent turns cmd and act into a tap target, and NotificationHelper.show posts the
 * title and content under one fixed notification id. Action 10002 only logs the client id, and any
 * other action is ignored.
 */
package com.obranor.h5plus.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obranor.h5plus.model.PushMessageModel;
import com.obranor.h5plus.util.NotificationHelper;
import com.torrovia.activity.WebActivity;
import com.torrovia.obranor.company.MainActivity;

import org.json.JSONObject;

/**
 * 接收个推推送消息广播
 */
public class ObranorReceiver extends BroadcastReceiver {

	public static  StringBuilder payloadData = new StringBuilder();
	
	/**
	 * Every push uses this same id, so each new notification replaces the one still shown instead
	 * of stacking beside it.
	 */
	static final int PUSH_NOTIFY_ID = 9527;
	
	//加载本地H5+页面
	static final String PUSH_MSG_CMD_HYBRID = "hybrid";
	
	//加载远程web页面
	static final String PUSH_MSG_CMD_URL = "url";
	
	//加载本地原生页面
	static final String PUSH_MSG_CMD_NATIVE = "native";
	
	//加载推荐区页面
	static final String PUSH_MSG_CMD_RECOMMEND = "recmed";
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// The bytes are decoded with the platform default charset.
				String data = new String(payload);
				Log.i("log", data);
				PushMessageModel msg=new PushMessageModel();
				try{
					// getString throws when any of the four keys is missing, which jumps to the
					// outer catch, so a payload lacking even one key posts no notification.
					JSONObject json = new JSONObject(data);
					msg.setAct(json.getString("act")) ; 
					msg.setCmd(json.getString("cmd"));
					msg.setContent(json.getString("content"));
					msg.setTitle(json.getString("title"));
					if (msg != null) {
						// 打开push指定的相应页面
						PendingIntent pendingIntent = this.getPendingIntent(
								context, msg);
						try {
							NotificationHelper.show(context, PUSH_NOTIFY_ID,
									msg.getTitle(), msg.getContent(), pendingIntent);							
						} catch (Exception e) {
							Log.e("PushMessageReceiver", e.getMessage());
						}
					}
					
				}catch(Exception ex){
					Log.e("Gson-Error", ex.getMessage());
				}


				
			}
			break;

		// The client id is only logged in this method; nothing here stores or forwards it.
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			Log.d("clientid", cid);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Picks the screen to open from cmd. hybrid opens MainActivity with act as a hash fragment.
	 * url opens WebActivity with act as is. native, recmed and any other cmd return null,
	 * so tapping the notification opens nothing.
	 */
	private PendingIntent getPendingIntent(Context context,
			PushMessageModel msg) {
		PendingIntent pendingIntent = null;
		Intent intent = null;
		if (msg.getCmd().equalsIgnoreCase(ObranorReceiver.PUSH_MSG_CMD_HYBRID)) {
			intent = new Intent(context, MainActivity.class);
		} else if (msg.getCmd().equalsIgnoreCase(
				ObranorReceiver.PUSH_MSG_CMD_NATIVE)) {
			// 不打开页面

		} else if (msg.getCmd().equalsIgnoreCase(
				ObranorReceiver.PUSH_MSG_CMD_RECOMMEND)) {
			// 不打开页面

		} else if (msg.getCmd().equalsIgnoreCase(ObranorReceiver.PUSH_MSG_CMD_URL)) {
			intent = new Intent(context, WebActivity.class);

		}
		
		if (null != intent) {
			if (msg.getCmd().equalsIgnoreCase(
					ObranorReceiver.PUSH_MSG_CMD_HYBRID)) {
				// For example, act "order/list" gives url "#order/list" for hybrid, while for url
				// the act value is passed through unchanged.
				intent.putExtra("url", "#" + msg.getAct());
			} else {
				intent.putExtra("url", msg.getAct());
			}

			intent.putExtra("fromNotificaiton", "Y");
			// SINGLE_TOP lets an instance already on top receive the intent through onNewIntent
			// instead of a second copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent and
			// creates a new one carrying these extras, so a tap delivers the latest push's url.
			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return pendingIntent;
	}

}
