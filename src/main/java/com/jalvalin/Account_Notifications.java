/*
 * Activity screen that lets the user switch six notification types on or off, loading the current
 * values from a web service and saving them back. On creation it applies the saved language, binds
 * six image views and, when online, runs getPrivacyDetail, whose XML reply sets the six int flags
 * and matching on/off backgrounds. Each toggle handler flips one flag between 0 and 1 and redraws
 * the tapped view, and saveClick sends all six flags through updatePrivacyDetail. While resumed, a
 * local broadcast receiver keeps three badge counters current, and the remaining click handlers
 * move to other screens.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

public class Account_Notifications extends Activity
{
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog and onPostExecute
	 * dismisses whichever one is current.
	 */
	ProgressDialog pDialog;
	Alert_Dialog_Manager alertMng;
		
	ConnectionDetector conDec;
	Resources recR;

	ImageView iv1, iv2, iv3, iv4, iv5, iv6;
	SharedPreferences prefs;

	/**
	 * Each flag is 0 for off or 1 for on, written by the toggle handlers and getPrivacyDetail and
	 * read by updatePrivacyDetail; if loading fails they stay 0, so a save would send all zeros.
	 */
	int msg = 0, friend = 0, like = 0, comment = 0, friendApprove = 0, post = 0;
	
	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so badges are only updated
		// while this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listens only for local broadcasts with the action "my-event".
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("my-event"));
	}

	/**
	 * Reads three count extras as strings and drives one badge per extra: "0" hides the badge, any
	 * other value is shown as its text, e.g. msgCount "3" shows "3"; the sender is expected to put
	 * all three extras on the intent.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			
			if (!message.equals("0")) {
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			} else {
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
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The language code comes from the "GPS" preferences (default "en") and is applied to the
		// base context before setContentView, so the layout inflates with strings for that locale.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String lang = prefs.getString("lang", "en");
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.settings_notification);

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(Account_Notifications.this);
		conDec = new ConnectionDetector(this);

		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv5 = (ImageView) findViewById(R.id.iv5);
		iv6 = (ImageView) findViewById(R.id.iv6);

		// Settings are fetched only when a connection exists; otherwise the network alert is shown
		// and all flags and icons keep their defaults.
		if (conDec.isConnectingToInternet()) {
			new getPrivacyDetail().execute();
		} else {
			alertMng.showNetAlert();
		}

		
		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
        // Tablet layouts only: once layout has run, layout_pic is resized to the measured size of
        // the messages icon; the global layout listener is needed because widths and heights are
        // still 0 before the first layout pass.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        
        if(isTablet) {
        	final ImageButton messagesIcon= (ImageButton) findViewById(R.id.mesagesIcon);
        	final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
        	
        	if (layout_pic != null) {
        		final ViewTreeObserver vto = layout_pic.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override
                public void onGlobalLayout()
                {
                    profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Match the picture layout size to the messages icon
                    LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();

                    // The cast expects layout_pic's parent to be a LinearLayout; a different
                    // parent type would throw ClassCastException here.
                    layoutParamsView.width = messagesIcon.getWidth();
                    layoutParamsView.height = messagesIcon.getHeight();

                    // Sets the new LayoutParams
                    layout_pic.setLayoutParams(layoutParamsView);
                }
          });
        	}
        	
        }

		// The thumbnail is requested only when the "u_thumb" preference is non-empty; its value
		// and the profile button are handed to DownloadImageTaskAux.
		if (!prefs.getString("u_thumb", "").equals("")) {
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}

	/**
	 * Only flips the local msg flag and the tapped view's background; nothing reaches the server
	 * until saveClick runs updatePrivacyDetail.
	 */
	public void msgClick(View v)
	{
		if (msg == 0) {
			msg = 1;
			v.setBackgroundResource(R.drawable.notification_on_btn);
		} else {
			msg = 0;
			v.setBackgroundResource(R.drawable.notification_off_btn);
		}
	}

	/**
	 * Same toggle pattern for the friend-request flag; it does not touch iv2 directly but the view
	 * passed in.
	 */
	public void friendClick(View v)
	{
		if (friend == 0) {
			friend = 1;
			v.setBackgroundResource(R.drawable.notification_on_btn);
		} else {
			friend = 0;
			v.setBackgroundResource(R.drawable.notification_off_btn);
		}
	}

	/**
	 * Same toggle pattern for the likes flag.
	 */
	public void likeClick(View v)
	{
		if (like == 0) {
			like = 1;
			v.setBackgroundResource(R.drawable.notification_on_btn);
		} else {
			like = 0;
			v.setBackgroundResource(R.drawable.notification_off_btn);
		}
	}

	/**
	 * Same toggle pattern for the comments flag.
	 */
	public void commentClick(View v)
	{
		if (comment == 0) {
			comment = 1;
			v.setBackgroundResource(R.drawable.notification_on_btn);
		} else {
			comment = 0;
			v.setBackgroundResource(R.drawable.notification_off_btn);
		}
	}

	/**
	 * Same toggle pattern for the friend-approved flag.
	 */
	public void friendApproveClick(View v)
	{
		if (friendApprove == 0) {
			friendApprove = 1;
			v.setBackgroundResource(R.drawable.notification_on_btn);
		} else {
			friendApprove = 0;
			v.setBackgroundResource(R.drawable.notification_off_btn);
		}
	}

	/**
	 * Same toggle pattern for the posts flag.
	 */
	public void postClick(View v)
	{
		if (post == 0) {
			post = 1;
			v.setBackgroundResource(R.drawable.notification_on_btn);
		} else {
			post = 0;
			v.setBackgroundResource(R.drawable.notification_off_btn);
		}
	}

	public void backClick(View v)
	{
		finish();
	}

	public void homeClick(View v)
	{
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing Home in this task and closes the
		// activities above it instead of stacking a new copy.
		startActivity(new Intent(Account_Notifications.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void socialClick(View v)
	{
		finish();
	}

	public void profileClick(View v)
	{
		// The "screen" extra set to "settings" is passed on to the target, and this activity
		// finishes so it is not left on the back stack.
		startActivity(new Intent(Account_Notifications.this, My_Profile.class).putExtra("screen", "settings"));
		finish();
	}

	public void friendsClick(View v)
	{
		startActivity(new Intent(Account_Notifications.this, Friends.class).putExtra("screen", "settings"));
		finish();
	}

	public void notificationClick(View v)
	{
		startActivity(new Intent(Account_Notifications.this, Notifications.class).putExtra("screen", "settings"));
		finish();
	}

	public void messagesClick(View v)
	{
		startActivity(new Intent(Account_Notifications.this, Messages.class).putExtra("screen", "settings"));
		finish();
	}

	public void userSearchClick(View v)
	{
		// Opens the users screen with the "search" extra set to "1" and closes this one.
		startActivity(new Intent(Account_Notifications.this, Users.class).putExtra("search", "1"));
		finish();
	}

	public void saveClick(View v)
	{
		// Sends the six flags as they are at the moment of the tap; without a connection only the
		// network alert is shown.
		if (conDec.isConnectingToInternet()) {
			new updatePrivacyDetail().execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	/**
	 * The dialog can't be cancelled, so the OK button is the only way out; it logs an analytics
	 * event and finishes the activity, closing the screen after a successful save.
	 */
	public void showMessageAlert(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(Account_Notifications.this);
		alert.setCancelable(false);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				GoogleAnalyticsUtils.uiActionEvent(Account_Notifications.this, "OptionOK > DisposeMessageAlert");
				finish();
			}
		});
		alert.show();

		GoogleAnalyticsUtils.uiActionEvent(this, "ShowMessageAlert");
	}

	public class updatePrivacyDetail extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Indeterminate progress dialog, shown on the UI thread before the request starts.
			pDialog = ProgressDialog.show(Account_Notifications.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls)
		{
			// "0" means failure; it stays "0" when the reply has no setNotificationsResult element
			// or when any step throws.
			String s = "0";
			try {

				HttpClient httpclient = new DefaultHttpClient();
				// All parameters go in the query string on Constants.URLGet, each passed through
				// Constants.encodeBase64; flags turn into "0" or "1" by string concatenation
				// first, e.g. msg = 1 sends encodeBase64("1"). The POST itself carries no body.
				String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&notifyMessages=" + Constants.encodeBase64(msg + "")
						+ "&notifyFriendRequest=" + Constants.encodeBase64(friend + "") 
						+ "&notifyLikes=" + Constants.encodeBase64(like + "")
						+ "&notifyComments=" + Constants.encodeBase64(comment + "")
						+ "&notifyFriendApproved=" + Constants.encodeBase64(friendApprove + "")
						+ "&notifyPosts=" + Constants.encodeBase64(post + "")
						+ Constants.reqCode + "&function=c2V0Tm90aWZpY2F0aW9uc1NldHRpbmdz";
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(resData);

				// aqui parsear el xml para bindear los resultados
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The reply text is turned back into bytes with the platform default charset
				// before parsing.
				InputStream is = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(is);

				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("setNotificationsResult");

				if (nodeList.getLength() != 0)
				{	
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;
					// Takes the text of the first result element inside the first
					// setNotificationsResult; onPostExecute treats "1" as success.
					s = fstElmnt.getElementsByTagName("result").item(0).getChildNodes().item(0).getNodeValue();
				}

			} catch (Exception e) {
				e.printStackTrace();
				s = "0";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (pDialog.isShowing())
				pDialog.dismiss();

			// "1" shows the alert whose OK closes the screen; any other value, including "0" after
			// an exception, shows the request-failed message through alertMng.
			if (result.equals("1")) {
				showMessageAlert(recR.getString(R.string.privacy_changed));
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}

	}

	public class getPrivacyDetail extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			pDialog = ProgressDialog.show(Account_Notifications.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls)
		{
			String s = "0";
			try {

				HttpClient httpclient = new DefaultHttpClient();
				// Unlike the save request, this one also appends Constants.langCode.
				String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", ""))
						+ Constants.langCode + Constants.reqCode + "&function=Z2V0Tm90aWZpY2F0aW9uc1NldHRpbmdz";
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(resData);

				// aqui parsear el xml para bindear los resultados
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(is);

				doc.getDocumentElement().normalize();

				// If the reply has no EmailNotifications element, no flags or views change and the
				// task still ends with s = null, so no error is shown.
				NodeList nodeList = doc.getElementsByTagName("EmailNotifications");

				if (nodeList.getLength() != 0)
				{
					Node node = nodeList.item(0);
					final Element fstElmnt = (Element) node;

					// Flags and backgrounds are changed on the UI thread because doInBackground
					// runs on a worker thread, where touching views is not allowed.
					runOnUiThread(new Runnable() {
						public void run() {

							// Each setting is applied only when its element has child text: "1"
							// turns it on, any other value turns it off, and an empty element
							// leaves the flag and icon unchanged. Example: notifyLikes containing
							// "1" sets like = 1 and iv3 to the on background.
							if (fstElmnt.getElementsByTagName("notifyMessages").item(0).hasChildNodes()) {

								if (fstElmnt.getElementsByTagName("notifyMessages").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
									msg = 1;
									iv1.setBackgroundResource(R.drawable.notification_on_btn);
								} else {
									msg = 0;
									iv1.setBackgroundResource(R.drawable.notification_off_btn);
								}

							}

							if (fstElmnt.getElementsByTagName("notifyFriendRequest").item(0).hasChildNodes()) {

								if (fstElmnt.getElementsByTagName("notifyFriendRequest").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
									friend = 1;
									iv2.setBackgroundResource(R.drawable.notification_on_btn);
								} else {
									friend = 0;
									iv2.setBackgroundResource(R.drawable.notification_off_btn);
								}

							}

							if (fstElmnt.getElementsByTagName("notifyLikes").item(0).hasChildNodes()) {

								if (fstElmnt.getElementsByTagName("notifyLikes").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
									like = 1;
									iv3.setBackgroundResource(R.drawable.notification_on_btn);
								} else {
									like = 0;
									iv3.setBackgroundResource(R.drawable.notification_off_btn);
								}

							}

							if (fstElmnt.getElementsByTagName("notifyComments").item(0).hasChildNodes()) {

								if (fstElmnt.getElementsByTagName("notifyComments").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
									comment = 1;
									iv4.setBackgroundResource(R.drawable.notification_on_btn);
								} else {
									comment = 0;
									iv4.setBackgroundResource(R.drawable.notification_off_btn);
								}

							}

							if (fstElmnt.getElementsByTagName("notifyFriendApproved").item(0).hasChildNodes()) {

								if (fstElmnt.getElementsByTagName("notifyFriendApproved").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
									friendApprove = 1;
									iv5.setBackgroundResource(R.drawable.notification_on_btn);
								} else {
									friendApprove = 0;
									iv5.setBackgroundResource(R.drawable.notification_off_btn);
								}

							}

							if (fstElmnt.getElementsByTagName("notifyPosts").item(0).hasChildNodes()) {
								// Same rule as the blocks above, written as conditional
								// expressions.
								post = fstElmnt.getElementsByTagName("notifyPosts").item(0).getChildNodes().item(0).getNodeValue().equals("1") ? 1 : 0;
								iv6.setBackgroundResource(post == 1 ? R.drawable.notification_on_btn : R.drawable.notification_off_btn);
							}

						}
					});

				}

				// null tells onPostExecute that the request and parsing finished without throwing.
				s = null;

			} catch (Exception e) {
				e.printStackTrace();
				s = "0";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (pDialog.isShowing())
				pDialog.dismiss();

			// Only the "0" left by the catch block shows the failure alert; null passes without
			// any message.
			if (result != null && result.equals("0")) {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}

	}

}
