/*
 * Shows a search menu in the stored language, where each of three choices finishes this screen and
 * starts another activity. The screen fades in on open. Leaving through the back button or back
 * key runs exitActivity, which fades the outer layout out and finishes only when the animation
 * ends. Home brings Home forward without finishing this activity.
 */
package com.jalvalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class Search extends Activity {
	SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);   
	    Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
        Configuration config = new Configuration();
        config.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		// fade_in is the entering animation, and 0 means no exit animation for the previous
		// screen.
		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.search);
		
	}
	
	public void countryClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "CountryClick");
		// finish only marks this activity to end, so the following startActivity still runs and
		// opens the map screen.
		finish();
		startActivity(new Intent(this,Mapa.class));
	}
	public void stateClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "StateClick");
		finish();
		startActivity(new Intent(this,Users.class));
	}
	public void categoryClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "CategoryClick");
		finish();
		startActivity(new Intent(this,Places.class));
	}
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		Intent it = new Intent(this,Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}
	
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		exitActivity();
	}
	@Override
 	public void onBackPressed() {
		// super is not called, so the back key only starts the fade; the finish happens when the
		// animation ends.
		exitActivity();
 	}
	
	// Fades the screen out and finishes once the animation ends
	public void exitActivity(){
		Animation fadeOut = AnimationUtils.loadAnimation(this,  R.anim.fade_out);
		
		final RelativeLayout outer = (RelativeLayout) findViewById(R.id.outerLay);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the layout before finishing keeps it from snapping back to full opacity
				// when the animation ends.
				outer.setVisibility(View.GONE);
				finish();				
			}
		});

		outer.startAnimation(fadeOut);
	}
}
