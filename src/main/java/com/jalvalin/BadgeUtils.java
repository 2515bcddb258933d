package com.jalvalin;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the count badge on the app's launcher icon, on launchers that listen for BADGE_COUNT_UPDATE.
 */
public class BadgeUtils {

	public static void setBadge(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
