// Stand-in for Google Play services maps UiSettings (not served by any registry here): the map stand-in has no controls or gestures, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
