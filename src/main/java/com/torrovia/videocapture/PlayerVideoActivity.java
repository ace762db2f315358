/*
 * Shows the video given as the launching Intent's data URI in a VideoView with playback controls,
 * optionally starting it at once when the "autoPlay" extra is true. Player setup waits for the
 * view's first global layout, and an optional "title" extra replaces the screen title.
 */
package com.torrovia.videocapture;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.MediaController;
import android.widget.VideoView;

import com.qd.videorecorder.R;
import com.torrovia.activity.BaseActivity;

/**
 * 视频播放Activity
 */

public class PlayerVideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {

    private VideoView mVideoView;

    @Override
    public void setContentRootView() {
        setContentView(R.layout.activity_player_video);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        // The listener removes itself on its first call, so initPlayer runs once even though
        // global layout events repeat.
        mVideoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mVideoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mVideoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                initPlayer();
            }
        });
    }

    private void initPlayer() {
        boolean autoPlay = getIntent().getBooleanExtra("autoPlay", false);
        Uri uri = getIntent().getData();
        // Without a data URI nothing is configured and the view stays empty.
        if (uri != null) {
            MediaController mediaController = new MediaController(this);
            mVideoView.setMediaController(mediaController);
            mVideoView.requestFocus();
            mVideoView.setOnPreparedListener(this);
            mVideoView.setVideoURI(uri);
            if (autoPlay)
                mVideoView.start();
            // A timeout of 0 keeps the controls visible until they are hidden, instead of fading
            // after the default delay.
            mediaController.show(0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
