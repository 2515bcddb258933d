// Stand-in for the Google sign-in screen of Play services (not served by any registry here): signs in the account
// a test or the phone stand-in set with setPhoneAccount, else cancels; shows nothing and finishes at once.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

	public static final String EXTRA_ID = "googleSignInId";
	public static final String EXTRA_NAME = "googleSignInName";
	public static final String EXTRA_GIVEN_NAME = "googleSignInGivenName";
	public static final String EXTRA_EMAIL = "googleSignInEmail";

	private static String id, name, givenName, email;

	/** The Google account on this phone; a null id means none. */
	public static synchronized void setPhoneAccount(String id, String name, String givenName, String email) {
		SignInHubActivity.id = id;
		SignInHubActivity.name = name;
		SignInHubActivity.givenName = givenName;
		SignInHubActivity.email = email;
	}

	public static void clearPhoneAccount() {
		setPhoneAccount(null, null, null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (SignInHubActivity.class) {
			if (id == null) {
				setResult(RESULT_CANCELED, new Intent());
			} else {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, name)
						.putExtra(EXTRA_GIVEN_NAME, givenName).putExtra(EXTRA_EMAIL, email));
			}
		}
		finish();
	}
}
