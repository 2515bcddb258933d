/*
 * Shows a search menu in the saved language and opens a map, people or places screen, but only
 * when Google Play services reports as usable. Each of the three click handlers logs an analytics
 * event, runs servicesConnected, then either starts its target with an srchBtnCheck extra of "1",
 * "2" or "3" or shows an error toast. Every handler ends in exitActivity, as do backClick and the
 * back button, so the menu always closes with a fade-out.
 */
package com.jalvalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class SearchBtnScreen extends Activity {
	
	SharedPreferences prefs;
	
	private final static int
	CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "GPS" preferences hold the chosen language code under "lang", and English is the
		// fallback when none is saved; the locale is applied before setContentView so the layout's
		// strings resolve in that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(
				config,
				getBaseContext().getResources().getDisplayMetrics()); 
		
		// Fades this screen in; the 0 gives the outgoing screen no exit animation.
		overridePendingTransition(R.anim.fade_in,0);
		setContentView(R.layout.search_btn_lay);
		
	}
	
	public void mapClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MapClick");
		if(servicesConnected()) {
			startActivity(new Intent(this,Mapa.class).putExtra("srchBtnCheck", "1"));
		}
		else {
			Toast.makeText(this,getString(R.string.error_google_play_services), Toast.LENGTH_LONG).show();
		}
		// Runs whether or not the map started, so a failed check still closes the menu after the
		// toast.
		exitActivity();
	}
	
	public void peopleClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PeopleClick");
		if(servicesConnected()) {
			startActivity(new Intent(this,Users.class).putExtra("srchBtnCheck", "2"));
		}
		else {
			Toast.makeText(this,getString(R.string.error_google_play_services), Toast.LENGTH_LONG).show();
		}
		exitActivity();
	}
	
	public void placesClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "PlacesClick");
		if(servicesConnected()) {
			startActivity(new Intent(this,Places.class).putExtra("srchBtnCheck", "3"));
		}
		else {
			Toast.makeText(this,getString(R.string.error_google_play_services), Toast.LENGTH_LONG).show();
		}
		exitActivity();
	}
	
	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		exitActivity();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * Fades the root srchOuterLay out and finishes only when the animation ends, so the close is
	 * visible; the layout is set GONE at that point so it does not reappear at full opacity before
	 * finish takes effect.
	 */
	public void exitActivity() {
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		final RelativeLayout outer = (RelativeLayout) findViewById(R.id.srchOuterLay);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				outer.setVisibility(View.GONE);
				finish();
			}
		});
		outer.startAnimation(fadeOut);
	}
	
	/**
	 * Returns true when Play services is present or only needs an update, so an outdated install
	 * still lets the user through; any other result code gives false, and the callers then show a
	 * toast instead of starting a screen.
	 */
	public boolean servicesConnected() {

		// Check that Google Play services is available
		int resultCode =
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Available, or only an update is required
		if (ConnectionResult.SUCCESS == resultCode
				|| ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == resultCode) {
			// Log the status
			Log.d("Location Updates",
					"Google Play services is available.");
			return true;
			// Google Play services was not available for some reason
		} else {
			return false;
		}
	}
	
}
