// Stand-in for Google Play services maps BitmapDescriptor (not served by any registry here): a marker's icon, kept but never drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	final Bitmap bitmap;
	final float hue;

	BitmapDescriptor(Bitmap bitmap, float hue) {
		this.bitmap = bitmap;
		this.hue = hue;
	}
}
