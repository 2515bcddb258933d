/*
 * Shows one user's photo albums in a list and hosts the navigation bar shared with other screens.
 * onCreate applies the saved language and binds the list adapter to aList. When online, it starts
 * getAlbums, which posts the owner and requester IDs, parses the XML reply into maps off the UI
 * thread, then appends them to aList and refreshes the adapter on the UI thread. pDialog and
 * reqAlbums are shared between the activity and the task so onDestroy can cancel the request and
 * close the dialog. While resumed, a local broadcast receiver keeps the three count badges
 * current, and most click handlers start another screen and finish this one.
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
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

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

public class Albums extends Activity{
	
	private AsyncTask<String, Void, String> reqAlbums;
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	ListView lView;
	ListAdapter_III lAdapter;
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	SharedPreferences prefs;
	ProgressDialog pDialog;
	Resources recR;
	ImageButton ibMap;
	TextView tvMap;
	
	/**
	 * Each of the msgCount, notiCount and friendCount extras must be present, since equals is
	 * called on it. A value of "0" hides its badge, and any other string becomes the badge text,
	 * so "3" shows 3.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	  String message = intent.getStringExtra("msgCount");
		    	  TextView tvBadge = (TextView) findViewById(R.id.badgeText);
				   if (!message.equals("0")){
						 tvBadge.setVisibility(View.VISIBLE);
						  tvBadge.setText(message);	
				   }else{	
						 tvBadge.setVisibility(View.GONE);
				   }
				   
		    	  String noti = intent.getStringExtra("notiCount");
		    	  TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
				   if (!noti.equals("0")){
					  badgeTextNoti.setVisibility(View.VISIBLE);
					  badgeTextNoti.setText(noti);	
				   }else{	
					   badgeTextNoti.setVisibility(View.GONE);
				   }
				   
		    	  String frd = intent.getStringExtra("friendCount");
		    	  TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
				   if (!frd.equals("0")){
					   badgeTextNotiFrd.setVisibility(View.VISIBLE);
					   badgeTextNotiFrd.setText(frd);	
				   }else{	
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
		protected void onResume() {
			super.onResume();
			// Badges only update between resume and pause, and only broadcasts whose action is
			// "my-event" reach the receiver.
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
		}

		@Override
		protected void onDestroy() {
			// reqAlbums stays null when onCreate found no connection. Cancelling means
			// onPostExecute is not run, so the list and the alert of a destroyed activity are not
			// touched.
			if (reqAlbums != null){
				reqAlbums.cancel(true);
			}
			// The dialog is closed here too, because a cancelled task never reaches its own
			// dismiss.
			if (pDialog != null && pDialog.isShowing()){
				pDialog.dismiss();
			}
			super.onDestroy();
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		prefs = getSharedPreferences("GPS", Context.MODE_PRIVATE);
		// The saved "lang" code, or "en" when unset, becomes the default locale and is pushed into
		// the base resources before setContentView, so the inflated layout and later getString
		// calls use that language.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));   
	    Locale.setDefault(langLocal);
	    Configuration config = new Configuration();
	    config.locale = langLocal;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Inflate the view from a predefined XML layout
		
		
        setContentView(R.layout.albums);
        // Passing 0 for both animations shows this screen with no transition.
        overridePendingTransition(0, 0);
        recR = getResources();
        alertMng = new Alert_Dialog_Manager(this);
        conDec = new ConnectionDetector(this);
        lView = (ListView) findViewById(R.id.lView);
        // aList is still empty when handed to the adapter; getAlbums fills it later and notifies
        // the adapter.
        lAdapter = new ListAdapter_III(this, aList, 4);
        lView.setAdapter(lAdapter);
        
	    //Check first if the data connection is up.
	    if(conDec.isConnectingToInternet()){
	    	// The task handle is kept so onDestroy can cancel it. Without a connection only the
	    	// alert is shown and the list stays empty.
	    	reqAlbums = new getAlbums().execute();
	    }else{
	    	alertMng.showNetAlert();
	    }    
	    
	    final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
	    
	    // On layouts flagged as tablet, the profile picture container is resized to the messages
	    // icon's size once layout has measured it; sizes read before layout would be 0.
	    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
	    if(isTablet){
	    	final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
	    	final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);

		    if (layout_pic != null) {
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
	    
	    //Load user image from the stored thumbnail URL.
	    if (!prefs.getString("u_thumb", "").equals("")){
	    	// The download runs only when a non-empty URL was stored under "u_thumb".
	    	new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
	    }

	}

	public void albumClick(View v){
		
		// The event is logged before the screen closes.
		GoogleAnalyticsUtils.uiActionEvent(this ,"AlbumClick");
		
		// Photos is started with this screen's owner, and this screen is finished first.
		finish();
		Intent intent = new Intent(Albums.this, Photos.class).putExtra("U_ID", getIntent().getStringExtra("U_ID"));
		startActivity(intent);
	}
	
	public void backClick(View v){
		finish();
	}
	
	public void homeClick(View v){
		// CLEAR_TOP reuses an existing Home in the task and closes every activity above it, this
		// one included, so no finish call is needed.
		Intent i = new Intent(Albums.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * The clicked view's tag picks the screen: "news", "articles", "settings", "social" or
	 * "event". The tag must be non-null; any other value starts nothing, yet this screen still
	 * finishes.
	 */
	public void socialClick(View v){
		if (v.getTag().toString().equals("news")){
			startActivity(new Intent(Albums.this, News.class));
		}else if (v.getTag().toString().equals("articles")){
			startActivity(new Intent(Albums.this, Articles.class));
		}else if (v.getTag().toString().equals("settings")){
			startActivity(new Intent(Albums.this, My_Account.class));
		}else if (v.getTag().toString().equals("social")){
			startActivity(new Intent(Albums.this, Social_Net.class));
		}else if (v.getTag().toString().equals("event")){
			startActivity(new Intent(Albums.this, Events.class));
		}
		finish();
	}
	
	public void userSearchClick(View v){
		// Users receives "search" set to "1", and this screen then closes.
		startActivity(new Intent(Albums.this, Users.class).putExtra("search", "1"));
		finish();
	}
	
	public void profileClick(View v){
		// A "screen" extra received by this activity is forwarded unchanged; with none, My_Profile
		// starts without it. The next two handlers follow the same rule.
		String id = getIntent().getStringExtra("screen");
		if (id != null){
			startActivity(new Intent(Albums.this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Albums.this, My_Profile.class));
		}
		finish();
	}
	
	public void friendsClick(View v){
		String id = getIntent().getStringExtra("screen");
		if (id != null){
			startActivity(new Intent(Albums.this, Friends.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Albums.this, Friends.class));
		}
		finish();
	}
	
	public void notificationClick(View v){
		String id = getIntent().getStringExtra("screen");
		if (id != null){
			startActivity(new Intent(Albums.this, Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Albums.this, Notifications.class));
		}
		finish();
	}
	
	public void messagesClick(View v){
		// Unlike the other handlers, a missing "screen" extra is replaced with "social_net" rather
		// than left out.
		String id = getIntent().getStringExtra("screen");
		if (id != null){
			startActivity(new Intent(Albums.this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Albums.this, Messages.class).putExtra("screen", "social_net"));
		}
		finish();
	}
	
	
	/**
	 * Takes no parameters. It returns null on success or "0" when any step throws, which
	 * onPostExecute turns into the failure alert.
	 */
	public class getAlbums extends AsyncTask<String, Void, String>{
		
		/**
		 * Rows collected by this task alone; they reach aList in onPostExecute and are dropped if
		 * the task is cancelled.
		 */
		private final ArrayList<HashMap<String, String>> loaded = new ArrayList<HashMap<String, String>>();
				
		@Override
		protected void onPreExecute() {
			// The indeterminate dialog is stored in the activity's pDialog so onDestroy can also
			// close it.
			pDialog = ProgressDialog.show(Albums.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
		    super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			
		    String resData = "";
		    String error = null;
			try {
				
				HttpClient httpclient=new DefaultHttpClient();
				String url;
				
				// Both user IDs are Base64-encoded by Constants. The owner comes from the "U_ID"
				// extra, and the requester comes from the saved "_ID", or an empty string when
				// unset.
				url = Constants.URLGet+"&userIDofAlbumOwner="+Constants.encodeBase64(getIntent().getStringExtra("U_ID"))+"&requestingUserID="+Constants.encodeBase64(prefs.getString("_ID", ""))+Constants.langCode+Constants.reqCode+"&function=Z2V0VXNlckFsYnVtcw%3D%3D";
		     
				HttpPost httppost = new HttpPost(url);
				 
				 HttpResponse response = httpclient.execute(httppost); 
				 // The whole reply body is read as UTF-8 text before being parsed into a DOM.
				 resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				 
				 
				 
				 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		         DocumentBuilder db = dbf.newDocumentBuilder();
		         InputStream is = new ByteArrayInputStream(resData.getBytes());  
		         Document doc = db.parse(is); 
		         // normalize merges adjacent text nodes, so each field below can be read from a
		         // single first child.
		         doc.getDocumentElement().normalize();
		         
		         
		         // Album elements are matched at any depth. With none, the loop is skipped and the
		         // list stays empty with no alert.
		         NodeList nodeList = doc.getElementsByTagName("Album");
		         System.out.println("ELEMENTS: " + nodeList.getLength());

		         
		         // Check if Results Exist
		         if(nodeList.getLength() != 0){
		        	 
		         
		            // Loop through this doc 
		            for (int i = 0; i < nodeList.getLength(); i++) {

		            	Node node = nodeList.item(i);
		                Element fstElmnt = (Element) node;  
		                
		                HashMap<String, String> hMap = new HashMap<String, String>();
		                
		                // Each of AlbumID, canBeSeenByUser, AlbumThumb and AlbumName must exist
		                // and hold text. If one is missing, the exception ends the loop, and
		                // albums already read are still shown.
		                hMap.put("id", fstElmnt.getElementsByTagName("AlbumID").item(0).getChildNodes().item(0).getNodeValue());
		                hMap.put("check", fstElmnt.getElementsByTagName("canBeSeenByUser").item(0).getChildNodes().item(0).getNodeValue());
		                hMap.put("thumb", fstElmnt.getElementsByTagName("AlbumThumb").item(0).getChildNodes().item(0).getNodeValue());
		                hMap.put("title", fstElmnt.getElementsByTagName("AlbumName").item(0).getChildNodes().item(0).getNodeValue());
		                // AlbumDescription must exist but may be empty; an empty one leaves no
		                // "desc" key in the map.
		                if (fstElmnt.getElementsByTagName("AlbumDescription").item(0).hasChildNodes()) {
		                	hMap.put("desc", fstElmnt.getElementsByTagName("AlbumDescription").item(0).getChildNodes().item(0).getNodeValue());
		                }
		                
		                loaded.add(hMap);
		                
		            }
					
		         }

		}catch(Exception e) {
				 e.printStackTrace();
				 // Network and parse failures are reported the same way.
				 error = "0";
		}
			
			return error;
		}
		

		@Override
		protected void onPostExecute(String result) {
			
			  if (pDialog.isShowing()){
				  pDialog.dismiss();
		      }
				
			// Rows are read in the background and moved into aList here on the UI thread,
			// followed by this notify.
			aList.addAll(loaded);
			lAdapter.notifyDataSetChanged();
			// Only "0" from doInBackground triggers the alert; null means every album was parsed.
			if (result != null && result.equals("0")){
				 alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}

		}
		
		
	}//END getAlbums

}
