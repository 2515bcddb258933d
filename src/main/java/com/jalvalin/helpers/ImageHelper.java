package com.jalvalin.helpers;

import android.content.Context;

public class ImageHelper {

	/**
	 * Turns a size in device pixels into density independent pixels.
	 */
	public static int convertPixelsToDp(int px, Context context) {
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}
}
