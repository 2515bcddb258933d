// Stand-in for Google Play services GooglePlayServicesUtil (not served by any registry here): the error dialog, as GoogleApiAvailability gives it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GooglePlayServicesUtil {

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
	}
}
