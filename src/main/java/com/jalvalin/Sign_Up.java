/*
 * Collects a user name, e-mail and password, checks them on the device, then registers the account
 * with the server on a background task. signUpClick runs its checks in a fixed order: all fields
 * filled, e-mail format, passwords equal, then connectivity. It shows only the first failing
 * message and starts RegisterTask only when every check passes. The task stores the returned id,
 * the password and the session token in the "GPS" preferences, then opens Sign_Up_Two with the
 * user name. On the -1 or -2 codes, or any failure, it stays on this screen and shows an alert.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Sign_Up extends Activity {

	EditText edUser, edEmail, edPassword, edConfirm;
	SharedPreferences prefs;
	Resources recR;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language saved under "lang" (default "en") is applied before setContentView, so the
		// layout's strings resolve in that locale.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.sign_up);

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		edUser = (EditText) findViewById(R.id.userName);
		edEmail = (EditText) findViewById(R.id.userEmail);
		edPassword = (EditText) findViewById(R.id.userPassword);
		edConfirm = (EditText) findViewById(R.id.userConfirmPassword);
	}

	public void signUpClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SignUpClick");
		String user = edUser.getText().toString().trim();
		String email = edEmail.getText().toString().trim();
		String pwd = edPassword.getText().toString().trim();
		// The confirm field is only tested for emptiness here, so an empty field is reported
		// before a mismatch; all values are trimmed, so "abc " and "abc" count as equal.
		if (user.length() == 0 || email.length() == 0 || pwd.length() == 0 || edConfirm.getText().toString().trim().length() == 0) {
			alertMng.showMessageAlert(recR.getString(R.string.fill_all_fields), true);
		} else if (!Constants.isEmailValid(email)) {
			alertMng.showMessageAlert(recR.getString(R.string.invalid_email), true);
		} else if (!pwd.equals(edConfirm.getText().toString().trim())) {
			alertMng.showMessageAlert(recR.getString(R.string.password_not_match), true);
		} else if (!conDec.isConnectingToInternet()) {
			alertMng.showMessageAlert(recR.getString(R.string.no_connection), true);
		} else {
			// The values travel through the constructor, not through execute's parameters, which
			// doInBackground ignores.
			new RegisterTask(user, email, pwd).execute();
		}
	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		onBackPressed();
	}

	// Login finished when it opened this screen
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, Login.class));
		finish();
	}

	/**
	 * registerUser: the new account's id and session come back as validateUserPass gives them;
	 * ID -1: the user name is taken, -2: the e-mail is taken.
	 */
	public class RegisterTask extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;
		String user, email, pwd;

		public RegisterTask(String user, String email, String pwd) {
			this.user = user;
			this.email = email;
			this.pwd = pwd;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Sign_Up.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Each value is Base64-encoded through Constants.encodeBase64, and reqCode is
				// appended as it stands; the password goes in a separate name-value pair instead
				// of the URL.
				String url = Constants.URLPost + "?username=" + Constants.encodeBase64(user)
						+ "&email=" + Constants.encodeBase64(email)
						+ "&lang=" + Constants.encodeBase64(prefs.getString("lang", "en"))
						+ Constants.reqCode
						+ "&function=" + Constants.encodeBase64("registerUser");
				NodeList nodeLst = Edit_Profile.getDocument(url, new BasicNameValuePair("pass", Constants.encodeBase64(pwd)))
						.getElementsByTagName("Users");
				if (nodeLst.getLength() != 0) {
					Element fstElmnt = (Element) nodeLst.item(0);
					// If the ID element or its text node is absent, this throws; the catch below
					// turns that into the "0" result.
					String _ID = fstElmnt.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue();
					// The taken-name and taken-e-mail codes return before anything is written to
					// the preferences.
					if (_ID.equals("-1") || _ID.equals("-2")) {
						return _ID;
					}
					// A reply without sessionToken stores an empty token.
					String _token = "";
					if (fstElmnt.getElementsByTagName("sessionToken").getLength() > 0)
						_token = fstElmnt.getElementsByTagName("sessionToken").item(0).getChildNodes().item(0).getNodeValue();
					prefs.edit().putString("_ID", _ID).putString("pwd", pwd).commit();
					GPSPreferences.setSessionToken(Sign_Up.this, _token);
					return "1";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached both on an empty Users list and after an exception, so both show req_failed.
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			if (result.equals("1")) {
				// As Login does for an account whose registration is not finished
				prefs.edit().putBoolean("loginthroughfb", false).putBoolean("has_completed_registration", false).commit();
				// Sign_Up_Two saves this u_name extra as user_name once the details are stored.
				startActivity(new Intent(Sign_Up.this, Sign_Up_Two.class).putExtra("u_name", user));
				finish();
			} else if (result.equals("-1")) {
				alertMng.showMessageAlert(recR.getString(R.string.un_exist_alert), true);
			} else if (result.equals("-2")) {
				alertMng.showMessageAlert(recR.getString(R.string.email_exists), true);
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}
}
