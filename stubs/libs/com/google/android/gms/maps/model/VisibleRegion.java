// Stand-in for Google Play services maps VisibleRegion (not served by any registry here): two corners of the map's screen and their bounds.
package com.google.android.gms.maps.model;

public class VisibleRegion {

	public final LatLng nearLeft;
	public final LatLng farRight;
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLng nearLeft, LatLng farRight, LatLngBounds latLngBounds) {
		this.nearLeft = nearLeft;
		this.farRight = farRight;
		this.latLngBounds = latLngBounds;
	}
}
