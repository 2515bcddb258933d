package com.jalvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Base class of the app's screens (they extend Activity without importing android.app.Activity).
 */
public class Activity extends android.app.Activity {

	/** For the screens that register it on "my-event": shows Home's counts in the bottom bar's badges. */
	protected final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			badge(R.id.badgeText, intent.getStringExtra("msgCount"));
			badge(R.id.badgeTextNoti, intent.getStringExtra("notiCount"));
			badge(R.id.badgeTextNotiFrd, intent.getStringExtra("friendCount"));
		}
	};

	void badge(int id, String count) {
		TextView tv = (TextView) findViewById(id);
		if (!count.equals("0")) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(count);
		} else {
			tv.setVisibility(View.GONE);
		}
	}
}
