/*
 * Lists the users passed in as a JSON array in the "data" extra, one row per array element holding
 * its "usrname" and "_ID". The language saved in the "GPS" preferences is applied before the
 * layout is inflated so strings match it. The back button logs an analytics event and closes the
 * screen.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class LikeList extends Activity {
	ListAdapter_III lAdapter;
	ListView lView;

	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

	ProgressDialog pDialog;
	SharedPreferences prefs;

	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;

	Resources recR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);

		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.like_list);
		conDec = new ConnectionDetector(this);
		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);

		lView = (ListView) findViewById(R.id.lView);

		try {
			// Example: data [{"usrname":"ann","_ID":"7"}] gives one row {usrname=ann, _ID=7}; an
			// element lacking either key stops parsing at that element.
			JSONArray ja = new JSONArray(getIntent().getStringExtra("data"));
			for (int i = 0; i < ja.length(); i++) {
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("usrname",ja.getJSONObject(i).getString("usrname"));
				hMap.put("_ID", ja.getJSONObject(i).getString("_ID"));
				aList.add(hMap);
			}
		} catch (Exception e) {
			// missing or malformed data leaves the list as parsed so far
		}

		// The adapter is built after parsing, so it starts with every row read and needs no later
		// notifyDataSetChanged.
		lAdapter = new ListAdapter_III(LikeList.this, aList, 9);
		lView.setAdapter(lAdapter);

	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		finish();
	}

}
