/*
 * Shows the signed-in user's pending friend requests in a list. onCreate applies the language
 * saved in the "GPS" preferences, binds the list adapter to aList, styles the header button from
 * the "screen" extra, and starts getFriends when a connection is detected. getFriends posts a
 * request off the UI thread and parses each "Request" element into a row map. Its onPostExecute
 * then either appends the rows to aList or shows a failure or no-requests alert. A local broadcast
 * receiver, registered only between onResume and onPause, keeps the message and notification
 * badges current, and every click handler except homeClick finishes this activity.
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

public class Friends_Request extends Activity {

	ListAdapter_II lAdapter;
	ListView lView;
	ImageButton ibMap;
	TextView tvMap;

	/**
	 * Backing list shared with lAdapter; each row holds U_ID, request_id, thumb and desc, plus
	 * title only when the sender's username has text.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

	/**
	 * Created in getFriends.onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog pDialog;
	SharedPreferences prefs;

	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;

	Resources recR;

	/**
	 * Only assigned when a connection is detected in onCreate; otherwise it stays null.
	 */
	private AsyncTask<String, Void, String> reqFriends;

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so badge updates are only applied while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("my-event"));
	}

	/**
	 * Handles "my-event" broadcasts; "msgCount" and "notiCount" each drive one badge, where "0"
	 * hides the badge and any other string is shown as its text, e.g. "3" makes the badge visible
	 * reading 3.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			if (!message.equals("0")){
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}
			else {
				tvBadge.setVisibility(View.GONE);
			}

			String noti = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			if (!noti.equals("0")) {
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(noti);
			}
			else {
				badgeTextNoti.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The saved language (default "en") must be applied before setContentView so the inflated
		// layout and recR strings come out in that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);

		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.friends_request);

		recR = getResources();

		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		lView = (ListView) findViewById(R.id.lView);
		// The adapter wraps aList itself, so appending rows and calling notifyDataSetChanged later
		// shows them without a new adapter.
		lAdapter = new ListAdapter_II(this, aList, 3);
		lView.setAdapter(lAdapter);

		ibMap = (ImageButton) findViewById(R.id.mapIcon);
		// The "screen" extra picks the icon, label and tag of the header button, and socialClick
		// later reads the tag to choose where to go; with no extra the tag is "social" and the
		// default look is kept, while a value outside these four changes none of them.
		if (getIntent().getStringExtra("screen") != null) {
			tvMap = (TextView) findViewById(R.id.mapText);
			if (getIntent().getStringExtra("screen").equals("news")) {
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				ibMap.setTag("news");
			} else if (getIntent().getStringExtra("screen")
					.equals("articles")) {
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			} else if (getIntent().getStringExtra("screen")
					.equals("settings")) {
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");

			} else if (getIntent().getStringExtra("screen").equals("event")) {
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");

			}
		} else {
			ibMap.setTag("social");
		}

		// Without a connection the alert is shown and the list simply stays empty.
		if (conDec.isConnectingToInternet()) {
			reqFriends = new getFriends();
			reqFriends.execute();
		} else {
			alertMng.showNetAlert();
		}

		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		// On tablet layouts the profile picture container is sized to match the messages icon;
		// this happens in a global layout callback because view widths and heights are zero until
		// layout has run.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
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
						layoutParamsView.width=messagesIcon.getWidth();
						layoutParamsView.height=messagesIcon.getHeight();
						layout_pic.setLayoutParams(layoutParamsView);
					}
				});
			}

		}


		// The profile thumbnail is only downloaded when a "u_thumb" value is stored.
		if (!prefs.getString("u_thumb", "").equals("")) {
			DownloadImageTaskAux hmpd= new DownloadImageTaskAux(
					profilePic);
			hmpd.execute(prefs.getString("u_thumb", ""));
		}


	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		finish();
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		startActivity(new Intent(this, Home.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * The tag set in onCreate selects the destination; the activity finishes even if the tag
	 * matches none of the branches.
	 */
	public void socialClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick");
		if (v.getTag().toString().equals("news")) {
			startActivity(new Intent(this, News.class));
		} else if (v.getTag().toString().equals("articles")) {
			startActivity(new Intent(this, Articles.class));
		} else if (v.getTag().toString().equals("settings")) {
			startActivity(new Intent(this, My_Account.class));
		} else if (v.getTag().toString().equals("social")) {
			startActivity(new Intent(this, Social_Net.class));
		} else if (v.getTag().toString().equals("event")) {
			startActivity(new Intent(this, Events.class));
		}

		finish();
	}

	public void userSearchClick(View v) {
		// Opens the user list with "search" set to "1" and closes this screen.
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}

	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick");
		// The "screen" extra is passed on so the next screen keeps the same header tab.
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, My_Profile.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, My_Profile.class));
		finish();
	}

	public void notificationClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick");
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Notifications.class).putExtra(
					"screen", getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, Notifications.class));
		finish();
	}

	public void messagesClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesButtonClick");
		// Unlike the profile and notification handlers, a missing "screen" extra is replaced with
		// "social_net" rather than left out.
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Messages.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else
			startActivity(new Intent(this, Messages.class).putExtra("screen",
					"social_net"));
		finish();
	}

	/**
	 * Background fetch of the pending requests; the parameters passed to execute are not used, and
	 * the string it returns tells onPostExecute which outcome to show.
	 */
	public class getFriends extends AsyncTask<String, Void, String> {

		private final ArrayList<HashMap<String, String>> fetched = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {

			// Indeterminate progress dialog shown on the UI thread before the network call starts.
			pDialog = ProgressDialog.show(Friends_Request.this,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {

				HttpClient httpclient = new DefaultHttpClient();
				// The URL carries every parameter in its query string: the base64-encoded stored
				// user ID (empty when "_ID" is absent), the language and request codes, and a
				// fixed encoded function value; the POST itself has no body.
				String url = Constants.URLGet + "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.langCode
						+ Constants.reqCode
						+ "&function=bGlzdFBlbmRpbmdGcmllbmRzaGlwUmVxdWVzdHM%3D";
				System.out.println(url);
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Each "Request" element anywhere in the response becomes one row, in document
				// order.
				NodeList nodeList = doc.getElementsByTagName("Request");
				System.out.println("ELEMENTS: " + nodeList.getLength());
				// A response that parses but holds no "Request" element yields "empty", so the
				// user sees the no-requests alert instead of a blank list.
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						HashMap<String, String> hMap = new HashMap<String, String>();
						// from_userid, request_id and from_picture must each hold text. If one is
						// missing the fetch returns "0", and rows read before it are not shown.
						hMap.put("U_ID", fstElmnt

								.getElementsByTagName("from_userid").item(0)
								.getChildNodes().item(0).getNodeValue());
						hMap.put("request_id", fstElmnt
								.getElementsByTagName("request_id").item(0)
								.getChildNodes().item(0).getNodeValue());
						hMap.put("thumb", fstElmnt.getElementsByTagName("from_picture").item(0).getChildNodes()
									.item(0).getNodeValue());
						// The msg element must exist, but may be empty, giving desc "";
						// from_username may be missing or empty, in which case the row has no
						// title key at all.
						if(fstElmnt.getElementsByTagName("msg").item(0).hasChildNodes())
							hMap.put("desc", fstElmnt.getElementsByTagName("msg").item(0).getChildNodes()
								.item(0).getNodeValue());
						else
							hMap.put("desc","");
						if(fstElmnt.getElementsByTagName("from_username").getLength()>0 && fstElmnt.getElementsByTagName("from_username").item(0).hasChildNodes())
							hMap.put("title", fstElmnt.getElementsByTagName("from_username").item(0).getChildNodes()
									.item(0).getNodeValue());

						// Rows are collected off the UI thread and moved into aList in
						// onPostExecute, followed by notifyDataSetChanged.
						fetched.add(hMap);

					}

				}else{
					//empty list
					return "empty";
				}

			} catch (Exception e) {
				// Any failure, whether network, XML parsing or a missing required element, ends
				// the task with "0".
				e.printStackTrace();
				return "0";
			}

			// A null result signals success to onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before any alert so the two are never shown together.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// Only the null result touches aList, so a failed or empty fetch leaves the list
			// unchanged.
			if(result==null){
				aList.addAll(fetched);
				lAdapter.notifyDataSetChanged();
			}else if(result.equals("0")){
				alertMng.showMessageAlert(
						recR.getString(R.string.req_failed), true);	
			}else if(result.equals("empty")){
				alertMng.showMessageAlert(
						recR.getString(R.string.no_pending_requests), true);
			}


		}
	}
}
