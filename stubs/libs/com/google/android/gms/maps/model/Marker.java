// Stand-in for Google Play services maps Marker (not served by any registry here): a marker kept on the map
// stand-in, with its position and title; draws nothing (so its snippet is not kept).
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {

	private final Collection<Marker> owner;
	private final LatLng position;
	private final String title;

	/** Made by the map stand-in, which passes its list of markers. */
	public Marker(MarkerOptions options, Collection<Marker> owner) {
		this.owner = owner;
		position = options.getPosition();
		title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
	}

	public void remove() {
		owner.remove(this);
	}
}
