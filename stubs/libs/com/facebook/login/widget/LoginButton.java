// Stand-in for the Facebook LoginButton (not served by any registry here): a plain Button; a click signs in the
// Facebook account set on the phone stand-in (FacebookSdk.setPhoneAccount) and calls the registered callback's
// onSuccess, or onCancel when no account is set.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {

	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	private void logIn() {
		if (callback == null) {
			return;
		}
		JSONObject account = FacebookSdk.getPhoneAccount();
		if (account == null) {
			callback.onCancel();
			return;
		}
		AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), account.optString("id"));
		AccessToken.setCurrentAccessToken(token);
		callback.onSuccess(new LoginResult(token));
	}
}
