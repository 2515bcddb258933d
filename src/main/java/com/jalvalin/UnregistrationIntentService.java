package com.jalvalin;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.microsoft.windowsazure.messaging.NotificationHub;

/**
 * Started on logout: takes this device off the notification hub and forgets the registration
 * RegistrationIntentService stored, so the next login registers the next user's tag.
 */
public class UnregistrationIntentService extends IntentService {

    private static final String TAG = "UnregIntentService";

    public UnregistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                    NotificationSettings.HubFullAccess, this);
            hub.unregister();
            Log.d(TAG, "NH Unregistration done - RegId : " + sharedPreferences.getString("registrationID", null));
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister", e);
        }

        sharedPreferences.edit().remove("registrationID").remove("FCMtoken").apply();
    }
}
