/*
 * Single-method callback receiving a scroll view and its new and previous x/y offsets.
 */
package com.jalvalin.helpers;

public interface ScrollViewListener {

	void onScrollEnded(ObservableScrollView scrollView,
            int x, int y, int oldx, int oldy);
}
