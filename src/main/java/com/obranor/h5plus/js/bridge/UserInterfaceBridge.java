/*
 * Dialog and toast handlers for the userinterface domain; confirmations report the pressed button
 * through the request's callback.
 */
package com.obranor.h5plus.js.bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.obranor.h5plus.js.JSBridgeParams;
import com.obranor.h5plus.js.JavaScriptBridgeInterface;

public class UserInterfaceBridge extends JavaScriptBridgeInterface{

	public UserInterfaceBridge(Context context, WebView webView) {
		super(context, webView);
	}

	public void showToast(JSBridgeParams params){
		Toast.makeText(this.context, params.getString("message"), Toast.LENGTH_SHORT).show();
	}

	public void showConfirm(final JSBridgeParams params){

		params.getString("callback");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
		if(params.getString("title") != null){
			dialog.setTitle(params.getString("title"));
		}
		// The title is set only when present; a missing message shows an empty body.
		dialog.setMessage(params.getString("message") == null?"":params.getString("message"));

		// Confirm calls back with 1 and cancel with 0, on labels taken from okText and cancelText
		// or the shown defaults.
		dialog.setNeutralButton(params.getString("okText","确认"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						params.callBack(1);
					}
				});

		dialog.setNegativeButton(params.getString("cancelText","取消"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				params.callBack(0);

			}
		});
		dialog.show();
	}

	public void showAlert(final JSBridgeParams params){
		// The single button has no listener, so closing the alert sends nothing back to the page.
		new AlertDialog.Builder(context)
				.setTitle("系统提示")
				.setMessage(params.getString("message"))
				.setNegativeButton("确认",null).create().show();
	}
}
