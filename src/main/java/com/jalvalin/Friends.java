/*
 * Activity for the friends screen. onCreate applies the language stored in the "GPS" preferences,
 * inflates the layout, relabels one navigation button from the "screen" extra and loads the saved
 * profile thumbnail. While the activity is resumed, a local broadcast receiver for "my-event"
 * keeps three unread-count badges up to date. The click handlers open other screens. Invite,
 * request, see-all, profile, notifications and messages pass the "screen" extra on to the next
 * screen. Several handlers finish this activity after starting the next one.
 */
package com.jalvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

public class Friends extends Activity{

	ConnectionDetector conDec;
	/**
	 * Navigation button whose background, label and tag onCreate sets from the "screen" extra;
	 * socialClick reads the tag to choose where to go.
	 */
	ImageButton ibMap;
	Resources recR;
	/**
	 * Label beside ibMap; it is looked up only when a "screen" extra is present.
	 */
	TextView tvMap;
	/**
	 * The "GPS" preferences, read here for "lang" and "u_thumb".
	 */
	SharedPreferences prefs;
	
	@Override
	protected void onPause(){
		// Unregistering here pairs with the registration in onResume, so the badges are updated
		// only while this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onPause();
	}
	
	@Override
	  protected void onResume() {
		super.onResume();
	    LocalBroadcastManager.getInstance(this).
	      registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
	    
	}
	
	/**
	 * Each extra carries a count as text. A value of "0" hides its badge and any other value shows
	 * the badge with that text; for example, msgCount "3" makes badgeText visible and reading 3.
	 * The third badge follows the same rule for friendCount.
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
	    	}else{
	    		tvBadge.setVisibility(View.GONE);
	    	}
	    	
	    	message = intent.getStringExtra("notiCount");
	    	TextView tvBadgeNoti = (TextView)findViewById(R.id.badgeTextNoti);
	    	if(!message.equals("0")){
	    		tvBadgeNoti.setVisibility(View.VISIBLE);
	    		tvBadgeNoti.setText(message);
	    	}else{
	    		tvBadgeNoti.setVisibility(View.GONE);
	    	}
	    	
	    	message = intent.getStringExtra("friendCount");
	    	TextView tvBadgeNotiFrd = (TextView)findViewById(R.id.badgeTextNotiFrd);
	    	if(!message.equals("0")){
	    		tvBadgeNotiFrd.setVisibility(View.VISIBLE);
	    		tvBadgeNotiFrd.setText(message);
	    	}else{
	    		tvBadgeNotiFrd.setVisibility(View.GONE);
	    	}
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		
		/* Get Prefered Language from Shared Preferences */
		String dLang = prefs.getString("lang", "en");
		// Setting both the default locale and the base context configuration before setContentView
		// makes the layout's strings resolve in the stored language. "en" is used when no language
		// is stored.
		Locale locale2 = new Locale(dLang);
		Locale.setDefault(locale2);
		Configuration config2 = new Configuration();
		config2.locale = locale2;
		getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		
		
		setContentView(R.layout.friends);
		
		conDec = new ConnectionDetector(Friends.this);
		
		recR = getResources();
		
		ibMap = (ImageButton)findViewById(R.id.mapIcon);
		
		// With no "screen" extra, the button keeps its layout look and is tagged "social". A value
		// that matches none of the four cases sets no tag in this method.
		if(getIntent().getStringExtra("screen")!=null){
			tvMap = (TextView)findViewById(R.id.mapText);
			  
			 if(getIntent().getStringExtra("screen").equals("news")){
				 ibMap.setBackgroundResource(R.drawable.notification_icon);
				 tvMap.setText(recR.getString(R.string.news_heading));
				 ibMap.setTag("news");
			 }else if(getIntent().getStringExtra("screen").equals("articles")){
				 ibMap.setBackgroundResource(R.drawable.article_icon);
				 tvMap.setText(recR.getString(R.string.articles_tab));
				 ibMap.setTag("articles");
			 }else if(getIntent().getStringExtra("screen").equals("settings")){
				 ibMap.setBackgroundResource(R.drawable.setting_icon);
				 tvMap.setText(recR.getString(R.string.settings_tab));
				 ibMap.setTag("settings");
			 }else if(getIntent().getStringExtra("screen").equals("event")){
				 ibMap.setBackgroundResource(R.drawable.events_icon);
				 tvMap.setText(recR.getString(R.string.events_tab));
				 ibMap.setTag("event");
			 }
		} else{
			ibMap.setTag("social");
		}
		
		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets, the profile picture container is resized to the measured size of the
		// messages icon. A view's width and height are known only after layout, so the resize
		// waits for a global layout callback.
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
			if(layout_pic!=null){
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				    @Override
				    public void onGlobalLayout() {

				        profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				        LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();     
				        
			            layoutParamsView.width = messagesIcon.getWidth(); 
			            layoutParamsView.height = messagesIcon.getHeight(); 
			        
				        layout_pic.setLayoutParams(layoutParamsView);
				    }
				});
			}
		}
		// An empty or missing "u_thumb" skips the download. Otherwise DownloadImageTaskAux
		// receives the profile button and the stored value.
		if(!prefs.getString("u_thumb", "").equals("")){
			 new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}
	 public void srchBtnClick(View v){
	    	GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick");
	    	Intent search = new Intent(Friends.this,SearchBtnScreen.class);
	    	startActivity(search);
	    }
	public void inviteFriend(View v){
		Intent friend = new Intent(Friends.this,Friends_Invite.class).putExtra("screen", getIntent().getStringExtra("screen"));
		startActivity(friend);
	}
	
	public void friendRequest(View v){
		Intent request = new Intent(Friends.this,Friends_Request.class).putExtra("screen", getIntent().getStringExtra("screen"));
		startActivity(request);
	}
	
	public void seeAll(View v){
		Intent seeAll = new Intent(Friends.this,Friend_See_All.class).putExtra("screen", getIntent().getStringExtra("screen"));
		startActivity(seeAll);
	}
	
	/**
	 * Opens Users with "search" set to "1" and finishes this screen, so it does not stay beneath
	 * the user search.
	 */
	public void userSearchClick(View v){
		startActivity(new Intent(Friends.this, Users.class).putExtra("search", "1"));
		finish();
	}
	
	/** Called when user clicks on Back button */
	public void backClick(View v){

		finish();
	} 
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing Home in the task and closes the activities
	 * above it, this one included.
	 */
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		startActivity(new Intent(Friends.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	
	} 
	/**
	 * The destination comes from the tag set on ibMap in onCreate; for example, tag "articles"
	 * opens Articles. This activity finishes even when no tag matches.
	 */
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick");
		if(v.getTag().toString().equals("news")){
			startActivity(new Intent(Friends.this, News.class));
		} else if(v.getTag().toString().equals("articles")){
			startActivity(new Intent(Friends.this, Articles.class));
		} else if(v.getTag().toString().equals("settings")){
			startActivity(new Intent(Friends.this, My_Account.class));
		} else if(v.getTag().toString().equals("social")){
			startActivity(new Intent(Friends.this, Social_Net.class));
		} else if(v.getTag().toString().equals("event")){
			startActivity(new Intent(Friends.this, Events.class));
		}
		finish();
	} 
	
	/**
	 * Passes "screen" on only when this screen received one.
	 */
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Friends.this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Friends.this, My_Profile.class));
		}
		finish();
	}
	
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Friends.this, Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Friends.this, Notifications.class));
		}
		finish();
	}
	
	/**
	 * Without a "screen" extra, Messages receives "social_net" instead, whereas the profile and
	 * notification handlers then send no extra at all.
	 */
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Friends.this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Friends.this, Messages.class).putExtra("screen", "social_net"));
		}
		finish();
	}

	
}
