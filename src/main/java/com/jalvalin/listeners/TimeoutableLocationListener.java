/*
 * Mirrors Android's location listener callbacks and adds onTimeouted for when
 * TimeoutableLocationManager's timer fires before any location arrives.
 */
package com.jalvalin.listeners;

import android.location.Location;
import android.os.Bundle;

public interface TimeoutableLocationListener {
	void onLocationChanged(Location location);
	void onStatusChanged(String provider, int status, Bundle extras);
	void onProviderEnabled(String provider);
	void onProviderDisabled(String provider);
	void onTimeouted();
}
