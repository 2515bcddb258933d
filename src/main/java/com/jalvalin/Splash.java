/*
 * Start screen that registers for push notifications, tries for a quick location fix, and then
 * sends the user to Home, Select_Language or Login. onCreate schedules checkLocationPermissions
 * one second later. Once permission is granted, location updates start; either way, handler fires
 * two seconds after that and picks the next screen from the session token and the "GPS"
 * preferences. Fixes with accuracy under 101 m are kept in the static mainLoc. A non-zero
 * langCheck makes onResume go to Login (1) or just close (2), resetting it to 0.
 */
package com.jalvalin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvalin.storage.GPSPreferences;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

@SuppressWarnings("deprecation")
public class Splash extends Activity {

	public NotificationHub hub = null;
    private static final String TAG = "SPlash";
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static Splash mainActivity;
    
    public static Location mainLoc = null;
	SharedPreferences prefs;
	static int langCheck = 0;
	
	/**
	 * True between onStart/onResume and onPause/onStop.
	 */
	public static Boolean isVisible= false;
	

	public LocationManager mlocManager = null;
	public LocationListener mlocListener ;
	public Location CurrentLoc = null ;
	
	private GoogleCloudMessaging gcm;	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only when Play services report SUCCESS. A user-resolvable error shows the
	 * platform's fix dialog and returns false; any other error finishes the activity. Without
	 * true, no registration service is started.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

	    boolean flag = false;
	    
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if(GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
	        {	
	        	GoogleApiAvailability.getInstance().getErrorDialog(this,resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            
		    }
	        else {
	        	Log.i(TAG, "This device is not supported by Google Play Services.");
	            finish();
	        }
	        
	    }
	    else
        	flag = true;
        
	    return flag;
	}
	
	
	public void registerWithNotificationHubs()
	{
		 if (checkPlayServices()) 
		 {
			 Intent intent = new Intent(this, RegistrationIntentService.class);
		     startService(intent);
		 }
	    
    }

	

	/**
	 * A saved session token goes straight to Home. Otherwise: with no saved "lang",
	 * Select_Language opens and this screen keeps running. A stored user name or the
	 * "loginthroughfb" flag leads to Login with "relogin" when registration is complete (a missing
	 * key counts as complete), or to plain Login when it is not. With neither, plain Login opens.
	 * Every path except the language one finishes this activity.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		
			if (!GPSPreferences.getSessionTokenString(Splash.this).isEmpty())
			{
				Intent homeIntent = new Intent(Splash.this, Home.class);
				homeIntent.putExtra("fromSplash",true);
				startActivity(homeIntent);
				finish();
			}
			else
			{
				
				if (prefs.getString("lang", "").equals("")){
					startActivity(new Intent(Splash.this, Select_Language.class));
				}else if(prefs.contains("user_name") || prefs.getBoolean("loginthroughfb",false)){
					
					if (!GPSPreferences.getSessionTokenString(Splash.this).isEmpty())
					{
						Intent homeIntent = new Intent(Splash.this, Home.class);
						homeIntent.putExtra("fromSplash",true);
						startActivity(homeIntent);
						
					}
					else
						if (prefs.getBoolean("has_completed_registration", true))
						{
							if (GPSPreferences.getSessionTokenString(Splash.this).isEmpty())
							{
								Intent intentToReLoginForToken = new Intent(Splash.this, Login.class);
								intentToReLoginForToken.putExtra("relogin", true);
								startActivity(intentToReLoginForToken);
							}
						}
						else
						{
							startActivity(new Intent(Splash.this, Login.class));																	
						}
		
					
					finish();
				}else{
					startActivity(new Intent(Splash.this, Login.class));
					finish();
				}
			}
		}
	};
	
	
	/**
	 * Holds back the permission check until the message posted in onCreate arrives, one second
	 * after creation.
	 */
	Handler handlerLocation = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			checkLocationPermissions();
			
		}
	};

	
	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		
		// The flag is cleared before acting on it, so each value takes effect only once.
		if(langCheck == 1){
			langCheck = 0;
			startActivity(new Intent(Splash.this, Login.class));
			finish();
		}else if(langCheck == 2){
			langCheck = 0;
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		BadgeUtils.setBadge(this, 1);
		
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		mainActivity = this;
		
		NotificationsManager.handleNotifications(this, NotificationSettings.SenderId, MyHandler.class);
		registerWithNotificationHubs();
		
		handlerLocation.sendEmptyMessageDelayed(0, 1000);
		 
	}
	
	static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 200;
	/**
	 * Stops a second permission request while one has already been sent; only the request paths
	 * below set it, and nothing in this class resets it.
	 */
	boolean requestingGPSPermissions = false;
	private void checkLocationPermissions()
	{
		// Permission has already been granted
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED )
		{
			getLoactions();
		}
		else
		{
			if (!requestingGPSPermissions)
			{
				// Permission is not granted; it is requested in both cases
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION))
				{
					requestingGPSPermissions = true;
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
				}
				else
				{
					requestingGPSPermissions = true;
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
					
					// The callback method gets the result of the request.
				}
			}
		}
	}

	
	@Override
	public void onStart(){
		super.onStart();
		isVisible = true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();			
		isVisible = false;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		isVisible = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both are set only in getLoactions, so nothing is removed when location was never
		// requested.
		if (mlocManager != null && mlocListener != null)
			mlocManager.removeUpdates(mlocListener);
	}
	
	/**
	 * Prefers the network provider and falls back to GPS. With neither enabled, no updates are
	 * requested, but navigation is still scheduled below. A minimum time and distance of 0 ask for
	 * every update.
	 */
	private void getLoactions()
	{
		mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener();
		
		if(mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
		else if(mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
		
		// Navigation is scheduled here (or on a refused permission). It fires 2000 ms after the
		// location request starts, whether or not a fix has arrived.
		handler.sendEmptyMessageDelayed(0, 2000);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        // Only the location request code is handled; any other code is ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, start the location lookup
                	getLoactions();
                } else
                {
                	
                    // permission denied: go on without a location, as when no fix comes
                	handler.sendEmptyMessageDelayed(0, 2000);
                }
                
                return;
            }
        }
    }
    
    
    public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			
			
			// Accepts a fix only when its accuracy is under 101 metres: 50 m is stored and stops
			// updates, while 150 m is ignored and updates continue. Removing the listener after
			// the first good fix keeps mainLoc on that fix.
			if (loc.getAccuracy() < 101.0f) {
				
				mainLoc = loc;
				mlocManager.removeUpdates(mlocListener);
			}
			
		}
			

		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

    
}
