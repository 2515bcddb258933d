/*
 * Sends Google Analytics UX events for activity start, exit and UI actions, each call building a
 * new Tracker from one property ID and using the activity's class name as screen name.
 */
package com.jalvalin.utils;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtils {

	/**
	 * Property ID passed to every newTracker call.
	 */
	private static final String tracker = "UA-XXXXXXXX-X";
	
	public static void createActivityEvent(Activity activity) {
		Tracker t = GoogleAnalytics.getInstance(activity).newTracker(tracker);
		t.setScreenName(activity.getLocalClassName());
		t.send(new HitBuilders.EventBuilder()
			    .setCategory("UX")
			    .setAction("onCreate")
			    .setLabel("starting activity")
			    .build());
	}
	
	public static void finishActivityEvent(Activity activity) {
		Tracker t = GoogleAnalytics.getInstance(activity).newTracker(tracker);
		t.setScreenName(activity.getLocalClassName());
		
		t.send(new HitBuilders.EventBuilder()
				.setCategory("UX")
				.setAction("Exit Activity")
				.setLabel("ending activity")
				.build());
	}
	
	/**
	 * Puts the activity's class name in the action and the caller's text in the label, unlike the
	 * fixed actions of the lifecycle events.
	 */
	public static void uiActionEvent(Activity activity, String label) {
		Tracker t = GoogleAnalytics.getInstance(activity).newTracker(tracker);
		t.setScreenName(activity.getLocalClassName());
		
		t.send(new HitBuilders.EventBuilder()
				.setCategory("UX")
				.setAction(activity.getLocalClassName())
				.setLabel(label)
				.build());
	}
}
