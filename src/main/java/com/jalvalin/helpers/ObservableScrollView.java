/*
 * After each scroll, checks whether the last child's bottom lies within the visible area and then
 * calls the listener. It therefore fires on every scroll step made at the bottom, not just once.
 */
package com.jalvalin.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its ScrollViewListener when it has been scrolled to the bottom.
 */
public class ObservableScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		View view = getChildAt(getChildCount() - 1);
		// Example: a child ending at 2000 in an 800-high view scrolled to 1200 gives 2000 - 2000 =
		// 0, which counts as the end.
		if (view != null && scrollViewListener != null && view.getBottom() - (getHeight() + getScrollY()) <= 0) {
			scrollViewListener.onScrollEnded(this, x, y, oldx, oldy);
		}
	}
}
