// Stand-in for Google sign-in options (not served by any registry here): the stand-in sign-in always gives id, name, given name and e-mail.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	GoogleSignInOptions() {
	}

	public static final class Builder {

		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestProfile() {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
