// Stand-in for the Facebook AppEventsLogger (not served by any registry here): no-op, logs nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
