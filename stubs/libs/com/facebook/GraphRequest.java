// Stand-in for the Facebook GraphRequest (not served by any registry here): a "me" request answers, on the main
// thread, with the phone account's fields named in the "fields" parameter (id and name when none are named), or
// with null when the token is not the phone account's.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final JSONObject object = me();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(object, new GraphResponse());
				}
			}
		});
	}

	private JSONObject me() {
		JSONObject account = FacebookSdk.getPhoneAccount();
		if (accessToken == null || account == null || !account.optString("id").equals(accessToken.getUserId())) {
			return null;
		}
		String fields = parameters.getString("fields", "id,name");
		JSONObject object = new JSONObject();
		try {
			for (String field : fields.split(",")) {
				field = field.trim();
				if (account.has(field)) {
					object.put(field, account.get(field));
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return object;
	}
}
