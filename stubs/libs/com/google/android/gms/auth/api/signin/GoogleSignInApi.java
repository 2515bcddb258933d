// Stand-in for the Google sign-in API of Play services (not served by any registry here): the sign-in Intent opens
// the stand-in SignInHubActivity, which answers with the account on the phone stand-in (or cancels when none is set).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(client.getContext(), SignInHubActivity.class);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_ID) == null) {
			return new GoogleSignInResult(null);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID),
				data.getStringExtra(SignInHubActivity.EXTRA_NAME), data.getStringExtra(SignInHubActivity.EXTRA_GIVEN_NAME),
				data.getStringExtra(SignInHubActivity.EXTRA_EMAIL)));
	}
}
