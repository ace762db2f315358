/*
 * Shared base for screens with a custom header bar: it drops the system title, tints the header
 * and a status-bar spacer from ThemeUtils, and wires the header back button. setRootView asks the
 * subclass for its layout, then initWidget looks up the header views, so subclasses must call
 * super.initWidget after their layout is set. After the first layout pass it decides whether the
 * spacer shows, based on whether the root view fills the screen.
 */
package com.torrovia.activity;

import android.app.ActionBar;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrovia.core.utils.DensityUtil;
import com.torrovia.core.utils.ThemeUtils;
import com.torrovia.hybridcore.R;

import org.kymjs.kjframe.KJActivity;

abstract public class BaseActivity extends KJActivity {

    private TextView titleView;
    private View transitionStatusBarBlock;
    private View relativeLayout;
    protected int primaryColor;
    protected int textColor;

    abstract public void setContentRootView();

    @Override
    public void setRootView() {
        // The window feature has to be requested before any content view is set, so it comes
        // before the subclass layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentRootView();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleView = (TextView) findViewById(R.id.header_title_text);
        transitionStatusBarBlock = findViewById(R.id.transitionStatusBarBlock);
        relativeLayout = findViewById(R.id.relativeLayout);
        int primaryColor = ThemeUtils.getColorPrimary();
        int textColor = ThemeUtils.getTextColor();
        // A zero color from ThemeUtils leaves the layout's own backgrounds untouched.
        if (primaryColor != 0) {
            if (transitionStatusBarBlock != null) transitionStatusBarBlock.setBackgroundColor(primaryColor);
            if (relativeLayout != null) relativeLayout.setBackgroundColor(primaryColor);
        }
        if (textColor != 0 && titleView != null) {
            titleView.setTextColor(textColor);
        }

        final View rootView = getRootView();
        if (rootView != null)
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the full-screen check runs only once, after
                    // the first layout; below API 16 the older removal method is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    transitionStatusBar(DensityUtil.isViewFullScreen(aty, rootView));
                }
            });
    }

    protected void transitionStatusBar(boolean isFullScreen) {
        if (transitionStatusBarBlock != null) {
            ActionBar actionBar = getActionBar();
            // The spacer appears only when the root view is full screen, the device runs API 19 or
            // later and there is no action bar; otherwise it takes no space.
            if (isFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && actionBar == null) {
                transitionStatusBarBlock.setVisibility(View.VISIBLE);
            } else {
                transitionStatusBarBlock.setVisibility(View.GONE);
            }
        }
    }

    public void hideHeader() {
        try {
            relativeLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showHeader() {
        relativeLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
        // Each title change also makes sure the back button is wired; the lookup happens only once
        // because the button is cached.
        openHeaderBackButton();
    }

    private ImageButton imageButton;

    public void openHeaderBackButton() {
        if (imageButton == null) {
            imageButton = (ImageButton) findViewById(R.id.header_back_btn);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public View getRootView() {
        View rootView = null;
        // Returns the first child of the content frame, which is the layout set by
        // setContentRootView, or null if the lookup throws.
        try {
            rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

}
