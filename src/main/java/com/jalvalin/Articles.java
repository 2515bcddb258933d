/*
 * Shows a paged list of articles fetched over HTTP as XML, with pull-to-refresh to reload from the
 * first page and a load-more request when the last row becomes visible. onCreate applies the saved
 * language, wires the list to the adapter over aList and starts the first getArticles task. Each
 * task reads pageNum and pageResults, parses Article elements in the background and merges them
 * into aList on the UI thread. The flags firstTime and loadmore, shared between the listeners and
 * the task, decide whether a result replaces or appends rows and hold back overlapping load-more
 * requests. A local broadcast receiver, registered only while resumed, keeps three badge counts
 * current.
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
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

public class Articles extends Activity {
	
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	PullToRefreshListView mPullRefreshListView;
	ListAdapter_III lAdapter;
	/**
	 * Rows behind lAdapter; each map holds id, created, rating, desc, title, image and commentsNo,
	 * and this class changes the list only in onPostExecute.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	private AsyncTask<String, Void, String> reqArticle;
	ProgressDialog pDialog;
	/**
	 * pageNum is the 1-based page to request; firstTime is 0 for the first load and for load-more
	 * (progress dialog, rows appended) and 1 for a pull refresh (rows replaced); loadmore is 1
	 * while a load-more runs or after an empty page, which stops further load-more requests.
	 */
	int pageNum = 1, pageResults = 10, firstTime = 0, loadmore = 0;
	SharedPreferences prefs;
	Resources recR;
	
	/** BROADCAST RECEIVER **/
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			
			if(!message.equals("0")){
			
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
				
			}else{
				
				tvBadge.setVisibility(View.GONE);
			}
			
			
			String noti = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			
			if(!noti.equals("0")){
			
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(noti);
				
			}else{
				
				badgeTextNoti.setVisibility(View.GONE);
			}
			
			String frd = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
			
			if(!frd.equals("0")){
			
				badgeTextNotiFrd.setVisibility(View.VISIBLE);
				badgeTextNotiFrd.setText(frd);
				
			}else{
				
				badgeTextNotiFrd.setVisibility(View.GONE);
			}
			
		}
	};

	//onPause
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so badge updates arrive only while this screen
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	};
	
	//onResume
	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the "my-event" local broadcast; registering here rather than in onCreate
		// matches the unregister in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
	};
	
	/** END BROADCAST RECEIVER **/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language code stored under "lang" (default "en") is applied to the default locale
		// and the resources before setContentView, so the layout inflates with that language's
		// strings.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String current = prefs.getString("lang", "en");
		Locale langLocal = new Locale(current);
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.articles);
		alertMng = new Alert_Dialog_Manager(Articles.this);
		conDec = new ConnectionDetector(Articles.this);
		recR = getResources();
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lView);
	    
    	// aList is handed to the adapter; onPostExecute changes aList and then calls
    	// notifyDataSetChanged so the list redraws.
    	lAdapter = new ListAdapter_III(Articles.this, aList, 1);
    	mPullRefreshListView.setAdapter(lAdapter);
    	
    	mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				if(conDec.isConnectingToInternet()){
					
					// Update the LastUpdatedLabel
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    
                    // A refresh restarts from page 1 and sets firstTime to 1, so no progress
                    // dialog is shown (the pull indicator is used instead) and the result replaces
                    // the rows instead of appending.
                    pageNum = 1;
                    pageResults = 10;
                    firstTime = 1;
					reqArticle = new getArticles();
					reqArticle.execute();
					
				}else{
					
					alertMng.showNetAlert();
				}
			}        	
        });
    	
    	mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
    		
			@Override
			public void onLastItemVisible() {
				
				if(conDec.isConnectingToInternet()){
					// loadmore blocks repeated callbacks while a page is loading or after an empty
					// page; onPostExecute resets it. pageNum moves forward before the request and
					// is stepped back if the request fails.
					if(loadmore != 1){
						loadmore = 1;
						firstTime = 0;
						pageNum++;
						reqArticle = new getArticles();
						reqArticle.execute();
					}
				}else{
					
					alertMng.showNetAlert();
				}
			}
		});
    	
    	// Initial load runs with firstTime 0 and pageNum 1, showing the progress dialog and
    	// appending page 1 to the empty list.
    	if(conDec.isConnectingToInternet()){
			
			reqArticle = new getArticles();
			reqArticle.execute();
			
		}else{
			
			alertMng.showNetAlert();
		}
    	
    	/*** GETTING USER'S DATA ***/
    	final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
    	// Loads the saved thumbnail into the profile button only when a non-empty u_thumb value is
    	// stored.
    	if(!prefs.getString("u_thumb", "").equals("")){
    		new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb",""));
    	}
    	
    	
    	/** FOR TABLET **/
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		    // On tablets the profile picture container is resized to the messages icon's size once
		    // layout has measured the views.
		    if(isTablet){
		    	
		        //Now change height
		    	final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
		        final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
		        
		        if (layout_pic != null) {
		            ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 
		            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							
							profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							
				            LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams(); 
				            
				            
				            // The icon's size is read inside the global layout callback because
				            // before the first layout pass it reports 0.
				            layoutParamsView.width = messagesIcon.getWidth();
				            layoutParamsView.height = messagesIcon.getHeight();
				            layout_pic.setLayoutParams (layoutParamsView); 
				            
						}
		            });
		        }
		    
		    }        
	}	
	
	/*** Search button is clicked ***/
	public void srchBtnClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick> Start Search Button Screen");
		startActivity(new Intent(Articles.this, SearchBtnScreen.class));
	}
	
	/*** Back button clicked ***/
	public void backClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
	
	/**
	 * Rounds to at most one decimal place with pattern "#.#"; English symbols keep "." as the
	 * separator so Double.valueOf can parse it back, e.g. 3.46 gives "3.5" and 4.0 gives "4",
	 * which becomes "4.0".
	 */
	String roundTwoDecimals(double d) {
	    	DecimalFormatSymbols dbSymbol = new DecimalFormatSymbols(Locale.ENGLISH);
	    	DecimalFormat twoDForm = new DecimalFormat("#.#", dbSymbol);
	    	return "" + Double.valueOf(twoDForm.format(d));
	}
	
	public void homeClick(View v){
		 // FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home instance in the task, closing the
		 // activities above it, instead of stacking a new one.
		 startActivity(new Intent(this, Home.class)
	      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	public void friendsClick(View v){
		 // Tags the request with screen "articles" and finishes this activity, so Back does not
		 // return here.
		 startActivity(new Intent(this, Friends.class).putExtra("screen", "articles"));
		 finish();
	}
	
	public void userSearchClick(View v){
		 startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		 finish();
	}
	
	/*** Profile button is clicked ***/
	public void profileClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick> Start MyProfile Screen");
		startActivity(new Intent(Articles.this, My_Profile.class).putExtra("screen", "articles"));
		finish();
	}
	
	/*** Notification button is clicked ***/
	public void notificationClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick> Start Notification Screen");
		startActivity(new Intent(Articles.this, Notifications.class).putExtra("screen", "articles"));
		finish();
	}
	
	/*** Messages button is clicked ***/
	public void messagesClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(this, "MessageButtonClick> Start Messages Screen");
		startActivity(new Intent(Articles.this, Messages.class).putExtra("screen", "articles"));
		finish();
	}
	
		/**
		 * Fetches one page for the current pageNum and pageResults; doInBackground returns null on
		 * success, "empty" when no Article element came back and "0" on any exception, and
		 * onPostExecute branches on those three values.
		 */
		public class getArticles extends AsyncTask<String, Void, String>{
			
			/**
			 * Rows parsed on the background thread; they are copied into aList only in
			 * onPostExecute on the UI thread.
			 */
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			
			@Override
			protected void onPreExecute() {
				
				// The dialog is shown only for the first load and for load-more, because a pull
				// refresh already shows its own indicator.
				if(firstTime == 0){
					
					/*** Showing progress bar for AsyncTask ***/
					pDialog = ProgressDialog.show(Articles.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
				}
				
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(String... url) {
			
				String result = null;
				
				try {
					
					HttpClient httpclient = new DefaultHttpClient();
				    // Each parameter value goes through Constants.encodeBase64 before being
				    // appended, while langCode and reqCode are appended as they are.
				    String urlRequest = Constants.URLGet 
				    		+ "&catid=" + Constants.encodeBase64("34")
				    		+ "&pagenum=" + Constants.encodeBase64(pageNum+"")
				    		+ "&page_rows=" + Constants.encodeBase64(pageResults+"")
				    		+ "&order=" + Constants.encodeBase64("2")
				    		+ Constants.langCode + Constants.reqCode + "&function=Z2V0Q2F0ZWdvcnlDb250ZW50TGlzdA%3D%3D";
				    
				    System.out.println("Articles: "+urlRequest);
				    
				    HttpPost httppost = new HttpPost(urlRequest);
				    HttpResponse response = httpclient.execute(httppost);
				    String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				    
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			        DocumentBuilder db = dbf.newDocumentBuilder();
			        InputStream stream = new ByteArrayInputStream(resData.getBytes());
			        Document doc = db.parse(stream);
			        doc.getDocumentElement().normalize();
			        // getElementsByTagName searches the whole tree; a response with no Article
			        // elements is reported as "empty" rather than as an error.
			        NodeList nodeList = doc.getElementsByTagName("Article");
			        
			        System.out.println("ELEMENTS: "+nodeList.getLength());
			        if(nodeList.getLength() != 0){
			        	
				        HashMap<String, String> hMap;
						Node node;
				        Element fstElmnt;
						
				        if(firstTime != 0){
				        	
				        	items.clear();
				        }
				        
				        for(int i = 0; i < nodeList.getLength(); i++){
				        	
				        	node = nodeList.item(i);
							fstElmnt = (Element) node;
							
							hMap = new HashMap<String, String>();
							
							// Each field is the text of the first child of the first matching tag;
							// a missing tag or an empty element throws, which is caught below and
							// turns the whole page into a "0" failure.
							hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());						
							hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
							// rating may be an empty element, in which case "0.0" is stored;
							// otherwise it is parsed and rounded, e.g. "3.46" becomes "3.5".
							if(fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes()){
							
								hMap.put("rating", roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("rating").item(0).getChildNodes().item(0).getNodeValue().toString())));
							
							}else{
								
								hMap.put("rating", "0.0");
							}
							
							// Turns each literal backslash-n pair in the intro text into a real
							// newline; Pattern.quote and quoteReplacement keep the backslash from
							// being read as regex syntax.
							String descText = fstElmnt.getElementsByTagName("introtext").item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
							hMap.put("desc", ""+descText.trim());
							hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
							hMap.put("image", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
							hMap.put("commentsNo", fstElmnt.getElementsByTagName("numberofcomments").item(0).getChildNodes().item(0).getNodeValue());
				        	
							items.add(hMap); 
				        }
				    
			        }else{
			        	
			        	result = "empty";
			        }
				}catch(Exception e){ e.printStackTrace(); result = "0";}
				
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				
				// Cleared on every outcome so scrolling can request again; the "empty" branch sets
				// it back to 1.
				loadmore = 0;
				
				if(pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				
				// Success: a refresh (firstTime 1) replaces the rows, while a first load or
				// load-more appends them. Only a refresh ends the pull indicator; a first load or
				// load-more sets firstTime to 1.
				if(result == null){
					
					if(firstTime != 0){
						aList.clear();
					}
					aList.addAll(items);
					lAdapter.notifyDataSetChanged();
					
					if(firstTime == 0){
						
						firstTime = 1;
						
					}else{
						
						mPullRefreshListView.onRefreshComplete();
					}
					
				}else if(result.equals("0")){
					
					// On failure a load-more gives back the page it advanced, e.g. pageNum 3
					// returns to 2 so the next scroll asks for page 3 again; page 1 is never
					// decremented.
					if(firstTime == 0){
						if(pageNum > 1)
							pageNum--;
					}else{
						mPullRefreshListView.onRefreshComplete();
					}
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
					
				}else if(result.equals("empty")){
					
					// No more rows: loadmore stays 1, so scrolling stops requesting until a later
					// task resets it.
					if(firstTime != 0)
						mPullRefreshListView.onRefreshComplete();
					loadmore = 1;
					alertMng.showMessageAlert(recR.getString(R.string.no_result_found), true);
				}
			}
		
		}
}
