/*
 * Shows a screen where the user writes a text post and sends it to a server, either as a new post
 * or as an edit of an existing post passed in the intent. onCreate applies the saved language,
 * fills the text box from the "post" extra when editing, and loads the avatar. publishClick then
 * starts SocialPublish when post is null and socialEdit otherwise. Each task builds a query URL of
 * Base64-encoded values, POSTs it, reads a Result code from the XML reply, and on "1" finishes the
 * screen and sets Social_Net.postSuccess. accessValue is shared state: the option dialog sets it
 * on the UI thread and SocialPublish reads it in the background.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Social_Publish extends Activity {
	
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	EditText edSocial;
	Resources recR;
	/**
	 * Starts at "0", the same value as the public choice, so a post sent without opening the
	 * dialog goes out as public. Only SocialPublish sends it; socialEdit leaves access unchanged.
	 */
	String accessValue="0";
	InputMethodManager imm ;
	CharSequence[] array ;
	/**
	 * A non-null map means edit mode. It is set only from the "post" extra in onCreate and
	 * supplies "title" and "PostID".
	 */
	HashMap<String, String> post;
	TextView tvAccess;
	SharedPreferences prefs ;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "GPS" preferences supply "lang", "u_thumb" and "_ID" for this screen.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);

		// The locale is applied before setContentView so the layout's strings resolve in the saved
		// language, which defaults to "en".
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		// set preference language as default
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.social_publish);
		
		// Passing zero for both animations turns off the transition into this activity.
		overridePendingTransition(0, 0);
		
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);
		
		recR = getResources();
		if(getIntent().getStringExtra("heading")!=null){
			TextView tvHeading = (TextView)findViewById(R.id.tvHeading);
			tvHeading.setText(getIntent().getStringExtra("heading"));
		}
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		edSocial = (EditText)findViewById(R.id.socialText);
		
		// In edit mode the old title is prefilled and statusLay is hidden, so an edited post
		// cannot switch to the photo or video screens.
		if(getIntent().hasExtra("post")){
			try {
				post = (HashMap<String, String>)getIntent().getSerializableExtra("post");
				edSocial.setText(post.get("title"));
				
				findViewById(R.id.statusLay).setVisibility(View.GONE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		tvAccess = (TextView)findViewById(R.id.tvAccess);
		
		// The order must match the positions handled in showOptionList: 0 friends gives "30", 1
		// private gives "40", 2 public gives "0".
		array = new CharSequence[] {recR.getString(R.string.friends), recR.getString(R.string.privacy_private),recR.getString(R.string.privacy_public)};
		
		// Check if Internet present
		if (conDec.isConnectingToInternet()){
			
			// The avatar is loaded only when online and a thumbnail address is stored; otherwise
			// the layout's default image stays.
			if(!prefs.getString("u_thumb","").equals("")){
				ImageView iv = (ImageView)findViewById(R.id.ivDp);
				new ImageLoader(this).DisplayImage(prefs.getString("u_thumb",""), iv);
			}
		}
		
	}

	public void backClick (View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
	
	public void publishClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PublishClick");
		// The keyboard is hidden first so it does not cover the progress dialog or an alert.
		imm.hideSoftInputFromWindow(edSocial.getWindowToken(),0);
		// Empty text does nothing and shows no message.
		if(edSocial.getText().length()>0){
			// Check if Internet present
			if (conDec.isConnectingToInternet()){
				
				if(post==null){
					new SocialPublish(edSocial.getText().toString()).execute();
				}
				else{
					new socialEdit(edSocial.getText().toString()).execute();
				}
				
			}else{
				alertMng.showNetAlert();
			}
		}
	}
	
	public void statusClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "StatusClick");
		// A tag of "2" opens the photo screen and any other tag opens the video screen. Both
		// forward heading and U_ID and finish this one, so back does not return here.
		if(v.getTag().toString().equals("2")){
			startActivity(new Intent(this, Social_Photo.class).putExtra("heading", getIntent().getStringExtra("heading"))
					.putExtra("U_ID", getIntent().getStringExtra("U_ID")));
			finish();
		}
		else{
			startActivity(new Intent(this, Social_Video.class).putExtra("heading", getIntent().getStringExtra("heading"))
					.putExtra("U_ID", getIntent().getStringExtra("U_ID")));
			finish();
		}
	}
	
	public void accessClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "AccessClick");
		showOptionList(array, tvAccess);
	}
	
	/**
	 * tv receives the chosen label, but the icon is always set on tvAccess, so the two should be
	 * the same view.
	 */
	public void showOptionList(final CharSequence[] array, final TextView tv) {    
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);

		builder.setItems(array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				tv.setText(array[pos]);
				if(pos==0){
					tvAccess.setCompoundDrawablesWithIntrinsicBounds( recR.getDrawable(R.drawable.frnds_icon_h), null, null, null);
					accessValue="30";
				}
				else if(pos==1){
					tvAccess.setCompoundDrawablesWithIntrinsicBounds( recR.getDrawable(R.drawable.lock_icon_h), null, null, null);
					accessValue="40";
				}
				else{
					tvAccess.setCompoundDrawablesWithIntrinsicBounds( recR.getDrawable(R.drawable.web_icon_h), null, null, null);
					accessValue="0";
				}
				dialog.cancel();
			}
		})
		.setNegativeButton(recR.getString(R.string.cancel),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create().show();

	}
	
	public class SocialPublish extends AsyncTask<String, Void, String>{

		/**
		 * Holds the text taken at click time and hides the activity's EditText of the same name
		 * inside this task.
		 */
		String edSocial;
		ProgressDialog pDialog ;
		
		public SocialPublish(String edSocial){
			this.edSocial = edSocial;
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable by the user; onPostExecute dismisses it whatever
			// the result.
			pDialog = ProgressDialog.show(Social_Publish.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... urls) {

			String response="";
			try {
				// defaultHttpClient
				HttpClient httpclient = new DefaultHttpClient();
				
				// Every value, including the user and target IDs, is Base64-encoded into the query
				// string, so the POST body is empty. The target ID comes from the U_ID extra, and
				// langCode and reqCode are appended as given.
				String strURL = Constants.URLGet+"&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))+"&targetUserID="
								+ Constants.encodeBase64(getIntent().getStringExtra("U_ID"))+"&text="
								+ Constants.encodeBase64(edSocial.trim()) +"&access="
								+ Constants.encodeBase64(accessValue) +Constants.langCode
								+Constants.reqCode +"&function=cG9zdFRleHRTTg%3D%3D";
	
				HttpPost httppost = new HttpPost(strURL);
	
				HttpResponse response1 = httpclient.execute(httppost);
				String resData=EntityUtils.toString(response1.getEntity(),"UTF-8");
				
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// keep entity references unexpanded in the server response
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				InputStream stream=new ByteArrayInputStream(resData.getBytes()); 
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Result is the text of the first Result element under the first PostedText. A
				// reply with no PostedText gives "2", and any exception (network, parse or a
				// missing node) gives "0".
				NodeList nodeList = doc.getElementsByTagName("PostedText");
				if(nodeList.getLength()!=0){
					Node node = nodeList.item(0); 
					Element fstElmnt = (Element) node;
					
					response = fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
				}
				else{
					response="2";
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				response="0";
			} 

			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// For example, "1" closes the screen and sets the static flag on Social_Net, "0" shows
			// req_failed, and "2" or any other code shows publish_fail.
			if(result.equals("1")){
				finish();
				Social_Net.postSuccess=1;
			}
			else if(result.equals("0")){
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
			else{
				alertMng.showMessageAlert(recR.getString(R.string.publish_fail), true);
			}
		}
		
	}
	
	/**
	 * Mirrors SocialPublish but updates the post named by post's "PostID" instead of creating one.
	 */
	public class socialEdit extends AsyncTask<String, Void, String>{

		String edSocial;
		ProgressDialog pDialog ;
		
		public socialEdit(String edSocial){
			this.edSocial = edSocial;
		}
		
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Social_Publish.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... urls) {

			String response="";
			try {
				
				// defaultHttpClient
				HttpClient httpclient = new DefaultHttpClient();
				
				// Unlike the publish request it sends the text as "texto", adds postID, omits
				// access and langCode, and encodes the function name at run time.
				String strURL = Constants.URLGet+"&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))+"&texto="
						+ Constants.encodeBase64(edSocial.trim())+"&postID="
						+ Constants.encodeBase64(post.get("PostID"))
						+Constants.reqCode +"&function="+Constants.encodeBase64("editarPostPropioTexto");
	
				HttpPost httppost = new HttpPost(strURL);
	
				HttpResponse response1 = httpclient.execute(httppost);
				String resData=EntityUtils.toString(response1.getEntity(),"UTF-8");
				
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// keep entity references unexpanded in the server response
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				InputStream stream=new ByteArrayInputStream(resData.getBytes()); 
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// The reply is wrapped in an element named after the function; if none is present
				// the result is "2".
				NodeList nodeList = doc.getElementsByTagName("editarPostPropioTexto");
				if(nodeList.getLength()!=0){
					Node node = nodeList.item(0); 
					Element fstElmnt = (Element) node;
					
					response = fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
				}
				else{
					response="2";
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				response="0";
			} 

			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// Every result other than "1", including "2", shows the same req_failed message.
			if(result.equals("1")){
				finish();
				Social_Net.postSuccess=1;
			}
			else{
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

}
