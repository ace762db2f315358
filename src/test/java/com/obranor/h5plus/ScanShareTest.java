package com.obranor.h5plus;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obranor.h5plus.qrcode.MipcaActivityCapture;
import com.torrovia.activity.QResultActivity;
import com.torrovia.activity.WebActivity;
import com.torrovia.hybridcore.R;
import com.torrovia.obranor.company.MainActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Scanner for the H5+ page and for WebActivity; oneKeyShare. */
@RunWith(RobolectricTestRunner.class)
public class ScanShareTest {

    /** The camera shows the picture: a grey-scale preview frame (Y plane, then chroma) of its size. */
    private static void preview(Camera camera, BitMatrix picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            frame[i] = picture.get(i % w, i / w) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    @Test
    public void aScannedCodeAnswersThePageAndABlankFrameChangesNothing() throws Exception {
        MainActivity main = open(launch()).get();
        msCall("widget", "scanQRCode", "{\"callback\":\"scanned\",\"params\":{}}");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, started.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        String before = lastScript();
        preview(camera, new BitMatrix(240, 240));
        assertEquals(before, lastScript());
        assertFalse(scanner.isFinishing());
        preview(camera, new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 240, 240));
        assertEquals("javascript:scanned(1,'hello');", lastScript());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("hello", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void scannedTextIsWrittenIntoThePageAsText() throws Exception {
        open(launch());
        MainActivity.webView.onActivityResult(9009, Activity.RESULT_OK, new Intent().putExtra("result", "<b>%41</b>"));
        assertTrue(lastScript(), lastScript().contains("var result = ('&lt;b&gt;%2541&lt;/b&gt;');"));
    }

    @Test
    public void webActivityLoadsAScannedAddressAndShowsOtherText() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "http://a.test/")).setup().get();
        WebView page = (WebView) web.findViewById(R.id.webView);
        pageSend(page, "{\"handlerName\":\"changeWebMenu\",\"data\":{\"scan\":true},\"callbackId\":\"m\"}");
        web.findViewById(R.id.header_menu_btn).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popup_list_view);
        menu.performItemClick(null, 0, 0);
        Intent scan = shadowOf(web).peekNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());

        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://b.test/x"));
        assertEquals("http://b.test/x", shadowOf(page).getLastLoadedUrl());
        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "hello"));
        Intent shown = shadowOf(web).getNextStartedActivity();
        QResultActivity result = Robolectric.buildActivity(QResultActivity.class, shown).setup().get();
        assertEquals("hello", ((TextView) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void shareSheetShowsThePageContentAndTheCallbackGetsTheServiceAnswer() throws Exception {
        open(launch());
        msCall("widget", "oneKeyShare", "{\"callback\":\"shared\",\"params\":{\"title\":\"Our shop\",\"text\":\"Come in\"}}");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Our shop", shadowOf(sheet).getTitle());
        assertEquals("Come in", ((TextView) shadowOf(sheet).getView()).getText().toString());
        shadowOf(sheet).clickOnItem(0);
        idle();
        assertEquals("javascript:shared(0,'no SinaWeibo account on this machine');", lastScript());
    }
}
