// Stand-in for Google Play services maps Marker (not served by any registry here): a marker kept on the map
// stand-in, with its position, title, snippet and whether its info window is shown; draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {

	private final Collection<Marker> owner;
	private final LatLng position;
	private final String title;
	private String snippet;
	private boolean infoWindowShown;

	/** Made by the map stand-in, which passes its list of markers. */
	public Marker(MarkerOptions options, Collection<Marker> owner) {
		this.owner = owner;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		owner.remove(this);
	}
}
