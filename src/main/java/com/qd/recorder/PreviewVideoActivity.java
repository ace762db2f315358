/*
 * Plays a video whose file path comes in the intent, under a loading overlay that follows
 * playback. initWidget wires the VideoView and can start playback along with a 500 ms polling
 * runnable. onPrepared hides the overlay once the media is ready, and onDestroy nulls the handler
 * so the runnable stops reposting itself.
 */
package com.qd.recorder;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.qd.videorecorder.R;
import com.torrovia.activity.BaseActivity;

public class PreviewVideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {

    private SVProgressHUD showPlayerLoading;
    private VideoView mVideoView;
    private MediaController mediaController;
    private Handler handler = new Handler();

    @Override
    public void setContentRootView() {
        setContentView(R.layout.activity_preview_video);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        openHeaderBackButton();
        String title = getIntent().getStringExtra("title");
        boolean autoPlay = getIntent().getBooleanExtra("autoPlay", false);
        if (title != null) {
            setTitle(title);
        }
        // The overlay shows at once, before the path is checked, and stays until onPrepared or the
        // polling runnable dismisses it.
        if (showPlayerLoading == null) {
            showPlayerLoading = new SVProgressHUD(this);
            showPlayerLoading.showWithStatus("加载中...", SVProgressHUD.SVProgressHUDMaskType.None);
        }
        mVideoView = (VideoView) findViewById(R.id.videoView);
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            mediaController = new MediaController(this);
            mVideoView.setMediaController(mediaController);
            mVideoView.requestFocus();
            mVideoView.setOnPreparedListener(this);
            mVideoView.setVideoPath(path);
            // Only autoPlay starts the polling loop; without it the overlay stays until onPrepared
            // runs.
            if (autoPlay){
                mVideoView.start();
                handler.post(runnable);
            }
            mediaController.show();
        }

        findViewById(R.id.header_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header menu button stops playback and returns RESULT_OK to the caller.
                mVideoView.stopPlayback();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Every 500 ms shows the overlay while the video is not playing and hides it while it plays,
     * then reposts itself as long as handler is non-null.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mVideoView != null) {
                if (!mVideoView.isPlaying())
                    showPlayerLoading.show();
                else
                    showPlayerLoading.dismiss();
            }
            if (handler != null)
                handler.postDelayed(runnable, 500);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (showPlayerLoading != null && showPlayerLoading.isShowing()) {
            showPlayerLoading.dismiss();
            mediaController.show(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing handler is what ends the loop, because the runnable checks it before reposting.
        handler = null;
    }
}
