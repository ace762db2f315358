/*
 * Records a video with MediaRecorder from the camera, with a length between minTime and maxTime
 * milliseconds. A tap starts recording. A later tap stops it only once minTime has passed, and a
 * delayed runnable stops it at maxTime. Stopping releases the recorder and camera and opens
 * PreviewVideoActivity. An OK result from that screen posts the file to the RecorderVideo bus and
 * finishes; any other result deletes the file so recording can start again. onDestroy posts a
 * cancel, and the posted flag lets only the first post through.
 */
package com.qd.recorder;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qd.videorecorder.R;
import com.torrovia.core.utils.EventBusHelper;

import java.io.File;
import java.io.IOException;

/**
 * 录像：用系统 MediaRecorder 录制，时长在 minTime 与 maxTime（毫秒）之间，录完交给 PreviewVideoActivity 确认，
 * 结果以 ActivityResult 事件发到 RecorderVideo 总线
 */
public class FFmpegRecorderActivity extends Activity implements View.OnClickListener {

    /**
     * onActivityResult matches this request code to recognise the answer from the preview screen.
     */
    private static final int PREVIEW_REQUEST_CODE = 1;
    private SurfaceHolder holder;
    private Button recordButton;
    private Camera camera;
    private MediaRecorder recorder;
    private File videoFile;
    /**
     * Uptime in milliseconds when recording started; uptimeMillis does not jump when the wall
     * clock is changed.
     */
    private long startTime;
    private int minTime;
    private int maxTime;
    /**
     * The first post sets this flag, so the bus gets one result per activity, either success or
     * cancel.
     */
    private boolean posted = false;
    private Handler handler = new Handler();

    /**
     * Posted with a maxTime delay once recording starts. It is removed on a manual stop and in
     * onDestroy, so it never runs against a released recorder.
     */
    private Runnable maxTimeReached = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        // The defaults are 10000 and 30000 ms, that is 10 s to 30 s.
        minTime = getIntent().getIntExtra("minTime", 10000);
        maxTime = getIntent().getIntExtra("maxTime", 30000);
        holder = ((SurfaceView) findViewById(R.id.recorder_surface)).getHolder();
        recordButton = (Button) findViewById(R.id.recorder_button);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // recorder is non-null only from startRecording until releaseRecorder, so it also serves
        // as the recording flag.
        if (recorder == null) {
            startRecording();
        } else if (SystemClock.uptimeMillis() - startTime < minTime) {
            Toast.makeText(this, "录制时间不能少于" + minTime / 1000 + "秒", Toast.LENGTH_SHORT).show();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        // A timestamped name gives each recording its own file in the app's external files
        // directory.
        videoFile = new File(getExternalFilesDir(null), "video_" + System.currentTimeMillis() + ".mp4");
        camera = Camera.open();
        // unlock lets MediaRecorder use the camera; releaseRecorder locks it again before
        // releasing it.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder requires the sources before the output format, the encoders after it, and
        // the file and preview before prepare, so this order has to stay.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(holder.getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recorder and camera are released, while the button text and the timer
            // stay as they were.
            releaseRecorder();
            return;
        }
        startTime = SystemClock.uptimeMillis();
        recordButton.setText("停止");
        // The automatic stop is only scheduled once start has succeeded.
        handler.postDelayed(maxTimeReached, maxTime);
    }

    private void stopRecording() {
        // The timer is removed first so that a manual stop is not followed by the scheduled one.
        handler.removeCallbacks(maxTimeReached);
        // stop() finalises the file and has to come before release.
        recorder.stop();
        releaseRecorder();
        recordButton.setText("录制");
        Intent intent = new Intent(this, PreviewVideoActivity.class);
        intent.putExtra("path", videoFile.getAbsolutePath());
        intent.putExtra("autoPlay", true);
        startActivityForResult(intent, PREVIEW_REQUEST_CODE);
    }

    private void releaseRecorder() {
        // The recorder is released first, then the camera is locked and released. Both fields are
        // nulled so that onClick and onDestroy see the idle state.
        recorder.release();
        recorder = null;
        camera.lock();
        camera.release();
        camera = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 预览确认则交出录像，否则丢弃重录
        if (requestCode == PREVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.setData(Uri.fromFile(videoFile));
            result.putExtra("strVideoPath", videoFile.getAbsolutePath());
            // Posting before finish makes the success result the one that is sent; the cancel
            // posted from onDestroy is then ignored because of the posted flag.
            post(result, RESULT_OK);
            finish();
        } else if (videoFile != null) {
            // A rejected or cancelled preview deletes the file, and the activity stays open for
            // another recording.
            videoFile.delete();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving while recording releases the recorder and camera without calling stop(), so no
        // preview is opened.
        if (recorder != null) {
            handler.removeCallbacks(maxTimeReached);
            releaseRecorder();
        }
        // Always posted, but ignored if a success result has already been posted.
        post(new Intent(), RESULT_CANCELED);
        super.onDestroy();
    }

    private void post(Intent data, int resultCode) {
        if (!posted) {
            posted = true;
            // resultCode travels as an extra because the bus event has no result code of its own.
            data.putExtra("resultCode", resultCode);
            EventBusHelper.getEventBus("RecorderVideo").post(data, "ActivityResult");
        }
    }
}
