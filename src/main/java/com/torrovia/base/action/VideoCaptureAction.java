/*
 * Starts video recording and playback screens for the web layer. record opens the recorder and
 * registers on the "RecorderVideo" event bus; the result then arrives in onRecordResult, which
 * unregisters and answers the stored response. play validates a URL and opens the player, replying
 * only when the URL is rejected.
 */
package com.torrovia.base.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qd.recorder.FFmpegRecorderActivity;
import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.Action;
import com.torrovia.core.utils.EventBusHelper;
import com.torrovia.videocapture.PlayerVideoActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

/**
 * 视频录像
 */
public class VideoCaptureAction extends Action
{
    /**
     * Set by record and read by onRecordResult, so each new record call replaces the response that
     * the next result answers.
     */
    private WResponse response;

    public void record(WRequest request, WResponse response)
    {
        Intent intent = new Intent(activity, FFmpegRecorderActivity.class);
        // Parameters are in seconds and the recorder receives milliseconds, so the defaults 10 and
        // 30 become 10000 and 30000.
        intent.putExtra("minTime", request.params.getInt("minTime", 10) * 1000);
        intent.putExtra("maxTime", request.params.getInt("maxTime", 30) * 1000);

        activity.startActivity(intent);
        // Registration happens on every record call and is undone in onRecordResult, so the
        // subscriber listens only while a recording is pending.
        EventBusHelper.getEventBus("RecorderVideo").register(this);
        this.response = response;
    }

    public void play(WRequest request, WResponse response)
    {
        String url = request.params.getString("url");

        // The length check also rejects the empty string; for example, "a.mp4" has 5 characters
        // and is refused.
        if (url == null || url.equals("") || url.length() < 7) {
            response.error("视频路径错误");
            return;
        }

        Intent intent = new Intent(activity, PlayerVideoActivity.class);
        intent.putExtra("title", request.params.getString("title", "播放视频"));
        intent.putExtra("autoPlay", request.params.getBoolean("autoPlay", true));
        intent.setData(Uri.parse(url));

        activity.startActivity(intent);
    }

    @Subscriber(tag = "ActivityResult")
    public void onRecordResult(Intent data)
    {
        // Unregisters before any checks, so every outcome ends the subscription, including a null
        // intent.
        EventBusHelper.getEventBus("RecorderVideo").unregister(this);

        if (data != null) {

            // A missing extra defaults to 0, which equals Activity.RESULT_CANCELED, so it is
            // reported as a cancel.
            int resultCode = data.getIntExtra("resultCode", 0);

            // 成功
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();

                // Success needs a non-null data URI, but the reported url and file both come from
                // the "strVideoPath" extra.
                if (uri != null) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("url", Uri.fromFile(new File(data.getStringExtra("strVideoPath"))).toString());
                    map.put("file", data.getStringExtra("strVideoPath"));

                    if (response != null) {
                        response.success(new JSONObject(map));
                    }

                    return;
                }

            // 取消录像
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (response != null) {
                    response.error("取消录像");
                }

                return;
            }
        }

        // Reached for a null intent, any other result code, or RESULT_OK without a data URI.
        if (response != null) {
            response.error("错误");
        }
    }
}
