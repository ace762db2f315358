/*
 * Runs a payment on a new thread rather than the caller's. The raw result string is posted to the
 * given handler in a Message whose what is the value the caller chose.
 */
package com.obranor.h5plus.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/*
 * 支付宝支付：在子线程中调用支付，把结果字符串以 Message（what 为调用者给的值，obj 为结果）发给 handler。
 */
public class AlipayPayment
{
	public void pay(final Context context, final String payInfo, final int what, final Handler handler)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The cast requires the context to be an Activity.
				String result = new PayTask((Activity) context).pay(payInfo, true);
				Message msg = new Message();
				msg.what = what;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
