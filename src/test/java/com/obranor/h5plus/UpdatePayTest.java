/*
 * Tests the app's native-update check and its payment and push bridge calls under Robolectric. A
 * local backend serves a temporary data folder, and the update check reads the native/ directory
 * in it for an app_vN.apk file and a note.txt. Each test opens the page through TestSupport, sends
 * widget calls with msCall, and then waits for a toast, a dialog, a started activity or the last
 * script the page ran. Each backend is stopped in a finally block, so a failed assertion still
 * shuts it down.
 */
package com.obranor.h5plus;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import backend.BackendServer;

import com.alipay.sdk.app.PayTask;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatePayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits until the newest toast has exactly this text. A toast with the same text left by an
     * earlier step would also satisfy it.
     */
    private static void toast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Only checks that some dialog exists, so it can return a dialog left over from an earlier
     * step in the same test.
     */
    private static AlertDialog dialog() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void plainLaunchOffersANewerAppAndItsDownloadOpensTheApk() throws Exception {
        // The v2 build and its note are in place before launch, so a plain launch with no url
        // extra finds them and offers the update with the note as the dialog message.
        File data = tmp.newFolder();
        write(new File(data, "native/app_v2.apk"), "apk".getBytes());
        write(new File(data, "native/note.txt"), "faster".getBytes());
        BackendServer backend = backend(data);
        try {
            open(launch());
            AlertDialog offer = dialog();
            assertEquals("faster", shadowOf(offer).getMessage());
            // Accepting the offer downloads the apk. The install intent is recognised by the
            // package-archive MIME type, and its file must hold the bytes the backend served.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            Intent[] install = new Intent[1];
            // The one-slot array lets the lambda keep the intent it matched, so the intent can be
            // read after await returns.
            await(() -> (install[0] = app.getNextStartedActivity()) != null && "application/vnd.android.package-archive".equals(install[0].getType()));
            assertEquals("apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath())));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void checkNativeUpdateAnswersByTheServersVersion() throws Exception {
        // No backend is running yet, so the first check can only fail and show the failure toast.
        open(launch().putExtra("url", ""));
        msCall("widget", "checkNativeUpdate", "{}");
        toast("检查更新失败！");
        File data = tmp.newFolder();
        write(new File(data, "native/app_v1.apk"), "apk".getBytes());
        // With app_v1 served the check shows the up-to-date toast. After the file is renamed to v3
        // and a note is added, the same call shows the offer dialog instead, so the decision rests
        // on the version number in the file name.
        BackendServer backend = backend(data);
        try {
            msCall("widget", "checkNativeUpdate", "{}");
            toast("当前已是最新版本！");
            new File(data, "native/app_v1.apk").renameTo(new File(data, "native/app_v3.apk"));
            write(new File(data, "native/note.txt"), "v3".getBytes());
            msCall("widget", "checkNativeUpdate", "{}");
            assertEquals("v3", shadowOf(dialog()).getMessage());
        } finally {
            backend.stop();
        }
    }

    /**
     * The payInfo carries quoted sign and sign_type values. The method returns the first script
     * the page runs that calls back this function name.
     */
    private static String pay(String callback) throws Exception {
        msCall("widget", "alipayPayment", "{\"callback\":\"" + callback + "\",\"params\":{\"payInfo\":\"a=1&sign=\\\"ab/c\\\"&sign_type=\\\"RSA\\\"\"}}");
        await(() -> lastScript().startsWith("javascript:" + callback + "("));
        return lastScript();
    }

    @Test
    public void pushSwitchAndAlipayPaymentPaidOnlyWhenTheStandInSaysSo() throws Exception {
        open(launch().putExtra("url", ""));
        // setPushSwitch is checked in both directions against PushManager's own state.
        msCall("widget", "setPushSwitch", "{\"params\":{\"pushOn\":false}}");
        assertFalse(PushManager.getInstance().isPushTurnedOn());
        msCall("widget", "setPushSwitch", "{\"params\":{\"pushOn\":true}}");
        assertTrue(PushManager.getInstance().isPushTurnedOn());
        // With no preset result, the payment comes back as a cancel (status 6001) with code 0. A
        // preset status 9000 comes back as code 1, with result and memo taken from the braces of
        // the result string.
        assertEquals("javascript:pay1(0,{\"result\":\"\",\"memo\":\"用户取消\",\"status\":\"6001\"});", pay("pay1"));
        try {
            PayTask.setResultForTest("resultStatus={9000};memo={};result={ok}");
            assertEquals("javascript:pay2(1,{\"result\":\"ok\",\"memo\":\"\",\"status\":\"9000\"});", pay("pay2"));
        } finally {
            // Clears the preset result, so later payments go back to the default cancel answer.
            PayTask.setResultForTest(null);
        }
    }
}
