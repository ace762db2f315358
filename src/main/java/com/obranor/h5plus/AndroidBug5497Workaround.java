package com.obranor.h5plus;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * On full-screen pages the window doesn't resize for the soft keyboard: shrink the content to the
 * visible frame so the page stays above it.
 */
public class AndroidBug5497Workaround {

	private View content;
	private int usableHeightPrevious;

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
		content = frame.getChildAt(0);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resizeContent();
			}
		});
	}

	private void resizeContent() {
		Rect visible = new Rect();
		content.getWindowVisibleDisplayFrame(visible);
		int usableHeight = visible.bottom;
		if (usableHeight != usableHeightPrevious) {
			int fullHeight = content.getRootView().getHeight();
			ViewGroup.LayoutParams params = content.getLayoutParams();
			// A keyboard takes more than a quarter of the screen; otherwise fill the whole height.
			params.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
			content.requestLayout();
			usableHeightPrevious = usableHeight;
		}
	}
}
