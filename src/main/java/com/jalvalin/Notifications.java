/*
 * Activity that shows the signed-in user's notifications as a paged, pull-to-refresh list, with
 * message and friend-request badges and a header button that links back to the calling screen.
 * onCreate applies the stored language, reads the launch intent, wires the list listeners and
 * starts the first getNoti for page 0. Each getNoti posts a request for pageNum, parses the XML
 * reply off the UI thread, and appends the rows to the shared aList in onPostExecute. pageNum,
 * loadmore and pDialog are shared between the listeners and the task. Badge counts come from the
 * launch intent and from "my-event" local broadcasts, which are received only between onResume and
 * onPause.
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notifications extends Activity {
	
	PullToRefreshListView lView;
	ListAdapter_II lAdapter;
	
	SharedPreferences prefs;
	
	ProgressDialog pDialog;
	
	ConnectionDetector conDec;
	Resources recR;
	Alert_Dialog_Manager alertMng;
	
	/**
	 * Zero-based page for the next getNoti: the last-item listener increments it, pull-to-refresh
	 * resets it to 0, and a failed request steps it back by one.
	 */
	int pageNum = 0;
	/**
	 * Load-more guard: while it is 1 the last-item listener starts no request; onPostExecute
	 * clears it, but sets it back to 1 after an empty page.
	 */
	int loadmore = 0;
	/**
	 * Taken from the totalCount extra; "12" parses to 12, while any value containing "+", such as
	 * "9+", is stored as 10.
	 */
	int totalCount;
	/**
	 * Backing list of lAdapter, so every change must be followed by notifyDataSetChanged; rows are
	 * only added on the UI thread.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<>();

	ImageButton ibMap;
	TextView tvMap;

	/**
	 * Forwards each "my-event" local broadcast to loadIntent so the badges follow count changes
	 * while the screen is visible.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadIntent(intent);
		}
	};

	/**
	 * Reads the msgCount, totalCount and friendCount string extras; for each badge a count of "0"
	 * hides the button and badge, and any other value is shown as given.
	 */
	private void loadIntent(Intent intent){
		String message = (String) intent.getStringExtra("msgCount");
		if(!(intent.getStringExtra("totalCount").contains("+"))) {
			totalCount = Integer.parseInt(intent.getStringExtra("totalCount"));
		}else{
			totalCount = 10;
		}
		TextView tvBadge = (TextView) findViewById(R.id.badgeText);
		View msgBtn = findViewById(R.id.messagesBtn);
		if(!message.equals("0")){
			msgBtn.setVisibility(View.VISIBLE);
			tvBadge.setVisibility(View.VISIBLE);
			tvBadge.setText(message);
			TextView txtNoti = (TextView) findViewById(R.id.badgeTextNotiMessages);
			txtNoti.setText(message);
		}else{
			msgBtn.setVisibility(View.GONE);
			tvBadge.setVisibility(View.GONE);
		}
		String frd = (String) intent.getStringExtra("friendCount");
		TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
		View friendReqBtn = findViewById(R.id.friendsRequestBtn);
		if(!frd.equals("0")){
			friendReqBtn.setVisibility(View.VISIBLE);
			badgeTextNotiFrd.setVisibility(View.VISIBLE);
			TextView txtNoti = (TextView) findViewById(R.id.badgeTextFriendsReq);
			txtNoti.setText(frd);
			badgeTextNotiFrd.setText(frd);
		}else{
			friendReqBtn.setVisibility(View.GONE);
			badgeTextNotiFrd.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so badge broadcasts are only handled while this
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("my-event"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The "lang" preference (default "en") sets the default locale and the base resources
		// before setContentView, so the inflated layout already uses that language.
		prefs = getSharedPreferences("GPS", Context.MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.notifications);
		// Launch badges are only applied when the intent carries totalCount, because loadIntent
		// parses that extra unconditionally.
		if(getIntent() != null){
			if(getIntent().hasExtra("totalCount")){
				loadIntent(getIntent());
			}
		}

		conDec = new ConnectionDetector(this);
		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		
		ibMap = (ImageButton) findViewById(R.id.mapIcon);
		// The "screen" extra picks the header button's icon, label and tag; socialClick later
		// reads the tag to choose where to go, and without the extra the tag is "social".
		if(getIntent().getStringExtra("screen") != null){
			tvMap = (TextView) findViewById(R.id.mapText);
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
		}else{
			ibMap.setTag("social");
		}
		
		lView = (PullToRefreshListView ) findViewById(R.id.lView);
		// The adapter reads aList directly, so the list and the adapter always share the same
		// rows.
		lAdapter = new ListAdapter_II(this, aList, 2);
		lView.setAdapter(lAdapter);

		// Set a listener to be invoked when the list should be refreshed.
		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A refresh restarts from page 0 and empties the list first, so the reloaded first
				// page is not appended after old rows; no dialog is shown, which tells
				// onPostExecute to end the refresh animation instead.
				if (conDec.isConnectingToInternet()) {
					pageNum=0;
					aList.clear();
					lAdapter.notifyDataSetChanged();
					new getNoti().execute();
				} else
					alertMng.showNetAlert();
			}
		});
		
		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (conDec.isConnectingToInternet()) {
					// Sets the guard before the request starts, so repeated last-item callbacks
					// during the load cannot request the same page twice.
					if (loadmore != 1) {
						loadmore = 1;
						pageNum++;
						pDialog = ProgressDialog.show(Notifications.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
						new getNoti().execute();
					}
				} else
					alertMng.showNetAlert();
			}
		});

		// First load of page 0 with a progress dialog, whose presence makes onPostExecute dismiss
		// it rather than end a refresh.
		if (conDec.isConnectingToInternet()) {
			pDialog = ProgressDialog.show(this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			new getNoti().execute();
		} else
			alertMng.showNetAlert();
		ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets the profile picture container is resized to the messages icon once layout has
		// measured it; the listener removes itself, so the resize runs once.
		if (isTablet) {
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
		// The thumbnail is only downloaded when a non-empty u_thumb preference exists.
		if (!prefs.getString("u_thumb", "").equals(""))
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
	}
	
	public void srchBtnClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchClick");
		startActivity(new Intent(this, SearchBtnScreen.class));
	}
	
	/**
	 * Passes the "screen" extra on, so the friend-request screen keeps the same header button,
	 * then finishes this activity.
	 */
	public void friendRequest(View view) {
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendRequestClick");
		if (getIntent().getStringExtra("screen") != null)
			startActivity(new Intent(this, Friends_Request.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else
			startActivity(new Intent(this, Friends_Request.class));
		finish();
	}
	
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialClick");
		// An unmatched tag starts no activity, but this screen still finishes.
		if (v.getTag().toString().equals("news")) 
			startActivity(new Intent(this, News.class));
		else if (v.getTag().toString().equals("articles")) 
			startActivity(new Intent(this, Articles.class));
		else if (v.getTag().toString().equals("settings")) 
			startActivity(new Intent(this, My_Account.class));
		else if (v.getTag().toString().equals("social")) 
			startActivity(new Intent(this, Social_Net.class));
		else if(v.getTag().toString().equals("event"))
			startActivity(new Intent(this, Events.class));
		finish();
	}

	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick");
		if (getIntent().getStringExtra("screen") != null)
			startActivity(new Intent(this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else
			startActivity(new Intent(this, My_Profile.class));
		finish();
	}
	
	/**
	 * Opens the user list in search mode through the "search" extra and closes this screen.
	 */
	public void userSearchClick(View v){
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
	
	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		// Forwards the "screen" extra like friendRequest, so the header button stays the same.
		if (getIntent().getStringExtra("screen") != null)
			startActivity(new Intent(this, Friends.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else
			startActivity(new Intent(this, Friends.class));
		finish();
	}
	
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		// Unlike the other handlers, a missing "screen" extra is replaced by "social_net" instead
		// of being left out.
		if (getIntent().getStringExtra("screen") != null)
			startActivity(new Intent(this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else
			startActivity(new Intent(this, Messages.class).putExtra("screen", "social_net"));
		finish();
	}
	
	/**
	 * Fetches page pageNum and reports through its result: null when rows were parsed into rows,
	 * "no_result" for a reply without Notification elements, and "0" for any exception, including
	 * network and parse errors.
	 */
	public class getNoti extends AsyncTask<String, Void, String> {
		// the page's rows, added to the shown list on the UI thread
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... urls) {

			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The user ID and page number are Base64-encoded through Constants before being
				// appended; the function parameter is sent already encoded.
				String url = Constants.URLGet + "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&page=" + Constants.encodeBase64(""+pageNum) + Constants.langCode + Constants.reqCode
						+ "&function=Z2V0VXNlck5vdGlmaWNhdGlvbnM%3D";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);

				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Notification");
				// Every Notification must carry each listed child tag with a text node; a missing
				// one throws, and the outer catch then fails the whole page with "0". Only
				// username is optional and is left out of the map when absent.
				if(nodeList.getLength() != 0){
					for (int i = 0; i < nodeList.getLength(); i++) {

						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						HashMap<String, String> hMap = new HashMap<String, String>();
						hMap.put("text",
								fstElmnt.getElementsByTagName("NotifText")
										.item(0).getChildNodes().item(0)
										.getNodeValue());
						hMap.put("type",
								fstElmnt.getElementsByTagName("Notificationtype")
								.item(0).getChildNodes().item(0)
										.getNodeValue());
						System.out.println("noti: " + hMap.get("text") + " : " + hMap.get("type"));
						hMap.put("img",
								fstElmnt.getElementsByTagName("Picture").item(0)
										.getChildNodes().item(0).getNodeValue());
						hMap.put("useridcausingnotification",
								fstElmnt.getElementsByTagName("useridcausingnotification").item(0)
										.getChildNodes().item(0).getNodeValue());
						hMap.put("NotificationID",
								fstElmnt.getElementsByTagName("NotificationID").item(0)
								.getChildNodes().item(0).getNodeValue());
						hMap.put("element_ID",
								fstElmnt.getElementsByTagName("elementID").item(0)							
								.getChildNodes().item(0).getNodeValue());
						hMap.put("NotificationSeen",
								fstElmnt.getElementsByTagName("NotificationSeen").item(0)
								.getChildNodes().item(0).getNodeValue());
						try{
							hMap.put("username", fstElmnt.getElementsByTagName("username").item(0)
									.getChildNodes().item(0).getNodeValue());
						}catch(Exception e){}
						rows.add(hMap);
					} 
					// Null signals success; the parsed rows stay in this task until onPostExecute
					// adds them on the UI thread.
					return null;
				}else{
					return "no_result";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}
		
		protected void onPostExecute(String result) {
			// Nothing is touched once the activity is finishing, since its views and dialogs are
			// being torn down.
			if(!isFinishing()){
				loadmore = 0;
				// A showing dialog marks an initial or load-more request; otherwise the request
				// came from pull-to-refresh, so its indicator is stopped.
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				else
					lView.onRefreshComplete();
				if(result == null){
					aList.addAll(rows);
					lAdapter.notifyDataSetChanged();
				}else if(result.equals("0")){
					// Stepping back lets the next scroll retry the same page: if page 3 fails,
					// pageNum returns to 2 and the next last-item event requests 3 again.
					if (pageNum > 0)
						pageNum--;
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
				}else{
					// An empty page keeps loadmore at 1, so reaching the end stops requesting more
					// pages until a later request completes; the alert only appears when no
					// notifications were loaded at all.
					loadmore = 1;
					if(aList.isEmpty())
						alertMng.showMessageAlert(recR.getString(R.string.no_notification), true);
				}
			}
		}

	}

}
