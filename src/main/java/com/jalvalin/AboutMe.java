/*
 * Shows a read-only profile from the field map passed in the intent. onCreate first applies the
 * language saved in the "GPS" preferences, then fills each TextView through get and setValue.
 * Stored sex, orientation and relationship words are turned into localized labels with
 * Edit_Profile's static helpers. The e-mail and phone rows are hidden when the intent's id differs
 * from the signed-in "_ID".
 */
package com.jalvalin;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * A user's details, from the profile header map ("proHash") that MyProfileAdapter sends with the
 * user's id ("id").
 */
public class AboutMe extends Activity {

	HashMap<String, String> hMap;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The locale must be set before setContentView so the layout and every string read below
		// use the saved language; "en" is used when none was saved.
		SharedPreferences prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.about_me);

		Resources recR = getResources();
		hMap = (HashMap<String, String>) getIntent().getSerializableExtra("proHash");
		// A missing extra becomes an empty map, so every field below shows "" instead of failing
		// on null.
		if (hMap == null) hMap = new HashMap<String, String>();

		setValue(R.id.tvName, get("u_name"));
		setValue(R.id.tvUserName, get("u_username"));
		// label shows the localized text for a known stored word; an unknown word appears
		// unchanged.
		setValue(R.id.tvSex, Edit_Profile.label(get("u_sex"), Edit_Profile.SEX, Edit_Profile.sexLabels(recR)));
		setValue(R.id.tvBirth, get("u_dob"));
		// Orientation words come from ornValues, in the same order as R.array.orientation, so
		// matching by position gives the right label.
		setValue(R.id.tvOrn, Edit_Profile.label(get("u_orn"), Edit_Profile.ornValues(recR), recR.getStringArray(R.array.orientation)));
		setValue(R.id.tvRelation, Edit_Profile.label(get("u_relation"), Edit_Profile.RELATION, Edit_Profile.relationLabels(recR)));
		setValue(R.id.tvCountry, get("u_country"));
		setValue(R.id.tvState, get("u_state"));
		setValue(R.id.tvCity, get("u_city"));
		setValue(R.id.tvAbout, get("u_about"));
		setValue(R.id.tvEmail, get("u_email"));
		setValue(R.id.tvPhone, get("u_phone"));

		// E-mail and phone only on the user's own page
		if (!prefs.getString("_ID", "").equals(getIntent().getStringExtra("id"))) {
			findViewById(R.id.layEmail).setVisibility(View.GONE);
			findViewById(R.id.layPhone).setVisibility(View.GONE);
		}
	}

	String get(String key) {
		// Turns a missing key into "", so setValue is never given null.
		return hMap.get(key) == null ? "" : hMap.get(key);
	}

	void setValue(int id, String value) {
		((TextView) findViewById(id)).setText(value);
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
}
