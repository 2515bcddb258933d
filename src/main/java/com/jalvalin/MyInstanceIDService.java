/*
 * Runs when Firebase refreshes the instance token. It registers MyHandler again with the
 * configured sender id, then starts RegistrationIntentService to register the new token.
 */
package com.jalvalin;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.microsoft.windowsazure.notifications.NotificationsManager;

public class MyInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDService";

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "Refreshing GCM Registration Token");
        
        NotificationsManager.handleNotifications(this, NotificationSettings.SenderId, MyHandler.class);
        
        
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
