/*
 * Registers the device with a notification hub, using the Firebase token and a tag built from the
 * user's e-mail; it runs on IntentService's worker thread. The default preferences keep the last
 * "registrationID" and "FCMtoken". A registration is made when no ID is stored or when the stored
 * token differs from the current one; otherwise nothing is sent. The e-mail comes from the "GPS"
 * preferences, and without one nothing is registered or stored. Any exception is logged and ends
 * the call.
 */
package com.jalvalin;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.microsoft.windowsazure.messaging.NotificationHub;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private NotificationHub hub;

    public RegistrationIntentService() {
        // TAG also names the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences pref  = getSharedPreferences("GPS", MODE_PRIVATE);
        String resultString = null;
        String regID = null;
        String FCM_token = null;

        try {
            FCM_token = FirebaseInstanceId.getInstance().getToken();

            Log.d(TAG, "FCM Registration Token: " + FCM_token);

            // A stored registration ID means this device was already registered with the notification hub.
            if (((regID = sharedPreferences.getString("registrationID", null)) == null)){

                NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                        NotificationSettings.HubFullAccess, this);

                String uname = pref.getString("user_name", null);
                String email = pref.getString("u_email", null);
                // The e-mail may not be stored yet right after login, so wait for it a few times
                for(int count = 0; (email==null || email.isEmpty()) && count < 5; ++count){
                    Thread.sleep(4000);
                    email = pref.getString("email", null);
                    if(email == null || email.isEmpty()){
                        email = pref.getString("u_email", null);
                    }
                }

                if(email != null && !email.isEmpty()) {
                    Log.d(TAG, "Attempting a new registration with NH using FCM token : " + FCM_token);
                    // The hub tag is "username:" followed by the e-mail.
                    regID = hub.register(FCM_token, "username:" + email).getRegistrationId();
                    resultString = "New NH Registration Successfully - RegId : " + regID;
                    Log.d(TAG, resultString);

                    // Saving the token with the ID lets the next run detect a changed token.
                    sharedPreferences.edit().putString("registrationID", regID ).apply();
                    sharedPreferences.edit().putString("FCMtoken", FCM_token ).apply();
                }
                else
                    Log.d(TAG, "EMAILEMAILEMAIL2");
            }else{
                // A stored ID with a different token triggers re-registration under the new token.
                if(!sharedPreferences.getString("FCMtoken", "").equals(FCM_token))
                {
                    NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                            NotificationSettings.HubFullAccess, this);
                    Log.d(TAG, "NH Registration refreshing with token : " + FCM_token);

                    String uname = pref.getString("user_name", null);
                    // Here the wait is a single second, and "u_email" is preferred over "email",
                    // the reverse of the first branch's loop order.
                    Thread.sleep(1000);
                    String email = pref.getString("u_email", null);
                    if(email == null || email.isEmpty()) {
                        email = pref.getString("email", null);
                    }

                    if(email != null && !email.isEmpty()) {
                        regID = hub.register(FCM_token, "username:" + email).getRegistrationId();
                        resultString = "New NH Registration Successfully - RegId : " + regID;
                        Log.d(TAG, resultString);

                        sharedPreferences.edit().putString("registrationID", regID).apply();
                        sharedPreferences.edit().putString("FCMtoken", FCM_token).apply();
                    }
                    else
                        Log.d(TAG, "EMAILEMAILEMAIL");
                }else {
                    // Same token and an ID already stored, so no request is sent.
                    resultString = "Previously Registered Successfully - RegId : " + regID;
                }
            }

        } catch (Exception e) {
            resultString = "Failed to complete registration";
            Log.e(TAG, resultString, e);
        }
   }
}
