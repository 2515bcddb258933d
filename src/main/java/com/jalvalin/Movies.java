/*
 * Shows the movies section screen: onCreate applies the saved language, inflates the movies
 * layout, resizes the profile area on tablets and loads the stored profile thumbnail. While the
 * screen is in front, a receiver registered in onResume and removed in onPause mirrors message,
 * notification and friend counts from local "my-event" broadcasts onto three badges. The click
 * handlers log a UI event and open other screens, and layClick chooses the movie value passed to
 * Movies_Main from the tapped view's tag.
 */
package com.jalvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class Movies extends Activity{
	SharedPreferences prefs;
	/**
	 * Each count hides its badge when it is "0" and is shown as text otherwise; the badge views
	 * are looked up again on every broadcast. All three extras must be present, since a missing
	 * one gives null and the equals call throws.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView)findViewById(R.id.badgeText);
			if(!message.equals("0")){
				tvBadge.setVisibility(View.VISIBLE); 
				tvBadge.setText(message);
			}
			else{
				tvBadge.setVisibility(View.GONE);
			}	
			String noti = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView)findViewById(R.id.badgeTextNoti);
			if(!noti.equals("0")){
				badgeTextNoti.setVisibility(View.VISIBLE); 
				badgeTextNoti.setText(noti);
			}
			else{
				badgeTextNoti.setVisibility(View.GONE);
			}
			String frd = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView)findViewById(R.id.badgeTextNotiFrd);
			if(!frd.equals("0")){
				badgeTextNotiFrd.setVisibility(View.VISIBLE); 
				badgeTextNotiFrd.setText(frd);
			}
			else{
				badgeTextNotiFrd.setVisibility(View.GONE);
			}	
		}
	};
	@Override
    protected void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
	@Override
	protected void onResume(){
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		      new IntentFilter("my-event"));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The "lang" value (default "en") is applied before setContentView so the layout loads in
		// that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
        Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
        Configuration config2 = new Configuration();
        config2.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.movies);
		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets, the profile picture container takes the messages icon's measured size after
		// the first layout pass; the cast assumes layout_pic sits in a LinearLayout.
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
			if(layout_pic!=null){
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams)layout_pic.getLayoutParams();
						layoutParamsView.width = messagesIcon.getWidth();
			            layoutParamsView.height = messagesIcon.getHeight();
			            layout_pic.setLayoutParams(layoutParamsView);
					} 
				});
				
			}
		}
		// The thumbnail download runs only when a u_thumb value is stored.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));		
		}	
	}
	public void srchBtnClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick");	
		startActivity(new Intent(this, SearchBtnScreen.class));
	}
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		finish();
	}
	public void layClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "LayClick");
		// Tag "1" passes movie "40", tags "2" and "3" both pass "38", and any other tag opens
		// nothing; a view without a tag throws at toString.
		if(v.getTag().toString().equals("1")){
			startActivity(new Intent(this, Movies_Main.class).putExtra("movie", "40"));
		}
		else if(v.getTag().toString().equals("2")){
			startActivity(new Intent(this, Movies_Main.class).putExtra("movie", "38"));
		}
		else if(v.getTag().toString().equals("3")){
			startActivity(new Intent(this, Movies_Main.class).putExtra("movie", "38"));
		}
	}
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	/**
	 * Unlike srchBtnClick, the handlers from here down finish this screen after opening the next
	 * one.
	 */
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick");
		startActivity(new Intent(this, My_Profile.class));
		finish();
	}
	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsButtonClick");
		startActivity(new Intent(this, Friends.class));
		finish();
	}
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationClick");
		startActivity(new Intent(this, Notifications.class));
		finish();
	}
	public void userSearchClick(View v){
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		// The "social_net" extra makes Messages use its messages_social layout and tag its map
		// button "social". It also keeps Messages from forwarding a screen value to the profile,
		// friends or notification screens.
		startActivity(new Intent(this, Messages.class).putExtra("screen", "social_net"));
		finish();
	}
}
