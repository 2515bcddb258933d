// Stand-in for Azure Notification Hubs (not served by any registry here): registering records the device handle
// and its tags in memory, readable by a test through getRegistrations(); nothing is sent anywhere.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationHub {

	private static final List<Registration> registrations = new ArrayList<Registration>();
	private static int lastId;

	private final String hubPath;

	public NotificationHub(String notificationHubPath, String connectionString, Context context) {
		hubPath = notificationHubPath;
	}

	/** Replaces this hub's registration of the same handle. */
	public Registration register(String pnsHandle, String... tags) throws Exception {
		synchronized (registrations) {
			removeWhere(pnsHandle);
			Registration registration = new Registration("reg-" + (++lastId), hubPath, pnsHandle, tags);
			registrations.add(registration);
			return registration;
		}
	}

	/** Removes this hub's registrations made on this phone. */
	public void unregister() throws Exception {
		synchronized (registrations) {
			removeWhere(null);
		}
	}

	private void removeWhere(String pnsHandle) {
		for (Iterator<Registration> it = registrations.iterator(); it.hasNext();) {
			Registration r = it.next();
			if (r.getHubPath().equals(hubPath) && (pnsHandle == null || pnsHandle.equals(r.getPNSHandle()))) {
				it.remove();
			}
		}
	}

	/** The registrations now recorded, oldest first. */
	public static List<Registration> getRegistrations() {
		synchronized (registrations) {
			return new ArrayList<Registration>(registrations);
		}
	}
}
