/*
 * Shows a filter form for the user list and writes the chosen filters into the static
 * Users.filterMap, each value Base64-encoded, before closing with a fade. onCreate fills the
 * fields from that map. When no place filter is set, it uses the profile stored in the "GPS"
 * preferences instead. List dialogs, an age picker and three background lookups let the user
 * change the fields: countries, then the states of country_CODE, then the cities of country_CODE
 * and stateID. searchClick stores either only a user name or every other field, sets
 * Users.filterCheck and calls exitActivity. The lookup tasks fill the country, state and city
 * lists that the dialogs read back by position, and the static country_CODE, stateID and
 * countryName keep the place choice between visits.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class Users_Search extends Activity {
	/**
	 * tvCity shows the state and tvCity1 the city: the state dialog writes into tvCity, and
	 * searchClick sends its text under "state".
	 */
	TextView tvGender, tvOrn, tvRelation, tvCountry, tvCity,tvCity1;
	/**
	 * Hold the age bounds as plain digit text; showAgeDialog parses both with Integer.parseInt, so
	 * each must always hold a whole number.
	 */
	TextView minAge, maxAge;
	EditText tvName;
	ArrayAdapter<String> adapterCountry, adapterState, adapterCity;
	ArrayList<HashMap<String, String>> listCountry = new ArrayList<HashMap<String, String>>(), listState;
	ProgressBar progressBar1;
	Alert_Dialog_Manager alertMng;
	Resources recR;
	SharedPreferences prefs;
	
	int country_ID = -1;
	ConnectionDetector conDec;
	/**
	 * Static, so the chosen country code and state are still set the next time this screen opens;
	 * the state and city lookups read them, and picking a new country resets stateID to null.
	 */
	static String country_CODE = null,stateID;
	ArrayList<HashMap<String, String>> namesList = new ArrayList<HashMap<String, String>>();
	String searchChars = "";
	/**
	 * Filled by the lookup tasks in reply order; the dialogs map a tapped position straight back
	 * into these lists, so their order must match the adapters built from them.
	 */
	ArrayList<HashMap<String, String>> countryList = new ArrayList<HashMap<String, String>>(), stateList = new ArrayList<HashMap<String, String>>(), cityList = new ArrayList<HashMap<String, String>>();
	ProgressBar pB;
	/**
	 * Read in onResume after the user picker returns; an entry whose "check" is "1" marks the
	 * picked user.
	 */
	static ArrayList<HashMap<String, String>> aListStatic = new ArrayList<HashMap<String,String>>();
	/**
	 * Display name of the last picked country, kept static so onCreate can show it again when a
	 * country filter is already set.
	 */
	static String countryName="";

	/**
	 * Set to 1 by userSearchClick so that only the next onResume, after the picker closes, looks
	 * for a picked user.
	 */
	int notify = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reset first so a later resume does not run the search again.
		if (notify == 1) {
			notify = 0;
			// Only the first entry marked "1" is used: its index is stored under "pos", its mark
			// is cleared and the loop stops. For example, with marks 0, 1, 1 the entry at index 1
			// is chosen and gets "pos" = "1", while the entry at index 2 keeps its mark.
			for (int a = 0; a < aListStatic.size(); a++) {
				HashMap<String, String> listHash = aListStatic.get(a);
				if (listHash.get("check").equals("1")) {
					listHash.put("pos", "" + a);
					listHash.put("check", "0");
					tvName.setText(aListStatic.get(a).get("usrname").toString());
					Users.selectedUserId = aListStatic.get(a).get("U_ID").toString();
					Users.userSelected = true;
					// With the name field now filled, searchClick takes its user-name branch,
					// stores that name as the only filter and closes the screen; a name that trims
					// to empty goes through the full filter branch instead.
					searchClick(null);
					break;
				}
			}
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These preferences hold both the language and the profile place fields read below.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		// Applies the saved language, "en" by default, before setContentView, so the layout and
		// the strings read below (man, woman, orientation names) come from that locale.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.users_search);
		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);
		minAge = (TextView) findViewById(R.id.agePicker1);
		maxAge = (TextView) findViewById(R.id.agePicker2);
		tvGender = (TextView) findViewById(R.id.tvGender);
		tvOrn = (TextView) findViewById(R.id.tvOrn);
		tvRelation = (TextView) findViewById(R.id.tvRelation);
		tvCountry = (TextView) findViewById(R.id.tvCountry);
		tvCity = (TextView) findViewById(R.id.tvCity);
		tvCity1 = (TextView) findViewById(R.id.tvCity1);
		tvName = (EditText) findViewById(R.id.tvNickName);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		// Starts from the profile's country code; the branch below may replace it with the code
		// held in the filter.
		country_CODE = prefs.getString("u_country_id", "");
		pB = (ProgressBar) findViewById(R.id.progressBar2);
		try {
		// With no place filter set, the place fields show the profile values; otherwise the stored
		// country name and the decoded state and city are shown, and country_CODE comes from the
		// decoded filter. Any exception in this block, for example from a null map value, skips
		// the rest of the filling through the catch below.
		if(Users.filterMap.get("country").equals("") && Users.filterMap.get("state").equals("") && Users.filterMap.get("city").equals("")){
			// If the profile has no country name, the country code is shown instead and also used
			// as country_CODE.
			if(!prefs.getString("u_country", "").equals("")){
				tvCountry.setText(" "+prefs.getString("u_country", ""));
				countryName=prefs.getString("u_country", "");
			}else{
				tvCountry.setText(" "+prefs.getString("u_country_id", ""));
				country_CODE=prefs.getString("u_country_id", "");
			}
			tvCity.setText(" "+prefs.getString("u_state", ""));
			tvCity1.setText(" "+prefs.getString("u_city", ""));
		}else{
			// countryName is the static value from the last country pick, so it is empty if no
			// pick was made while the class stayed loaded.
			tvCountry.setText(" "+countryName);
			if(!Users.filterMap.get("state").equals("")){
				tvCity.setText(" "+Constants.decodeBase64(Users.filterMap.get("state")));
			}
			if(! Users.filterMap.get("city").equals("")){
				tvCity1.setText(" "+Constants.decodeBase64(Users.filterMap.get("city")));
			} 
			if(! Users.filterMap.get("country").equals("")){
				country_CODE=Constants.decodeBase64(Users.filterMap.get("country"));
			}
		
		}
		
		// The filter holds the Base64 of the Spanish word that searchClick sends. Any other stored
		// value, including an empty one, leaves the field empty.
		if(Users.filterMap.get("gender").equals(Constants.encodeBase64("Hombre"))){
			tvGender.setText(" "+recR.getString(R.string.man));
		}else if(Users.filterMap.get("gender").equals(Constants.encodeBase64("Mujer"))){
			tvGender.setText(" "+recR.getString(R.string.woman));
		}else{
			tvGender.setText("");
		}
		
		// The stored value is Base64 of the orientation string in the locale set above, and each
		// match picks the same index of R.array.orientation that searchClick maps back from, so
		// the string order and the array order must stay aligned.
		if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_homo)))){
			//homosexual
			tvOrn.setText(recR.getStringArray(R.array.orientation)[0]);
		}else if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_bi)))){
			//bisexual
			tvOrn.setText(recR.getStringArray(R.array.orientation)[1]);
		}else if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_hetero)))){
			//heterosexual
			tvOrn.setText(recR.getStringArray(R.array.orientation)[2]);
		}else if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_pan)))){
			//pansexual
			tvOrn.setText(recR.getStringArray(R.array.orientation)[3]);
		}else if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_asex)))){
			//asexual
			tvOrn.setText(recR.getStringArray(R.array.orientation)[4]);
		}else if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_queer)))){
			//queer
			tvOrn.setText(recR.getStringArray(R.array.orientation)[5]);
		}else if(Users.filterMap.get("orn").equals(Constants.encodeBase64(getString(R.string.orientation_otra)))){
			//other
			tvOrn.setText(recR.getStringArray(R.array.orientation)[6]);
		}else{
			tvOrn.setText("");
		}
		} catch (Exception e) {
		}
		
	
	}

	
	/**
	 * Opens the user picker in search mode and arms the onResume check that reads the pick from
	 * aListStatic.
	 */
	public void userSearchClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "UsersSearchClick");
		notify = 1;
		startActivity(new Intent(this, Add_Recipient.class).putExtra("srch_user", "user_search"));
	}

	/**
	 * Tags 1 to 5 clear gender, orientation, country, state and city, which differ from the tags
	 * layClick uses. Clearing the country text keeps country_CODE, but searchClick then sends no
	 * country because the field is empty.
	 */
	public void crossClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "CrossClick");
		if (v.getTag().toString().equals("1"))
			tvGender.setText("");
		else if (v.getTag().toString().equals("2"))
			tvOrn.setText("");
		else if (v.getTag().toString().equals("3"))
			tvCountry.setText("");
		else if (v.getTag().toString().equals("4"))
			tvCity.setText("");
		else if (v.getTag().toString().equals("5"))
			tvCity1.setText("");
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		startActivity(new Intent(this, Home.class).addFlags(67108864));
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		exitActivity();
	}

	/**
	 * Writes the form into Users.filterMap, where each set value is Base64 and each cleared one is
	 * an empty string, then closes the screen. A user name overrides everything: all other keys
	 * are emptied so only the name filters the list.
	 */
	public void searchClick(View v) {
		if(tvName.getText().toString().trim().length()>0){
			Users.filterMap.put("country", "");
			Users.filterMap.put("state", "");
			Users.filterMap.put("city", "");
			Users.filterMap.put("nick", "");
			Users.filterMap.put("age_min", "");
			Users.filterMap.put("age_max", "");
			Users.filterMap.put("gender", "");
			Users.filterMap.put("orn", "");
			Users.filterMap.put("relation", "");	
			// Trimmed, so spaces alone do not count as a name and are not sent.
			Users.filterMap.put("usrname", Constants.encodeBase64(tvName.getText().toString().trim()));
			Users.filterCheck = 1;
			exitActivity();
		}else{
			// Filters the fields no longer show are cleared first. The code sent is country_CODE,
			// not the displayed name.
			Users.filterMap.put("usrname", "");
			Users.filterMap.put("country", "");
			Users.filterMap.put("age_min", "");
			Users.filterMap.put("age_max", "");
			if(tvCountry.getText().length() > 0){
				Users.filterMap.put("country", Constants.encodeBase64(country_CODE));
				Users.filterCheck = 1;
			}if (tvCity.getText().length() > 0) {
				Users.filterMap.put("state", Constants.encodeBase64(tvCity.getText().toString().trim()));
				Users.filterCheck = 1;
			}else{
				Users.filterMap.put("state", Constants.encodeBase64(""));
				Users.filterCheck = 1;
			}if (tvCity1.getText().length() > 0) {
				Users.filterMap.put("city", Constants.encodeBase64(tvCity1.getText().toString().trim()));
				Users.filterCheck = 1;
			}else{
				Users.filterMap.put("city", Constants.encodeBase64(""));
				Users.filterCheck = 1;
			}
			// 18 and 99 are the ends of the age picker and count as no limit. At those values the
			// age key stays cleared.
			if (!minAge.getText().toString().equals("18")) {
				Users.filterMap.put("age_min", Constants.encodeBase64(minAge.getText().toString().trim()));
				Users.filterCheck = 1;
			}
			// For example, a minimum of 25 with a maximum of 99 stores age_min as Base64 of "25"
			// and leaves age_max empty.
			if (!maxAge.getText().toString().equals("99")) {
				Users.filterMap.put("age_max", Constants.encodeBase64(maxAge.getText().toString().trim()));
				Users.filterCheck = 1;
			}
			if (tvGender.getText().length() > 0) {
				// Fields filled by showOptionList carry two leading spaces, hence the trim. Any
				// text other than the localized "man" is sent as "Mujer".
				if (tvGender.getText().toString().trim().equals(recR.getString(R.string.man))) {
					Users.filterMap.put("gender", Constants.encodeBase64("Hombre"));
				} else {
					Users.filterMap.put("gender", Constants.encodeBase64("Mujer"));
				}
				Users.filterCheck = 1;
			} else {
				// A cleared field stores an empty string here, not Base64 of one as state and city
				// do.
				Users.filterMap.put("gender", "");
			}
			if (tvOrn.getText().length() > 0) {
				// Maps the shown label back by its index in R.array.orientation; index 6 and any
				// label matching none of indexes 0 to 5 are sent as the "otra" string.
				if (tvOrn.getText().toString().trim().equals(recR.getStringArray(R.array.orientation)[0])) {
					// Homosexual
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_homo)));
				} else if (tvOrn.getText().toString().trim().equals(recR.getStringArray(R.array.orientation)[1])) {
					// Bisexual
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_bi)));
				} else if (tvOrn.getText().toString().trim().equals(recR.getStringArray(R.array.orientation)[2])) {
					// Heterosexual
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_hetero)));
				} else if (tvOrn.getText().toString().trim().equals(recR.getStringArray(R.array.orientation)[3])) {
					// Pansexual
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_pan)));
				} else if (tvOrn.getText().toString().trim().equals(recR.getStringArray(R.array.orientation)[4])) {
					// Asexual
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_asex)));
				} else if (tvOrn.getText().toString().trim().equals(recR.getStringArray(R.array.orientation)[5])) {
					// Queer
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_queer)));
				} else {
					// Otro
					Users.filterMap.put("orn", Constants.encodeBase64(getString(R.string.orientation_otra)));
				}
				Users.filterCheck = 1;
			}else{
				Users.filterMap.put("orn", "");
				}
			if (tvRelation.getText().length() > 0) {
				// Only the localized single and in-a-relation labels get their own value; any
				// other non-empty text is sent as "Otro".
				if (tvRelation.getText().toString().trim().equals(recR.getString(R.string.single))) {
					// Soltero
					Users.filterMap.put("relation", Constants.encodeBase64("Soltero"));
				} else if (tvRelation.getText().toString().trim().equals(recR.getString(R.string.in_a_relation))) {
					// En una relacion
					Users.filterMap.put("relation", Constants.encodeBase64("En una relaci\u00f3n"));
				} else {
					// Otro
					Users.filterMap.put("relation", Constants.encodeBase64("Otro"));
				}
				Users.filterCheck = 1;
			} else {
				Users.filterMap.put("relation", "");
			}
			
			exitActivity();
			
		}
	}
	
	public void userClick(View v) {
		exitActivity();
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * Fades out the outer layout and calls finish only when the animation ends. Back, search and
	 * user taps all close the form through this path, so the filter map is written before finish
	 * runs.
	 */
	public void exitActivity() {
		final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		final RelativeLayout outer = (RelativeLayout) findViewById(R.id.outerLay);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without fillAfter the view would return to full opacity when the animation ends;
				// hiding it first keeps it from showing again before finish.
				outer.setVisibility(View.GONE);
				Users_Search.this.finish();

			}
		});
		outer.startAnimation(fadeOut);
	}

	public void ageClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "AgeClick");
		showAgeDialog(v.getTag().toString());
	}

	private void showAgeDialog(final String tag) {
		// The minimum list runs from 18 up to 99 and the maximum list from 99 down to 18, which is
		// 82 ages each.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		if (tag.equals("min")) {
			for (int i = 18; i < 100; i++) {
				adapter.add("" + i);
			}
		} else {
			for (int i = 99; i > 17; i--) {
				adapter.add("" + i);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(Users_Search.this);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (tag.equals("min")) {
					// A pick that would cross the other bound is refused with an alert and the
					// field keeps its value. For example, a minimum of 40 against a shown maximum
					// of 30 alerts, while equal bounds are allowed.
					if (Integer.parseInt(adapter.getItem(item)) > Integer.parseInt(maxAge.getText().toString())) {
						alertMng.showMessageAlert(recR.getString(R.string.min_age_alert), true);
					} else {
						minAge.setText(adapter.getItem(item));
					}
				} else {
					if (Integer.parseInt(minAge.getText().toString()) > Integer.parseInt(adapter.getItem(item))) {
						alertMng.showMessageAlert(recR.getString(R.string.max_age_alert), true);
					} else {
						maxAge.setText(adapter.getItem(item));
					}
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked cancel */
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void layClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "LayClick");
		// Tags 4, 5 and 6 open the country, state and city lookups. A state needs country_CODE and
		// a city needs stateID, so the user must pick in that order. Tags 1 to 3 open local lists
		// for gender, orientation and relation.
		if (v.getTag().toString().equals("4")) {
			getCountry();
		}else if(v.getTag().toString().equals("5")){
			if(country_CODE==null || country_CODE.equals("")){
				alertMng.showMessageAlert(recR.getString(R.string.no_country_selected), true);
			}else{
				getStates();
			}
		}else if(v.getTag().toString().equals("6")){
			if(stateID == null || stateID.equals("")){
				alertMng.showMessageAlert(recR.getString(R.string.no_state_selected), true);
			}else{
				getCities();
			}
		}else if (v.getTag().toString().equals("1")) {
			// These labels must equal the strings searchClick compares against, since the chosen
			// label is all it sees.
			final CharSequence[] array = { recR.getString(R.string.man), recR.getString(R.string.woman) };
			showOptionList(array, tvGender);
		} else if (v.getTag().toString().equals("2")) {
			final CharSequence[] array = getResources().getStringArray(R.array.orientation);
			showOptionList(array, tvOrn);
		} else if (v.getTag().toString().equals("3")) {

			final CharSequence[] array = { recR.getString(R.string.single), recR.getString(R.string.in_a_relation), recR.getString(R.string.other) };
			showOptionList(array, tvRelation);

		}
	}

	public void showOptionList(final CharSequence[] array, final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// The two leading spaces stay in the text; searchClick trims them before
				// comparing.
				tv.setText("  " + String.valueOf(array[pos]));
				dialog.cancel();
			}
		}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();
	}

	public void showCountryList(final ArrayAdapter<String> adapter, final TextView tv) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(Users_Search.this);
		System.out.println("adapter length:  " + adapter.getCount());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// item is a position in the adapter built from countryList in the same order, so
				// it indexes countryList directly. Choosing a country empties the state and city
				// fields and stateID, so a city lookup needs a new state pick first.
				tv.setText("  " + countryList.get(item).get("country_name"));
				tvCity.setText("");tvCity1.setText("");
				stateID = null;
				country_ID = Integer.parseInt(countryList.get(item).get("country_id"));
				country_CODE = countryList.get(item).get("country_code");
				countryName = countryList.get(item).get("country_name");
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked cancel */
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	  // To list States
   
	public void showStateList(final ArrayAdapter<String> adapter, final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Users_Search.this);
		System.out.println("adapter:  " + adapter.getCount());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The shown label and the stored stateID are both the name-id text from the reply;
				// an empty name-id gives an empty stateID, which layClick treats as no state.
				tv.setText("  " + stateList.get(item).get("state_id"));
				stateID = stateList.get(item).get("state_id");
				// The city belonged to the old state, so it is cleared.
				tvCity1.setText("");
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked cancel */
				dialog.dismiss();
			}

		});
		builder.show();
	}

	 // To list Cities
	
	public void showCityList(final ArrayAdapter<String> adapter, final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Users_Search.this);
		System.out.println("adapter:  " + adapter.getCount());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Only the text is set; no field other than tvCity1 changes on a city pick.
				tv.setText("  " + cityList.get(item).get("city_id"));
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked cancel */
				dialog.dismiss();
			}
		});
		builder.show();

	}
	
	private void getCountry() {
		// Starts a new task on each tap when connected; offline it only shows the network alert
		// and makes no request.
		if (conDec.isConnectingToInternet()) {
			new GetCountries().execute(new String[0]);
		} else {
			alertMng.showNetAlert();
		}
	}
	
	
	/**
	 * Fetches the country list off the UI thread with pB shown, fills countryList, and opens the
	 * country dialog on success.
	 */
	private class GetCountries extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pB.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The language is sent Base64-encoded with the fixed function value, and all
				// parameters go in the query string of a POST with no body.
				String url = Constants.URLGet + "&lang=" + Constants.encodeBase64(prefs.getString("lang", "en")) + Constants.reqCode + "&function=Z2V0Q291bnRyaWVz";
				System.out.println("url is: " + url);

				HttpPost httppost = new HttpPost(url);

				// Execute the request
				HttpResponse response;

				// Get the response
				response = httpclient.execute(httppost);

				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations so the reply cannot pull in external entities
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Each Country element must hold id, name and countrycode elements with text. If
				// one is missing, item(0) or its child is null, the access throws, and the whole
				// task reports "empty".
				NodeList nodeList = doc.getElementsByTagName("Country");
				System.out.println("nodelist length:  " + nodeList.getLength());
				// countryList is cleared only when the reply has at least one country, so an empty
				// reply leaves the earlier list in place.
				if (nodeList.getLength() > 0) {
					countryList.clear();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element frstElemnt = (Element) node;

						HashMap<String, String> hMap = new HashMap<String, String>();
						hMap.put("country_id", frstElemnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("country_name", frstElemnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("country_code", frstElemnt.getElementsByTagName("countrycode").item(0).getChildNodes().item(0).getNodeValue());

						countryList.add(hMap);
					}
					return "1";
				} else {
					return "empty";
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Failures and empty replies share this result, so both show the request-failed
				// alert.
				return "empty";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Skips the UI work if the screen is already finishing, so no dialog opens on a
			// closing activity.
			if (!Users_Search.this.isFinishing()) {
				
				pB.setVisibility(View.GONE);

				if (result.equals("1")) {
					// A new adapter on each run, filled in countryList order so dialog positions
					// match list indexes.
					adapterCountry = new ArrayAdapter<String>(Users_Search.this, android.R.layout.select_dialog_item);
					adapterCountry.clear();
					for (int i = 0; i < countryList.size(); i++) {
						adapterCountry.add("  " + countryList.get(i).get("country_name"));
					}
					showCountryList(adapterCountry, tvCountry);
				} else if (result.equals("empty")) {
					alertMng.showMessageAlert(Users_Search.this.getResources().getString(R.string.req_failed), false);
				}
			}

		}
	}
	
	private void getStates() {
		if (conDec.isConnectingToInternet()) {
			new GetStates().execute(new String[0]);
		} else {
			alertMng.showNetAlert();
		}
	}
	/**
	 * Follows the GetCountries flow for the states of country_CODE, but it separates failure ("0")
	 * from no states ("empty"), so each gets its own alert.
	 */
	private class GetStates extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pB.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				
				HttpClient httpclient = new DefaultHttpClient();
				// Only the country code is sent, Base64-encoded, with the fixed function value.
				String url = Constants.URLGet + "&countryID=" + Constants.encodeBase64(country_CODE) + Constants.reqCode + "&function=Z2V0Q291bnRyeVN0YXRlcw%3D%3D";
				System.out.println("url is:  " + url);

				HttpPost httppost = new HttpPost(url);

				// Execute the request
				HttpResponse response;

				// Get the response
				response = httpclient.execute(httppost);

				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations so the reply cannot pull in external entities
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("State");
				System.out.println("nodelist length:  " + nodeList.getLength());
				if (nodeList.getLength() > 0) {
					stateList.clear();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element frstElemnt = (Element) node;

						HashMap<String, String> hMap = new HashMap<String, String>();
						// An empty name-id element gives an empty string instead of throwing, but
						// a State with no name-id element at all makes item(0) null and fails the
						// task with "0".
						if (frstElemnt.getElementsByTagName("name-id").item(0).hasChildNodes()) {
							hMap.put("state_id", frstElemnt.getElementsByTagName("name-id").item(0).getChildNodes().item(0).getNodeValue());
						} else {
							hMap.put("state_id", "");
						}
						stateList.add(hMap);
					}
					return "1";
				} else {
					return "empty";
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!Users_Search.this.isFinishing()) {
				
				pB.setVisibility(View.GONE);

				// Built in stateList order so a tapped position indexes stateList in
				// showStateList.
				if (result.equals("1")) {
					adapterState = new ArrayAdapter<String>(Users_Search.this, android.R.layout.select_dialog_item);
					adapterState.clear();
					for (int i = 0; i < stateList.size(); i++) {
						adapterState.add(stateList.get(i).get("state_id"));
					}
					showStateList(adapterState, tvCity);
				} else if (result.equals("0")) {
					alertMng.showMessageAlert(Users_Search.this.getResources().getString(R.string.req_failed), false);
				} else if (result.equals("empty")) {
					alertMng.showMessageAlert(recR.getString(R.string.no_state_found), true);
				}
			}

		}
	}
	
	private void getCities() {
		if (conDec.isConnectingToInternet()) {
			new GetCities().execute(new String[0]);
		} else {
			alertMng.showNetAlert();
		}
	}
	/**
	 * Follows the same flow for the cities of country_CODE and stateID, filling cityList and then
	 * tvCity1.
	 */
	private class GetCities extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pB.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				
				HttpClient httpclient = new DefaultHttpClient();
				// Both the country code and the state text are sent Base64-encoded; layClick only
				// starts this task when stateID is non-empty.
				String url = Constants.URLGet + "&countryID=" + Constants.encodeBase64(country_CODE) + "&stateID=" + Constants.encodeBase64(stateID) + Constants.reqCode + "&function=Z2V0Q291bnRyeVN0YXRlQ2l0aWVz";
				System.out.println("url is:  " + url);

				HttpPost httppost = new HttpPost(url);

				// Execute the request
				HttpResponse response;

				// Get the response
				response = httpclient.execute(httppost);

				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations so the reply cannot pull in external entities
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("City");
				System.out.println("nodelist length:  " + nodeList.getLength());
				if (nodeList.getLength() > 0) {
					cityList.clear();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element frstElemnt = (Element) node;

						HashMap<String, String> hMap = new HashMap<String, String>();
						// As with states, an empty name-id gives an empty entry, while a missing
						// one fails the task with "0".
						if (frstElemnt.getElementsByTagName("name-id").item(0).hasChildNodes()) {
							hMap.put("city_id", frstElemnt.getElementsByTagName("name-id").item(0).getChildNodes().item(0).getNodeValue());
						} else {
							hMap.put("city_id", "");
						}
						cityList.add(hMap);
					}
					return "1";
				} else {
					return "empty";
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!Users_Search.this.isFinishing()) {
				pB.setVisibility(View.GONE);

				if (result.equals("1")) {
					adapterCity = new ArrayAdapter<String>(Users_Search.this, android.R.layout.select_dialog_item);
					adapterCity.clear();
					System.out.println("^^^^^ after " + adapterCity.getCount());
					for (int i = 0; i < cityList.size(); i++) {
						adapterCity.add(cityList.get(i).get("city_id"));
					}
					showCityList(adapterCity, tvCity1);
				} else if (result.equals("0")) {
					alertMng.showMessageAlert(Users_Search.this.getResources().getString(R.string.req_failed), false);
				} else if (result.equals("empty")) {
					// A reply with no City elements shows the no_state_found message, the same one
					// used for an empty state list.
					alertMng.showMessageAlert(recR.getString(R.string.no_state_found), true);
				}
			}

		}
	}

}
