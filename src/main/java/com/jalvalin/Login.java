/*
 * Runs the sign-in screen and supports three ways in: a typed user name and password checked by
 * GpsWsClient.postLogin, Facebook login, and Google Sign-In. The two social paths first turn the
 * provider profile into the one-map list user_info, then LoginWithFB or LoginWithGoogle posts it
 * to Constants.URLPost and walks the XML "User" reply. The field unCheck moves 0 → 1 → 2 between
 * attempts and decides which username is sent, with reCallService and showAlert asking the user
 * for a name and relaunching the task. Outcomes are saved in the private "GPS" SharedPreferences
 * (user_name, pwd, _ID, session token, login flags), which onResume reads to log in again without
 * input when the intent carries "relogin".
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.webserviceclients.GpsWsClient;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity as the failure
 * listener to enableAutoManage on the Google API client.
 */
public class Login extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener{

	/**
	 * The Google value is sent, encoded, as the provider parameter by LoginWithGoogle; the same
	 * spellings are the Provider strings that reCallService and showAlert switch on.
	 */
	public static final String PROVIDER_FACEBOOK = "Facebook";
	public static final String PROVIDER_GOOGLE = "Google";

	/**
	 * edText is only assigned inside openValidateAlert, so it is null until that dialog has been
	 * built.
	 */
	EditText edUser,edPassword,edText;
	Resources recR;
	/**
	 * Holds the name typed into the reCallService or showAlert dialog just before a social login
	 * task is relaunched with it.
	 */
	String  user_nm;
	LoginButton authButton;
	TextView tvFbTxt;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	CallbackManager callbackManager;
	InputMethodManager imm;
	/**
	 * Server locale tag derived in onCreate from the stored "lang" preference, sent with both
	 * social login requests.
	 */
	String lang = "" ;
	String s1 = "",s2 = "",s3 = "",s4 = "",s5 = "" ,s6 = ""; 
	/**
	 * Set to 1 by the social login tasks each time they build a first-pass (unCheck 0) request.
	 */
	int countCheck = 0;
	/**
	 * Holds a single map of profile fields (usrname, email, user_name, link, user_id, lang) that
	 * the tasks read at index 0; it starts empty and is replaced by every provider callback.
	 */
	ArrayList<HashMap<String, String>> user_info = new ArrayList<HashMap<String,String>>();
	/**
	 * The private "GPS" preferences file is shared by every flow here and also read by GpsWsClient
	 * and GPSPreferences through this context.
	 */
	SharedPreferences prefs;
	/**
	 * Only created when googleLoginClick runs.
	 */
	private MobileServiceClient mClient;

	TextView googleLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is forced before setContentView so that the layout and strings load in the
		// stored language, "en" when none is saved.
		super.onCreate(savedInstanceState);
		// Recuperar el idioma: al crear la actividad, para sets de layout
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale l = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(l);
		Configuration config = new Configuration();
		config.locale = l;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// The layout must be in place before any findViewById call below.
		setContentView(R.layout.login);

		tvFbTxt = (TextView) findViewById(R.id.fbText);
		// The SignInButton and the googleText label share one listener that launches the Google
		// sign-in intent.
		signInButton=(SignInButton) findViewById(R.id.googleSignIn);
		signInButton.setSize(SignInButton.SIZE_STANDARD);
		signInButton.setOnClickListener(googleSignInClick);
		googleLogin=(TextView) findViewById(R.id.googleText);
		googleLogin.setOnClickListener(googleSignInClick);

		// Profile and email are requested so that the account passed to buildUserInfoDisplay can
		// carry a display name, given name and email.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestProfile()
				.requestEmail()
				.build();

		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this /* FragmentActivity */,
						this /* OnConnectionFailedListener */)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		alertMng = new Alert_Dialog_Manager(Login.this);

		conDec = new ConnectionDetector(Login.this);
		recR = getResources();

		// Maps the stored code to a server tag: "es" → "es-ES", "pt" → "pt-BR", and any other
		// value, including the default "en" or, for example, "fr", → "en-GB".
		if (prefs.getString("lang", "en").equals("es")) {
			lang = "es-ES";
		}else if(prefs.getString("lang", "en").equals("pt")){
			lang = "pt-BR";
		}else {
			lang = "en-GB";
		}
		try {
			// Takes a SHA digest of each signing certificate of the package and logs it in Base64
			// under "KeyHash:"; a missing package or algorithm is ignored so the screen still
			// opens.
			PackageInfo info = getPackageManager().getPackageInfo("com.jalvalin", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}catch (PackageManager.NameNotFoundException e){

		}catch (NoSuchAlgorithmException e){

		}

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		edUser = (EditText) findViewById(R.id.userName);
		edPassword = (EditText) findViewById(R.id.userPassword);
		// This manager only delivers Facebook results when onActivityResult forwards them to it.
		callbackManager = CallbackManager.Factory.create();
		authButton = (LoginButton)findViewById(R.id.fbSignIn);
		// PERMISSIONS is a static field, so it is already set here even though it is declared
		// further down.
		authButton.setReadPermissions(PERMISSIONS);

		// Callback registration
		authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// A non-null result starts the Graph profile request, which leads on to
				// LoginWithFB.
				if (loginResult!=null)
					getUserInfo(loginResult.getAccessToken());
			}

			// A cancelled Facebook login leaves the user on this screen without any message.
			@Override
			public void onCancel() {

			}

			// Facebook errors are also dropped without a message.
			@Override
			public void onError(FacebookException exception) {

			}
		});

	}


	/**
	 * Replaces this screen with the sign-up screen instead of stacking it.
	 */
	public void signUpClick(View v) {
		startActivity(new Intent(this, Sign_Up.class));
		finish();
	}

	/**
	 * Starts a MobileServiceClient login with the "google" provider; a malformed site URL only
	 * prints a stack trace.
	 */
	public void googleLoginClick(View v){
		try {
			mClient = new MobileServiceClient(Constants.site("http://mobile-login.example"),this );
			mClient.login("google");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	public void privacyPolicyClick(View v) {
		startActivity(new Intent(this, PrivacyPolicy.class));
	}

	public void loginClick(View v) {
		// Marks the password path; the field is static, so its value is shared across instances of
		// this activity.
		lofinFacebook = 0;
		// Blank checks use trimmed text, but the task gets the raw text; for example, a password
		// of "  " shows incomplete_form and no request is sent.
		if (edUser.getText().toString().trim().length() == 0 || edPassword.getText().toString().trim().length() == 0) {
			alertMng.showMessageAlert(recR.getString(R.string.incomplete_form), true);
		} else {

			// Go to Login Task blocking UI
			if (!conDec.isConnectingToInternet()) {
				alertMng.showMessageAlert(recR.getString(R.string.no_connection), true);

			}else {
				// Ocultar el teclado
				imm.hideSoftInputFromWindow(edPassword.getWindowToken(), 0);
				new LoginTask(edUser.getText().toString(), edPassword.getText().toString()).execute();

			}

		}
	}

	public void forgetPassClick(View v) {
		// To forgot password page
		if (conDec.isConnectingToInternet()) {
			startActivity(new Intent(this, ForgetPassword.class));
		} else {
			alertMng.showNetAlert();
		}
	}

	/**
	 * LoginTask, logs in with the user name and password given to the constructor
	 */
	public class LoginTask extends AsyncTask<String, Void, String> {
		/**
		 * Shown from onPreExecute and always dismissed first in onPostExecute, whatever the result
		 * code.
		 */
		ProgressDialog pDialog;
		String edUserText;
		String edPasswordText;

		public LoginTask(String usr, String pwd) {
			edUserText=usr;
			edPasswordText=pwd;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Login.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays "-1" when postLogin throws, so a failed request is reported the same way as
			// wrong credentials.
			String ret = "-1";

			// Perform POST request LOGIN
			try {

				ret = GpsWsClient.postLogin(Login.this, edPasswordText, edUserText);

			} catch (Exception e) {

			}
			return ret;
		}

		// Callback on TaskResult
		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// Check if error
			if (result.equals("-1")) {
				// "-1" shows incorrect_form and "0" shows req_failed; in both cases the user stays
				// on this screen.
				alertMng.showMessageAlert(recR.getString(R.string.incorrect_form), true);
			} else if (result.equals("0")) {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			} else if (result.equals("2")) {


				// Uses this activity's two-argument showMessageAlert rather than alertMng because
				// its OK button opens Sign_Up_Two with the typed user name.
				showMessageAlert(recR.getString(R.string.fill_basic_info), false);
				// Marks a password login whose registration is incomplete.
				prefs.edit().putBoolean("loginthroughfb", false).putBoolean("has_completed_registration", false).commit();
				System.out.println("LOGIN FALSE 1");
			} else if (result.equals("5")) {
				// Only result "5" saves the user name and the trimmed password; that saved "pwd"
				// is what onResume and RegisterdUserLoginTask use to log in again later.
				String username = edUserText.trim();
				prefs.edit().putString("user_name", username).remove("has_completed_registration").commit();
				prefs.edit().putString("pwd", edPasswordText.trim()).commit();
				// Notification registration and the registration service are started before Home
				// is opened, and this screen is finished so Back does not return to it.
				NotificationsManager.handleNotifications(Login.this, NotificationSettings.SenderId, MyHandler.class);
				Intent i = new Intent(Login.this, RegistrationIntentService.class);
				startService(i);

				startActivity(new Intent(Login.this, Home.class));
				finish();
			} else {
				// Both branches here are empty, so any other result (for example "3") continues
				// the same way: notifications registered, Home opened, loginthroughfb cleared, and
				// no credentials saved.
				String username = prefs.getString("user_name", null);
				if (username == null || username.isEmpty()) {
				} else {
				}
				NotificationsManager.handleNotifications(Login.this, NotificationSettings.SenderId, MyHandler.class);
				Intent i = new Intent(Login.this, RegistrationIntentService.class);
				startService(i);
				startActivity(new Intent(Login.this, Home.class));
				prefs.edit().putBoolean("loginthroughfb", false).commit();
				System.out.println("LOGIN FALSE 2");

				finish();
			}
		}
	}

	/**
	 * Logs in again without user input, using the name from GpsWsClient.getNombreUsuario and the
	 * password saved by the "5" branch of LoginTask; onResume starts it when relogin is set and a
	 * password is stored.
	 */
	public class RegisterdUserLoginTask extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Login.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Perform POST request LOGIN
			String userName = GpsWsClient.getNombreUsuario(Login.this);
			String usrPwd = prefs.getString("pwd","");
			String result = GpsWsClient.postLogin(Login.this, usrPwd, userName);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// Only results "3" and "5" move on to Home; any other result just closes the progress
			// dialog and leaves the login form visible.
			if (result.equalsIgnoreCase("3") || result.equalsIgnoreCase("5")) {
				registerWithNotificationHubs();
				Intent homeIntent = new Intent(Login.this, Home.class);
				// Home receives fromSplash=true on this path only.
				homeIntent.putExtra("fromSplash",true);
				startActivity(homeIntent);
				finish();
			}
		}

		/**
		 * Same notification setup as the success branches of LoginTask, run on the activity
		 * context.
		 */
		protected void registerWithNotificationHubs()
		{
			NotificationsManager.handleNotifications(Login.this, NotificationSettings.SenderId, MyHandler.class);
			Intent intent = new Intent(Login.this, RegistrationIntentService.class);
			Login.this.startService(intent);
		}
	}

	/**
	 * No action is taken, so the Google button still launches the sign-in intent, and
	 * handleSignInResult reports the failure when the result comes back.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// An unresolvable error has occurred and Google APIs (including Sign-In) will not
		// be available.
	}

	/**
	 * The OK button always opens Sign_Up_Two with the trimmed typed user name as "u_name" and
	 * finishes this screen, so callers use it only for the "2" result.
	 */
	public void showMessageAlert(String message, boolean cancelable) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(cancelable);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(Login.this, Sign_Up_Two.class).putExtra("u_name", edUser.getText().toString().trim()));
				finish();
			}
		});
		alert.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean relogin = false;
		// A missing extras bundle leaves relogin false, and so does a bundle without the key.
		if(getIntent().getExtras()  != null) {
			relogin = getIntent().getExtras().getBoolean("relogin");
		}
		// Runs on every resume, not only the first, for as long as the launching intent carries
		// the flag.
		if(relogin) {
			// An empty stored password means the "5" branch never ran, so the social path is
			// tried; on a fresh activity user_info is still empty, LoginWithFB's get(0) throws
			// inside its try, and the task returns "empty", which its onPostExecute ignores.
			if(prefs.getString("pwd","").isEmpty()){
				if (user_info != null) {
					// user_info is never null here, because it is initialised on declaration and
					// both buildUserInfoDisplay methods return a list.
					lofinFacebook = 1;
					new LoginWithFB("").execute();
				}
			}else{
				new RegisterdUserLoginTask().execute();
			}
		}
	}

	/**
	 * Set to 1 by every social flow and to 0 by loginClick; being static, it outlives a single
	 * activity instance.
	 */
	static int lofinFacebook=0;


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}

	/*Authentication on google plus and fb*/
	public void onFbClick(View view) {
		authButton.performClick();
	}
	SignInButton signInButton;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Request code that onActivityResult matches to recognise the Google sign-in result.
	 */
	private static final int RC_SIGN_IN = 9001;

	/**
	 * Read permissions requested from Facebook when the LoginButton is used.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("user_location","user_birthday","user_relationships","email");

	public void onGoogleClick(View view) {
		signInButton.onClick(view);
	}

	/**
	 * Starts Google sign-in for a result; the reply comes back through onActivityResult with
	 * RC_SIGN_IN.
	 */
	private View.OnClickListener googleSignInClick = new View.OnClickListener(){

		public void onClick(View v) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
		}

	};


	/**
	 * Fetches the Facebook profile with a "me" request for id, link, name and email; the callback
	 * always launches LoginWithFB with an empty user name, because buildUserInfoDisplay never
	 * returns null, and the task uses whatever unCheck holds.
	 */
	private void getUserInfo(AccessToken accessToken) {

		GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							JSONObject object,
							GraphResponse response) {

						user_info = buildUserInfoDisplay(object);
						System.out.println("userinfo list:   "+user_info);
						if(user_info!=null){
							lofinFacebook=1;
							new LoginWithFB("").execute();

						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,link,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Google path of the same flow: builds user_info from the account and launches LoginWithGoogle
	 * with an empty user name and the current unCheck.
	 */
	private void getUserInfo(GoogleSignInAccount googleSignInAccount) {
		user_info = buildUserInfoDisplay(googleSignInAccount);
		System.out.println("userinfo list:   "+user_info);
		if(user_info!=null){
			lofinFacebook=1;
			new LoginWithGoogle("").execute();

		}
	}

	/**
	 * Builds the user info list from the Google account
	 */
	private ArrayList<HashMap<String,String>> buildUserInfoDisplay(GoogleSignInAccount user) {
		// Keys written: displayName → usrname, email → email ("" when empty), givenName →
		// user_name, id → user_id, link always "". An exception before list.add returns an empty
		// list; for example, a null given name throws at getGivenName().isEmpty(), and the caller
		// still receives an empty list.
		ArrayList<HashMap<String,String>>list = new ArrayList<HashMap<String,String>>();

		HashMap<String,String> hm= new HashMap<String,String>();
		try {
			if(!user.getDisplayName().isEmpty()){
				hm.put("usrname",user.getDisplayName());
			}
			if(user.getEmail().isEmpty()){
				hm.put("email","");
			}else{
				hm.put("email",user.getEmail());
			}
			if(!user.getGivenName().isEmpty()){
				hm.put("user_name",user.getGivenName());
			}
			hm.put("link","");
			if(!user.getId().isEmpty()){
				hm.put("user_id",user.getId());
			}
			// The stored language code ("en" by default) travels with the profile map.
			hm.put("lang", prefs.getString("lang", "en"));
			System.out.println(hm);
			list.add(hm);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			// anything else is ignored, the list is returned as it is
		}
		return list;
	}


	/**Builds the user info list from the Facebook graph response*/
	private ArrayList<HashMap<String,String>> buildUserInfoDisplay(JSONObject user) {
		// Maps name → usrname, email → email ("" when absent), user → user_name, link → link (""
		// when absent), id → user_id. The map is added last, so a JSONException or a null object
		// (a NullPointerException caught by the Throwable branch) returns an empty list.
		ArrayList<HashMap<String,String>>list = new ArrayList<HashMap<String,String>>();

		HashMap<String,String> hm= new HashMap<String,String>();
		try {
			if(user.has("name")){
				hm.put("usrname",user.getString("name"));
			}
			if(!user.has("email")){
				hm.put("email","");
			}else{
				hm.put("email",user.getString("email").toString());
			}
			if(user.has("user")){
				hm.put("user_name",user.getString("user"));
			}
			if(user.has("link")){
				hm.put("link",user.getString("link"));
			}else{
				hm.put("link","");
			}
			if(user.has("id")){
				hm.put("user_id",user.getString("id"));
			}
			hm.put("lang", prefs.getString("lang", "en"));
			System.out.println(hm);
			list.add(hm);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			// anything else (e.g. a missing response) is ignored, the list is returned as it is
		}
		return list;
	}

	/**
	 * Sends the Facebook profile to the server and reads the XML reply. Returns "-1", "-2" or "-3"
	 * from the User ID, "1" after a full parse, or "empty" on any exception; navigation for a
	 * completed login happens inside doInBackground, and onPostExecute turns the codes into
	 * unCheck changes and username prompts.
	 */
	private class LoginWithFB extends AsyncTask <String, String, String> {
		ProgressDialog dialog;
		/**
		 * Empty on the first pass; holds the name typed in a prompt on later passes.
		 */
		String usrname="";

		public LoginWithFB(String usrname) {
			this.usrname=usrname;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(Login.this);
			dialog.setTitle(getResources().getString(R.string.pdialog_title));
			dialog.setMessage(getResources().getString(R.string.pdialog_msg));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {


				HttpClient httpclient = new DefaultHttpClient();

				String url = "";


				// unCheck picks the username parameter: 0 sends an encoded "-1", 1 sends usrname
				// as typed (even if empty), and 2 sends usrname or falls back to the profile name.
				if (unCheck==0){
					url = Constants.URLPost+ "?email=" +Constants.encodeBase64(user_info.get(0).get("email"))+ "&name="
							+ Constants.encodeBase64(user_info.get(0).get("usrname")) + "&username=" + Constants.encodeBase64("-1")
							+ "&fbid=" + Constants.encodeBase64(user_info.get(0).get("user_id")) + "&fbaccesstoken=" + Constants.encodeBase64("-1")
							+ "&paramsfb=" +Constants.encodeBase64(user_info.get(0).get("link"))+ "&lang="
							+Constants.encodeBase64(lang)+ Constants.reqCode+"&function="
							+ Constants.encodeBase64("facebookLoginID") ;

					countCheck = 1;
				} else if(unCheck==1){
					url = Constants.URLPost+ "?email="
							+Constants.encodeBase64(user_info.get(0).get("email"))
							+ "&name=" +Constants.encodeBase64(user_info.get(0).get("usrname"))
							+ "&username="
							+Constants.encodeBase64(usrname)
							+ "&fbid="
							+Constants.encodeBase64(user_info.get(0).get("user_id"))
							+ "&fbaccesstoken="
							+Constants.encodeBase64("-1")
							+"&paramsfb="
							+Constants.encodeBase64(user_info.get(0).get("link"))
							+ "&lang="
							+Constants.encodeBase64(lang)
							+ Constants.reqCode
							+ "&function="
							+Constants.encodeBase64("facebookLoginID") ;

				}else if(unCheck==2){
					url = Constants.URLPost+ "?email="
							+Constants.encodeBase64(user_info.get(0).get("email"))
							+ "&name="
							+Constants.encodeBase64(user_info.get(0).get("usrname"));
					// Example: if the prompt comes back with "", the request uses the profile's
					// usrname as the username.
					if (!usrname.isEmpty()){
						url = url + "&username="
								+Constants.encodeBase64(usrname);
					}else{
						url = url + "&username="
								+Constants.encodeBase64(user_info.get(0).get("usrname"));
					}
					url = url + "&fbid="
							+Constants.encodeBase64(user_info.get(0).get("user_id"))
							+ "&fbaccesstoken=" +Constants.encodeBase64("-1")
							+ "&paramsfb="
							+Constants.encodeBase64(user_info.get(0).get("link"))
							+ "&lang="
							+Constants.encodeBase64(lang)
							+ Constants.reqCode
							+ "&function="
							+Constants.encodeBase64("facebookLoginID");
				}

				// All parameters travel in the query string; the POST has no body.
				System.out.println("url is:  "+url);
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				// The body is read as UTF-8 and then turned back into bytes with the platform
				// default charset for the parser.
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");


				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();


				// Each User element is checked in turn; a negative ID ends the task at once,
				// otherwise the ID and any session token are saved before hasCompletedRegistration
				// is read.
				NodeList nList = doc.getElementsByTagName("User");
				System.out.println("nodelist length:  "+nList.getLength());
				if(nList.getLength()!=0){
					for (int temp = 0; temp < nList.getLength(); temp++) {

						Node nNode = nList.item(temp);
						Element element = (Element) nNode;


						// A User element without an ID or hasCompletedRegistration child makes
						// item(0) null; the resulting exception is caught below and the task
						// returns "empty".
						if(element.getElementsByTagName("ID").item(0).hasChildNodes()){
							if(element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-1")){
								System.out.println("FIRST RESULT ie -1");
								return "-1";
							}
							if(element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-2")){
								System.out.println("SECOND RESULT ie -2");
								return "-2";
							}
							if(element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-3")){
								System.out.println("THIRD RESULT ie -3");
								return "-3";
							}
							// The saved _ID is later sent as the user parameter by validateCode.
							prefs.edit().putString("_ID", element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue()).commit();

							//SessionToken: si viene, agarrarlo y escribirlo en preferences
							if (element.getElementsByTagName("sessionToken").getLength() > 0) {
								String token = element.getElementsByTagName("sessionToken").item(0).getChildNodes().item(0).getNodeValue();
								GPSPreferences.setSessionToken(Login.this, token);
								// Called after the token is stored, so Constants can build its
								// token URL from the new value.
								Constants.setURLToken(Login.this);
							}
						}


						if(element.getElementsByTagName("hasCompletedRegistration").item(0).hasChildNodes()){
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							// Marks a Facebook login; LoginWithGoogle writes "0" here.
							prefs.edit().putString("fb_user_login", "1").commit();
							if (!usrname.isEmpty() ){
							prefs.edit().putString("user_name", usrname).remove("has_completed_registration").commit();
							} else {
								prefs.edit().putString("user_name", user_info.get(0).get("usrname")).remove("has_completed_registration").commit();
							}
							prefs.edit().putBoolean("loginthroughfb", true).commit();
							System.out.println("LOGIN TRUE");

							String regValue = element.getElementsByTagName("hasCompletedRegistration").item(0).getChildNodes().item(0).getNodeValue();
							// "1" or "3" opens Home; "0" or "2" opens Sign_Up_Two only when
							// unCheck is 1 or 2. On the first pass (unCheck 0) no screen opens and
							// the task returns "1", so onPostExecute asks the user to confirm a
							// username.
							if(regValue.equals("1")||regValue.equals("3")){
								startActivity(new Intent(Login.this, Home.class));
								finish();
							}
							if(regValue.equals("0")||regValue.equals("2")){
								if (unCheck==1) {
									startActivity(new Intent(Login.this, Sign_Up_Two.class));
									finish();
								}else if (unCheck==2) {
									startActivity(new Intent(Login.this, Sign_Up_Two.class));
									finish();
								}
							}

						}


					}
				}
				// Also returned when the reply has no User elements.
				return "1";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Matches none of the branches in onPostExecute, so nothing further is shown.
			return "empty";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			System.out.println("resultLogin is: "+result);
			// Once doInBackground has opened Home or Sign_Up_Two and finished this screen, no
			// follow-up dialog is shown.
			if (!Login.this.isFinishing()) {
				// Example: a first pass returning an ID and hasCompletedRegistration "0" saves _ID
				// and returns "1"; with unCheck 0 this sets it to 1 and opens reCallService;
				// confirming the name reruns the task, which then opens Sign_Up_Two. "-2" sets
				// unCheck to 2 and asks for another name.
				if (result.equals("-1")) {
					// unCheck is never set back to 0 in this class, so within one activity
					// instance only the first social attempt sends "-1" as the username.
					unCheck = 1;
					reCallService("Facebook");
				} else if (result.equals("-2")) {
					unCheck = 2;
					showAlert(getResources().getString(R.string.un_exist_alert),"Facebook");
				} else if (result.equals("-3")) {
					alertMng.showMessageAlert(getResources().getString(R.string.req_failed), true);
				}else if(result.equals("1") && unCheck==0){
					unCheck = 1;
					reCallService("Facebook");
				}
			}

		}
	}


	/**
	 * Mirrors LoginWithFB for Google: the request carries provider_user_id and the provider name
	 * with function providerLoginID in place of the Facebook id, token and link fields, and a
	 * completed login stores fb_user_login "0" and loginthroughfb false.
	 */
	private class LoginWithGoogle extends AsyncTask <String, String, String> {
		ProgressDialog dialog;
		String usrname="";

		public LoginWithGoogle(String usrname) {
			this.usrname=usrname;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(Login.this);
			dialog.setTitle(getResources().getString(R.string.pdialog_title));
			dialog.setMessage(getResources().getString(R.string.pdialog_msg));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();

				/*email / name / username/
				provider_user_id / lang / vcode / provider*/

				String url = "";


				// The same unCheck rules as LoginWithFB choose the username parameter.
				if (unCheck==0){
					url = Constants.URLPost+ "?email=" +Constants.encodeBase64(user_info.get(0).get("email"))+ "&name="
							+ Constants.encodeBase64(user_info.get(0).get("usrname")) + "&username=" + Constants.encodeBase64("-1")
							+ "&provider_user_id=" + Constants.encodeBase64(user_info.get(0).get("user_id"))
							+ "&lang=" +Constants.encodeBase64(lang) + Constants.reqCode
							+"&provider="+Constants.encodeBase64(PROVIDER_GOOGLE)
							+"&function="+ Constants.encodeBase64("providerLoginID");
					countCheck = 1;
				} else if(unCheck==1){
					url = Constants.URLPost+ "?email="
							+Constants.encodeBase64(user_info.get(0).get("email"))
							+ "&name=" +Constants.encodeBase64(user_info.get(0).get("usrname"))
							+ "&username="
							+Constants.encodeBase64(usrname)
							+ "&provider_user_id="
							+Constants.encodeBase64(user_info.get(0).get("user_id"))
							+ "&lang="
							+Constants.encodeBase64(lang)
							+ Constants.reqCode
							+ "&provider="
							+Constants.encodeBase64(PROVIDER_GOOGLE)
							+ "&function="
							+Constants.encodeBase64("providerLoginID") ;

				}else if(unCheck==2){
					url = Constants.URLPost+ "?email="
							+Constants.encodeBase64(user_info.get(0).get("email"))
							+ "&name="
							+Constants.encodeBase64(user_info.get(0).get("usrname"));
					if (!usrname.isEmpty()){
						url = url + "&username="
								+Constants.encodeBase64(usrname);
					}else{
						url = url + "&username="
								+Constants.encodeBase64(user_info.get(0).get("usrname"));
					}
					url = url + "&provider_user_id="
							+Constants.encodeBase64(user_info.get(0).get("user_id"))
							+ "&lang="
							+Constants.encodeBase64(lang)
							+ Constants.reqCode
							+"&provider="
							+Constants.encodeBase64(PROVIDER_GOOGLE)
							+ "&function="
							+Constants.encodeBase64("providerLoginID");
				}
				System.out.println("url is:  "+url);
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");


				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();


				NodeList nList = doc.getElementsByTagName("User");
				System.out.println("nodelist length:  "+nList.getLength());
				if(nList.getLength()!=0){
					for (int temp = 0; temp < nList.getLength(); temp++) {

						Node nNode = nList.item(temp);
						Element element = (Element) nNode;


						if(element.getElementsByTagName("ID").item(0).hasChildNodes()){
							if(element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-1")){
								System.out.println("FIRST RESULT ie -1");
								return "-1";
							}
							if(element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-2")){
								System.out.println("SECOND RESULT ie -2");
								return "-2";
							}
							if(element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-3")){
								System.out.println("THIRD RESULT ie -3");
								return "-3";
							}
							prefs.edit().putString("_ID", element.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue()).commit();

							//SessionToken: si viene, agarrarlo y escribirlo en preferences
							if (element.getElementsByTagName("sessionToken").getLength() > 0) {
								String token = element.getElementsByTagName("sessionToken").item(0).getChildNodes().item(0).getNodeValue();
								GPSPreferences.setSessionToken(Login.this, token);
								Constants.setURLToken(Login.this);
							}
						}


						if(element.getElementsByTagName("hasCompletedRegistration").item(0).hasChildNodes()){
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							// "0" tells a Google login apart from the "1" that LoginWithFB writes.
							prefs.edit().putString("fb_user_login", "0").commit();
							if (!usrname.isEmpty() ){
								prefs.edit().putString("user_name", usrname).remove("has_completed_registration").commit();
							} else {
								prefs.edit().putString("user_name", user_info.get(0).get("usrname")).remove("has_completed_registration").commit();
							}

							prefs.edit().putBoolean("loginthroughfb", false).commit();
							System.out.println("LOGIN TRUE");


							String regValue = element.getElementsByTagName("hasCompletedRegistration").item(0).getChildNodes().item(0).getNodeValue();
							if(regValue.equals("1")||regValue.equals("3")){


								startActivity(new Intent(Login.this, Home.class));
								finish();
							}
							if(regValue.equals("0")||regValue.equals("2")){
								if (unCheck==1) {
									startActivity(new Intent(Login.this, Sign_Up_Two.class));
									finish();
								}else if(unCheck==2){
									startActivity(new Intent(Login.this, Sign_Up_Two.class));
									finish();
								}
							}

						}


					}
				}
				return "1";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "empty";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			System.out.println("resultLogin is: "+result);
			// Result codes map to unCheck changes and prompts exactly as in LoginWithFB, with
			// "Google" as the provider.
			if (!Login.this.isFinishing()) {
				if (result.equals("-1")) {
					unCheck = 1;
					reCallService("Google");
				} else if (result.equals("-2")) {
					unCheck = 2;
					showAlert(getResources().getString(R.string.un_exist_alert),"Google");
				} else if (result.equals("-3")) {
					alertMng.showMessageAlert(getResources().getString(R.string.req_failed), true);
				}else if(result.equals("1") && unCheck==0){
					unCheck = 1;
					reCallService("Google");
				}
			}

		}
	}

	/**
	 * Posts a phone validation code together with the saved _ID and returns "1" if any
	 * Verification element has Result "1", otherwise "0", which also covers network and parse
	 * failures.
	 */
	public class validateCode extends AsyncTask<String, Void, String> {

		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Login.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true );
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... validationCode) {


			try {
				HttpClient httpclient = new DefaultHttpClient();

				// The function value is appended as a fixed, already encoded literal instead of
				// going through encodeBase64.
				String url = Constants.URLGet + "&validationcode=" + Constants.encodeBase64(validationCode[0])
						+ "&user=" + Constants.encodeBase64(prefs.getString("_ID", ""))
						+ Constants.reqCode
						+ "&function=dmFsaWRhdGVQaG9uZQ%3D%3D";
				HttpPost httppost = new HttpPost(url);
				// Execute http post
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");


				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();


				NodeList nList = doc.getElementsByTagName("Verification");
				System.out.println("ELEMENTS: " + nList.getLength());

				if (nList.getLength() != 0) {
					for (int i = 0; i < nList.getLength(); i++) {
						Node node = nList.item(i);
						Element fstElmnt = (Element) node;

						if (fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
							return "1";
						}

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			// Both outcomes go through the three-argument showMessageAlert, which acts on the
			// result code.
			pDialog.dismiss();
			if (result.equals("1")) {
				showMessageAlert(recR.getString(R.string.register_basic_ok), false, result);
			} else {
				showMessageAlert(recR.getString(R.string.req_failed), false, result);
			}

		}
	}


	/**
	 * OK always finishes this screen; only result "1" first stores the launching intent's "u_name"
	 * extra as user_name and opens Home.
	 */
	public void showMessageAlert(String message, boolean cancelable, final String result) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(cancelable);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (result.equals("1")) {
					prefs.edit().putString("user_name", getIntent().getStringExtra("u_name")).remove("has_completed_registration").commit();
					startActivity(new Intent(Login.this, Home.class));
				}

				finish();
			}
		});
		alert.show();
	}




	/**
	 * Builds the code-entry dialog; edText is assigned here, so both the OK button and the Enter
	 * key can read it and start validateCode when a connection exists, while Cancel opens Home
	 * without finishing this screen.
	 */
	protected void openValidateAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		final View v = inflater.inflate(R.layout.code_alert, null);
		builder.setView(v)
				.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (!conDec.isConnectingToInternet()) {
							alertMng.showNetAlert();
						} else {
							new validateCode().execute(edText.getText().toString().trim());
						}
					}
				})
				.setNegativeButton(recR.getString(R.string.cancelarvalidacion), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						startActivity(new Intent(Login.this, Home.class));

					}
				})
				.setTitle(recR.getString(R.string.app_name));
		// Must be assigned before the dialog is shown, because both listeners read the field and
		// not a local.
		edText=(EditText) v.findViewById(R.id.editText1);
		edText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (!conDec.isConnectingToInternet()) {
						alertMng.showNetAlert();
					} else {

						// Enter starts validation without closing the dialog, unlike the OK
						// button.
						doneClick=true;
						new validateCode().execute(edText.getText().toString().trim());
					}
					return true;
				}
				return false;
			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * Any unsuccessful Google result, a cancelled sign-in included, shows req_failed; success
	 * continues through getUserInfo to LoginWithGoogle.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		Log.d("JalvaLin", "handleSignInResult:" + result.isSuccess());
		if (result.isSuccess()) {
			GoogleSignInAccount acct = result.getSignInAccount();
			getUserInfo(acct);
		} else {
			alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
		}
	}

	/**
	 * Asks the user to confirm or edit the username, prefilled with the profile name. It reads
	 * user_info.get(0) before building the dialog, so it needs a filled list, which is the case
	 * after a task returned "-1" or "1".
	 */
	private void reCallService(final String Provider) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.un_alert, Provider));
		System.out.println("userinfo list:   " + user_info);
		System.out.println("userNAME   " + user_info.get(0).get("usrname"));
		final EditText input = new EditText(this);
		input.setText(user_info.get(0).get("usrname"));
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Both builders always put "email" when they add the map, so any non-empty list
				// passes this check.
				if (user_info != null && user_info.size() > 0) {
					if (user_info.get(0).containsKey("email")) {
						user_nm = input.getText().toString();
						// A Provider other than "Facebook" or "Google" matches no case and
						// relaunches nothing.
						switch (Provider) {
							case "Facebook":
								new LoginWithFB(user_nm).execute();
								break;
							case "Google":
								new LoginWithGoogle(user_nm).execute();
								break;
						}
					} else {
						alertMng.showMessageAlert(getResources().getString(R.string.req_failed), false);
					}
				}
				dialog.dismiss();
			}
		});

		// Cancelling keeps unCheck at its new value, so the next social login skips the first
		// pass.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}

	/**
	 * Social login stage shared by both providers: 0 first pass, 1 confirm a username, 2 the
	 * server rejected the name and another is needed.
	 */
	int unCheck = 0;
	/**
	 * Set when Enter is pressed in the validation dialog.
	 */
	boolean doneClick = false;

	/**
	 * Shown for "-2" with unCheck already 2; a non-empty name relaunches the provider's task, and
	 * an empty one only shows un_alert and closes this dialog without retrying.
	 */
	private void showAlert(String title, final String Provider) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		final EditText edTxt = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		edTxt.setLayoutParams(lp);
		edTxt.setBackgroundResource(R.drawable.white_bg_middle);
		alert.setView(edTxt);

		alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// No trimming is done, so a name of only spaces counts as filled in and is sent.
				if (edTxt.getText().toString().equals("")) {
					alertMng.showMessageAlert(getResources().getString(R.string.un_alert, Provider), true);
				} else {
					user_nm = edTxt.getText().toString();
					switch (Provider) {
						case "Facebook":
							new LoginWithFB(user_nm).execute();
							break;
						case "Google":
							new LoginWithGoogle(user_nm).execute();
							break;
					}
				}
				dialog.dismiss();

			}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
				dialog.dismiss();
			}
		});

		alert.show();
	}
}
