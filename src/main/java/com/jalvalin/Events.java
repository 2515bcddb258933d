/*
 * Shows a list of events starting from a chosen day and lets the user change the date range
 * through a date picker. onCreate applies the stored language, binds aList to the list adapter,
 * records today in the year/month/day fields and curDate, and starts getEvents when a connection
 * exists. getEvents posts the start date to the server, parses each XML Event element into a map
 * and, on the UI thread, appends a header row followed by the events to aList. The picker listener
 * later rewrites that header row at index 0. A local broadcast receiver, active only between
 * onResume and onPause, updates three badge counters, and a layout listener fades the bottom bar
 * while the soft keyboard takes up space.
 */
package com.jalvalin;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Events extends Activity {
	
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	
	SharedPreferences prefs;
	Resources recR;
	ProgressDialog pDialog;
	/**
	 * Holds the running getEvents task started in onCreate.
	 */
	private AsyncTask<String, Void, String> reqEvent;
	/**
	 * Pattern dd/MM/yyyy; every date string built here is formatted and parsed with it, so header
	 * values and comparisons share one format.
	 */
	SimpleDateFormat sdf;
	/**
	 * month is zero-based as Calendar returns it, so every string built from it adds 1. These
	 * fields seed the request URL, the header row and the picker dialog.
	 */
	private int year, month, day;
	/**
	 * Current start date at midnight; a picked end date earlier than this is rejected.
	 */
	Date curDate;
	
	ListView lView;
	/**
	 * Backing list for lAdapter: after a successful load, index 0 is the header row with
	 * from/to/country and the rest are events.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	ListAdapter_III lAdapter;
	
	Animation fadeIn;
	Animation fadeOut;
	InputMethodManager imm;
	RelativeLayout botLay;
	/**
	 * 1 from the start of a fade-out until the next fade-in ends, 0 otherwise; the keyboard
	 * watcher checks it so it does not restart an animation on every layout pass.
	 */
	int animProgress = 0;
	int loadmore=0;
	
	// ----------------------------- ON PAUSE ---------------------------------
		
	@Override
	protected void onPause() {
		
        // Unregistered here and registered in onResume, so badges are only updated while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        
    }
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        // For each of the three counts, the string "0" hides its badge; any other value is
	        // shown as the badge text.
	        String message = intent.getStringExtra("msgCount");
	        TextView tvBadge = (TextView) findViewById(R.id.badgeText);
	        if(!message.equals("0")){
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
	        
	        String noti = intent.getStringExtra("notiCount");
	        TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
	        if(!noti.equals("0")){
	        	badgeTextNoti.setVisibility(View.VISIBLE);
	        	badgeTextNoti.setText(noti);
			} else {
				badgeTextNoti.setVisibility(View.GONE);
			}
	        
	        String frd = intent.getStringExtra("friendCount");
	        TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
	        if(!frd.equals("0")){
	        	badgeTextNotiFrd.setVisibility(View.VISIBLE);
	        	badgeTextNotiFrd.setText(frd);
			} else {
				badgeTextNotiFrd.setVisibility(View.GONE);
			}
	       
	    }

	};
    
	// ----------------------------- ON RESUME --------------------------------
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Register to receive messages.
	    // We are registering an observer (mMessageReceiver) to receive Intents
	    // with actions named "my-event".
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
	      new IntentFilter("my-event"));
		
	}
	
	// ---------------------------- ON CREATE ---------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The stored "lang" preference, defaulting to "en", becomes the default locale and
		// resource configuration before setContentView, so the layout inflates with strings in
		// that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
	    Locale.setDefault(langLocal);
	    Configuration config = new Configuration();
	    config.locale = langLocal;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.events);
		
		conDec = new ConnectionDetector(this);
		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		
		lView = (ListView) findViewById(R.id.lView);
		// The adapter reads aList directly, so every change to aList is followed by
		// notifyDataSetChanged.
		lAdapter = new ListAdapter_III(this, aList, 7);
		lView.setAdapter(lAdapter);
		
		sdf = new SimpleDateFormat("dd/MM/yyyy");
		final Calendar c = Calendar.getInstance();
		year  = c.get(Calendar.YEAR);
	    month = c.get(Calendar.MONTH);
	    day   = c.get(Calendar.DAY_OF_MONTH);
	    try {
	    	// Formatting today's fields and parsing them back through sdf drops the time of day,
	    	// so curDate compares equal to a picked date on the same day; day 5 and zero-based
	    	// month 2 give "05/03/" followed by the year.
	    	curDate = sdf.parse(String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + year);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		fadeIn=AnimationUtils.loadAnimation(this, R.anim.fade_in);
	    fadeOut=AnimationUtils.loadAnimation(this, R.anim.fade_out);
		botLay = (RelativeLayout) findViewById(R.id.botLay);
		// Called after botLay and both animations are assigned, because its layout listener uses
		// all three.
		setKeyBoardWatcher();
		
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation arg0) {
		    }
		    @Override
		    public void onAnimationRepeat(Animation arg0) {
		    }
		    @Override
		    public void onAnimationEnd(Animation arg0) {
		    	// Clearing the flag when the fade-in ends lets the next keyboard opening start a
		    	// fade-out.
		    	animProgress = 0;
		    }
		});
		
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation arg0) {
		    	// Set at the start, not the end, so layout passes during the fade-out do not start
		    	// it again.
		    	animProgress = 1;
		    }
		    @Override
		    public void onAnimationRepeat(Animation arg0) {
		    }
		    @Override
		    public void onAnimationEnd(Animation arg0) {
		    	// Hiding the bar after the animation keeps it invisible and releases its layout
		    	// space once the fade finishes.
		    	botLay.setVisibility(View.GONE);
		    }
		});
		
		// Without a connection only the alert appears and aList stays empty, so no header row
		// exists.
		if(conDec.isConnectingToInternet()){
			reqEvent = new getEvents();
			reqEvent.execute();
		} else {
			alertMng.showNetAlert();
		}
		
		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		// The profile thumbnail is fetched only when a "u_thumb" URL is stored.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
		
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets the picture container is resized to the messages icon's size; the icon's
		// width and height are only known after a layout pass, hence the global layout listener.
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
			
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
		
	}
	
	// ------------------------- GET EVENTS -----------------------------------
	
	public class getEvents extends AsyncTask<String, Void, String> {
		
		// read in the background, shown on the UI thread
		ArrayList<HashMap<String, String>> aListNew = new ArrayList<HashMap<String, String>>();
		
		/**
		 * Stores the indeterminate progress dialog in the activity field so onPostExecute can
		 * dismiss it.
		 */
		@Override
	    protected void onPreExecute() {
			
			pDialog = ProgressDialog.show(Events.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
			
		}
		
		/**
		 * Returns null on success and "0" when any step throws; results go into aListNew, not
		 * aList, because this runs off the UI thread.
		 */
		@Override
		protected String doInBackground(String... urls) {
			
			String fail = "0";	
			String success = null;
		    
			try {
				
				HttpClient httpclient = new DefaultHttpClient();
				// The start date is sent as yyyy-MM-dd passed through Constants.encodeBase64, for
				// example day 5 and zero-based month 2 become "…-03-05" before encoding. The end
				// date is left empty and the country comes from Constants.langCode followed by
				// Constants.reqCode.
				String url = Constants.URLGet + "&from=" + Constants.encodeBase64(year + "-" + String.format("%02d", month+1) + "-" + String.format("%02d", day)) + "&to=&country=" + Constants.langCode + Constants.reqCode + "&function=Z2V0RXZlbnRz";
				System.out.println(url);
				
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				final String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Each Event element becomes one list row.
				NodeList nodeList = doc.getElementsByTagName("Event");
				System.out.println("ELEMENTS: " + nodeList.getLength());
				
				// The header row is added before any event, even when the response has none,
				// because the date picker listener edits aList.get(0) as this row.
				HashMap<String, String> hMapTop = new HashMap<String, String>();
				hMapTop.put("id", "topLay");
				hMapTop.put("from", String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + year);
				aListNew.add(hMapTop);
				
				if(nodeList.getLength()!=0){
					
					for( int i=0; i<nodeList.getLength(); i++ ){
						
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						HashMap<String,String> hMap = new HashMap<String, String>();
						
						// Each field is the text of the first child of the first matching tag; a
						// missing tag or empty element throws to the outer catch, so the whole
						// request reports "0".
						hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("thumb", fstElmnt.getElementsByTagName("thumb").item(0).getChildNodes().item(0).getNodeValue());
						// Literal backslash-n pairs in the description become real newlines;
						// Pattern.quote and Matcher.quoteReplacement make replaceAll treat both
						// sides as plain text.
						String descText = fstElmnt.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
						
						try{
							
							String youtubeLink;
							String descripcion = descText;
							// Removes the {youtube}…{/youtube} block, so
							// "Intro{youtube}abc{/youtube}" becomes "Intro". If the closing tag is
							// missing, substring throws and the description is stored as empty.
							if(descripcion.contains("{youtube}")){
								youtubeLink = descripcion.substring(descripcion.indexOf("{youtube}") + "{youtube}".length(), descripcion.indexOf("{/youtube}"));
								descripcion = descripcion.replace("{youtube}" + youtubeLink + "{/youtube}", "");
							}
							hMap.put("desc", descripcion);
							
						} catch (Exception e) {
							hMap.put("desc", "");
						}
						
						hMap.put("title", fstElmnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
						System.out.println(hMap.get("title"));
						hMap.put("dateFrom", fstElmnt.getElementsByTagName("dateFrom").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("dateTo", fstElmnt.getElementsByTagName("dateTo").item(0).getChildNodes().item(0).getNodeValue());
						
					    aListNew.add(hMap);
						
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return fail;
			}
			
		    return success;
		    
		}
		
		@Override
	    protected void onPostExecute(String result) {
			
			// Dismissed whatever the outcome, before the list is changed or an alert is shown.
			if(pDialog.isShowing()){
				pDialog.dismiss();
			}
			
			// null appends the header and events to whatever aList already holds; "0" shows the
			// request-failed alert instead.
			if(result==null){
				aList.addAll(aListNew);
				lAdapter.notifyDataSetChanged();
			} else if(result.equals("0")){
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
			
		}
		
	}
	
	// ------------------------------- BACK CLICK -----------------------------
	
	public void backClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "BackButtonClick");
		finish();
		
	}
	
	// ------------------------------- SEARCH CLICK ---------------------------
	
	public void srchBtnClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "SocialButtonClick > Open Search Screen");
		startActivity(new Intent(Events.this, SearchBtnScreen.class));
		
	}
	
	// -------------------------------- KEYBOARD WATCHER ----------------------
	
	private void setKeyBoardWatcher() {
		
		// outerLay is the content root measured against its own root view.
		final View activityRootView = findViewById(R.id.outerLay);  
		
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                	// A difference of more than 200 pixels is treated as the keyboard being open;
                	// for example, a 1920 root with outerLay at 1100 gives 820, which fades the
                	// bar out if no fade-out is in progress.
                	int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                	
                	if (heightDiff > 200) {
                		if(animProgress==0){
	                		botLay.startAnimation(fadeOut);
	                	}
                	} else {
	                	// Once the keyboard closes, the bar is made visible before the fade-in,
	                	// because the fade-out set it to GONE.
	                	if(animProgress==1){
	                		botLay.setVisibility(View.VISIBLE);
	                		botLay.startAnimation(fadeIn);
	                	}
                	}
                    
                 }
            }
        );
		
	}
	
	// ------------------------------- Calendar DIALOG ------------------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
	  // Only id 12 creates a dialog, a date picker that opens on the current year/month/day
	  // fields; any other id yields null.
	  switch (id) {
	  
	  	case 12:
	  		return new DatePickerDialog(this, datePickerListener, year, month, day);
	  		
	  }
	  
	  return null;
	  
	}
	
	// ------------------------- DATE PICKER LISTENER -------------------------
	
	static int date_ID;
	
	/**
	 * Branches on the static date_ID: 1 edits the header's "to" date, and any other value edits
	 * its "from" date.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		
	  // when dialog box is closed, below method will be called.
	  @Override
	  public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
		  
		  // The picked values overwrite the shared fields before validation, so they stay even
		  // when an end date is rejected below.
		  year  = selectedYear;
		  month = selectedMonth;
		  day   = selectedDay;
		  
		  HashMap<String, String> hMap = new HashMap<String, String>();
		  // Reads the current header row, so aList must already hold a loaded header.
		  HashMap<String, String> hMapList = aList.get(0);
		  
		  if(date_ID==1){
		      
			  Date date2 = null;
			  
			  try {
				date2 = sdf.parse(String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + year);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		      // An end date before the start date stops here with an alert and leaves the header
		      // unchanged; for example, a start of 10/03 rejects an end of 09/03 in the same year.
		      if(date2.before(curDate)){
		    	  alertMng.showMessageAlert(recR.getString(R.string.date_alert), true);
		    	  return;
		      } else {
		    	  
			      // The new header keeps the old "from" and "country" and replaces "to"; the old
			      // row is removed so the insert at index 0 takes its place.
			      hMap.put("to", String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + year);
			      if(hMapList.containsKey("from")){
			    	  hMap.put("from", hMapList.get("from"));
			      }
			      if(hMapList.containsKey("country")){
			    	  hMap.put("country", hMapList.get("country"));
			      }
			      aList.remove(0);
		      
		      }
		      
		  } else {
			  
			  try {
				// The picked start becomes curDate, so later end-date picks are checked against
				// it.
				curDate = sdf.parse(String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + year);
			  } catch (ParseException e) {
				e.printStackTrace();
			  }
			  
		      // The new header takes the picked "from" and carries over the old "to" and
		      // "country".
		      hMap.put("from", String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + year);
		      if(hMapList.containsKey("to")){
		    	  hMap.put("to", hMapList.get("to"));
		      }
		      if(hMapList.containsKey("country")){
		    	  hMap.put("country", hMapList.get("country"));
		      }
		      aList.remove(0);
		      
		  }
		  
		  // Reinserted at index 0 so the adapter keeps showing the header first.
		  aList.add(0, hMap);
		  lAdapter.notifyDataSetChanged();
		  
	  }
	  
	};
	
	// ---------------------------- HOME CLICK --------------------------------
	
	public void homeClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "HomeButtonClick > Open Home Screen");
		// CLEAR_TOP brings back an existing Home instance and closes the activities above it
		// instead of stacking a new Home on top.
		startActivity(new Intent(Events.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		
	}
	
	// ---------------------------- FRIENDS CLICK -----------------------------
	
	public void friendsClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "FriendsButtonClick > Open Friends Screen");
		// The "screen" extra set to "event" tells the next screen where it was opened from; this
		// screen then finishes.
		startActivity(new Intent(Events.this, Friends.class).putExtra("screen", "event"));
		finish();
		
	}
	
	public void userSearchClick(View v){
		
		// Unlike the other navigation handlers, this one logs no analytics event.
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
		
	}
	
	// ---------------------------- PROFILE CLICK -----------------------------
	
	public void profileClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "ProfileButtonClick > Open Profile Screen");
		startActivity(new Intent(Events.this, My_Profile.class).putExtra("screen", "event"));
		finish();
		
	}
	
	// --------------------------- NOTIFICATIONS CLICK ------------------------
	
	public void notificationClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "NotificationButtonClick > Open Notification Screen");
		startActivity(new Intent(Events.this, Notifications.class).putExtra("screen", "event"));
		finish();
		
	}
	
	// ------------------------- MESSAGES CLICK -------------------------------
	
	public void messagesClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(Events.this, "MessagesButtonClick > Open Messages Screen");
		startActivity(new Intent(Events.this, Messages.class).putExtra("screen", "event"));
		finish();
		
	}
	
}
