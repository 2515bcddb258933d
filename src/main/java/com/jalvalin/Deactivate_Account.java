/*
 * Lets the signed-in user deactivate the account after confirming. deactivateClick checks the
 * connection and asks for confirmation, then reqDeactivate sends the request off the UI thread. On
 * result "1" it clears the saved session, keeping only language and location sharing, starts
 * unregistration and restarts at Login in a fresh task. Badge broadcasts reach the bar only while
 * the screen is resumed, and the bar buttons switch to sibling screens and finish this one.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ImageButton;

import com.facebook.login.LoginManager;
import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Deactivate_Account extends Activity {

	SharedPreferences prefs;
	Resources recR;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so badge broadcasts update the views only
		// while this screen is in front and the receiver is never registered twice.
		LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver, new IntentFilter("my-event"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept as a field because reqDeactivate reads "_ID" from it and later clears it.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.deactivate_account);

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		// With no saved thumbnail url no download starts and the button keeps its layout image.
		if (!prefs.getString("u_thumb", "").equals("")) {
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}

	public void deactivateClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "DeactivateClick");
		// Checked before the confirmation so the user is not asked to confirm a request that
		// cannot be sent.
		if (!conDec.isConnectingToInternet()) {
			alertMng.showNetAlert();
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.deactivate_confirm));
		alert.setPositiveButton(recR.getString(R.string.deactivate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				new reqDeactivate().execute();
			}
		});
		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	public class reqDeactivate extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Deactivate_Account.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.reqCode
						+ "&function=" + Constants.encodeBase64("deactivateUser");
				// The reply is XML; the text of the first Result element's RESULT child becomes
				// the task's result, "1" meaning success.
				NodeList nodeList = Edit_Profile.getDocument(url).getElementsByTagName("Result");
				if (nodeList.getLength() != 0) {
					Element fstElmnt = (Element) nodeList.item(0);
					return fstElmnt.getElementsByTagName("RESULT").item(0).getChildNodes().item(0).getNodeValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception, including a reply without RESULT, or a reply with no Result element
			// ends here with "0", which onPostExecute reports as a failure.
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			if (result.equals("1")) {
				// Logged out as Home's logout does
				String lang = prefs.getString("lang", "");
				Boolean shareLocation = prefs.getBoolean("shareLocation", false);
				if (prefs.getBoolean("loginthroughfb", false))
					LoginManager.getInstance().logOut();

				prefs.edit().clear().commit();
				prefs.edit().putString("lang", lang).commit();
				prefs.edit().putBoolean("shareLocation", shareLocation).commit();

				startService(new Intent(Deactivate_Account.this, UnregistrationIntentService.class));

				// The session token is emptied after the preferences are cleared, before Login
				// starts.
				GPSPreferences.setSessionToken(Deactivate_Account.this, "");
				// Home and the settings below this screen belong to the closed session
				startActivity(new Intent(Deactivate_Account.this, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				new ImageLoader(Deactivate_Account.this).clearCache();

				finish();
			} else {
				// Any result other than "1", including the "0" from a failed request, leaves the
				// session as it was and shows a generic failure alert.
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// CLEAR_TOP returns to an existing Home in the task and closes the screens stacked above
		// it, this one included.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MyProfileClick");
		// Each bar button passes "screen"="settings" and finishes this screen, so switching
		// between bar screens does not stack settings screens.
		startActivity(new Intent(this, My_Profile.class).putExtra("screen", "settings"));
		finish();
	}

	public void friendsClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		startActivity(new Intent(this, Friends.class).putExtra("screen", "settings"));
		finish();
	}

	public void notificationClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsClick");
		startActivity(new Intent(this, Notifications.class).putExtra("screen", "settings"));
		finish();
	}

	public void messagesClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		startActivity(new Intent(this, Messages.class).putExtra("screen", "settings"));
		finish();
	}

	public void userSearchClick(View v) {
		// Opens Users with "search"="1" and finishes like the bar buttons, but logs no analytics
		// event.
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
}
