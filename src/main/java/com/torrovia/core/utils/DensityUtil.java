/*
 * Tells whether a view extends under the status bar: for an Activity context from its window
 * flags, otherwise from the view's position on screen.
 */
package com.torrovia.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class DensityUtil {

    /**
     * view 是否伸到状态栏下面：Activity 窗口全屏、不限布局或状态栏透明；其他情况看 view 在屏幕上的 y 是否为 0
     */
    public static boolean isViewFullScreen(Context context, View view) {
        if (context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            // Any one of the three flags is enough, and for an Activity the view's position is not
            // checked.
            return (flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)) != 0;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Only location[1], the view's y on screen, is compared.
        return location[1] == 0;
    }
}
