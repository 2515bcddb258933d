/*
 * Shows a paged list of one user's videos fetched as XML from a server, with pull-to-refresh to
 * reload from the first page and scroll-to-end to fetch the next page. onCreate applies the saved
 * language, wires the list and its listeners, picks the header shortcut from the "screen" extra
 * and starts the first getVideos task. Each task builds a request from pageNum, parses the reply
 * into maps off the UI thread, then appends them to aList, which the adapter displays. pageNum and
 * the loadmore flag are shared by the listeners and the task, and a local broadcast receiver,
 * active only between onResume and onPause, keeps three badge counts current.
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
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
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

public class Videos extends Activity{
	
	PullToRefreshListView lView;
	ListAdapter_III lAdapter;
	ProgressDialog pDialog;
	Resources recR;
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	SharedPreferences prefs;
	TextView tvMap;
	/**
	 * Rows shown by lAdapter; it is appended to only in onPostExecute on the UI thread and cleared
	 * only by pull-to-refresh, each time followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String,String>> aList=new ArrayList<HashMap<String,String>>();
	ImageButton ibMap;
	/**
	 * pageNum is the zero-based page sent with each request; loadmore is 1 while a next-page load
	 * runs or after an empty page, which makes reaching the list end do nothing.
	 */
	int pageNum=0,loadmore=0;
	/**
	 * Holds the task started by onCreate or a refresh so a later refresh can cancel it; next-page
	 * tasks are not stored here.
	 */
	private AsyncTask<String, Void, String> reqAlbums;
	
	/**
	 * Each of the three count extras drives one badge: the text "0" hides it, any other value is
	 * shown as its text; all three extras are read unconditionally.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  String message = intent.getStringExtra("msgCount");
											    
				TextView tvBadge=(TextView)findViewById(R.id.badgeText);
				if (!message.equals("0")){
					tvBadge.setVisibility(View.VISIBLE);
					tvBadge.setText(message);
				}else{
					tvBadge.setVisibility(View.GONE);
				}
				
				String noti = intent.getStringExtra("notiCount");
											    
				TextView badgeTextNoti=(TextView)findViewById(R.id.badgeTextNoti);
				if (!noti.equals("0")){
					badgeTextNoti.setVisibility(View.VISIBLE);
					badgeTextNoti.setText(noti);
				}else{
					badgeTextNoti.setVisibility(View.GONE);
				}
				
				String frd = intent.getStringExtra("friendCount");			    
				TextView badgeTextNotiFrd=(TextView)findViewById(R.id.badgeTextNotiFrd);
				if (!frd.equals("0")){
					badgeTextNotiFrd.setVisibility(View.VISIBLE);
					badgeTextNotiFrd.setText(frd);
				}else{
					badgeTextNotiFrd.setVisibility(View.GONE);
				}
							    
				  }
				};

	@Override
	protected void onPause()
	{
		// Unregistering here means badge broadcasts sent while the screen is paused are not
		// received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{		super.onResume();
		
		// Listens only for the "my-event" action, the one whose extras the receiver reads.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		  	      new IntentFilter("my-event"));	
		
	}
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Language comes from the "GPS" preferences, default "en"; it is applied before
		// setContentView so the inflated layout and later getString calls use that locale.
		prefs = getSharedPreferences("GPS", Context.MODE_PRIVATE);
		Locale langLocal=new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
	    Configuration config = new Configuration();
	    config.locale = langLocal;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    
		setContentView(R.layout.videos);
		
		recR=getResources();
		alertMng=new Alert_Dialog_Manager(this);
		conDec=new ConnectionDetector(this);
		lView=(PullToRefreshListView)findViewById(R.id.lView);			
		lAdapter=new ListAdapter_III(this, aList,5);
		lView.setAdapter(lAdapter);
		
		// No progress dialog is shown on refresh, so onPostExecute finds none showing and ends the
		// pull indicator instead.
		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				if (conDec.isConnectingToInternet()){
						pageNum=0;
						// A task cancelled this way does not run onPostExecute, so items it had
						// parsed never reach aList.
						if (reqAlbums!=null) reqAlbums.cancel(true);
						aList.clear();
						lAdapter.notifyDataSetChanged();
						reqAlbums = new getVideos();
						reqAlbums.execute();
					}else alertMng.showNetAlert();
			}
		
		});
		
		// pageNum is raised before the request: after the first page (0) reaching the end asks for
		// page 1; on failure onPostExecute lowers it back so the same page is retried.
		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			 public void onLastItemVisible() {
				if (conDec.isConnectingToInternet()){
					if (loadmore!=1){
							loadmore=1;	          			     
		    		     	pageNum=pageNum+1;
		    					    
		    					// Showing the dialog marks this as a next-page load, so
		    					// onPostExecute dismisses it rather than completing a refresh.
		    					pDialog=ProgressDialog.show(Videos.this, recR.getString(R.string.pdialog_title), 
		    							recR.getString(R.string.pdialog_msg), true);
		    							
		    				new getVideos().execute();
						}
		 	     		}else alertMng.showNetAlert();
								
			}
		});
		
		
		ibMap=(ImageButton)findViewById(R.id.mapIcon);
		// The "screen" extra sets the header icon, label and tag that socialClick reads later;
		// with no extra the tag is "social" and the default icon stays.
		if (getIntent().getStringExtra("screen")!=null){
			tvMap=(TextView)findViewById(R.id.mapText);
			if (getIntent().getStringExtra("screen").equals("news")){
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				ibMap.setTag("news");
			}else if (getIntent().getStringExtra("screen").equals("articles")){
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			}else if (getIntent().getStringExtra("screen").equals("settings")){
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");
			}else if (getIntent().getStringExtra("screen").equals("event")){
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");
			}
		}else{
			ibMap.setTag("social");
		}
		
		// Initial load of page 0 behind a blocking progress dialog.
		if (conDec.isConnectingToInternet()){
			pDialog=ProgressDialog.show(Videos.this, recR.getString(R.string.pdialog_title), 
					recR.getString(R.string.pdialog_msg), true);					
			reqAlbums = new getVideos();
			reqAlbums.execute();
		}else alertMng.showNetAlert();
		
		final ImageButton profilePic =(ImageButton)findViewById(R.id.profile_pic);
		final RelativeLayout layout_pic=(RelativeLayout)findViewById(R.id.layout_pic);
		
		 boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		 
		 // On tablets the profile picture container is resized to match the messages icon after
		 // layout.
		 if(isTablet){
			 final ImageButton messagesIcon =(ImageButton)findViewById(R.id.mesagesIcon);
			 if (layout_pic!=null){
			 // Size the profile picture container like the messages icon once laid out
			 ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 
			 vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			     @Override 
			     public void onGlobalLayout() {
			    	 // The listener removes itself on its first call so the sizing is applied only
			    	 // once.
			    	 profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			        LinearLayout.LayoutParams layoutParamsView;
			        layoutParamsView = (LinearLayout.LayoutParams)layout_pic.getLayoutParams();
			        layoutParamsView.width=messagesIcon.getWidth();
			        layoutParamsView.height=messagesIcon.getHeight();
			        layout_pic.setLayoutParams(layoutParamsView);
			     }
			});
			 }
		 }
		 // The thumbnail is downloaded only when a non-empty "u_thumb" value is stored.
		 if (!prefs.getString("u_thumb", "").equals(""))
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
	}
	
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "BackClick");
		finish();
	}

	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "HomeClick");
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home instance and clears the activities
		// above it; this screen is not finished explicitly.
		startActivity(new Intent(Videos.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * Chooses the target screen from the tag set in onCreate, then finishes this screen in every
	 * case.
	 */
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "SocialClick");
		if (v.getTag().toString().equals("news")){
			startActivity(new Intent(this, News.class));
		}else if (v.getTag().toString().equals("articles")){
			startActivity(new Intent(this, Articles.class));
		}else if (v.getTag().toString().equals("settings")){
			startActivity(new Intent(this, My_Account.class));
		}else if (v.getTag().toString().equals("social")){
			startActivity(new Intent(this, Social_Net.class));
		}else if (v.getTag().toString().equals("event")){
			
			startActivity(new Intent(this, Events.class));
		}
		finish();
	}
	
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "ProfileClick");
		// The "screen" extra is passed along when present, so the next screen receives the same
		// header choice.
		if (getIntent().getStringExtra("screen")!=null)startActivity(new Intent(this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else startActivity(new Intent(this, My_Profile.class));
		finish();
	}
	
	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "FriendsClick");
		if (getIntent().getStringExtra("screen")!=null)startActivity(new Intent(this, Friends.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else startActivity(new Intent(this, Friends.class));
		finish();		
	}
	
	/**
	 * Unlike the other handlers, this one sends no analytics event.
	 */
	public void userSearchClick(View v){
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();	
	}
	
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "NotificationsClick");
		if (getIntent().getStringExtra("screen")!=null)startActivity(new Intent(this, Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else startActivity(new Intent(this, Notifications.class));
		finish();
	}
	
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Videos.this, "MessagesClick");
		if (getIntent().getStringExtra("screen")!=null)startActivity(new Intent(this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else startActivity(new Intent(this, Messages.class).putExtra("screen", "social_net"));
		finish();
	}	
	
	/**
	 * Loads one page per instance; its result is null on success, "empty" when the reply has no
	 * Video elements, and "0" on any exception.
	 */
	public class getVideos extends AsyncTask<String, Void, String>{
		ArrayList<HashMap<String,String>> newItems=new ArrayList<HashMap<String,String>>();

    	@Override
    	protected void onPreExecute (){
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected String doInBackground(String... url) {
    		String res=null;
    		
    		try{
    			// Each query value is base64-encoded through Constants.encodeBase64: the owner
    			// from the "U_ID" extra, the requester from the stored "_ID", a page size of 20
    			// and the current pageNum.
    			String urlApi = Constants.URLGet+"&userIDofVideosOwner="+ Constants.encodeBase64(getIntent().getStringExtra("U_ID"))+
    					 "&requestingUserID="+ Constants.encodeBase64(prefs.getString("_ID", ""))+"&amountofvids="+Constants.encodeBase64(String.valueOf(20))+
    					 "&page="+Constants.encodeBase64(String.valueOf(pageNum))+Constants.langCode+Constants.reqCode+"&function=Z2V0VXNlclZpZGVvcw%3D%3D%3D%3D";
    			System.out.println(urlApi);
    			
    			HttpClient httpclient = new DefaultHttpClient();
	    		HttpPost httppost = new HttpPost(urlApi);
	    		// The parameters travel in the URL; the POST carries no body.
	    		HttpResponse response = httpclient.execute(httppost);
	    		String responseData=EntityUtils.toString(response.getEntity(), "UTF-8");
	    		
                System.out.println("video data: "+responseData.toString());
                
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder();
    	        InputStream stream=new ByteArrayInputStream(responseData.getBytes());
    	        Document doc = db.parse(stream);
    	        // normalize merges adjacent text nodes, so the single first child read for each
    	        // field below holds the whole value.
    	        doc.getDocumentElement().normalize();
    	            
    	        NodeList nodeList = doc.getElementsByTagName("Video");
    	        System.out.println("ELEMENTS: "+nodeList.getLength());
    	        // A reply with no Video elements yields "empty" and adds nothing.
    	        if (nodeList.getLength()!=0){
    	        	for (int i = 0; i < nodeList.getLength(); i++) {
    	        		Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;
                        
                        HashMap<String,String> hMap=new HashMap<String, String>();
						
                        // VideoID, CanBeSeenByUser, Thumb, Title and Path are required: a missing
                        // element or empty text throws and the whole page ends as "0".
                        hMap.put("id", fstElmnt.getElementsByTagName("VideoID").item(0).getChildNodes().item(0).getNodeValue());           	
                        hMap.put("check", fstElmnt.getElementsByTagName("CanBeSeenByUser").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("thumb", fstElmnt.getElementsByTagName("Thumb").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("title", fstElmnt.getElementsByTagName("Title").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("pathvideo", fstElmnt.getElementsByTagName("Path").item(0).getChildNodes().item(0).getNodeValue());
						System.out.println("Vedio PATH   "+fstElmnt.getElementsByTagName("Path").item(0).getChildNodes().item(0).getNodeValue());
						// Description is optional and leaves "desc" absent when empty, whereas
						// NumberOfViews and Duration fall back to "0".
						if (fstElmnt.getElementsByTagName("Description").item(0).hasChildNodes()) 
							hMap.put("desc", fstElmnt.getElementsByTagName("Description").item(0).getChildNodes().item(0).getNodeValue());
						
						if (fstElmnt.getElementsByTagName("NumberOfViews").item(0).hasChildNodes()) 
							hMap.put("views", fstElmnt.getElementsByTagName("NumberOfViews").item(0).getChildNodes().item(0).getNodeValue());
						else hMap.put("views", "0");
						
						if (fstElmnt.getElementsByTagName("Duration").item(0).hasChildNodes()) 
							hMap.put("duration", fstElmnt.getElementsByTagName("Duration").item(0).getChildNodes().item(0).getNodeValue());
						else hMap.put("duration", "0");
						
    	        		newItems.add(hMap);
    	        	}
    	        }else res="empty";

    		}catch(Exception e){
    			// Any failure (network, parse or missing field) gives "0"; items parsed before it
    			// stay in newItems and are never merged.
    			res="0";
    			e.printStackTrace();
    		}
			return res;
    	}

		@Override
		protected void onPostExecute(String result) {
			
			// Cleared first so any finished load reopens next-page loading; the "empty" branch
			// sets it again.
			loadmore=0;
			// A showing dialog means an initial or next-page load; otherwise the task came from
			// pull-to-refresh and its indicator is ended.
			if(pDialog!=null && pDialog.isShowing()) pDialog.dismiss();
			else lView.onRefreshComplete();
			if (result==null){
				aList.addAll(newItems);
				lAdapter.notifyDataSetChanged();
			}else if (result.equals("0")){				
				// Undoes the increment made on scroll, e.g. a failed page 3 request leaves pageNum
				// at 2; page 0 is never lowered.
				if (pageNum>0) pageNum--;
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}else if (result.equals("empty")){
				// Keeps scroll loading blocked after an empty page until another task completes,
				// such as one started by pull-to-refresh.
				loadmore=1;				
				alertMng.showMessageAlert(recR.getString(R.string.no_video_found), true);
				
			}
		}    	         
    }
}
