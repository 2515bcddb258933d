/*
 * Shows the pictures of one album in a pull-to-refresh grid, loading them page by page from a
 * server and parsing the XML reply. onCreate applies the saved language, wires the refresh and
 * end-of-list listeners, and starts the first getAlbums task when the "check" extra is "1". Each
 * task reads pageNum, and its parsed items are appended to aList, which the Grid_Adapter displays.
 * The loadmore flag holds back further page requests while one is pending or after an empty page.
 * A local broadcast receiver, registered from onResume to onPause, updates three badge counts; the
 * click handlers log an analytics event and switch screens.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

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

/**
 * Fields are package-private and are read and written both by the anonymous listeners and by the
 * inner getAlbums task.
 */
public class Photos_Album extends Activity {
	PullToRefreshGridView lView;
	Grid_Adapter lAdapter;
	Alert_Dialog_Manager alertMng;
	SharedPreferences prefs;
	ProgressDialog pDialog;
	ConnectionDetector conDec;
	String album_id;
	Resources recR;
	/**
	 * The adapter holds this same list object, so reloads clear and refill it in place rather than
	 * replacing it; otherwise the grid would keep showing the old list.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	private AsyncTask<String, Void, String> reqAlbums;
	/**
	 * pageNum is the zero-based page sent to the server. loadmore is 1 while a page load is
	 * pending or after a page came back empty, and onPostExecute resets it.
	 */
	int pageNum = 0, loadmore = 0;
	ImageButton ibMap;
	TextView tvMap;
	/**
	 * Reads the counts from the "my-event" broadcast; each intent must carry msgCount, notiCount
	 * and friendCount as strings. "0" hides a badge, and any other value is shown as its text.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			if (!message.equals("0")) {
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			} else
				tvBadge.setVisibility(View.GONE);

			// notifications count
			String noti = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			if (!noti.equals("0")) {
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(noti);
			} else
				badgeTextNoti.setVisibility(View.GONE);

			// friend requests count
			String frd = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
			if (!frd.equals("0")) {
				badgeTextNotiFrd.setVisibility(View.VISIBLE);
				badgeTextNotiFrd.setText(frd);
			} else
				badgeTextNotiFrd.setVisibility(View.GONE);
		}

	};

	/**
	 * Unregistering here pairs with registering in onResume, so the badges only update while this
	 * screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(Photos_Album.this)
				.unregisterReceiver(mMessageReceiver);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("my-event"));

		// When the static flag Photos.bigImageOpen is 1, it is reset and the whole album is
		// reloaded from page 0 behind a progress dialog.
		if (Photos.bigImageOpen == 1) {
			Photos.bigImageOpen = 0;

			this.aList.clear();
			pageNum = 0;

			pDialog = ProgressDialog.show(this,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			new getAlbums().execute();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set app language
		prefs = getSharedPreferences("GPS",
				MODE_PRIVATE);
		// The language code comes from the "GPS" preferences under "lang", with "en" as the
		// default. It is applied before setContentView so the inflated layout and later getString
		// calls use the localized resources.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext()
				.getResources()
				.updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.photos);

		// Passing 0 for both animations makes the screen switch without a transition.
		overridePendingTransition(0, 0);

		LinearLayout lLay = (LinearLayout) findViewById(R.id.lLay);
		// hide initial layout
		lLay.setVisibility(View.GONE);
		recR = getResources();

		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		album_id = getIntent().getStringExtra("A_ID");

		lView = (PullToRefreshGridView) findViewById(R.id.gridView1);
		lAdapter = new Grid_Adapter(this, aList);
		lView.setAdapter(lAdapter);

		// Set a listener to be invoked when the list should be refreshed.
		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {

				// A pull restarts from page 0 with an empty list and shows no progress dialog, so
				// onPostExecute finds no dialog showing and ends the refresh spinner instead.
				if (conDec.isConnectingToInternet()) {
					// Update the LastUpdatedLabel
					String label = DateUtils.formatDateTime(
							getApplicationContext(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);

					pageNum = 0;
					aList.clear();
					new getAlbums().execute();
				} else
					alertMng.showNetAlert();
			}
		});

		// Add an end-of-list listener
		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

				if (conDec.isConnectingToInternet()) {
					// Guards against repeated last-item callbacks. For example, once page 2 is
					// requested, loadmore stays 1 and further scrolls are ignored until the task
					// finishes. After an empty page it remains 1, so reaching the end no longer
					// asks for more.
					if (loadmore != 1) {
						loadmore = 1;
						pageNum++;
						pDialog = ProgressDialog.show(
								Photos_Album.this,
								recR.getString(R.string.pdialog_title),
								recR.getString(R.string.pdialog_msg), true);
						new getAlbums().execute();
					}
				} else
					alertMng.showNetAlert();
			}
		});

		ibMap = (ImageButton) findViewById(R.id.mapIcon);
		// The "screen" extra picks the icon and label of the shared tab button and sets the tag
		// that socialClick dispatches on. Without the extra, the tag is "social".
		if (getIntent().getStringExtra("screen") != null) {
			tvMap = (TextView) findViewById(R.id.mapText);

			if (getIntent().getStringExtra("screen").equals("news")) {
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				ibMap.setTag("news");
			} else if (getIntent().getStringExtra("screen").equals("articles")) {
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			} else if (getIntent().getStringExtra("screen").equals("settings")) {
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");
			} else if (getIntent().getStringExtra("screen").equals("event")) {
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");
			}

		} else
			ibMap.setTag("social");

		// The "check" extra must be present. Only "1" loads pictures; any other value hides the
		// grid area and shows the no-pictures layout instead.
		if (getIntent().getStringExtra("check").equals("1")) {
			if (conDec.isConnectingToInternet()) {
				pDialog = ProgressDialog.show(this,
						recR.getString(R.string.pdialog_title),
						recR.getString(R.string.pdialog_msg), true);
				reqAlbums = new getAlbums();
				reqAlbums.execute();
			} else
				alertMng.showNetAlert();
		} else {
			RelativeLayout midLay = (RelativeLayout) findViewById(R.id.midLay);
			RelativeLayout noView = (RelativeLayout) findViewById(R.id.photoNoView);
			midLay.setVisibility(View.GONE);
			noView.setVisibility(View.VISIBLE);
		}
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"BackClick");
		finish();
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"HomeClick");
		startActivity(new Intent(this, Home.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	}

	/**
	 * Opens the screen named by the tag that onCreate stored on the button, then finishes this one
	 * so it is not left on the back stack.
	 */
	public void socialClick(View v) {

		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"SocialClick");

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

	/**
	 * Passes the incoming "screen" extra on, when there is one, so the next screen can show the
	 * same tab button.
	 */
	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"ProfileClick");

		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, My_Profile.class)
					.putExtra("screen", getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, My_Profile.class));
		finish();
	}

	public void friendsClick(View v) {

		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"FriendsClick");

		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Friends.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, Friends.class));
		finish();
	}

	public void notificationClick(View v) {

		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"NotificationsClick");

		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Notifications.class).putExtra(
					"screen", getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, Notifications.class));
		finish();
	}

	/**
	 * Unlike the other handlers, this one sends "social_net" as the screen when this activity
	 * received none.
	 */
	public void messagesClick(View v) {

		GoogleAnalyticsUtils.uiActionEvent(Photos_Album.this,"MessagesClick");

		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Messages.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, Messages.class).putExtra("screen",
					"social_net"));
		finish();
	}

	/**
	 * A new instance is created for every request because an AsyncTask can be executed only once;
	 * reqAlbums keeps a reference only to the first.
	 */
	public class getAlbums extends AsyncTask<String, Void, String> {
		/**
		 * Parsed pictures gather here on the background thread and are merged into aList only in
		 * onPostExecute on the UI thread, so the adapter's list is changed only there.
		 */
		private final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// The result is null when pictures were parsed, "empty" when the reply has no Picture
			// element, and "0" when any exception occurs.
			String s = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();

				// Each parameter value is Base64-encoded through Constants.encodeBase64, and the
				// page size is fixed at 20. The function name is appended already encoded.
				String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&albumID=" + Constants.encodeBase64(album_id) + "&amountofpics=" + Constants.encodeBase64("20") + "&page=" + Constants.encodeBase64(pageNum + "") + Constants.langCode + Constants.reqCode + "&function=Z2V0QWxidW1QaWN0dXJlcw%3D%3D";

				System.out.println("-------   " + url);

				HttpPost httppost = new HttpPost(url);
			
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");

				System.out.println("*****   " + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// do not expand entity references from the response
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream str = new ByteArrayInputStream(resData.getBytes());

				Document doc = db.parse(str);
				doc.getDocumentElement().normalize();

				// Each Picture element needs id, thumbnail and image children with text. A missing
				// one throws, so the result becomes "0", but items parsed before it stay in the
				// list and are still appended.
				NodeList nodeList = doc.getElementsByTagName("Picture");

				System.out.println("ELEMENTS: " + nodeList.getLength());

				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						HashMap<String, String> hMap = new HashMap<String, String>();
						hMap.put("picture_id", fstElmnt
								.getElementsByTagName("id").item(0)
								.getChildNodes().item(0).getNodeValue());
						hMap.put("thumb", fstElmnt
								.getElementsByTagName("thumbnail").item(0)
								.getChildNodes().item(0).getNodeValue());
						hMap.put("image", fstElmnt
								.getElementsByTagName("image").item(0)
								.getChildNodes().item(0).getNodeValue());

						items.add(hMap);

					}
				} else
					s = "empty";

			} catch (Exception e) {
				e.printStackTrace();
				s = "0";
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Cleared first so the next end-of-list scroll may request again. The "empty"
				// branch below sets it back to 1.
				loadmore = 0;

				// close progress dialog
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				else
					lView.onRefreshComplete();

				// Items are appended, not replaced, so successive pages accumulate;
				// pull-to-refresh and onResume clear aList before starting.
				aList.addAll(items);
				lAdapter.notifyDataSetChanged();

				// For example, if page 3 fails, pageNum drops to 2, and the next end-of-list
				// scroll increments it back to 3. Page 0 is not decremented, so it is never made
				// negative.
				if ("0".equals(result)) {
					// request failed: the same page is asked for again
					if (pageNum > 0)
						pageNum--;
					// The failure is reported only by this alert. A pull-to-refresh failure leaves
					// the list cleared and empty.
					alertMng.showMessageAlert(
							recR.getString(R.string.req_failed), true);
				} else if ("empty".equals(result))
					loadmore = 1;

			} catch (Exception e) {
			}

		}
	}
}
