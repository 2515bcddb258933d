// Stand-in for the Azure NotificationsBroadcastReceiver (not served by any registry here): on a push broadcast it
// makes the handler class given to NotificationsManager.handleNotifications and hands it the Intent's extras.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String handlerClass = context.getSharedPreferences(NotificationsManager.PREFERENCES, Context.MODE_PRIVATE)
				.getString(NotificationsManager.HANDLER_CLASS, null);
		if (handlerClass == null) {
			return;
		}
		NotificationsHandler handler;
		try {
			handler = (NotificationsHandler) Class.forName(handlerClass, true, context.getClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make " + handlerClass, e);
		}
		handler.onReceive(context, intent.getExtras());
	}
}
