/*
 * Shows the account settings screen. It applies the saved language before inflating the layout,
 * keeps three unread-count badges in step with local broadcasts while the screen is in the
 * foreground, and routes taps on settings rows and the bottom menu to other activities. The "GPS"
 * preferences supply the language, the profile thumbnail URL and the stored password. The
 * broadcast receiver is registered in onResume and removed in onPause, so badge updates arrive
 * only while the screen is visible.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class My_Account extends Activity 
{	
	Alert_Dialog_Manager aMng;
	/**
	 * Opened in onCreate and read for the language, thumbnail URL and stored password, so it must
	 * be set before any of those reads.
	 */
	SharedPreferences prefs;
	Resources recR;
	
	// Notifications sync
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
			// The broadcast must carry the message, notification and friend counts as strings. A
			// count of "0" hides its badge and any other value becomes the badge text, so "3"
			// shows 3 and "0" hides the badge.
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge;
			
			tvBadge=(TextView) findViewById(R.id.badgeText);
			
			if (!message.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}
			
			else
			{
				tvBadge.setVisibility(View.GONE);
			}
			
			
			String noti = intent.getStringExtra("notiCount");
			
			tvBadge=(TextView) findViewById(R.id.badgeTextNoti);
			
			if (!noti.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(noti);
			}
			
			else
			{
				tvBadge.setVisibility(View.GONE);
			}
						
			String frd = intent.getStringExtra("friendCount");
			
			tvBadge=(TextView) findViewById(R.id.badgeTextNotiFrd);
			
			if (!frd.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(frd);
			}
			
			else
			{
				tvBadge.setVisibility(View.GONE);
			}
	    }
	};
	
	@Override
	protected void onPause() 
	{
	    // Unregister since the activity is not visible
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
	    // Register mMessageReceiver to receive messages.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {   
        	super.onCreate(savedInstanceState);        
        	
        	//Get the saved preferences
   			prefs = getSharedPreferences("GPS", MODE_PRIVATE);  
   			
   			//Set language
            Locale langLocal = new Locale(prefs.getString("lang", "en"));
            // Setting the default locale and the base context configuration before setContentView
            // makes the inflated layout and later getString calls use the stored "lang" code,
            // falling back to "en" when none is saved.
            Locale.setDefault(langLocal);
            Configuration config = new Configuration();
            config.locale = langLocal;
            getBaseContext().getResources().updateConfiguration(config,
            getBaseContext().getResources().getDisplayMetrics());
        	
            setContentView(R.layout.settings);
             
             // Kept for the strings of the password dialog.
             recR = getResources();
             aMng= new Alert_Dialog_Manager(this);
             
     		// On tablets, size the profile picture layout to match the messages icon
             ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
     		boolean isTablet =  getResources().getBoolean(R.bool.isTablet);		
     		if (isTablet) 
     		{
     			final ImageButton messagesIcon= (ImageButton) findViewById(R.id.mesagesIcon);
     			final RelativeLayout layout_pic= (RelativeLayout) findViewById(R.id.layout_pic);
     			
     			if (layout_pic != null)
     			{
     				// The size is applied in a global layout callback because the messages icon
     				// has no measured width or height until layout has run; reading it in onCreate
     				// would give 0.
     				final ViewTreeObserver vto = layout_pic.getViewTreeObserver();			
     				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
     				{
 						@SuppressWarnings("deprecation")
						@Override
     					public void onGlobalLayout() 
     					{
     						// Removes itself on the first call, so the size is set once and not on
     						// every later layout pass.
     						profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
     						// This cast holds only while layout_pic sits inside a LinearLayout.
     						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();
     						layoutParamsView.width = messagesIcon.getWidth();
     						layoutParamsView.height = messagesIcon.getHeight();
     					
     						layout_pic.setLayoutParams(layoutParamsView);
     					}
     				});	
     			}
     		}
     		
         	// An empty "u_thumb" means no thumbnail URL is stored, so the button keeps its layout
         	// image; otherwise the image is fetched off the main thread into the button.
         	if (!prefs.getString("u_thumb", "").equals(""))
     		{
         		// get image async
         		new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", "")); 
     		}
    }
    
    public void homeClick (View v)
    {      
    	GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
    	
    	// With CLEAR_TOP, an existing Home in the task is brought forward and the activities above
    	// it, this one included, are closed instead of another Home being stacked.
    	startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    
    public void srchBtnClick (View v)
    {      
    	GoogleAnalyticsUtils.uiActionEvent(this, "SearchClick");
    	
    	startActivity(new Intent(this, SearchBtnScreen.class));
    }
    
    public void backClick (View v)
    {
    	GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
    	
    	finish();
    }
    
    private void showPasswordalert()
    {
    	// Builds a prompt whose field masks its input and offers a Done action on the keyboard.
    	// The dialog is not cancelable, so back or outside taps do not close it and only OK does.
    	final EditText edPwd = new EditText (this);
    	edPwd.setImeOptions(EditorInfo.IME_ACTION_DONE); 
    	edPwd.setSingleLine();
    	edPwd.setHint(recR.getString(R.string.enter_password_hint));
    	edPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setView(edPwd);
    	alert.setCancelable(false);
    	alert.setTitle(recR.getString(R.string.app_name));	   
    	alert.setMessage(recR.getString(R.string.enter_password_msg));
    	
    	alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() 
    	{			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{				
				dialog.cancel();
								
				// The typed text must equal the "pwd" preference exactly. On a match Edit_Profile
				// opens and this screen finishes; otherwise an alert reports the mismatch and the
				// user stays here.
				if (edPwd.getText().toString().equals(prefs.getString("pwd", "")))
				{
					startActivity(new Intent(My_Account.this, Edit_Profile.class));
					finish();
				}

				else
				{					
					aMng.showMessageAlert(recR.getString(R.string.enter_password_not_match), true);
				}
			}
		}); 
    	
    	alert.show();
    }
    
    public void layClick (View v)
    {
    	GoogleAnalyticsUtils.uiActionEvent(this, "LayClick");
    	
    	// The view's tag selects the destination. "01" opens the profile and "1" the profile
    	// editor, which are different strings. Only the editor branch also finishes this screen,
    	// and a tag other than "01" or "1" to "6" does nothing.
    	if (v.getTag().toString().equals("01"))
    	{
    		startActivity(new Intent(this, My_Profile.class).putExtra("screen", "settings"));
    	}
    	
    	else if (v.getTag().toString().equals("1"))
    	{
    		startActivity(new Intent(this, Edit_Profile.class));
    		finish();
    	}
    	
    	else if (v.getTag().toString().equals("2"))
    	{
    		startActivity(new Intent(this, Privacy.class));
    	}
    	
    	else if (v.getTag().toString().equals("3"))
    	{
    		startActivity(new Intent(this, Account_Notifications.class));
    	}
    	
    	else if (v.getTag().toString().equals("4"))
    	{
    		startActivity(new Intent(this, Block_User.class));
    	}
    	
    	else if (v.getTag().toString().equals("5"))
    	{
    		startActivity(new Intent(this, Friends_Invite.class).putExtra("screen", "settings"));
    	}
    	
    	else if (v.getTag().toString().equals("6"))
    	{
    		startActivity(new Intent(this, Deactivate_Account.class));
    	}
    }
    
    // bottom menu buttons
	public void profileClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick");
		
		// Each bottom-menu action passes "settings" as the "screen" extra to name the calling
		// screen and finishes this activity, so it is not left on the back stack.
		startActivity(new Intent(this, My_Profile.class).putExtra("screen", "settings"));
		finish();
	}
	
	public void friendsClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		
		startActivity(new Intent(this, Friends.class).putExtra("screen", "settings"));
		finish();
	}
	
	public void userSearchClick (View v)
	{
		// Passes "search" set to "1" instead of a "screen" extra.
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
	
	public void notificationClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationClick");
		
		startActivity(new Intent(this, Notifications.class).putExtra("screen", "settings"));
		finish();
	}
	
	public void messagesClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		
		startActivity(new Intent(this, Messages.class).putExtra("screen", "settings"));
		finish();
	}
}
