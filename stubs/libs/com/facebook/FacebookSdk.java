// Stand-in for the Facebook SDK (not served by any registry here): signs in nobody unless a test or the phone
// stand-in sets the Facebook account on this phone with setPhoneAccount.
package com.facebook;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSdk {

	private static JSONObject phoneAccount;

	public static void sdkInitialize(Context context) {
	}

	/** The Facebook account on this phone (Graph fields id, name, first_name, email, link; null ones left out); a null id means none. */
	public static synchronized void setPhoneAccount(String id, String name, String givenName, String email, String link) {
		if (id == null) {
			phoneAccount = null;
			return;
		}
		try {
			phoneAccount = new JSONObject().put("id", id).putOpt("name", name).putOpt("first_name", givenName)
					.putOpt("email", email).putOpt("link", link);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void clearPhoneAccount() {
		setPhoneAccount(null, null, null, null, null);
	}

	/** A copy of the account on this phone, or null. */
	public static synchronized JSONObject getPhoneAccount() {
		try {
			return phoneAccount == null ? null : new JSONObject(phoneAccount.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
