// Stand-in for Google Play services maps BitmapDescriptor (not served by any registry here): a marker's icon, never drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
