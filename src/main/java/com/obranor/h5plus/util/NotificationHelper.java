/*
 * Builds and posts a vibrating, auto-cancelling status-bar notification stamped with the current
 * time, whose title also serves as the ticker text. Posting under an id that is already shown
 * replaces that notification.
 */
package com.obranor.h5plus.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.torrovia.obranor.company.R;

public class NotificationHelper {
	public static void show(Context context, int id, String title,
			String description, PendingIntent pendingIntent) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setContentTitle(title)
				.setContentText(description)
				.setTicker(title)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSmallIcon(R.drawable.ic_launcher);// 通知图标

		// With a null intent the notification still appears, but tapping it opens nothing.
		if (pendingIntent != null) {
			mBuilder.setContentIntent(pendingIntent);// 点击该通知后要跳转的Activity
		}

		Notification notification = mBuilder.build();

		mNotificationManager.notify(id, notification);
	}
}
