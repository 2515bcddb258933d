// Stand-in for Firebase instance id (not served by any registry here): the push token is made once per install
// and kept in the app's SharedPreferences "com.google.firebase.iid" (in memory while no application is running).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		Application application = ActivityThread.currentApplication();
		if (application == null) {
			if (token == null) {
				token = newToken();
			}
			return token;
		}
		SharedPreferences prefs = application.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
		String saved = prefs.getString("token", null);
		if (saved == null) {
			saved = newToken();
			prefs.edit().putString("token", saved).commit();
		}
		return saved;
	}

	private static String newToken() {
		return "fcm-" + UUID.randomUUID().toString().replace("-", "");
	}
}
