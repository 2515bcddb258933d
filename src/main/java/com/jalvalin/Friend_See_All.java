/*
 * Shows a paged, pull-to-refresh list of a user's friends fetched as XML from the server, with a
 * search box that filters rows by user name on the device. onCreate applies the saved language,
 * wires up the views and starts the first getFriends request. Pulling down restarts from page 0,
 * and reaching the last row fetches the next page. Each getFriends task parses one page into its
 * own rows list in the background; onPostExecute appends those rows to aListAll and, when they
 * match the current search text, to aList, which backs the adapter. pageNum and loadmore are
 * shared by the listeners and the task to pick the page and to block overlapping pull-up loads.
 */
package com.jalvalin;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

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

public class Friend_See_All extends Activity {

	//Found friends data holders (filtered list + full list)
	ArrayList<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();
	/**
	 * aListAll keeps every row loaded since the last refresh, and aList is the subset on screen.
	 * The adapter was built with aList, so aList must be changed in place (clear and add) and
	 * never reassigned, or the adapter would keep showing the old list.
	 */
	ArrayList<HashMap<String,String>> aListAll = new ArrayList<HashMap<String,String>>();    
	
	//Connection detector  
	ConnectionDetector conDec;	  			  
		
	//Progress bar  
	ProgressDialog pDialog; 
	
	//List View + adapter  
	PullToRefreshListView lView;  
	ListAdapter_II lAdapter;    
	  
	//Necessary elements for the screen  
	EditText edSearch;
	ImageButton ibMap;  
	TextView tvMap;

	//Request for friends
	private AsyncTask<String, Void, String> reqFriends;

	//Alert Dialog Manager - No Internet Connection
	Alert_Dialog_Manager alertMng;

	//Start from page 0  
	int pageNum = 0;   
	/**
	 * While this is 1, onLastItemVisible issues no request; it is set when a pull-up load starts
	 * or when the server reports no more friends, and each onPostExecute first resets it to 0.
	 */
	int loadmore = 0;

	//Recources  
	Resources recR;

	//Shared preferences (user information + lang selected)
	SharedPreferences prefs;

	@Override  
	protected void onPause() { 
		// Unregistering here pairs with the registration in onResume, so badge broadcasts are
		// handled only while this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);	
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();	  
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
	}

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Shared preferences (user information + lang selected)
		prefs = this.getSharedPreferences("GPS", Context.MODE_PRIVATE);

		Locale langLocal;
		// The language code comes from the "lang" preference, defaulting to "en" when none is
		// saved.
		langLocal = new Locale(prefs.getString("lang", "en"));


		// The locale is applied before setContentView, so strings in the inflated layout and in
		// recR resolve in the chosen language.
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.friends_see_all);

		edSearch = (EditText) findViewById(R.id.edSearch);

		// The watcher reads aListAll, which stays empty until the first page arrives, so early
		// typing just shows an empty list.
		setTextWatcher();  
		recR = getResources();

		//Alert Dialog Manager - No Internet Connection
		alertMng = new Alert_Dialog_Manager(this); 

		//Connection detector           
		conDec = new ConnectionDetector(this);     

		//Pull to refresh list view			       	                    
		lView = (PullToRefreshListView)findViewById(R.id.lView);            

		//List adapter type = 4
		lAdapter = new ListAdapter_II(this,aList,4);
		lView.setAdapter(lAdapter);		

		ibMap = (ImageButton) findViewById(R.id.mapIcon);

		//The map button leads back to the screen this one was opened from
		if (getIntent().getStringExtra("screen")!= null){
			tvMap = (TextView)findViewById(R.id.mapText);

			if (getIntent().getStringExtra("screen").equals("news")){
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				// The tag set here is what socialClick reads to pick which screen to open when the
				// map button is pressed.
				ibMap.setTag("news");
			}
			else if (getIntent().getStringExtra("screen").equals("articles")){
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			}
			else if (getIntent().getStringExtra("screen").equals("settings")){
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");
			}
			else if (getIntent().getStringExtra("screen").equals("event")){
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");
			}
		}
		else{			
			// With no "screen" extra, the button keeps its layout icon and the "social" tag, so
			// socialClick opens Social_Net.
			ibMap.setTag("social");			 						  
		}

		//Pull down to refresh
		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Check if internet connection is available
				if (conDec.isConnectingToInternet()){//Label to update the info (date and hour)  

					// The label is the current date and time in abbreviated form, shown as the
					// header's last-updated text.
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),  
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);   

					// Update the LastUpdatedLabel  
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);  	

					//Start again from the first page
					pageNum = 0;   

					//Friends Found       
					aListAll.clear();    
					// Both lists are emptied so page 0 replaces the old rows instead of being
					// appended; the adapter is only notified later, in onPostExecute. No progress
					// dialog is shown for a pull-down, which is how onPostExecute knows to close
					// the refresh header instead.
					aList.clear(); 

					//Get FRIENDS
					reqFriends = new getFriends();
					reqFriends.execute();
				}
				//Show not internet connection alert
				else{	    			    			    				
					alertMng.showNetAlert();		    
				}
			}
		});    

		//Pull up to refresh 
		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

			public void onLastItemVisible() { 
				//Next page

				if (conDec.isConnectingToInternet()){
					if (loadmore != 1){ 	      		
						loadmore = 1; //Show only once the progress dialog   	      		

						// pageNum is raised before the request so the task asks for the next page;
						// after the first page (0), the first pull-up requests page 1.
						pageNum++;   						     

						//Progress dialog (Pull Up)              
						pDialog = ProgressDialog.show(Friend_See_All.this,recR.getString(R.string.pdialog_title),recR.getString(R.string.pdialog_msg), true);
						//Get FRIENDS
						reqFriends = new getFriends();
						reqFriends.execute();	   
					}  
				}
				//Show not internet connection alert
				else{	    			    			    				
					alertMng.showNetAlert();		    
				}	

			}
		});  

		//Request for the first page of friends (Progress dialog)
		if (conDec.isConnectingToInternet()){
			//Progress dialog           
			pDialog = ProgressDialog.show(this,recR.getString(R.string.pdialog_title),recR.getString(R.string.pdialog_msg), true);
			//Get FRIENDS
			reqFriends = new getFriends();
			// The first page shows the progress dialog, so its onPostExecute dismisses the dialog
			// rather than calling onRefreshComplete.
			reqFriends.execute();
		}
		//Show not internet connection alert
		else{	    			    			    				
			alertMng.showNetAlert();		    
		}		  


		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);
		// The resizing below runs only when the isTablet boolean resource is true and the layout
		// has a layout_pic view.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
			if (layout_pic != null){
			ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
					profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
					 
					//Give the profile picture layout the size of the messages icon
					LinearLayout.LayoutParams layoutParamsView= (LinearLayout.LayoutParams)layout_pic.getLayoutParams();


					// The messages icon's width and height are only known after layout, which is
					// why they are copied inside a global layout callback and not directly in
					// onCreate.
					layoutParamsView.width = messagesIcon.getWidth();
					layoutParamsView.height = messagesIcon.getHeight();
				layout_pic.setLayoutParams(layoutParamsView);
				} 
			}); 
			}
		}


		// The profile thumbnail is loaded only when the "u_thumb" preference holds a non-empty
		// value.
		if (!(prefs.getString("u_thumb", "").equals(""))){
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}


	/**
	 * Reads the "msgCount" and "notiCount" string extras of a "my-event" broadcast. For each
	 * badge, "0" hides it and any other value is shown as its text.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { 
		@Override  
		public void onReceive(Context context, Intent intent) { 

			String message = intent.getStringExtra("msgCount");
			String noti = intent.getStringExtra("notiCount");

			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			if (message.equals("0")){
				tvBadge.setVisibility(View.GONE);
			}
			else{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}

			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			if (noti.equals("0")){
				badgeTextNoti.setVisibility(View.GONE);
			}
			else{
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(noti);
			}  
		}
	};

	private void setTextWatcher(){
		edSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//Filter the friends by user name
				if (s.length() > 0){					
					// Each text change rebuilds aList from aListAll with a case-insensitive
					// substring match on "title"; typing "an" keeps "Ana" and "Daniel". Rows
					// without a title are left out while filtering but come back when the box is
					// cleared.
					aList.clear();
					for (int i=0; i<aListAll.size();i++){
						if (aListAll.get(i).containsKey("title") && (aListAll.get(i).get("title").toString().toLowerCase()).contains(s.toString().toLowerCase())){
							aList.add(aListAll.get(i));
						}
					}
					lAdapter.notifyDataSetChanged();
				}
				else{
					aList.clear();
					for (int i=0; i<aListAll.size();i++){
						aList.add(aListAll.get(i));
					}
					lAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	//Back Click
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		finish();
	} 
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		Intent settingsIntent = new Intent(this, Home.class); 
		// With CLEAR_TOP, an existing Home activity in the back stack is brought forward and the
		// activities above it are closed; this screen does not call finish itself.
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(settingsIntent); 
	}
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick");
		// The destination is chosen from the tag given to the map button in onCreate, and this
		// screen then finishes whichever branch ran.
		if (v.getTag().toString().equals("news"))
			startActivity(new Intent(this, News.class));
		else if (v.getTag().toString().equals("articles"))
			startActivity(new Intent(this, Articles.class));
		else if (v.getTag().toString().equals("settings"))
			startActivity(new Intent(this, My_Account.class));
		else if (v.getTag().toString().equals("social"))
			startActivity(new Intent(this, Social_Net.class));
		else if (v.getTag().toString().equals("event"))
			startActivity(new Intent(this, Events.class));


		finish();
	} 
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick");
		if (getIntent().getStringExtra("screen")!= null){
			// The "screen" extra is passed along when present, as notificationClick and
			// messagesClick also do, so the next screen receives the same origin.
			startActivity(new Intent(this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{			
			startActivity(new Intent(this, My_Profile.class));						  
		}
		finish();
	} 
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick");
		if (getIntent().getStringExtra("screen")!= null){
			startActivity(new Intent(this, Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{			
			startActivity(new Intent(this, Notifications.class));						  
		}
		finish();
	} 
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesButtonClick");
		if (getIntent().getStringExtra("screen")!= null){
			startActivity(new Intent(this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{			
			// Without a "screen" extra, Messages receives "social_net" as its origin.
			startActivity(new Intent(this, Messages.class).putExtra("screen", "social_net"));						  
		}
		finish();
	}

	public void userSearchClick(View v){
		// Users is opened with the "search" extra set to "1", and this screen finishes.
		startActivity(new Intent(this,Users.class).putExtra("search", "1"));
		finish();
	}

	/**
	 * Reports its outcome as a string: null when a page was parsed, "empty" when the response held
	 * no Friend elements, and "0" when anything failed. Rows are collected in the task's own list
	 * and merged only in onPostExecute on the UI thread, so the background thread never touches
	 * the lists the adapter reads.
	 */
	public class getFriends extends AsyncTask<String, Void, String> {

		//Rows of this page, added to the friends lists on the UI thread
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();

		protected void onPreExecute() {
			super.onPreExecute();    	                    	            

		}    	          

		protected String doInBackground(String... urls) {
			String res = null;
			String xmlString;

			try { 
				HttpClient httpclient = new DefaultHttpClient();				
				String url="";
				// Without a "U_ID" extra the logged-in user's friends are listed, using the "_ID"
				// preference; otherwise the user given by the extra. Each run asks for 20 friends
				// at page pageNum, read when the task runs, and each value is passed through
				// Constants.encodeBase64.
				if (getIntent().getStringExtra("U_ID") == null){
					url   = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) +  "&amountfriends=" + Constants.encodeBase64("20") + "&page=" + Constants.encodeBase64(pageNum + "") 
							+ Constants.langCode + Constants.reqCode + "&function=bGlzdGZyaWVuZHM%3D"; 
				}
				else{
					url   = Constants.URLGet + "&userID=" + Constants.encodeBase64(getIntent().getStringExtra("U_ID")) +  "&amountfriends=" +
							Constants.encodeBase64("20") + "&page=" + Constants.encodeBase64(pageNum + "") 
							+ Constants.langCode + Constants.reqCode + "&function=bGlzdGZyaWVuZHM%3D"; 
				}


				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);

				xmlString = EntityUtils.toString(response.getEntity(), "UTF-8");

				System.out.println(xmlString); 

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are not expanded, so the response is parsed without replacing
				// them.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(xmlString.getBytes());        		            		   
				Document doc = db.parse(is);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Friend");
				System.out.println("ELEMENTS: "+nodeList.getLength());                 
				// The server's end of the list is detected only by a page with zero Friend
				// elements.
				if (nodeList.getLength() != 0) {	  
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);						      			        		
						Element fstElmnt = (Element) node; 						     		
						HashMap<String, String> hMap = new HashMap<String, String>();	//Create a Hash Map (Data holder)						      
						// Every Friend element must contain each of these tags, since item(0) is
						// used directly; a missing tag throws, and the catch below fails the whole
						// page with "0". An empty tag only leaves its key out, so rows may lack
						// "U_ID", "title" and the other keys.
						if ((fstElmnt.getElementsByTagName("userid").item(0)).hasChildNodes()){
							hMap.put("U_ID",(fstElmnt.getElementsByTagName("userid").item(0)).getChildNodes().item(0).getNodeValue());	
						}						
						if ((fstElmnt.getElementsByTagName("friendshipid").item(0)).hasChildNodes()){
							hMap.put("F_ID",(fstElmnt.getElementsByTagName("friendshipid").item(0)).getChildNodes().item(0).getNodeValue());	
						}
						if ((fstElmnt.getElementsByTagName("picture").item(0)).hasChildNodes()){
							hMap.put("thumb",(fstElmnt.getElementsByTagName("picture").item(0)).getChildNodes().item(0).getNodeValue());	
						}	
						if ((fstElmnt.getElementsByTagName("username").item(0)).hasChildNodes()){
							hMap.put("title",(fstElmnt.getElementsByTagName("username").item(0)).getChildNodes().item(0).getNodeValue());	
						}						
						if ((fstElmnt.getElementsByTagName("sentimentalsituation").item(0)).hasChildNodes()){
							hMap.put("situation",(fstElmnt.getElementsByTagName("sentimentalsituation").item(0)).getChildNodes().item(0).getNodeValue());	
						}
						if ((fstElmnt.getElementsByTagName("country").item(0)).hasChildNodes()){
							hMap.put("country",(fstElmnt.getElementsByTagName("country").item(0)).getChildNodes().item(0).getNodeValue());	
						}
						rows.add(hMap); //Add it to the friends rows to populate the List View



					}
				}
				else{	      	 
					res    = "empty";      	  
				}         	     		            		          
			} catch (Exception e) {
				// Any failure, whether network, parsing or a missing tag, lands here; rows parsed
				// before the error are dropped because onPostExecute merges only on a null result,
				// and it steps pageNum back so the next pull-up retries the same page.
				res = "0";
				e.printStackTrace();

			}            	          
			return res;
		}
		protected void onPostExecute(String result) { 	            	           
			//When pull to refresh (Activate again the pull to refresh)    	               	            	 
			loadmore = 0;      	        	                   

			//Dimiss progress dialog if it is shown 
			if (pDialog != null && pDialog.isShowing()){
				// A showing dialog means this was the first load or a pull-up, and it is
				// dismissed.
				pDialog.dismiss();                  
			}
			//When pull down to refresh dimiss the refresh header (Must be always dismiss it)	        	 
			else{              	    	 
				// With no dialog showing, the load came from a pull-down, so the refresh header is
				// closed here whatever the result.
				lView.onRefreshComplete();                                
			}	        	                  
			if (result == null){
				//Add the page rows, applying the current search text to the shown list
				String filter = edSearch.getText().toString().toLowerCase();
				for (int i=0; i<rows.size();i++){
					aListAll.add(rows.get(i));
					// New rows are filtered against the current search text exactly as the watcher
					// does, so the list stays consistent with the box. With "jo" typed, a row
					// "John" goes into both lists and "Mary" only into aListAll.
					if (filter.length() == 0 || (rows.get(i).containsKey("title") && rows.get(i).get("title").toString().toLowerCase().contains(filter))){
						aList.add(rows.get(i));
					}
				}
				//Update the list of friends        	   
				lAdapter.notifyDataSetChanged();   			                  
			}
			else if (result.equals("0")){ 
				//Request this page again on the next attempt
				if (pageNum > 0) pageNum--;
				//Cannot connect to server (Show a message)        	          	        		   
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true); 
			}
			else{	              	  
				if (result.equals("empty")){	                  
					// Setting loadmore to 1 stops further pull-up requests; it is reset to 0 only
					// when a later task finishes, such as one started by a pull-down refresh. An
					// empty first page shows the same message.
					loadmore = 1;                   	     				
					//There are no more results (no more friends to pull up)
					//Show a Message			        		 
					alertMng.showMessageAlert(recR.getString(R.string.no_friend_found), true);	 
				}		                     	       		                                         	          	                           	
			}	            	         	             
		}
	} 
}
