/*
 * Shows a splash image with a one-second countdown label, and reports clicks and the end of the
 * countdown to a SplashListener. Callers set timeout, showControl and showCountdown, then call
 * show. show inflates the layout, attaches it and starts the countdown through a Handler message
 * loop. Clicks on the image or the label are only forwarded to the listener and do not stop the
 * countdown.
 */
package com.torrovia.upgradesplash;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrovia.core.utils.DensityUtil;
import com.torrovia.core.utils.UtilsHelper;

import java.io.File;

public class SplashView extends RelativeLayout implements android.view.View.OnClickListener {
    private TextView textView;
    private SplashListener splashListener;
    /**
     * Seconds remaining, read and decremented on each countdown tick. Setting it after show
     * changes the count that is left.
     */
    private int timeout = 10;
    private boolean showControl = true;
    /**
     * When false, only the label text update is skipped; the countdown and onCompleted still run.
     */
    private boolean showCountdown = true;

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View initView(String image) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; show attaches the result to this layout.
        View view = inflater.inflate(R.layout.splash_view, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.splash_image_view);
        imageView.setImageURI(Uri.fromFile(new File(image)));

        textView = (TextView) view.findViewById(R.id.textTiming);

        // After the first layout, push the countdown below the status bar when the view is full screen
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself on its first call, so the status bar height is
                    // added to the top margin only once. Below Jelly Bean the older removal method
                    // is used.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if (DensityUtil.isViewFullScreen(getContext(), SplashView.this)) {
                    RelativeLayout.LayoutParams olp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    olp.setMargins(olp.leftMargin, olp.topMargin + UtilsHelper.getStatusBarHeightPixel(SplashView.this.getContext()), olp.rightMargin, olp.bottomMargin);
                    textView.setLayoutParams(olp);
                }
            }
        });

        imageView.setOnClickListener(this);
        textView.setOnClickListener(this);
        return view;
    }

    public void show(String image) {
        View view = initView(image);
        if (!showControl) {
            // Hiding the label also makes it unclickable, so onTimeClick cannot fire.
            textView.setVisibility(GONE);
        }
        this.addView(view);
        // The first tick runs at once rather than after a second, so the label shows the full
        // timeout immediately.
        handler.sendEmptyMessage(1);
    }

    /**
     * The Handler is created without a Looper argument, so it is tied to the looper of the thread
     * that constructs the view.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (showCountdown) {
                    textView.setText(timeout + "s");
                }
                // Example: timeout 3 shows 3s, 2s, 1s and 0s one second apart, and calls
                // onCompleted on the 0 tick, about three seconds after show. No further message is
                // posted after that, so the loop stops.
                if (timeout <= 0) {
                    if (splashListener != null) {
                        splashListener.onCompleted(SplashView.this);
                    }
                } else {
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
                // The value is decremented after the check, so timeout ends at -1 once onCompleted
                // has been called.
                timeout--;
            }
            return false;
        }
    });

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.splash_image_view) {
            if (splashListener != null) {
                splashListener.onImageClick(this);
            }
        } else if (view.getId() == R.id.textTiming) {
            if (splashListener != null) {
                splashListener.onTimeClick(this);
            }
        }
    }

    public void setSplashListener(SplashListener splashListener) {
        this.splashListener = splashListener;
    }

    public void setShowControl(boolean showControl) {
        this.showControl = showControl;
    }

    public void setShowCountdown(boolean showCountdown) {
        this.showCountdown = showCountdown;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public interface SplashListener {
        void onImageClick(SplashView view);

        void onTimeClick(SplashView view);

        void onCompleted(SplashView view);
    }
}
