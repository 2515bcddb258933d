// Stand-in for the Azure NotificationsManager (not served by any registry here): remembers, in the app's
// SharedPreferences "com.microsoft.windowsazure.notifications", which handler class gets the pushes.
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class NotificationsManager {

	static final String PREFERENCES = "com.microsoft.windowsazure.notifications";
	static final String HANDLER_CLASS = "handlerClass";

	public static void handleNotifications(Context context, String gcmAppId, Class<? extends NotificationsHandler> notificationsHandlerClass) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(HANDLER_CLASS, notificationsHandlerClass.getName()).commit();
	}
}
