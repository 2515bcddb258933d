// Stand-in for Google Play services maps LatLngBounds (not served by any registry here): the south-west and north-east corners of an area.
package com.google.android.gms.maps.model;

public class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
		}
		// the area crosses the 180th meridian
		return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
	}
}
