/*
 * Lists users in pages fetched by the getUsers task, which sends the current filters and page
 * number to the server and parses the XML reply into rows for the adapter. onCreate, pull to
 * refresh and reaching the last row each start a load. onResume reloads from page 0 when
 * Users_Search changed the filters. pageNum says which page to ask for, and loadmore blocks paging
 * while a load runs or after an empty page; onPostExecute resets both as the result requires.
 */
package com.jalvalin;

import android.app.ProgressDialog;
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
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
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
import org.w3c.dom.NodeList;

/**
 * The user list, filtered by what Users_Search leaves in filterMap (values already base64, or
 * ""), paged 20 at a time (getUsersByFilter). Rows are ListAdapter type 3.
 */
public class Users extends Activity {

	/** Filters written by Users_Search; every key is present, "" means no filter. */
	static HashMap<String, String> filterMap = new HashMap<String, String>();
	/** 1 when Users_Search changed the filters: the list is loaded again on resume. */
	static int filterCheck = 0;
	/** A user picked by name in Users_Search (through Add_Recipient): his profile is opened. */
	static String selectedUserId = "";
	/**
	 * Set together with selectedUserId; onResume clears it before opening the profile, so the
	 * profile opens once.
	 */
	static boolean userSelected = false;

	static {
		filterMap.put("country", "");
		filterMap.put("state", "");
		filterMap.put("city", "");
		filterMap.put("age_min", "");
		filterMap.put("age_max", "");
		filterMap.put("gender", "");
		filterMap.put("orn", "");
		filterMap.put("relation", "");
		filterMap.put("usrname", "");
	}

	PullToRefreshListView lView;
	ListAdapter lAdapter;
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	ProgressDialog pDialog;
	SharedPreferences prefs;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	Resources recR;
	/**
	 * pageNum counts from 0; loadmore is 1 while a paged load runs or once a page came back empty,
	 * and stops onLastItemVisible from starting another.
	 */
	int pageNum = 0, loadmore = 0;

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The badge receiver is registered only while the activity is in front; onPause removes
		// it.
		LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver,
				new IntentFilter("my-event"));
		if (userSelected) {
			userSelected = false;
			startActivity(new Intent(this, My_Profile.class).putExtra("U_ID", selectedUserId));
		}
		if (filterCheck == 1) {
			// Cleared first, so each filter change causes exactly one reload.
			filterCheck = 0;
			if (conDec.isConnectingToInternet()) {
				// A new filter starts from the first page, with the old rows removed at once and
				// loadmore reset so paging works again.
				pageNum = 0;
				loadmore = 0;
				aList.clear();
				lAdapter.notifyDataSetChanged();
				pDialog = ProgressDialog.show(this, recR.getString(R.string.pdialog_title),
						recR.getString(R.string.pdialog_msg), true);
				new getUsers().execute();
			} else {
				alertMng.showNetAlert();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		// The saved language (English by default) is applied before setContentView, so the layout
		// inflates with that language's strings.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.users);

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		lView = (PullToRefreshListView) findViewById(R.id.lView);
		lAdapter = new ListAdapter(this, aList, 3);
		lView.setAdapter(lAdapter);

		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (conDec.isConnectingToInternet()) {
					// A refresh shows no progress dialog; onPostExecute finds none showing and
					// ends the pull animation instead.
					pageNum = 0;
					aList.clear();
					lAdapter.notifyDataSetChanged();
					new getUsers().execute();
				} else {
					lView.onRefreshComplete();
					alertMng.showNetAlert();
				}
			}
		});

		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (conDec.isConnectingToInternet()) {
					// One next page at a time: loadmore stays 1 until onPostExecute, and pageNum
					// is raised before the request, so getUsers asks for the new page.
					if (loadmore != 1) {
						loadmore = 1;
						pageNum++;
						pDialog = ProgressDialog.show(Users.this,
								recR.getString(R.string.pdialog_title),
								recR.getString(R.string.pdialog_msg), true);
						new getUsers().execute();
					}
				} else {
					alertMng.showNetAlert();
				}
			}
		});

		// From the search button screen the filters open at once
		if (getIntent().getStringExtra("srchBtnCheck") != null
				&& getIntent().getStringExtra("srchBtnCheck").equals("2")) {
			startActivity(new Intent(this, Users_Search.class));
		}

		if (conDec.isConnectingToInternet()) {
			// filterCheck is cleared so the onResume that follows creation doesn't load again.
			// loadmore is set to 1 so that reaching the end of the still empty list doesn't start
			// page 1 during the first load.
			filterCheck = 0;
			loadmore = 1;
			pDialog = ProgressDialog.show(this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			new getUsers().execute();
		} else {
			alertMng.showNetAlert();
		}

		ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		if (!prefs.getString("u_thumb", "").equals("")) {
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}

	// Opens the filter panel; back here the list reloads if filters changed
	public void filterClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "FilterClick");
		startActivity(new Intent(this, Users_Search.class));
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	public void srchBtnClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchClick");
		startActivity(new Intent(this, SearchBtnScreen.class));
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// CLEAR_TOP returns to an existing Home by removing the screens above it, instead of
		// stacking a new one.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void socialClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialClick");
		startActivity(new Intent(this, Social_Net.class));
		// This screen closes as the other opens, unlike with filter, search and home.
		finish();
	}

	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick");
		startActivity(new Intent(this, My_Profile.class));
		finish();
	}

	public void friendsClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		startActivity(new Intent(this, Friends.class));
		finish();
	}

	public void notificationClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsClick");
		startActivity(new Intent(this, Notifications.class));
		finish();
	}

	public void messagesClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		startActivity(new Intent(this, Messages.class).putExtra("screen", "social_net"));
		finish();
	}

	/**
	 * One page of users for the current filters. Returns null when rows came, "empty" for an
	 * empty page, "0" on any failure.
	 */
	public class getUsers extends AsyncTask<String, Void, String> {
		/**
		 * Rows of this page; they are added to aList on the main thread in onPostExecute, and only
		 * when the page succeeded.
		 */
		ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();

		@Override
		protected String doInBackground(String... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// filterMap values are base64 already (or empty)
				String url = Constants.URLGet + "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&usrname="
						+ filterMap.get("usrname") + "&country=" + filterMap.get("country")
						+ "&state=" + filterMap.get("state") + "&city=" + filterMap.get("city")
						+ "&age_min=" + filterMap.get("age_min") + "&age_max="
						+ filterMap.get("age_max") + "&gender=" + filterMap.get("gender")
						+ "&orn=" + filterMap.get("orn") + "&relation="
						+ filterMap.get("relation") + "&amountusers="
						+ Constants.encodeBase64("20") + "&page="
						+ Constants.encodeBase64(pageNum + "") + Constants.langCode
						+ Constants.reqCode + "&function=Z2V0VXNlcnNCeUZpbHRlcg%3D%3D";
				// Asks for 20 users of page pageNum, read when the task runs, with the filter
				// values sent as stored.
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(resData.getBytes()));
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("User");
				// A reply without User elements counts as empty, whether the page is past the end
				// or nothing matches.
				if (nodeList.getLength() == 0)
					return "empty";
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element fstElmnt = (Element) nodeList.item(i);
					HashMap<String, String> hMap = new HashMap<String, String>();
					hMap.put("U_ID", My_Profile.getValue(fstElmnt, "userid"));
					// Keys as ListAdapter's user_lay rows read them
					hMap.put("username", "");
					My_Profile.putValue(hMap, "username", fstElmnt, "username");
					hMap.put("picture", "");
					My_Profile.putValue(hMap, "picture", fstElmnt, "picture");
					hMap.put("sex", "");
					My_Profile.putValue(hMap, "sex", fstElmnt, "sex");
					hMap.put("country", "");
					My_Profile.putValue(hMap, "country", fstElmnt, "country");
					// The row key is ciudad while the element read is city.
					hMap.put("ciudad", "");
					My_Profile.putValue(hMap, "ciudad", fstElmnt, "city");
					hMap.put("sexualorientation", "");
					My_Profile.putValue(hMap, "sexualorientation", fstElmnt, "sexualorientation");
					hMap.put("sentimentalsituation", "");
					My_Profile.putValue(hMap, "sentimentalsituation", fstElmnt,
							"sentimentalsituation");
					hMap.put("isonline", "0");
					My_Profile.putValue(hMap, "isonline", fstElmnt, "isonline");
					hMap.put("isFriend", "0");
					My_Profile.putValue(hMap, "isFriend", fstElmnt, "isFriend");
					My_Profile.putValue(hMap, "friendshipConnectionID", fstElmnt, "friendshipid");
					users.add(hMap);
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, from the network or the parsing, is reported as "0".
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared for every result; only an empty page sets it again below.
			loadmore = 0;
			// A showing dialog means the load came from onCreate, onResume or paging; otherwise it
			// came from a pull to refresh.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			} else {
				lView.onRefreshComplete();
			}
			if (result == null) {
				aList.addAll(users);
				lAdapter.notifyDataSetChanged();
			} else if (result.equals("0")) {
				// Steps back so the failed page is asked for again: a failure of page 2 leaves
				// pageNum at 1, and the next last-row event raises it to 2 once more.
				if (pageNum > 0)
					pageNum--;
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			} else if (result.equals("empty")) {
				// After an empty page no further pages are requested until a later load clears
				// loadmore.
				loadmore = 1;
				// An empty first page means no user matches; aList was cleared before the load, so
				// the list is redrawn empty and a message is shown. A later empty page ends paging
				// silently.
				if (pageNum == 0) {
					lAdapter.notifyDataSetChanged();
					alertMng.showMessageAlert(recR.getString(R.string.no_result_search), true);
				}
			}
		}
	}
}
