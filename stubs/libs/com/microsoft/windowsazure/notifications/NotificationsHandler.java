// Stand-in for the Azure notifications handler (not served by any registry here): the app's subclass gets each push's extras.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

	public void onReceive(Context context, Bundle bundle) {
	}
}
