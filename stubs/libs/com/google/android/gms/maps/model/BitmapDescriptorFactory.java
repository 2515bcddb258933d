// Stand-in for Google Play services maps BitmapDescriptorFactory (not served by any registry here): marker icons from a bitmap or a hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

	public static final float HUE_RED = 0.0f;

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
