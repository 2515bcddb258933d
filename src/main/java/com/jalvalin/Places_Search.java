/*
 * Lets the user pick a country, a state within that country and a category, then opens Places_List
 * with the chosen ids. On create it applies the saved language and, when a connection is present,
 * runs getFilters. getFilters posts to the server, parses the XML reply and fills jCat and jList
 * on a background thread. The click handlers build pick lists from those arrays. Each dialog
 * callback writes the chosen id into cID, sID or catID; a country pick also records its index in
 * cPos, which the state picker then reads. Search needs at least one of the three ids to be set.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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

public class Places_Search extends Activity {

	SharedPreferences prefs;
	Resources recR;
	ProgressDialog pDialog;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	GoogleMap gMap;

	/**
	 * Ids of the current picks, where null means not chosen. A country pick resets sID to null.
	 */
	String cID, sID, catID;
	TextView tvCountry, tvState, tvCat;
	/**
	 * Both arrays start empty rather than null, so the pickers show empty lists if opened before
	 * the load or after a failed one. jList holds one object per country, each with a country
	 * object and a state array, and jCat holds one object per category.
	 */
	JSONArray jList = new JSONArray(), jCat = new JSONArray();

	/**
	 * Index into jList of the chosen country. It stays -1 until a country pick succeeds, and the
	 * state picker depends on it.
	 */
	int cPos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language comes from the lang key of the GPS preferences, with en as the default. It
		// is applied before setContentView so the layout inflates with strings in that language.
		prefs = this.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.places_search);
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(Places_Search.this);
		recR = getResources();
		tvCountry = (TextView) findViewById(R.id.tvCountry);
		tvState = (TextView) findViewById(R.id.tvState);
		tvCat = (TextView) findViewById(R.id.tvCat);

		// Filters load only when a connection is present. Otherwise jList and jCat stay empty and
		// the network alert is shown.
		if (conDec.isConnectingToInternet()) {
			new getFilters().execute();
		} else {
			alertMng.showNetAlert();
		}
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// CLEAR_TOP brings back an existing Home instance and drops the activities above it. This
		// screen is not finished explicitly here.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		exitActivity();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}

	public void searchClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchClick");

		// At least one of the three ids must be set. For example, if only a category was picked,
		// cID and sID are null and catID is set, so the search goes ahead.
		if (cID == null && sID == null && catID == null) {
			alertMng.showMessageAlert(recR.getString(R.string.no_country_category), true);
		} else {
			// The arrays travel as JSON strings because intent extras cannot hold a JSONArray. Ids
			// that were not chosen are sent as null.
			startActivity(new Intent(this, Places_List.class).putExtra("c", cID).putExtra("s", sID).putExtra("jList", jList.toString())
				.putExtra("jCat", jCat.toString()).putExtra("cat", catID));
			finish();
		}
	}

	public void exitActivity() {
		// finish is deferred to onAnimationEnd, so the screen fades out fully before it closes.
		// The layout is set to GONE first so it stays out of view once the animation ends.
		android.view.animation.Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		final RelativeLayout outer = (RelativeLayout) findViewById(R.id.outerLay);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				outer.setVisibility(View.GONE);
				finish();
			}
		});
		outer.startAnimation(fadeOut);
	}

	public void mapClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MapClick");
		startActivity(new Intent(this, Mapa.class));
		finish();
	}

	public void userClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "UserClick");
		startActivity(new Intent(this, Users.class));
		finish();
	}

	public void countryClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "CountryClick");
		try {
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

			// The adapter order matches the jList order, so the position picked in the dialog
			// later indexes jList directly. Any JSON error skips the dialog without a message.
			for (int i = 0; i < jList.length(); i++) {
				adapter.add(jList.getJSONObject(i).getJSONObject("country").getString("cName"));
			}
			showOptionList(adapter, tvCountry);

		} catch (Exception e) {
		}
	}

	public void stateClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "StateClick");
		// The label is non-empty only after a country pick, because picks are shown with two
		// leading spaces. If that pick failed to set cPos, reading index -1 throws and no dialog
		// opens.
		if (tvCountry.getText().toString().equals("")) {
			alertMng.showMessageAlert(recR.getString(R.string.no_country_selected), true);
		} else {
			try {
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
				JSONArray jaStates = jList.getJSONObject(cPos).getJSONArray("state");

				for (int i = 0; i < jaStates.length(); i++) {
					adapter.add(jaStates.getJSONObject(i).getString("sName"));
				}
				showStateList(adapter, tvState);

			} catch (Exception e) {
			}
		}
	}

	public void categoryClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "CategoryClick");
		try {
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			// Category names are added in jCat order, so catList can map the picked position back
			// to jCat.
			for (int i = 0; i < jCat.length(); i++) {
				adapter.add(jCat.getJSONObject(i).getString("cName"));
			}
			catList(adapter, tvCat);
		} catch (Exception e) {
		}
	}

	public void catList(final ArrayAdapter<String> adapter, final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				String name = adapter.getItem(pos);
				tv.setText("  " + name);
				dialog.cancel();
				try {
					// The same position indexes jCat, because the adapter was filled from it in
					// order.
					catID = jCat.getJSONObject(pos).getString("cValue");
				} catch (Exception e) {
				}
			}
		}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();
	}

	public void showOptionList(final ArrayAdapter<String> adapter, final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				String name = adapter.getItem(pos);
				tv.setText("  " + name);
				// Choosing a country blanks the state label and id, because the old state came
				// from another country's list.
				tvState.setText("");
				sID = null;
				dialog.cancel();
				try {
					// The label and the cleared state are set before this lookup. On a JSON error
					// the label shows the new country while cID and cPos keep their old values.
					cID = jList.getJSONObject(pos).getJSONObject("country").getString("cValue");
					cPos = pos;
				} catch (Exception e) {
				}

			}
		}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();
	}

	public void showStateList(final ArrayAdapter<String> adapter, final TextView tv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				String name = adapter.getItem(pos);
				tv.setText("  " + name);
				dialog.cancel();
				try {
					// The id is found by name rather than by position. The first state in the
					// chosen country whose sName equals the picked entry supplies sID, so
					// duplicate names resolve to the first match.
					JSONArray jaStates = jList.getJSONObject(cPos).getJSONArray("state");
					for (int i = 0; i < jaStates.length(); i++) {
						JSONObject joAll = jaStates.getJSONObject(i);
						adapter.add(joAll.getString("sName"));
						if (joAll.getString("sName").equals(adapter.getItem(pos))) {
							sID = joAll.getString("sValue");
							return;
						}
					}
				} catch (Exception e) {
				}
			}
		}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();
	}

	/**
	 * Fetches the filter XML and fills jCat and jList. Returns "0" on any failure and null on
	 * success, and onPostExecute shows the network alert on failure.
	 */
	public class getFilters extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// An indeterminate dialog is shown on the UI thread before loading, and onPostExecute
			// dismisses it.
			pDialog = ProgressDialog.show(Places_Search.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				String url;
				HttpClient httpclient = new DefaultHttpClient();
				// The request parameters are fixed apart from the language and request codes taken
				// from Constants. The post is sent with no body.
				url = Constants.URLGet + "&latitude=LTM0Ljk%3D&longitude=LTU2LjE2" + Constants.langCode + Constants.reqCode
						+ "&function=Z2V0RmlsdGVyc0ZvckdldFBsYWNlcw%3D%3D";
				HttpPost httppost = new HttpPost(url);

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// UTF-8 is used only when the response declares no charset of its own.
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Reject DOCTYPE declarations where the parser supports it
				try {
					// Not every XML parser supports this feature. When setting it throws, parsing
					// goes ahead with the default settings.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder db = null;

				db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				// Each Category element becomes {cName, cValue}, built from the text of its first
				// name and value descendants. An element with no text child makes item(0) return
				// null and throw. That ends the load with "0" and keeps whatever was appended so
				// far.
				NodeList nodeList2 = doc.getElementsByTagName("Category");
				if (nodeList2.getLength() > 0) {
					for (int i = 0; i < nodeList2.getLength(); i++) {
						Node node = nodeList2.item(i);
						Element fstElmnt = (Element) node;
						JSONObject hMap = new JSONObject();
						hMap.put("cName", fstElmnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("cValue", fstElmnt.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue());
						jCat.put(hMap);
					}
				}

				// Example:
				// <Country><name>X</name><value>1</value><State-City><name>Y</name><value>7</value></State-City></Country>
				// becomes
				// {"country":{"cName":"X","cValue":"1"},"state":[{"sName":"Y","sValue":"7"}]}.
				NodeList nodeList = doc.getElementsByTagName("Country");
				if (nodeList.getLength() > 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						JSONObject joMain = new JSONObject();
						JSONObject hMap = new JSONObject();
						// getElementsByTagName searches all descendants in document order. The
						// country's own name and value must therefore come before those of its
						// State-City children.
						hMap.put("cName", fstElmnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("cValue", fstElmnt.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue());
						joMain.put("country", hMap);

						// A country with no State-City elements gets an empty state array, so its
						// state picker opens empty.
						NodeList stateList = fstElmnt.getElementsByTagName("State-City");
						JSONArray jaStates = new JSONArray();
						for (int j = 0; j < stateList.getLength(); j++) {
							Node node2 = stateList.item(j);
							Element fstElmnt2 = (Element) node2;
							JSONObject hMap2 = new JSONObject();
							hMap2.put("sName", fstElmnt2.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
							hMap2.put("sValue", fstElmnt2.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue());
							jaStates.put(hMap2);
						}
						joMain.put("state", jaStates);
						// Countries are appended in document order. This is the order the country
						// picker shows and the order cPos indexes.
						jList.put(joMain);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return "0";
			}
			// null tells onPostExecute the load succeeded. Any exception above returns "0"
			// instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed whether the load failed or not. A failed load leaves the
			// pickers empty or partial and shows the network alert.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (result != null) {
				alertMng.showNetAlert();
			}
		}
	}
}
