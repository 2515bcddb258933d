// Stand-in for a Facebook AccessToken (not served by any registry here): the token of the signed-in phone account.
package com.facebook;

public class AccessToken {

	private static AccessToken current;

	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}
