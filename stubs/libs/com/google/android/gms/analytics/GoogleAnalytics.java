// Stand-in for Google Analytics of Play services (not served by any registry here): no-op, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
