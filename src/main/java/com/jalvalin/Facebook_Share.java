package com.jalvalin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shares the invitation to the app on Facebook: the Facebook app when it is installed, else
 * Facebook's share page in the browser.
 */
public class Facebook_Share extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.check_app) + link);
		share.setPackage("com.facebook.katana");
		if (share.resolveActivity(getPackageManager()) != null) {
			startActivity(share);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link))));
		}
		finish();
	}
}
