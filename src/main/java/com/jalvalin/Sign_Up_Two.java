/*
 * On open it sends the session token, clears countryRef and fills the form from the account's
 * stored details. Country and state come from server lists loaded by GetList. The city comes back
 * from Search_Location through the static countryRef, which onResume consumes to run GetPlace.
 * Choosing a country clears the state, and the states list is refused until a country code exists.
 * doneClick needs name, sex, birth and country, then SaveDetails sends all six values; on success
 * it marks registration complete, starts push registration and opens Home once the user confirms.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Completes the basic registration of the account in prefs _ID (after Sign_Up, or a login whose
 * registration is not finished): name, sex, birth date, country, state and city, then Home.
 */
public class Sign_Up_Two extends Activity {

	// Set by Search_Location: the Google Places reference of the chosen city
	public static String countryRef;

	EditText edName;
	TextView tvSex, tvBirth, tvCountry, tvState, tvCity;
	/**
	 * sex holds a code from Edit_Profile.SEX, birth is yyyy-MM-dd, countryID is the server id, and
	 * countryCode is what statesURL takes; an empty string means nothing chosen yet.
	 */
	String sex = "", birth = "", countryID = "", countryCode = "", state = "", city = "";
	/**
	 * Shared by GetList, GetPlace and SaveDetails; each overwrites it in onPreExecute and checks
	 * isShowing before dismissing.
	 */
	ProgressDialog pDialog;
	SharedPreferences prefs;
	Resources recR;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.sign_up_two);

		// The session was just started by Sign_Up or Login: send its token
		Constants.setURLToken(this);
		// Cleared so a reference left from an earlier visit is not applied by the first onResume.
		countryRef = null;

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		edName = (EditText) findViewById(R.id.edName);
		tvSex = (TextView) findViewById(R.id.tvSex);
		tvBirth = (TextView) findViewById(R.id.tvBirth);
		tvCountry = (TextView) findViewById(R.id.tvCountry);
		tvState = (TextView) findViewById(R.id.tvState);
		tvCity = (TextView) findViewById(R.id.tvCity);

		// Without a connection the form starts empty and only the network alert is shown.
		if (conDec.isConnectingToInternet()) {
			new GetUserDetails().execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from Search_Location with a chosen place
		if (countryRef != null) {
			// The reference is copied and cleared before the task starts, so a later onResume does
			// not fetch the same place again.
			String ref = countryRef;
			countryRef = null;
			if (conDec.isConnectingToInternet()) {
				new GetPlace().execute(ref);
			} else {
				alertMng.showNetAlert();
			}
		}
	}

	public void sexClick(View v) {
		final String[] labels = Edit_Profile.sexLabels(recR);
		Edit_Profile.showOptionList(this, labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// SEX and the labels share positions, so the tapped index gives both the stored
				// code and the shown text.
				sex = Edit_Profile.SEX[pos];
				tvSex.setText(labels[pos]);
			}
		});
	}

	public void birthClick(View v) {
		Edit_Profile.showDatePicker(this, birth, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months count from 0, hence month + 1, and Locale.US keeps the digits
				// ASCII under any app language: year 2000, month 0, day 5 gives "2000-01-05".
				birth = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
				tvBirth.setText(birth);
			}
		});
	}

	public void countryClick(View v) {
		if (conDec.isConnectingToInternet()) {
			new GetList(0).execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	public void stateClick(View v) {
		// The states request is built from countryCode, so it is refused until a country is loaded
		// or picked.
		if (countryCode.equals("")) {
			alertMng.showMessageAlert(recR.getString(R.string.no_country_selected), true);
		} else if (conDec.isConnectingToInternet()) {
			new GetList(1).execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	public void cityClick(View v) {
		startActivity(new Intent(this, Search_Location.class));
	}

	public void doneClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "DoneClick");
		// State and city are optional; an empty value is still sent.
		if (edName.getText().toString().trim().length() == 0 || sex.equals("") || birth.equals("") || countryID.equals("")) {
			alertMng.showMessageAlert(recR.getString(R.string.fill_all_fields), true);
		} else if (!conDec.isConnectingToInternet()) {
			alertMng.showNetAlert();
		} else {
			// LinkedHashMap keeps insertion order, so updateUserDetails receives the keys in
			// exactly this sequence.
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("usrname", edName.getText().toString().trim());
			values.put("sex", sex);
			values.put("birth", birth);
			values.put("countryid", countryID);
			values.put("state", state);
			values.put("city", city);
			new SaveDetails(values).execute();
		}
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		onBackPressed();
	}

	// Leaving before the registration is complete ends the session: Login again
	@Override
	public void onBackPressed() {
		// Clearing the token means the next Login has to start a new session.
		GPSPreferences.setSessionToken(this, "");
		startActivity(new Intent(this, Login.class));
		finish();
	}

	/** Fills the form with what the account already has (getUserDetails). */
	public class GetUserDetails extends AsyncTask<String, Void, String> {
		HashMap<String, String> user = new HashMap<String, String>();

		@Override
		protected String doInBackground(String... urls) {
			try {
				// The same _ID is sent as both the user asked for and the requester; the function
				// value is passed already encoded.
				String url = Constants.URLGet + "&userid=" + Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&requestingUserID=" + Constants.encodeBase64(prefs.getString("_ID", ""))
						+ Constants.langCode + Constants.reqCode
						+ "&function=Z2V0VXNlckRldGFpbHM%3D";
				NodeList nodeList = Edit_Profile.getDocument(url).getElementsByTagName("User");
				if (nodeList.getLength() != 0) {
					Element fstElmnt = (Element) nodeList.item(0);
					String[] tags = { "usrname", "sex", "birth", "countryid", "countryname", "state", "city" };
					for (String tag : tags) {
						user.put(tag, Edit_Profile.getValue(fstElmnt, tag));
					}
					return "1";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				// A name typed before the reply arrived is kept rather than overwritten.
				if (edName.getText().toString().trim().length() == 0) edName.setText(user.get("usrname"));
				sex = user.get("sex");
				tvSex.setText(Edit_Profile.label(sex, Edit_Profile.SEX, Edit_Profile.sexLabels(recR)));
				birth = user.get("birth");
				tvBirth.setText(birth);
				countryID = user.get("countryid");
				// The loaded id also becomes countryCode, so stateClick is not blocked for a
				// country that came from the server.
				countryCode = countryID;
				tvCountry.setText(user.get("countryname"));
				state = user.get("state");
				tvState.setText(state);
				city = user.get("city");
				tvCity.setText(city);
			}
		}
	}

	/** Loads the countries (0) or the states of countryCode (1) and lets the user pick one. */
	public class GetList extends AsyncTask<String, Void, String> {
		int what;
		ArrayList<HashMap<String, String>> list;

		public GetList(int what) {
			this.what = what;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Sign_Up_Two.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				if (what == 0) {
					list = Edit_Profile.getList(Edit_Profile.countriesURL(prefs), "Country", new String[] { "id", "name", "countrycode" });
				} else {
					list = Edit_Profile.getList(Edit_Profile.statesURL(countryCode), "State", new String[] { "name-id" });
				}
				// "empty" separates an empty list from a failed request ("0"); only the states
				// case gets its own message.
				return list.size() > 0 ? "1" : "empty";
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pDialog.isShowing()) pDialog.dismiss();
			if (result.equals("1")) {
				final String[] labels = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					// Countries are shown by "name" and states by "name-id", the only field
					// requested for them.
					labels[i] = list.get(i).get(what == 0 ? "name" : "name-id");
				}
				Edit_Profile.showOptionList(Sign_Up_Two.this, labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (what == 0) {
							countryID = list.get(pos).get("id");
							countryCode = list.get(pos).get("countrycode");
							tvCountry.setText(labels[pos]);
							// States belong to one country, so a new country discards the chosen
							// state.
							state = "";
							tvState.setText("");
						} else {
							// The state is stored as its shown label, not as an id.
							state = labels[pos];
							tvState.setText(state);
						}
					}
				});
			} else if (result.equals("empty") && what == 1) {
				alertMng.showMessageAlert(recR.getString(R.string.no_state_found), true);
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/** The city of the place chosen in Search_Location (Google Places details of its reference). */
	public class GetPlace extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Sign_Up_Two.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... ref) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The reference is URI-encoded because Search_Location may return characters that
				// are not valid in a query.
				String url = Constants.site("https://maps.googleapis.com/maps/api/place/details/json?reference="
						+ Uri.encode(ref[0]) + "&language=en&sensor=true&key=" + "YOUR_GOOGLE_PLACES_API_KEY");
				HttpResponse response = httpclient.execute(new HttpGet(url));
				JSONObject joResult = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
				// Any status other than "OK" falls through to the empty result, which
				// onPostExecute shows as req_failed.
				if (joResult.get("status").equals("OK")) {
					JSONObject joPlace = joResult.getJSONObject("result");
					// The place name is the fallback; a component whose types include "locality"
					// replaces it, and the last such component wins.
					String name = joPlace.optString("name");
					JSONArray components = joPlace.optJSONArray("address_components");
					for (int i = 0; components != null && i < components.length(); i++) {
						JSONObject joComponent = components.getJSONObject(i);
						// The types array is turned into text and searched for the quoted word, so
						// "sublocality" does not match: ["locality","political"] matches,
						// ["sublocality"] does not.
						if (joComponent.getJSONArray("types").toString().contains("\"locality\"")) {
							name = joComponent.getString("long_name");
						}
					}
					return name;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (pDialog.isShowing()) pDialog.dismiss();
			// On failure the previous city is kept.
			if (result.length() > 0) {
				city = result;
				tvCity.setText(city);
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	public class SaveDetails extends AsyncTask<String, Void, String> {
		LinkedHashMap<String, String> values;

		public SaveDetails(LinkedHashMap<String, String> values) {
			this.values = values;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Sign_Up_Two.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// updateUserDetails returns "1" on success, which is the only value onPostExecute
			// treats as saved.
			return Edit_Profile.updateUserDetails(prefs.getString("_ID", ""), values);
		}

		@Override
		protected void onPostExecute(String result) {
			if (pDialog.isShowing()) pDialog.dismiss();
			if (result.equals("1")) {
				// Logged in now, as Login leaves a user whose registration is complete
				SharedPreferences.Editor ed = prefs.edit();
				// u_name is only present when this screen was opened from Sign_Up.
				if (getIntent().getStringExtra("u_name") != null) {
					ed.putString("user_name", getIntent().getStringExtra("u_name"));
				}
				// The flag is removed rather than set, leaving the preferences as Login leaves a
				// user whose registration is complete.
				ed.remove("has_completed_registration").commit();
				// Push notifications are registered only now that the account is fully set up.
				NotificationsManager.handleNotifications(Sign_Up_Two.this, NotificationSettings.SenderId, MyHandler.class);
				startService(new Intent(Sign_Up_Two.this, RegistrationIntentService.class));
				showMessageAlert(recR.getString(R.string.register_basic_ok));
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way on, and it opens Home and finishes
	 * this screen so Back cannot return to the form.
	 */
	public void showMessageAlert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(Sign_Up_Two.this, Home.class));
				finish();
			}
		});
		alert.show();
	}
}
