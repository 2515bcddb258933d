// Stand-in for the Facebook LoginManager (not served by any registry here): logging out forgets the current token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
