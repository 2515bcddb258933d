/*
 * Activity for inviting others to the app. It uses the same setup as the friends screen: the
 * stored language, a navigation button labelled from the "screen" extra, the profile thumbnail and
 * a "my-event" receiver that updates the message and notification badges while resumed.
 * contactClick opens the contact picker with request code 1. onActivityResult then reads every
 * phone number of the chosen contact, joins them into one smsto address and opens an SMS composer
 * prefilled with an invitation text and a store link built from this package name. The share
 * buttons open Facebook_Share and Twitter_Share, and the other handlers navigate the same way as
 * on the friends screen.
 */
package com.jalvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Friends_Invite extends Activity{

	ConnectionDetector conDec;
	/**
	 * Shows the failure alert and the no-number alert raised in onActivityResult.
	 */
	Alert_Dialog_Manager alertMng;
	ImageButton ibMap;
	Resources recR;
	TextView tvMap;
	SharedPreferences prefs;
	
	@Override
	protected void onPause(){
		// Pairs with the registration in onResume, so badge broadcasts are handled only while this
		// screen is in the foreground.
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
	 * Handles only msgCount and notiCount. "0" hides a badge, and any other value makes it visible
	 * with that text.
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
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		
		/* Get Prefered Language from Shared Preferences */
		String dLang = prefs.getString("lang", "en");
		// Applying the stored language, or "en" when none is stored, before setContentView makes
		// the inflated strings use that locale.
		Locale locale2 = new Locale(dLang);
		Locale.setDefault(locale2);
		Configuration config2 = new Configuration();
		config2.locale = locale2;
		getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.friends_invite);
		
		conDec = new ConnectionDetector(Friends_Invite.this);
		
		recR = getResources();
		
		alertMng = new Alert_Dialog_Manager(Friends_Invite.this);
		
		ibMap = (ImageButton)findViewById(R.id.mapIcon);
		
		// Chooses the icon, label and tag of the navigation button from the "screen" extra,
		// falling back to the "social" tag when the extra is absent; socialClick later switches on
		// that tag.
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
		// On tablets, once layout has measured the views, the picture container takes the messages
		// icon's width and height so both occupy the same area.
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
		// The thumbnail is fetched only when a non-empty "u_thumb" is stored.
		if(!prefs.getString("u_thumb", "").equals("")){
			 new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}
	
	/** Called when user clicks on Back button */
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		finish();
	} 
	
	/**
	 * Opens Users in search mode ("search" = "1") and closes this screen.
	 */
	public void userSearchClick(View v){
		startActivity(new Intent(Friends_Invite.this, Users.class).putExtra("search", "1"));
		finish();
	}
	
	/** Lets the user pick a contact to invite by SMS */
	public void contactClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ContactButtonClick");
		// ACTION_PICK on the contacts content type returns the picked contact's URI to
		// onActivityResult under request code 1.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, 1);
	} 
	
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		
		// check if user has selected the contact or just clicked on back button
		if (resultCode == RESULT_OK) {
		  
			// Only request code 1 is handled; any other code falls through and nothing happens.
			switch (reqCode) {
			case (1): {
				Cursor c = null;
				List<String> allNumbers = new ArrayList<String>();
				try { 
					// The last path segment of the returned contact URI is used as the contact id
					// to select that contact's rows in the phone table. The Phone.DATA column of
					// each row holds a number.
					Uri uri = data.getData();
					String id = uri.getLastPathSegment();
					c = getContentResolver()
							.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",new String[] { id }, null);
					
					 int phoneIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
					 // collect every phone number of the contact
					 if(c.moveToFirst()){
						 while(!c.isAfterLast()){
							String number = c.getString(phoneIdx);
							allNumbers.add(number);
							c.moveToNext();
						 }
					 }
					 
					 
				} catch (Exception e) {
					// A null result intent, a null cursor or a query error ends up here. It shows
					// the req_failed alert and returns before any SMS is prepared, while the
					// finally block still closes an open cursor.
					e.printStackTrace();
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
					return;
				} finally {
					if (c != null) {
						c.close();
					}
				}
				
				// All numbers are joined with ";" so that one message addresses them all. For
				// example, ["111", "222"] becomes "111;222" and the URI "smsto:111;222".
				if(allNumbers.size()>0){
					String sms = allNumbers.get(0); 
					
					if(allNumbers.size()>1)
						for(int a=1;a<allNumbers.size();a++)
							sms+=";"+allNumbers.get(a);
				
					System.out.println(sms);
					Uri sendSmsTo = Uri.parse("smsto:"+sms);   
		            Intent in = new Intent(android.content.Intent.ACTION_SENDTO, sendSmsTo);   
		            // sms_body prefills the message with the check_app string followed by the
		            // store page address for this app's package name.
		            in.putExtra("sms_body", recR.getString(R.string.check_app)+"https://play.google.com/store/apps/details?id="+getPackageName());   
		            startActivity(in); 
				}else{
					// A contact with no phone rows gets the phone_not_found alert instead of an
					// SMS composer.
					alertMng.showMessageAlert(recR.getString(R.string.phone_not_found), true);
				}
				
				break;
				
				}
			} //End of switch.
		}
	}//End Activity result. 
	
	/** Called when user clicks on Share button */
	public void shareApp(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ShareAppButtonClick");
		startActivity(new Intent(Friends_Invite.this, Facebook_Share.class));
	} 
	
	/** Called when user clicks on twitter share button */
	public void shareOnTwitter(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ShareTwitterAppButtonClick");
		
		
		startActivity(new Intent(Friends_Invite.this, Twitter_Share.class));
	} 
	
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home in the task and closes everything
		// above it, including this screen.
		startActivity(new Intent(Friends_Invite.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	
	} 
	/**
	 * The tag on ibMap picks the destination, for example "event" opens Events. This screen
	 * finishes even when no tag matches.
	 */
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick");
		if(v.getTag().toString().equals("news")){
			startActivity(new Intent(Friends_Invite.this, News.class));
		} else if(v.getTag().toString().equals("articles")){
			startActivity(new Intent(Friends_Invite.this, Articles.class));
		} else if(v.getTag().toString().equals("settings")){
			startActivity(new Intent(Friends_Invite.this, My_Account.class));
		} else if(v.getTag().toString().equals("social")){
			startActivity(new Intent(Friends_Invite.this, Social_Net.class));
		} else if(v.getTag().toString().equals("event")){
			startActivity(new Intent(Friends_Invite.this, Events.class));
		}
		finish();
	} 
	
	/**
	 * Passes "screen" on only when this screen received one; otherwise My_Profile gets no extra.
	 */
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Friends_Invite.this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Friends_Invite.this, My_Profile.class));
		}
		finish();
	}
	
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Friends_Invite.this, Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Friends_Invite.this, Notifications.class));
		}
		finish();
	}
	
	/**
	 * Falls back to "social_net" as the screen passed to Messages when this screen received no
	 * "screen" extra.
	 */
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Friends_Invite.this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Friends_Invite.this, Messages.class).putExtra("screen", "social_net"));
		}
		finish();
	}
	
}
