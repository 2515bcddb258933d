/*
 * Edits the signed-in user's profile. onCreate fills the form from the profile saved in the "GPS"
 * preferences; each picker keeps the server's word in a field while its TextView shows the
 * localized label. Country, state and city are fetched by GetList one level at a time, and picking
 * a higher level clears the lower ones. saveClick validates the form and hands it to
 * UpdateDetails, which on success writes the fields back to the preferences and closes the screen
 * through a final alert. AboutMe and Deactivate_Account call its static helpers for labels,
 * request URLs and XML parsing.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Edit_Profile extends Activity {

	// Values the server keeps for sex and relationship (Users_Search sends the same words)
	static final String[] SEX = { "Hombre", "Mujer" };
	static final String[] RELATION = { "Soltero", "En una relaci\u00f3n", "Otro" };

	EditText edName, edUserName, edEmail, edPhone, edAbout;
	TextView tvSex, tvBirth, tvOrn, tvRelation, tvCountry, tvState, tvCity;
	/**
	 * Server values of the pickers, kept apart from the shown labels. countryID is what saveClick
	 * sends, countryCode is what the state and city lookups send, and countryName is only shown
	 * and stored.
	 */
	String sex = "", birth = "", orn = "", relation = "", countryID = "", countryCode = "", countryName = "", state = "", city = "";
	/**
	 * One dialog shared by UpdateDetails and GetList; each task assigns it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	ProgressDialog pDialog;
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
		// Registered in onResume and removed in onPause, so badge broadcasts update the bar only
		// while this screen is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver, new IntentFilter("my-event"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.edit_profile);

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		edName = (EditText) findViewById(R.id.edName);
		edUserName = (EditText) findViewById(R.id.edUserName);
		edEmail = (EditText) findViewById(R.id.edEmail);
		edPhone = (EditText) findViewById(R.id.edPhone);
		edAbout = (EditText) findViewById(R.id.edAbout);
		tvSex = (TextView) findViewById(R.id.tvSex);
		tvBirth = (TextView) findViewById(R.id.tvBirth);
		tvOrn = (TextView) findViewById(R.id.tvOrn);
		tvRelation = (TextView) findViewById(R.id.tvRelation);
		tvCountry = (TextView) findViewById(R.id.tvCountry);
		tvState = (TextView) findViewById(R.id.tvState);
		tvCity = (TextView) findViewById(R.id.tvCity);

		// The profile as Home stored it from getUserDetails
		edName.setText(prefs.getString("u_name", ""));
		edUserName.setText(prefs.getString("u_username", ""));
		edEmail.setText(prefs.getString("u_email", ""));
		edPhone.setText(prefs.getString("u_phone", ""));
		edAbout.setText(prefs.getString("u_about", ""));
		sex = prefs.getString("u_sex", "");
		// A stored server word shows as its localized text, e.g. "Mujer" shows the woman string;
		// an unknown stored word shows as is.
		tvSex.setText(label(sex, SEX, sexLabels(recR)));
		birth = prefs.getString("u_dob", "");
		tvBirth.setText(birth);
		orn = prefs.getString("u_orn", "");
		tvOrn.setText(label(orn, ornValues(recR), recR.getStringArray(R.array.orientation)));
		relation = prefs.getString("u_relation", "");
		tvRelation.setText(label(relation, RELATION, relationLabels(recR)));
		// getCountryStates takes the country's id as well as its code
		countryID = prefs.getString("u_country_id", "");
		// Until another country is picked, the saved id also serves as countryCode, so state and
		// city lookups work for the saved country.
		countryCode = countryID;
		countryName = prefs.getString("u_country", "");
		tvCountry.setText(countryName);
		state = prefs.getString("u_state", "");
		tvState.setText(state);
		city = prefs.getString("u_city", "");
		tvCity.setText(city);

		ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		if (!prefs.getString("u_thumb", "").equals("")) {
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}

	public void sexClick(View v) {
		final String[] labels = sexLabels(recR);
		showOptionList(this, labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// Stores the server word, not the label: position 1 sets sex to "Mujer" while the
				// view shows labels[1].
				sex = SEX[pos];
				tvSex.setText(labels[pos]);
			}
		});
	}

	public void ornClick(View v) {
		final String[] labels = recR.getStringArray(R.array.orientation);
		showOptionList(this, labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// ornValues follows the order of R.array.orientation, so the picked position gives
				// the server word for the chosen label.
				orn = ornValues(recR)[pos];
				tvOrn.setText(labels[pos]);
			}
		});
	}

	public void relationClick(View v) {
		final String[] labels = relationLabels(recR);
		showOptionList(this, labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				relation = RELATION[pos];
				tvRelation.setText(labels[pos]);
			}
		});
	}

	public void birthClick(View v) {
		showDatePicker(this, birth, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months start at 0, hence the +1: picking 5 March 1990 gives
				// "1990-03-05", the format showDatePicker parses back.
				birth = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
				tvBirth.setText(birth);
			}
		});
	}

	public void countryClick(View v) {
		if (conDec.isConnectingToInternet()) {
			// The country list is fetched again on every click; only a connection is needed.
			new GetList(0).execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	public void stateClick(View v) {
		// States need a country first; countryCode is "" only when no country was saved or picked.
		if (countryCode.equals("")) {
			alertMng.showMessageAlert(recR.getString(R.string.no_country_selected), true);
		} else if (conDec.isConnectingToInternet()) {
			new GetList(1).execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	public void cityClick(View v) {
		// Cities need a state; a new country clears state, so this also blocks city lookups after
		// a country change until a state is picked again.
		if (state.equals("")) {
			alertMng.showMessageAlert(recR.getString(R.string.no_state_selected), true);
		} else if (conDec.isConnectingToInternet()) {
			new GetList(2).execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	public void saveClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SaveClick");
		String email = edEmail.getText().toString().trim();
		// Name, user name and e-mail are required after trimming; phone, about and every picker
		// may be empty and are then sent as "".
		if (edName.getText().toString().trim().length() == 0 || edUserName.getText().toString().trim().length() == 0 || email.length() == 0) {
			alertMng.showMessageAlert(recR.getString(R.string.fill_all_fields), true);
		} else if (!Constants.isEmailValid(email)) {
			alertMng.showMessageAlert(recR.getString(R.string.invalid_email), true);
		} else if (!conDec.isConnectingToInternet()) {
			alertMng.showNetAlert();
		} else {
			// A LinkedHashMap keeps insertion order, so updateUserDetails appends the URL
			// parameters in exactly this order.
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("usrname", edName.getText().toString().trim());
			values.put("username", edUserName.getText().toString().trim());
			values.put("email", email);
			values.put("sex", sex);
			values.put("birth", birth);
			values.put("sexualorientation", orn);
			values.put("sentimentalsituation", relation);
			values.put("phone", edPhone.getText().toString().trim());
			values.put("countryid", countryID);
			values.put("state", state);
			values.put("city", city);
			values.put("about", edAbout.getText().toString().trim());
			// The request is sent only after all three checks pass.
			new UpdateDetails(values).execute();
		}
	}

	public class UpdateDetails extends AsyncTask<String, Void, String> {
		LinkedHashMap<String, String> values;

		public UpdateDetails(LinkedHashMap<String, String> values) {
			this.values = values;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Edit_Profile.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// Runs off the UI thread; updateUserDetails returns "0" on any failure, so
			// onPostExecute never gets null.
			return updateUserDetails(prefs.getString("_ID", ""), values);
		}

		@Override
		protected void onPostExecute(String result) {
			if (pDialog.isShowing()) pDialog.dismiss();
			if (result.equals("1")) {
				SharedPreferences.Editor ed = prefs.edit();
				// The stored login follows a changed user name or e-mail
				if (prefs.getString("user_name", "").equals(prefs.getString("u_username", ""))) {
					ed.putString("user_name", values.get("username"));
				} else if (prefs.getString("user_name", "").equals(prefs.getString("u_email", ""))) {
					ed.putString("user_name", values.get("email"));
				}
				ed.putString("u_name", values.get("usrname"));
				ed.putString("u_username", values.get("username"));
				ed.putString("u_email", values.get("email"));
				ed.putString("u_sex", sex);
				ed.putString("u_dob", birth);
				ed.putString("u_orn", orn);
				ed.putString("u_relation", relation);
				ed.putString("u_phone", values.get("phone"));
				ed.putString("u_country_id", countryID);
				ed.putString("u_country", countryName);
				ed.putString("u_state", state);
				ed.putString("u_city", city);
				ed.putString("u_about", values.get("about"));
				// All edits are committed together before the alert, whose OK button then finishes
				// the screen.
				ed.commit();
				showMessageAlert(recR.getString(R.string.profile_saved));
			} else if (result.equals("-1")) {
				// On "-1" or "-2" nothing is saved locally, so the user can change the user name
				// or e-mail and save again.
				alertMng.showMessageAlert(recR.getString(R.string.un_exist_alert), true);
			} else if (result.equals("-2")) {
				alertMng.showMessageAlert(recR.getString(R.string.email_exists), true);
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/**
	 * Loads the countries (0), the states of countryCode (1) or the cities of its state (2) and
	 * lets the user pick one.
	 */
	public class GetList extends AsyncTask<String, Void, String> {
		/**
		 * 0 countries, 1 states, 2 cities: selects the URL and tag in doInBackground and the label
		 * key and reset rule in onPostExecute.
		 */
		int what;
		/**
		 * Filled in doInBackground, then read on the UI thread in onPostExecute and in the item
		 * listener.
		 */
		ArrayList<HashMap<String, String>> list;

		public GetList(int what) {
			this.what = what;
		}

		@Override
		protected void onPreExecute() {
			// Shows the same shared dialog field that UpdateDetails uses.
			pDialog = ProgressDialog.show(Edit_Profile.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				if (what == 0) {
					list = getList(countriesURL(prefs), "Country", new String[] { "id", "name", "countrycode" });
				} else if (what == 1) {
					// States and cities come back with a single "name-id" key, which is both the
					// shown label and the stored value.
					list = getList(statesURL(countryCode), "State", new String[] { "name-id" });
				} else {
					list = getList(Constants.URLGet + "&countryID=" + Constants.encodeBase64(countryCode) + "&stateID=" + Constants.encodeBase64(state)
							+ Constants.reqCode + "&function=Z2V0Q291bnRyeVN0YXRlQ2l0aWVz", "City", new String[] { "name-id" });
				}
				// "1" when items came back, "empty" when none, and "0" from the catch below on any
				// exception.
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
					// Countries show their "name"; states and cities show "name-id".
					labels[i] = list.get(i).get(what == 0 ? "name" : "name-id");
				}
				showOptionList(Edit_Profile.this, labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (what == 0) {
							// A new country clears state and city, which belonged to the old one;
							// countryID is what gets saved, countryCode drives the next lookups.
							countryID = list.get(pos).get("id");
							countryCode = list.get(pos).get("countrycode");
							countryName = labels[pos];
							tvCountry.setText(countryName);
							state = "";
							tvState.setText("");
							city = "";
							tvCity.setText("");
						} else if (what == 1) {
							// A new state clears the city, which belonged to the old state.
							state = labels[pos];
							tvState.setText(state);
							city = "";
							tvCity.setText("");
						} else {
							city = labels[pos];
							tvCity.setText(city);
						}
					}
				});
			} else if (result.equals("empty") && what != 0) {
				// Only empty state or city lists get this message; an empty country list falls
				// through to the generic failure alert.
				alertMng.showMessageAlert(recR.getString(R.string.no_state_found), true);
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	public void showMessageAlert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Not cancelable, so OK is the only way out and it finishes the screen after a save.
		alert.setCancelable(false);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		alert.show();
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MyProfileClick");
		// Each bar button passes "screen"="settings" and finishes this screen, so unsaved edits
		// are dropped and screens do not stack.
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
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}

	// ---- shared with Sign_Up, Sign_Up_Two, AboutMe and Deactivate_Account ----

	static String[] sexLabels(Resources recR) {
		// Same order as SEX, so label and sexClick match by index.
		return new String[] { recR.getString(R.string.man), recR.getString(R.string.woman) };
	}

	static String[] relationLabels(Resources recR) {
		// Same order as RELATION, so label and relationClick match by index.
		return new String[] { recR.getString(R.string.single), recR.getString(R.string.in_a_relation), recR.getString(R.string.other) };
	}

	// The server's orientation words, in the order of R.array.orientation (as Users_Search sends them)
	static String[] ornValues(Resources recR) {
		// Built from string resources on each call, so the words come from the resources rather
		// than a fixed array.
		return new String[] { recR.getString(R.string.orientation_homo), recR.getString(R.string.orientation_bi),
				recR.getString(R.string.orientation_hetero), recR.getString(R.string.orientation_pan),
				recR.getString(R.string.orientation_asex), recR.getString(R.string.orientation_queer),
				recR.getString(R.string.orientation_otra) };
	}

	/** The label shown for a server value, or the value itself when it is not one of the list. */
	static String label(String value, String[] values, String[] labels) {
		// Null gives ""; matching ignores case, so "soltero" still finds the single label.
		if (value == null) return "";
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(value)) return labels[i];
		}
		// An unknown value is shown as stored rather than hidden.
		return value;
	}

	static void showOptionList(android.app.Activity act, String[] items, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// Each item passes its position to the caller's listener and then closes the dialog;
		// Cancel only closes it, leaving the caller's fields unchanged.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				listener.onClick(dialog, pos);
				dialog.cancel();
			}
		}).setNegativeButton(act.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();
	}

	/** A date picker opened on the date given as yyyy-MM-dd (today when there is none). */
	static void showDatePicker(android.app.Activity act, String date, DatePickerDialog.OnDateSetListener listener) {
		Calendar cal = Calendar.getInstance();
		try {
			// An empty or unparsable date throws, is ignored, and leaves the calendar on today.
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
		} catch (Exception e) {
		}
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is needed
		// here.
		new DatePickerDialog(act, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	static String countriesURL(SharedPreferences prefs) {
		// The language goes through Constants.encodeBase64 like every other parameter here; "en"
		// is used when none was saved.
		return Constants.URLGet + "&lang=" + Constants.encodeBase64(prefs.getString("lang", "en")) + Constants.reqCode + "&function=Z2V0Q291bnRyaWVz";
	}

	static String statesURL(String countryCode) {
		return Constants.URLGet + "&countryID=" + Constants.encodeBase64(countryCode) + Constants.reqCode + "&function=Z2V0Q291bnRyeVN0YXRlcw%3D%3D";
	}

	/** POSTs to the url; form values, if any, go in the body (a password is kept out of the URL). */
	static Document getDocument(String url, NameValuePair... form) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		// Without form values the POST has an empty body and every parameter travels in the URL.
		if (form.length > 0)
			httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(form)));
		HttpResponse response = httpclient.execute(httppost);
		// The whole body is read as UTF-8 into a string, then the client's connections are shut
		// down before parsing.
		String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
		httpclient.getConnectionManager().shutdown();
		System.out.println(resData);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream stream = new ByteArrayInputStream(resData.getBytes());
		Document doc = db.parse(stream);
		// normalize merges adjacent text nodes, so getValue's first child holds the whole text of
		// a tag.
		doc.getDocumentElement().normalize();
		return doc;
	}

	/** The text of the first tag in the element, "" when it is missing or empty. */
	static String getValue(Element element, String tag) {
		NodeList nl = element.getElementsByTagName(tag);
		// Checking for children makes an empty tag give "" instead of failing on a missing text
		// node.
		if (nl.getLength() > 0 && nl.item(0).hasChildNodes()) {
			return nl.item(0).getChildNodes().item(0).getNodeValue();
		}
		return "";
	}

	/** One map per element named tag, with the text of each of its keys. */
	static ArrayList<HashMap<String, String>> getList(String url, String tag, String[] keys) throws Exception {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Elements are matched by tag anywhere in the document; a key missing from an element maps
		// to "".
		NodeList nodeList = getDocument(url).getElementsByTagName(tag);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element fstElmnt = (Element) nodeList.item(i);
			HashMap<String, String> hMap = new HashMap<String, String>();
			for (String key : keys) {
				hMap.put(key, getValue(fstElmnt, key));
			}
			list.add(hMap);
		}
		return list;
	}

	/**
	 * Sends updateUserDetails with the given fields (named as getUserDetails names them) and
	 * returns its RESULT: "1" saved, "-1" user name taken, "-2" e-mail taken, "0" failed.
	 */
	static String updateUserDetails(String userID, LinkedHashMap<String, String> values) {
		// "0" stays when no Result element comes back or anything throws.
		String result = "0";
		try {
			String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(userID);
			for (String key : values.keySet()) {
				// Each value is encoded and appended as &key=value in the map's order, e.g.
				// "&usrname=" followed by the encoded name; keys go in unencoded.
				url += "&" + key + "=" + Constants.encodeBase64(values.get(key));
			}
			// Constants.langCode and reqCode follow the fields, then the encoded function name.
			url += Constants.langCode + Constants.reqCode + "&function=" + Constants.encodeBase64("updateUserDetails");
			NodeList nodeList = getDocument(url).getElementsByTagName("Result");
			if (nodeList.getLength() != 0) {
				Element fstElmnt = (Element) nodeList.item(0);
				// Only the first Result's RESULT text is read; a missing RESULT throws and leaves
				// "0".
				result = fstElmnt.getElementsByTagName("RESULT").item(0).getChildNodes().item(0).getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
