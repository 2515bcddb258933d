/*
 * Offers the same country, state and category pickers as the other search screen, but the lists
 * arrive as JSON strings in the jList and jCat intent extras rather than from the network. Each
 * pick stores its id in cID, sID or catID, and cPos links the country choice to the state picker.
 * Searching writes the ids into static fields of Places_List and closes this screen instead of
 * starting a new activity.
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
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search filters that are handed back to Places_List
 *
 */
public class Places_Search_II extends Activity {

	SharedPreferences prefs;
	Resources recR;
	ProgressDialog pDialog;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	GoogleMap gMap;

	String cID, sID, catID;
	TextView tvCountry, tvState, tvCat;
	/**
	 * Both are null until onCreate parses the extras, and they stay null if parsing fails. The
	 * pickers then hit a caught exception and open no dialog.
	 */
	JSONArray jList, jCat;

	/**
	 * Index into jList of the chosen country. It stays -1 until a country pick succeeds.
	 */
	int cPos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the lang preference, with en as the default, and applies it before the layout is
		// inflated.
		prefs = this.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.places_search);
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(Places_Search_II.this);
		recR = getResources();
		tvCountry = (TextView) findViewById(R.id.tvCountry);
		tvState = (TextView) findViewById(R.id.tvState);
		tvCat = (TextView) findViewById(R.id.tvCat);

		try {
			// jList is parsed first. If it is malformed or missing (Places_List opened from Places
			// has none), jCat is never read, and both stay null.
			jList = new JSONArray(getIntent().getStringExtra("jList"));
			jCat = new JSONArray(getIntent().getStringExtra("jCat"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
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

		// At least one id is required. Each unset id is still written to Places_List as null,
		// which replaces any earlier value there.
		if (cID == null && sID == null && catID == null) {
			alertMng.showMessageAlert(recR.getString(R.string.no_country_category), true);
		} else {
			finish();
			// The ids go into static fields on Places_List, and search2 is set to 1 with them. All
			// four are written before this screen closes.
			Places_List.c = cID;
			Places_List.s = sID;
			Places_List.cat = catID;
			Places_List.search2 = 1;
			finish();
		}
	}

	public void exitActivity() {
		// Closing waits for the fade-out to end, then hides the layout and finishes.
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

			// Dialog positions follow the jList order, so showOptionList can index jList with
			// them.
			for (int i = 0; i < jList.length(); i++) {
				adapter.add(jList.getJSONObject(i).getJSONObject("country").getString("cName"));
			}
			showOptionList(adapter, tvCountry);

		} catch (Exception e) {
		}
	}

	public void stateClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "StateClick");
		// A non-empty label means a country was picked. If that pick failed, cPos is still -1, the
		// lookup throws and no dialog opens.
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
			// The jCat order fixes the positions that catList maps back to cValue.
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
				// Picking a country blanks the state label and id, because the old state belongs
				// to another country's list.
				tvState.setText("");
				sID = null;
				dialog.cancel();
				try {
					// The label is updated before this lookup. A JSON error here leaves the new
					// country shown while cID and cPos keep their old values.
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
					// sID comes from the first state in the chosen country whose sName matches the
					// picked entry, so duplicate names resolve to the first match.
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
}
