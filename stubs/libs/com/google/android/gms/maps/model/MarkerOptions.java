// Stand-in for Google Play services maps MarkerOptions (not served by any registry here): the position and title a
// new marker holds; its look (icon, anchor, snippet) is not kept, as the map stand-in draws nothing.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng position;
	private String title;

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
