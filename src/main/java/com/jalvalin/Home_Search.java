/*
 * Search overlay screen that fades in when opened and fades out before closing. Both the cancel
 * button and the back key go through exitActivity, which finishes the activity only after the
 * fade-out animation ends. setAdapter fills the search list with two simple rows.
 */
package com.jalvalin;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Home_Search extends Activity {

	ListAdapter lAdapter;
	ListView lViewSearch;
	
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.home_search);
		
		lViewSearch = (ListView) findViewById(R.id.lViewSearch);
		
	}
	
	public void cancelClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "CancelButtonClick");
		exitActivity();
	}

	public void onBackPressed() {
		// Back is routed through the same fade-out instead of the default immediate finish.
		exitActivity();
	}

	public void exitActivity() {
		// finish is deferred to onAnimationEnd so the fade plays out fully; the outer layout is
		// hidden at that point so it is not drawn again at full opacity before the activity
		// closes.
		Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.fade_out);
		final RelativeLayout outer=(RelativeLayout) findViewById(R.id.outerLay);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				outer.setVisibility(View.GONE);
				finish();	
			}
		});
		outer.startAnimation(fadeOut);
	}
	
	private void setAdapter() {
		// Adds two rows, {"i0"="0"} and {"i1"="1"}, then binds them with list adapter mode 1.
		for (int i = 0; i < 2; i++) {
			HashMap<String, String> hMap = new HashMap<String, String>();
			hMap.put("i" + i, "" + i);

			aList.add(hMap);
		}

		lAdapter = new ListAdapter(this, aList, 1);
		lViewSearch.setAdapter(lAdapter);
	}
}
