package com.torrovia.base.action;

import static com.torrovia.obranor.company.TestSupport.idle;
import static com.torrovia.obranor.company.TestSupport.pageSend;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.qd.recorder.FFmpegRecorderActivity;
import com.qd.recorder.PreviewVideoActivity;
import com.qd.videorecorder.R;
import com.torrovia.activity.WebActivity;
import com.torrovia.videocapture.PlayerVideoActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

    private WebActivity web;
    private WebView page;

    /** A page in WebActivity sends {handlerName:"Action", data:{action:"VideoCapture", method, params}}. */
    private void send(String method, String params) throws Exception {
        if (web == null) {
            web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
            page = (WebView) web.findViewById(com.torrovia.hybridcore.R.id.webView);
        }
        pageSend(page, "{\"data\":{\"handlerName\":\"Action\",\"data\":{\"action\":\"VideoCapture\",\"method\":\"" + method
                + "\",\"params\":" + params + "}},\"callbackId\":\"cb_" + method + "\"}");
    }

    /** The page's answer {success, data} to method. */
    private JSONObject answer(String method) throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("{\"responseId\":\"cb_" + method + "\""));
        return new JSONObject(js.replaceAll(".*\"responseData\":(.*)}\\);$", "$1"));
    }

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<FFmpegRecorderActivity> record() throws Exception {
        send("record", "{\"minTime\":2,\"maxTime\":5}");
        Intent start = shadowOf(web).getNextStartedActivity();
        assertEquals(FFmpegRecorderActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(FFmpegRecorderActivity.class, start).setup();
    }

    @Test
    public void aConfirmedTakeAnswersThePageWithItsFile() throws Exception {
        FFmpegRecorderActivity recorder = record().get();
        ShadowActivity shadow = shadowOf(recorder);
        recorder.findViewById(R.id.recorder_button).performClick();
        wait(1900);
        recorder.findViewById(R.id.recorder_button).performClick();
        assertEquals("录制时间不能少于2秒", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        wait(100);
        recorder.findViewById(R.id.recorder_button).performClick();

        Intent shown = shadow.getNextStartedActivityForResult().intent;
        String path = shown.getStringExtra("path");
        assertTrue(shown.getBooleanExtra("autoPlay", false));
        PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, shown).setup().get();
        preview.findViewById(R.id.header_menu_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadow.receiveResult(shown, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        idle();
        assertTrue(recorder.isFinishing());
        JSONObject answer = answer("record");
        assertTrue(answer.getBoolean("success"));
        assertEquals(path, answer.getJSONObject("data").getString("file"));
        assertEquals("file://" + path, answer.getJSONObject("data").getString("url"));
    }

    @Test
    public void aTakeStopsAtMaxTimeAndLeavingWithoutOneCancels() throws Exception {
        ActivityController<FFmpegRecorderActivity> recorder = record();
        recorder.get().findViewById(R.id.recorder_button).performClick();
        wait(5000);
        Intent shown = shadowOf(recorder.get()).getNextStartedActivityForResult().intent;
        shadowOf(recorder.get()).receiveResult(shown, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        recorder.pause().stop().destroy();
        idle();
        assertEquals("{\"success\":false,\"data\":\"取消录像\"}", answer("record").toString());
    }

    @Test
    public void playOpensThePlayerOnTheUrlWithItsTitle() throws Exception {
        send("play", "{\"url\":\"http://h/v.mp4\",\"title\":\"Demo\"}");
        Intent start = shadowOf(web).getNextStartedActivity();
        assertEquals(PlayerVideoActivity.class.getName(), start.getComponent().getClassName());
        PlayerVideoActivity player = Robolectric.buildActivity(PlayerVideoActivity.class, start).setup().visible().get();
        idle();
        assertEquals("Demo", player.getTitle().toString());
        assertEquals("http://h/v.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        send("play", "{\"url\":\"http://h/v.mp4\"}");
        assertEquals("播放视频", shadowOf(web).getNextStartedActivity().getStringExtra("title"));
        send("play", "{\"url\":\"ftp:/\"}");
        assertEquals("{\"success\":false,\"data\":\"视频路径错误\"}", answer("play").toString());
        assertNull(shadowOf(web).getNextStartedActivity());
    }
}
