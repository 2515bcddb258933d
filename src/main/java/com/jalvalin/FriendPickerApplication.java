/*
 * Application subclass that initialises the Facebook SDK, Parse and Google Analytics once per
 * process in onCreate. It also keeps a list of selected users that activities can share through
 * the application object.
 */
package com.jalvalin;

import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

import java.util.List;

import org.json.JSONObject;

public class FriendPickerApplication extends MultiDexApplication {

    /**
     * Null until setSelectedUsers is called; the getter returns the stored list reference itself.
     */
    private List<JSONObject> selectedUsers;
    /**
     * Static so any class can reach them; both are null until onCreate has run.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    public List<JSONObject> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<JSONObject> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
        
      	Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
      	
      	analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("YOUR_ANALYTICS_TRACKING_ID");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        // The tracker reports uncaught exceptions, collects the advertising id and records
        // activity starts automatically.
        tracker.enableAutoActivityTracking(true);
      	
    }
    
}
