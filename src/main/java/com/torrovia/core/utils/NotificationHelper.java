/*
 * Posts and cancels status-bar notifications through the system NotificationManager. showOngoing
 * posts a persistent notification under the fixed ONGOING_NOTIFICATION_ID, so a new call replaces
 * the previous one and cancelOngoing removes it. show posts an auto-cancelling notification under
 * an id chosen by the caller. Both use the library's launcher icon.
 */
package com.torrovia.core.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import com.torrovia.hybridcore.R;

public class NotificationHelper {

    /**
     * Shared by showOngoing and cancelOngoing, so the cancel targets the notification that was
     * posted.
     */
    public static int ONGOING_NOTIFICATION_ID = 24567;

    @SuppressWarnings("deprecation")
    public static void showOngoing(Context context, String title, String contentText, String contentInfo, Intent intent) {
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager nm = NotificationHelper.getNotificationManager(context);
        Notification notification = null;
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        // Sound and vibration play each time this is posted, and setOngoing keeps the user from
        // swiping it away.
        notificationBuilder
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(title)
                .setContentInfo(contentInfo)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pi);

        // build is used on API 16 and up, and getNotification on API 11 to 15; on older versions
        // notification stays null and nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//android 4.1以上
            notification = notificationBuilder.build();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){//android honeycomb
            notification = notificationBuilder.getNotification();
        }

        if (notification != null) {
            nm.notify(ONGOING_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Uses the support-library builder and vibration only, with no sound. setAutoCancel dismisses
     * the notification when tapped, and the content intent is set only when pendingIntent is not
     * null.
     */
    public static void show(Context context, int notifyId, String title, String description,PendingIntent pendingIntent) {
        //获取NotificationManager实例
        NotificationManager mNotificationManager = NotificationHelper.getNotificationManager(context);
        //实例化NotificationCompat.Builde并设置相关属性
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        //设置小图标
        mBuilder.setContentTitle(title)
                .setContentText(description)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);

        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);
        }

        //发送通知
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    public static void cancelOngoing(Context context) {
        cancel(context, ONGOING_NOTIFICATION_ID);
    }

    /**
     * Cancelling an id with no active notification has no visible effect.
     */
    public static void cancel(Context context, int notifyId) {
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(notifyId);
    }

    public static void cancelAll(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancelAll();
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
