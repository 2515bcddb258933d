package com.jalvalin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shares the invitation to the app on Twitter: the Twitter app when it is installed, else
 * Twitter's tweet page in the browser.
 */
public class Twitter_Share extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String text = getResources().getString(R.string.check_app) + "https://play.google.com/store/apps/details?id=" + getPackageName();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		share.setPackage("com.twitter.android");
		if (share.resolveActivity(getPackageManager()) != null) {
			startActivity(share);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text))));
		}
		finish();
	}
}
