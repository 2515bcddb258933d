/*
 * Logs the user in with Facebook, reads their name and email from the Graph API, and sends them to
 * the app's server. The server's XML reply decides what happens next. Login goes through the
 * button's callback, which needs onActivityResult to forward results to callbackManager. The
 * button callback and the info button both call getUserInfo, which fills user_info through
 * buildUserInfoDisplay and then starts LoginWithFB. That task posts the data, stores the returned
 * ID in the "GPS" preferences, and opens either Home or Sign_Up_Two. For a server code of "-1" or
 * "-2", onPostExecute sets unCheck and starts the task again through reCallService or showAlert,
 * with a different username value each time.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

public class MainFragment1 extends Fragment {

	LoginButton authButton;
	RelativeLayout listLay;
	Alert_Dialog_Manager alertMng;
	Button infoBtn;
	TextView facebookText;
	/**
	 * Login results reach the callback registered on authButton only because onActivityResult
	 * forwards them here.
	 */
	CallbackManager callbackManager;
	/**
	 * Carried across recreation by onSaveInstanceState and restored in onCreateView from the same
	 * Bundle key.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * These go to setReadPermissions, so the login button asks for them as read permissions.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("user_location", "user_birthday", "user_relationships", "email");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Holds at most one map, built from the Graph reply; the request task and both retry dialogs
	 * read entry 0.
	 */
	ArrayList<HashMap<String, String>> user_info = new ArrayList<>();
	SharedPreferences prefs;
	/**
	 * Name the user types into the showAlert dialog; it is sent as the username only when unCheck
	 * is 2.
	 */
	String user_nm;
	/**
	 * Chooses the username parameter in LoginWithFB: 0 sends "-1", 1 sends the Graph "username",
	 * and 2 sends user_nm. It starts at 0, and onPostExecute changes it from the server's reply
	 * code.
	 */
	int unCheck = 0;
	private String requestId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The stored "lang" (default "en") is applied to the resources before the layout is
		// inflated, so the view's strings load in that language.
		prefs = getActivity().getSharedPreferences("GPS", Context.MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
        Configuration config = new Configuration();
        config.locale = langLocal;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        alertMng = new Alert_Dialog_Manager(getActivity());
        
        View view = inflater.inflate(R.layout.facebook_login, container, false);
        
        // Callback registration    
        callbackManager = CallbackManager.Factory.create();
        authButton = (LoginButton) view.findViewById(R.id.authButton);
        authButton.setReadPermissions(PERMISSIONS);
        
        infoBtn = (Button) view.findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the same profile fetch with the token already held, so a user who is logged
				// in can continue without pressing the login button again.
				getUserInfo(AccessToken.getCurrentAccessToken());
			}
		});
        
        if (savedInstanceState != null) {
        	pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
        
        // Only success does anything; a cancelled or failed login shows the user no message.
        authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            	if (loginResult != null) {
                	getUserInfo(loginResult.getAccessToken());
                }
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException exception) {
            }
        });
        
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this call the FacebookCallback registered on authButton would never be invoked.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}
	
	/**
	 * The Graph "me" request runs asynchronously, and onCompleted gets the reply later on its
	 * callback. buildUserInfoDisplay always puts an "email" key, using "" when absent, whenever it
	 * adds a map, so a non-empty list always passes the containsKey check, even with an empty
	 * email.
	 */
	private void getUserInfo(AccessToken accessToken){
		GraphRequest request = GraphRequest.newMeRequest( accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
	       public void onCompleted(JSONObject object, GraphResponse response) {
				user_info = buildUserInfoDisplay(object);
				System.out.println("userinfo list:   "+user_info);
				// An empty list means the response object was null or a JSON read failed. In that
				// case a failure alert is shown.
				if(user_info!=null && !user_info.isEmpty()){
					if(user_info.get(0).containsKey("email")){
						new LoginWithFB().execute();
					}else{
						
						alertMng.showMessageAlert(getResources().getString(R.string.req_failed),false);
					}
					
				}else{
					alertMng.showMessageAlert(getResources().getString(R.string.req_failed),false);
				}
	       }
		});
		Bundle parameters = new Bundle();
		// Only name and email are requested, so the "username" entry appears only if the reply
		// carries that field anyway.
		parameters.putString("fields", "name,email");
		request.setParameters(parameters);
		request.executeAsync();
		
	}
	
	/**
	 * Builds a single map: "usrname" from name, "email" from email or "", "user_name" from
	 * username when present, and "lang" from preferences. A JSONException leaves the list empty. A
	 * null user throws before anything is added, and the outer Throwable catch swallows it, so the
	 * list is empty too.
	 */
	private ArrayList<HashMap<String, String>> buildUserInfoDisplay(JSONObject user) {
		ArrayList<HashMap<String, String>> infoList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hm = new HashMap<String, String>();
		try {
			try {

				if(user.has("name")){
					hm.put("usrname", user.getString("name"));
				}

				if(user.has("email")){
					hm.put("email", user.getString("email").toString());
				}else{
					hm.put("email", "");
				}

				if(user.has("username")){
					hm.put("user_name", user.getString("username"));
				}
				hm.put("lang", prefs.getString("lang", "en"));
				infoList.add(hm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		catch (Throwable t) {
		}
		return infoList;
	}
	
	/**
	 * Shows a progress dialog, posts the user's data to the server, parses the XML reply and
	 * returns a code string for onPostExecute. The codes are "-1", "-2" or "-3" from the server,
	 * "empty" on any exception, or "1" otherwise.
	 */
	private class LoginWithFB extends AsyncTask<String, String, String>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getResources().getString(R.string.pdialog_title));
			dialog.setMessage(getResources().getString(R.string.pdialog_msg));
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
                String url = "";
                // The three URLs differ only in the username parameter. For example, the first
                // attempt has unCheck 0 and sends "-1" passed through Constants.encodeBase64.
                if(unCheck == 0){
                	url = Constants.URLGet+
                			"&email="+Constants.encodeBase64(user_info.get(0).get("email"))+
                			"&usrname="+Constants.encodeBase64(user_info.get(0).get("usrname"))+
                			"&username="+Constants.encodeBase64("-1")+
                			Constants.reqCode
                			+"&function=ZmFjZWJvb2tMb2dpbg%3D%3D";
                }else if(unCheck == 1){
                	url = Constants.URLGet+
                			"&email="+Constants.encodeBase64(user_info.get(0).get("email"))+
                			"&usrname="+Constants.encodeBase64(user_info.get(0).get("usrname"))+
                			"&username="+Constants.encodeBase64(user_info.get(0).get("user_name"))+
                			Constants.reqCode
                			+"&function=ZmFjZWJvb2tMb2dpbg%3D%3D";
                }else if(unCheck == 2){
                	url = Constants.URLGet+
                			"&email="+Constants.encodeBase64(user_info.get(0).get("email"))+
                			"&usrname="+Constants.encodeBase64(user_info.get(0).get("usrname"))+
                			"&username="+Constants.encodeBase64(user_nm)+
                			Constants.reqCode
                			+"&function=ZmFjZWJvb2tMb2dpbg%3D%3D";
                }
                
                
				System.out.println("url is:  "+url);
                
                // All data travels in the URL query, and the POST is sent with no body.
                HttpPost httppost = new HttpPost(url);
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");

                System.out.println("----------------        "+resData);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The reply text is parsed as an XML document, and each "User" element in it is
                // examined in order.
                InputStream stream = new ByteArrayInputStream(resData.getBytes());
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
	            
                NodeList nodeList = doc.getElementsByTagName("User");
                System.out.println("nodelist length:  "+nodeList.getLength());
                if(nodeList.getLength()!=0){
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        Element frstElmnt = (Element) node;
                        // An ID of "-1", "-2" or "-3" ends the task at once with that code. Any
                        // other ID is saved as "_ID" in preferences before the registration check.
                        if(frstElmnt.getElementsByTagName("ID").item(0).hasChildNodes()){
                        	if(frstElmnt.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-1")){
                        		return "-1";
                        	}else if(frstElmnt.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-2")){
                        		return "-2";
                        	}else if(frstElmnt.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue().equals("-3")){
                        		return "-3";
                        	}else{
                        		prefs.edit().putString("_ID", frstElmnt.getElementsByTagName("ID").item(0).getChildNodes().item(0).getNodeValue()).commit();
                        	}
                        }
                        
                        // Only when hasCompletedRegistration has text is the login recorded in
                        // preferences. A value of "1" then opens Home and "0" opens Sign_Up_Two,
                        // each finishing the host activity; any other value opens nothing.
                        if(frstElmnt.getElementsByTagName("hasCompletedRegistration").item(0).hasChildNodes()){
                        	if(dialog.isShowing()){dialog.dismiss();}
                        	
                        	prefs.edit().putString("fb_user_login", "1").commit();
                        	prefs.edit().putBoolean("loginthroughfb", true).commit();
                        	
                        	System.out.println("LOGIN TRUE");
                        	if(frstElmnt.getElementsByTagName("hasCompletedRegistration").item(0).getChildNodes().item(0).getNodeValue().equals("1")){
                        		startActivity(new Intent(getActivity(), Home.class));
            	                getActivity().finish();
            	                
                            }else if(frstElmnt.getElementsByTagName("hasCompletedRegistration").item(0).getChildNodes().item(0).getNodeValue().equals("0")){
                            	startActivity(new Intent(getActivity(), Sign_Up_Two.class));
            	                getActivity().finish();
                            }
                        }
                        
                    }
                    
                }
                
				// "1" means no retry is needed, and onPostExecute does nothing further for it.
				return "1";
			}catch(Exception e){
            	e.printStackTrace();
                try {
					// A network, parse or missing-element failure ends up here. onPostExecute shows
					// a failure alert for "empty".
					return "empty";
				} catch (Exception e1) {
					e1.printStackTrace();
				}
            } 
			return "1";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			System.out.println("result is: "+result);
			// "-1" confirms and then retries with the Graph username, or asks the user to type a
			// name when there is none. "-2" asks the user to type a name. "-3" shows a failure alert.
			if(result.equals("-1")){
				// unCheck is set before the retry dialog opens, so the next task builds its URL
				// with the matching username. For example, "-1" with a Graph username present sets
				// 1, and reCallService's OK button then sends that username.
				if(user_info.get(0).containsKey("user_name")){
					unCheck = 1;
					reCallService();
				}else{
					unCheck = 2;
					showAlert(getResources().getString(R.string.un_alert, "Facebook"));
				}
			}else if(result.equals("-2")){
				unCheck = 2;
				showAlert(getResources().getString(R.string.un_exist_alert));
			}else if(result.equals("-3")){
				alertMng.showMessageAlert(getResources().getString(R.string.req_failed),true);
			}else if(result.equals("empty")){
				alertMng.showMessageAlert(getResources().getString(R.string.req_failed),false);
			}else if(result.equals("1")){
				
			}
		}
	}
	
	/**
	 * Shows the Graph username with an OK button. Pressing OK starts a new LoginWithFB, which now
	 * sends that username because unCheck is already 1.
	 */
	private void reCallService(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getResources().getString(R.string.un_alert)+"\n"+user_info.get(0).get("user_name"));

        alert.setNeutralButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(user_info!=null){
					if(user_info.get(0).containsKey("email")){
						new LoginWithFB().execute();
					}else{
						alertMng.showMessageAlert(getResources().getString(R.string.req_failed),false);
					}
					
				}
            	dialog.dismiss();
            }
        });
        alert.show();
	}
	
	/**
	 * Asks the user to type a username. Empty input shows a message and sends nothing. Otherwise
	 * the text goes into user_nm and a new LoginWithFB starts, using it because onPostExecute
	 * already set unCheck to 2.
	 */
	private void showAlert(String title){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title);

        final EditText edTxt = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        edTxt.setLayoutParams(lp);
        edTxt.setBackgroundResource(R.drawable.white_bg_middle);
        alert.setView(edTxt); 

        alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(edTxt.getText().toString().equals("")){
                    alertMng.showMessageAlert(getResources().getString(R.string.un_alert), true);
            	}else{
            		user_nm = edTxt.getText().toString();
                	new LoginWithFB().execute();
                	
            	}
            	dialog.dismiss();
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Canceled.
              dialog.dismiss();
           }
        });
        alert.show();
        
    }
	
}
