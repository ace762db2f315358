package com.obranor.h5plus;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;
import com.torrovia.obranor.company.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** H5+ default and userinterface domains, called by MainActivity's page. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBridgeTest {

    @Test
    public void fullScreenIsSetAndCleared() throws Exception {
        MainActivity main = open(launch()).get();
        msCall("default", "setFullScreen", "{\"params\":{\"bool\":true}}");
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        msCall("default", "setFullScreen", "{\"params\":{\"bool\":false}}");
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void statusBarTakesThePagesColourAndTellsItsHeight() throws Exception {
        MainActivity main = open(launch()).get();
        msCall("default", "setStatusBarStyle", "{\"params\":{\"color\":\"%23123456\"}}");
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertEquals("a status bar tint view", 2, decor.getChildCount());
        View tint = decor.getChildAt(1);
        assertEquals(0xff123456, ((ColorDrawable) tint.getBackground()).getColor());
        msCall("default", "setTranStatusBar", "{\"callback\":\"bar\",\"params\":{}}");
        assertEquals("javascript:bar(" + tint.getLayoutParams().height + ");", lastScript());
    }

    @Test
    public void pushIdIsAnsweredAndStopStartActivityDoesNoHarm() throws Exception {
        MainActivity main = open(launch()).get();
        msCall("default", "stopStartActivity", "{\"params\":{}}");
        assertFalse(main.isFinishing());
        msCall("default", "getGeTuiClientId", "{\"callback\":\"cid\",\"params\":{}}");
        String id = PushManager.getInstance().getClientid(main);
        assertNotNull(id);
        assertEquals("javascript:cid(1,'" + id + "');", lastScript());
        msCall("https://other.test/", "default", "getGeTuiClientId", "{\"callback\":\"other\",\"params\":{}}");
        assertEquals("a page from elsewhere gets nothing", "javascript:cid(1,'" + id + "');", lastScript());
    }

    @Test
    public void toastAndAlertShowTheMessage() throws Exception {
        open(launch());
        msCall("userinterface", "showToast", "{\"params\":{\"message\":\"Saved\"}}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        msCall("userinterface", "showAlert", "{\"params\":{\"message\":\"Out of stock\"}}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Out of stock", shadowOf(alert).getMessage());
    }

    @Test
    public void confirmShowsThePagesButtonsAndAnswersOneOrZero() throws Exception {
        open(launch());
        String call = "{\"callback\":\"ok\",\"params\":{\"message\":\"Delete?\",\"okText\":\"Yes\",\"cancelText\":\"No\"}}";
        msCall("userinterface", "showConfirm", call);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(confirm).getMessage());
        assertEquals("No", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("javascript:ok(1);", lastScript());
        assertFalse(confirm.isShowing());
        msCall("userinterface", "showConfirm", call);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:ok(0);", lastScript());
    }
}
