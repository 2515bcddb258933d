/*
 * Shows a user's pictures in a pull-to-refresh grid and, on a second tab, that user's albums in a
 * list. Both are fetched as XML over HTTP POST and parsed with DOM. onCreate applies the saved
 * language, wires the grid's refresh and end-of-list listeners and starts the first getPhotos
 * request. Each request fills a private buffer in the background and merges it into agList on the
 * UI thread, while pageNum and loadmore, shared by the listeners and onPostExecute, page through
 * results without overlapping scroll loads. Albums load on the first albumClick through getAlbums.
 * A local broadcast, registered between onResume and onPause, updates three badge counters, and
 * the other click handlers open sibling screens and pass on the screen extra.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Photos extends Activity {

	/**
	 * Holds only the first photo request, started in onCreate; later getPhotos tasks are not kept.
	 */
	private AsyncTask<String, Void, String> reqAlbums;
	SharedPreferences prefs;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	ProgressDialog pDialog;
	Resources recR;

	PullToRefreshGridView gView;
	Grid_Adapter gAdapter;
	/**
	 * Backing list of the grid adapter. It is touched only on the UI thread: cleared before each
	 * page-0 reload and appended in getPhotos.onPostExecute.
	 */
	ArrayList<HashMap<String, String>> agList=new ArrayList<HashMap<String, String>>();
	/**
	 * pageNum is the zero-based page of 20 pictures that the next getPhotos asks for. loadmore is
	 * 1 while a scroll-triggered load runs, or after the server returned no pictures, and it
	 * blocks further scroll loads until a request finishes.
	 */
	int pageNum=0, loadmore=0;
	TextView tvPhoto, tvAlbum;

	static int bigImageOpen2=0, bigImageOpen=0;
	ListView lView;
	ListAdapter_III lAdapter;
	ImageButton ibMap;
	TextView tvMap;
	/**
	 * Album rows for the list tab, filled by getAlbums.
	 */
	ArrayList<HashMap<String, String>> aList=new ArrayList<HashMap<String, String>>();

	/**
	 * Static, so it holds the U_ID extra of the most recently created Photos; getPhotos reads it
	 * when building its request.
	 */
	public static String user_id;


	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so badge broadcasts only reach this screen
		// while it is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("my-event"));
		// Set to 1 elsewhere, this flag makes the next resume reload the grid once, from page 0.
		if(bigImageOpen==1){
			bigImageOpen=0;

			agList.clear();
			pageNum=0;
			pDialog = ProgressDialog.show(this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			new getPhotos().execute();
		}
	}

	/**
	 * Each "my-event" broadcast carries three count strings, for messages, notifications and
	 * friends, and each one drives its own badge view.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge=(TextView)findViewById(R.id.badgeText);
			// A count of exactly "0" hides the badge; any other string is shown as the badge text.
			if(!message.equals("0")){
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}
			else{
				tvBadge.setVisibility(View.GONE);
			}

			String noti = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			if (!noti.equals("0")) {
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(noti);
			} else {
				badgeTextNoti.setVisibility(View.GONE);
			}

			String frd = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
			if (!frd.equals("0")) {
				badgeTextNotiFrd.setVisibility(View.VISIBLE);
				badgeTextNotiFrd.setText(frd);
			} else {
				badgeTextNotiFrd.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs=getSharedPreferences("GPS", MODE_PRIVATE);


		// The language saved under "lang" ("en" when unset) is applied before setContentView. This
		// way the inflated layout and every later getString call resolve in that language.
		Locale locale = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, 
				getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.photos);
		overridePendingTransition(0, 0);
		// Read after the configuration update, so strings come from the chosen locale.
		recR=getResources();

		alertMng=new Alert_Dialog_Manager(this);
		conDec=new ConnectionDetector(this);

		tvPhoto=(TextView) findViewById(R.id.tvPhoto);
		tvAlbum=(TextView) findViewById(R.id.tvAlbum);

		user_id=getIntent().getStringExtra("U_ID");

		gView=(PullToRefreshGridView) findViewById(R.id.gridView1);
		gAdapter=new Grid_Adapter(this, agList);
		gView.setAdapter(gAdapter);

		// A pull resets paging and reloads from page 0 without a progress dialog. That is why
		// onPostExecute ends the refresh animation instead of dismissing a dialog.
		gView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Update the LastUpdatedLabel
				if(conDec.isConnectingToInternet()){
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					pageNum=0;
					agList.clear();
					// The grid is cleared before the new request finishes, so it stays empty until
					// page 0 arrives.
					new getPhotos().execute();
				}
				else{
					alertMng.showNetAlert();
				}

			}
		});

		gView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){			
			@Override
			public void onLastItemVisible() {
				if(conDec.isConnectingToInternet()){
					// Blocks a second scroll load while one is in flight. Example: pageNum 0
					// becomes 1 and loadmore becomes 1, and further end-of-list events are ignored
					// until onPostExecute resets it.
					if(loadmore!=1){
						loadmore=1;
						pageNum=pageNum+1;
						pDialog = ProgressDialog.show(Photos.this, recR.getString(R.string.pdialog_title),
								recR.getString(R.string.pdialog_msg), true);
						new getPhotos().execute();
					}
				}
				else{
					alertMng.showNetAlert();
				}
			}
		});

		ibMap=(ImageButton) findViewById(R.id.mapIcon);
		// The optional "screen" extra picks which icon, label and tag the fourth navigation button
		// gets; socialClick later dispatches on that tag.
		if(getIntent().getStringExtra("screen")!=null){
			tvMap=(TextView) findViewById(R.id.mapText);
			String screen=getIntent().getStringExtra("screen");
			if(screen.equals("news")){
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				ibMap.setTag("news");
			}
			else if(screen.equals("articles")){
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			}
			else if(screen.equals("settings")){
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");
			}
			else if(screen.equals("event")){
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");
			}
		}
		else{
			// Without the extra, the button keeps its layout look and routes to the social screen.
			ibMap.setTag("social");
		}


		lView=(ListView) findViewById(R.id.lView);
		lAdapter=new ListAdapter_III(this, aList, 4);
		lView.setAdapter(lAdapter);

		// Initial load of page 0, with a blocking progress dialog that onPostExecute dismisses.
		if(conDec.isConnectingToInternet()){
			pDialog = ProgressDialog.show(this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			reqAlbums=new getPhotos();
			reqAlbums.execute();
		}
		else{
			alertMng.showNetAlert();
		}

		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		//---------------------------TABLET
		boolean isTablet =getResources().getBoolean(R.bool.isTablet);
		// On tablets, after layout, the profile picture container is resized to the measured width
		// and height of the messages icon, so the two buttons match.
		if(isTablet){
			final ImageButton messagesIcon= (ImageButton) findViewById(R.id.mesagesIcon);
			final android.widget.RelativeLayout layout_pic=(android.widget.RelativeLayout) findViewById(R.id.layout_pic);
			ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override 
				public void onGlobalLayout() {
					profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					android.widget.LinearLayout.LayoutParams layoutParamsView = (android.widget.LinearLayout.LayoutParams) layout_pic.getLayoutParams();
					layoutParamsView.width=messagesIcon.getWidth();
					layoutParamsView.height=messagesIcon.getHeight();
					layout_pic.setLayoutParams(layoutParamsView);
				} 
			});
		}

		// The avatar is downloaded only when a non-empty "u_thumb" preference is stored.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(new String[]{prefs.getString("u_thumb", "")});
		}
	}

	/**
	 * Fetches one page of the user's pictures. Result codes: null means pictures were parsed into
	 * items, "empty" means the response had no Picture element, and "0" means the request or
	 * parsing threw.
	 */
	public class getPhotos extends AsyncTask<String, Void, String>{
		/**
		 * Captured when the task is constructed on the UI thread. onPostExecute compares it with
		 * the current pageNum to decide whether a failed page should be rolled back.
		 */
		private final int startPage=pageNum;
		/**
		 * Filled on the background thread and only added to agList in onPostExecute, so the
		 * adapter's list is never changed off the UI thread.
		 */
		private final ArrayList<HashMap<String, String>> items=new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
				// Every parameter value passes through Constants.encodeBase64; the page size is
				// fixed at 20, and the page number is read from pageNum when the background work
				// runs.
				String url=Constants.URLGet+"&userID="+
						Constants.encodeBase64(user_id)+
						"&requestingUserID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&amountofpics="+
						Constants.encodeBase64("20")+"&page="+Constants.encodeBase64(""+pageNum)+Constants.langCode
						+Constants.reqCode
						+"&function="+
						"Z2V0VXNlclBpY3R1cmVz";


				System.out.println(url);
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData=EntityUtils.toString(response.getEntity(), "UTF-8");

				System.out.println(resData);

				javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream inputStream=new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(inputStream);
				doc.getDocumentElement().normalize();

				// Collects Picture elements from anywhere in the response, in document order.
				NodeList nodeList = doc.getElementsByTagName("Picture");

				System.out.println("ELEMENTS: "+nodeList.getLength());

				// The list returned for a response with zero Picture elements is reported as
				// "empty" rather than as a failure.
				if(nodeList.getLength()!=0){
					for(int i=0;i<nodeList.getLength();i++){
						// A picture that fails to parse is logged and skipped, and the rest of the
						// page is still kept.
						try{
							Node node = nodeList.item(i);  
							Element fstElmnt = (Element) node;
							HashMap<String, String> map = new HashMap<String, String>();

							map.put("userphotos_check", "yes");
							// Each required field takes the text of the first matching element's
							// first child. A missing element or an empty text throws, which drops
							// the whole picture.
							map.put("picture_id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
							map.put("thumb", fstElmnt.getElementsByTagName("thumbnail").item(0).getChildNodes().item(0).getNodeValue());
							map.put("image", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
							map.put("like", fstElmnt.getElementsByTagName("useralreadylikespic").item(0).getChildNodes().item(0).getNodeValue());
							map.put("U_ID", fstElmnt.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());

							// Comment data is added only when Comments has child nodes, so the
							// grid adapter must tolerate missing commentCount and all_comments
							// keys. Example: three Comment elements give commentCount "3" and a
							// three-object JSON array.
							if(fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()){
								NodeList likeList=fstElmnt.getElementsByTagName("Comment");
								map.put("commentCount", ""+likeList.getLength());
								JSONArray jaComment=new JSONArray();

								for(int a=0; a<likeList.getLength(); a++){
									Node nodeC = likeList.item(a);  
									Element fstElmntC = (Element) nodeC;
									JSONObject joC=new JSONObject();
									joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
									joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
									// Avatar and CommentText may be empty, and then they are
									// stored as empty strings, while UserID, UserName and Date are
									// required.
									if(fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes()){
										joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
									}
									else{
										joC.put("pic", "");
									}
									if(fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes()){
										joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
									}
									else{
										joC.put("text", "");
									}
									joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());
									jaComment.put(joC);
								}
								map.put("all_comments", jaComment.toString());
							}

							// Like data is likewise optional; likeNames is a JSON array of objects
							// with _ID and usrname, and likeCount is its length.
							if(fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()){
								NodeList likeList=fstElmnt.getElementsByTagName("User");
								map.put("likeCount", ""+likeList.getLength());
								JSONArray jaLike=new JSONArray();

								for(int a=0; a<likeList.getLength(); a++){
									Node nodeC = likeList.item(a);  
									Element fstElmntC = (Element) nodeC;
									JSONObject joC=new JSONObject();
									joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
									joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
									jaLike.put(joC);
								}
								map.put("likeNames", jaLike.toString());
							}
							items.add(map);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

					}
					return null;
				}
				else{
					return "empty";
				}

			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// Every completed request clears the scroll guard; only the "empty" branch below
				// sets it again.
				loadmore=0;
				// Loads started with a dialog dismiss it; pull-to-refresh loads have no dialog
				// showing and end the refresh animation instead.
				if(pDialog!=null && pDialog.isShowing()){
					pDialog.dismiss();
				}
				else{
					gView.onRefreshComplete();
				}
				if(result==null){
					agList.addAll(items);
					gAdapter.notifyDataSetChanged();
				}
				else if(result.equals("0")){
					// A failed scroll load rolls the page back so the next scroll retries it.
					// Example: pageNum goes from 1 to 2, the request fails, and pageNum returns to
					// 1. The equality check skips the rollback if a refresh has reset pageNum in
					// the meantime.
					if(startPage>0 && pageNum==startPage){
						pageNum=startPage-1;
					}
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
				}
				else if(result.equals("empty")){
					// no more pages: stop loading more on scroll
					loadmore=1;
				}

			}
			catch(Exception ex){}
		}
	}


	/**
	 * The two tabs are switched by swapping the highlight colour between the labels and showing
	 * one view while hiding the other.
	 */
	public void photoClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PhotoClick");
		tvPhoto.setTextColor(recR.getColor(R.color.like_color));
		tvAlbum.setTextColor(recR.getColor(R.color.gray_text_color_dark));
		lView.setVisibility(View.GONE);
		gView.setVisibility(View.VISIBLE);
	}

	public void albumClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "AlbumClick");
		tvAlbum.setTextColor(recR.getColor(R.color.like_color));
		tvPhoto.setTextColor(recR.getColor(R.color.gray_text_color_dark));
		gView.setVisibility(View.GONE);
		lView.setVisibility(View.VISIBLE);

		// Albums are requested only while the list is empty, so a failed or empty fetch is retried
		// on the next album tab click.
		if(aList.size()==0){
			if(conDec.isConnectingToInternet()){
				new getAlbums().execute();
			}
			else{
				alertMng.showNetAlert();
			}
		}
	}

	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// CLEAR_TOP returns to an existing Home in the back stack, and this screen is not finished
		// explicitly.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void userSearchClick(View v){
		startActivity(new Intent(this, Users.class)
		.putExtra("search", "1"));
		finish();
	}

	/**
	 * Dispatches on the tag set in onCreate; the screen then finishes so these tabs replace one
	 * another instead of stacking.
	 */
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialClick");
		if(v.getTag().toString().equals("news")){
			startActivity(new Intent(this, News.class));
		}
		else if(v.getTag().toString().equals("articles")){
			startActivity(new Intent(this, Articles.class));
		}
		else if(v.getTag().toString().equals("settings")){
			startActivity(new Intent(this, My_Account.class));
		}
		else if(v.getTag().toString().equals("social")){
			startActivity(new Intent(this, Social_Net.class));
		}
		else if(v.getTag().toString().equals("event")){
			startActivity(new Intent(this, Events.class));
		}

		finish();
	}

	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick");
		// The screen extra is passed on, so the next screen shows the same fourth navigation
		// button.
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(this, My_Profile.class)
			.putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{
			startActivity(new Intent(this, My_Profile.class));
		}

		finish();
	}

	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(this, Friends.class)
			.putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{
			startActivity(new Intent(this, Friends.class));
		}

		finish();
	}

	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(this, Notifications.class)
			.putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{
			startActivity(new Intent(this, Notifications.class));
		}

		finish();
	}

	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(this, Messages.class)
			.putExtra("screen", getIntent().getStringExtra("screen")));
		}
		else{
			// Without a screen extra, Messages is told it was opened from the social section.
			startActivity(new Intent(this, Messages.class)
			.putExtra("screen", "social_net"));
		}

		finish();
	}

	/**
	 * Fetches the album list once, for the user in the U_ID extra. It uses the same result codes
	 * as getPhotos, and its own progress dialog is shown in onPreExecute on the UI thread.
	 */
	public class getAlbums extends AsyncTask<String, Void, String>{
		private final ArrayList<HashMap<String, String>> albums=new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Photos.this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
				// The album owner comes from the intent extra rather than from the static user_id.
				String url=Constants.URLGet+"&userIDofAlbumOwner="+Constants.encodeBase64(getIntent().getStringExtra("U_ID"))+
						"&requestingUserID="+Constants.encodeBase64(prefs.getString("_ID", ""))+Constants.langCode
						+Constants.reqCode+
						"&function="+
						"Z2V0VXNlckFsYnVtcw%3D%3D";
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData=EntityUtils.toString(response.getEntity(), "UTF-8");

				javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream inputStream=new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(inputStream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Album");

				System.out.println("ELEMENTS: "+nodeList.getLength());

				if(nodeList.getLength()!=0){
					for(int i=0;i<nodeList.getLength(); i++){
						Node node = nodeList.item(i);  
						Element fstElmnt = (Element) node;
						HashMap<String, String> hMap=new HashMap<String, String>();

						hMap.put("id", fstElmnt.getElementsByTagName("AlbumID").item(0).getChildNodes().item(0).getNodeValue());
						// The visibility flag is stored as the raw text from the response.
						hMap.put("check", fstElmnt.getElementsByTagName("canBeSeenByUser").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("thumb", fstElmnt.getElementsByTagName("AlbumThumb").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("title", fstElmnt.getElementsByTagName("AlbumName").item(0).getChildNodes().item(0).getNodeValue());

						// "desc" is stored only when the description has text, so list rows must
						// handle a missing key.
						if(fstElmnt.getElementsByTagName("AlbumDescription").item(0).hasChildNodes()){
							hMap.put("desc", fstElmnt.getElementsByTagName("AlbumDescription").item(0).getChildNodes().item(0).getNodeValue());
						}

						albums.add(hMap);
					}
					return null;
				}
				else{
					return "empty";
				}

			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog was created in onPreExecute, so it is always set when this runs.
			if(pDialog.isShowing()){
				pDialog.dismiss();
			}
			// An "empty" result shows no alert and leaves aList empty, which lets albumClick
			// request again.
			if(result==null){
				aList.addAll(albums);
				lAdapter.notifyDataSetChanged();
			}
			else if(result.equals("0")){
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

}
