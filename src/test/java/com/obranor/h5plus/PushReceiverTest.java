package com.obranor.h5plus;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torrovia.activity.WebActivity;
import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.utils.ObranorUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The push service's broadcast to the app, as the manifest registers it. */
    private void push(int action, String json) {
        app.sendBroadcast(new Intent("com.igexin.sdk.action." + app.getPackageName()).putExtra("action", action)
                .putExtra("payload", json.replace('\'', '"').getBytes()).putExtra("clientid", "cid"));
        idle();
    }

    /** The screen a tap opens, null for none. */
    private Intent tap(Notification notification) {
        return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void hybridPushOpensTheAppPageAtItsAct() {
        push(10001, "{'act':'home','cmd':'hybrid','content':'c','title':'t'}");
        Notification shown = notifications.getNotification(9527);
        assertEquals("t", shadowOf(shown).getContentTitle());
        assertEquals(MainActivity.class.getName(), tap(shown).getComponent().getClassName());
        open(tap(shown));
        assertEquals(ObranorUrls.getAppPageUrl(app) + "#home", loadedUrl);
    }

    @Test
    public void urlNativeAndBrokenPushes() {
        push(10001, "{'act':'home','cmd':'hybrid','content':'c'}");
        push(10002, "{'act':'home','cmd':'hybrid','content':'c','title':'t'}");
        assertEquals(0, notifications.size());

        push(10001, "{'act':'http://example.com/a','cmd':'url','content':'c','title':'t1'}");
        Intent web = tap(notifications.getNotification(9527));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.com/a", web.getStringExtra("url"));

        push(10001, "{'act':'home','cmd':'native','content':'c','title':'t2'}");
        assertEquals(1, notifications.size());
        assertEquals("t2", shadowOf(notifications.getNotification(9527)).getContentTitle());
        assertNull(tap(notifications.getNotification(9527)));
    }
}
