/*
 * Reports whether the device has a connected active network by asking the ConnectivityManager each
 * time; callers check it just before a request, and a missing service counts as offline.
 */
package com.jalvalin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection (needs ACCESS_NETWORK_STATE).
 */
public class ConnectionDetector {

	Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
