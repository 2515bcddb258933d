/*
 * Lets the user submit a video link as a social post, or change the link of an existing post
 * passed in the "post" extra. A tap on publish hides the keyboard, checks connectivity, then runs
 * CheckUrl off the UI thread. CheckUrl accepts only hosts containing vimeo.com, youtube.com or
 * youtu.be, and needs an HTTP 200 from the link as routed through Constants.site. On success it
 * starts SocialPublish for a new post, or SocialEdit when post is set; both read a Result value
 * from the server's XML reply and, on "1", set Social_Net.postSuccess and finish. The progress
 * dialog in pDialog is shared: CheckUrl opens it and SocialPublish closes it.
 */
package com.jalvalin;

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
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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

public class Social_Video extends Activity {
	
	EditText edSocial;
	/**
	 * Access code sent with a new post. It starts at "0", the same value the public option sets,
	 * and only the option list in showOptionList changes it.
	 */
	String accessValue = "0";
	SharedPreferences prefs;
	InputMethodManager imm;
	Resources recR;
	/**
	 * Labels for the access picker; their order (friends, private, public) must match the position
	 * checks in showOptionList.
	 */
	CharSequence []array;
	/**
	 * Non-null only when the screen is opened with a "post" extra; it switches publishing from
	 * SocialPublish to SocialEdit.
	 */
	HashMap<String, String> post;
	TextView tvAccess;
	Alert_Dialog_Manager alertMng;
	/**
	 * Opened by CheckUrl and dismissed either by CheckUrl or by SocialPublish, depending on the
	 * result.
	 */
	ProgressDialog pDialog;
	ConnectionDetector conDec;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// Applies the saved "lang" code (default "en") to the base context before setContentView,
		// so the layout is inflated with that locale's strings.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
        Configuration config = new Configuration();
        config.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config,
        getBaseContext().getResources().getDisplayMetrics());
        
		setContentView(R.layout.social_publish_video);
		overridePendingTransition(0, 0);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);
		
		edSocial = (EditText)findViewById(R.id.socialText);

		// Editing mode prefills the text with the post title and hides the status row, so the user
		// cannot switch to the text or photo screens. Any failure here is only logged, and the
		// screen keeps whatever state it had reached.
		if(getIntent().hasExtra("post")){
			try{
				post = (HashMap<String, String>)getIntent().getSerializableExtra("post");
				edSocial.setText(post.get("title"));
				findViewById(R.id.statusLay).setVisibility(View.GONE);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		recR = getResources();
		
		if(getIntent().getStringExtra("heading")!=null){
			TextView tvHeading = (TextView)findViewById(R.id.tvHeading);
			tvHeading.setText(getIntent().getStringExtra("heading"));
		}

		tvAccess = (TextView)findViewById(R.id.tvAccess);

		// Built after recR is assigned because the labels come from resources.
		array = new CharSequence[] {
				recR.getString(R.string.friends), 
				recR.getString(R.string.privacy_private), 
				recR.getString(R.string.privacy_public) };
		
	}
	
	/**
	 * Ends the screen with RESULT_OK even though nothing was posted.
	 */
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this,"BackClick");
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * The view's tag picks the target: "1" opens Social_Publish and "2" opens Social_Photo, each
	 * with the same heading and U_ID extras, and this screen then finishes. Any other tag does
	 * nothing.
	 */
	public void statusClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this,"StatusClick");
		if(v.getTag().toString().equals("1")){
			startActivity(new Intent(this, Social_Publish.class).
					putExtra("heading", getIntent().getStringExtra("heading")).
					putExtra("U_ID", getIntent().getStringExtra("U_ID")));
			setResult(RESULT_OK);
			finish();
		}else if(v.getTag().toString().equals("2")){
			startActivity(new Intent(this, Social_Photo.class).
					putExtra("heading", getIntent().getStringExtra("heading")).
					putExtra("U_ID", getIntent().getStringExtra("U_ID")));
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public void accessClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this,"AccessClick");
    	showOptionList(array, tvAccess);
    }
	
	/**
	 * Shows the labels as a pick list. Choosing one writes its label into tv, then sets the icon
	 * and accessValue on tvAccess by position: 0 gives "30", 1 gives "40", anything else gives
	 * "0". Cancel leaves both unchanged.
	 */
	public void showOptionList(final CharSequence[] array, final TextView tv){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setItems(array, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int pos) {

    	    	tv.setText(array[pos]);
    	    	if(pos==0){
    	    		tvAccess.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.frnds_icon_h), null, null, null);
    	    		accessValue = "30";
    	    	}else if(pos==1){
    	    		tvAccess.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.lock_icon_h), null, null, null);
    	    		accessValue = "40";
    	    	}else{
    	    		tvAccess.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.web_icon_h), null, null, null);
    	    		accessValue = "0";
    	    	}
    	    	dialog.cancel();
    	    }
    	}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    	
    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();
    	
    }
	
	/**
	 * Empty text shows the video URL alert without any network check; otherwise CheckUrl checks
	 * the trimmed text, but only when a connection is reported.
	 */
	public void publishClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this,"PublishClick");
		imm.hideSoftInputFromWindow(edSocial.getWindowToken(), 0);
		if(edSocial.getText().length()>0){
			if(conDec.isConnectingToInternet())
				new CheckUrl().execute(edSocial.getText().toString().trim());
				
			else
				alertMng.showNetAlert();
		}else
			alertMng.showMessageAlert(getResources().getString(R.string.video_url_alert), true);
	}
	
	public static String getDomainName(String url) throws URISyntaxException{
	    URI uri = new URI(url);
	    String domain = uri.getHost();
	    System.out.println("******   "+domain);
	    return domain.startsWith("www.") ? domain.substring(4) : domain;
	}
	
	/**
	 * Checks the link in the background and returns a code string: "1" means reachable (HTTP 200),
	 * "0" another response or an unexpected error, "2" a malformed URL, "3" an I/O failure, and
	 * "4" a host that is not a supported video site.
	 */
	private class CheckUrl extends AsyncTask<String, String, String>
	{
		/**
		 * Set in doInBackground and read in onPostExecute to pass the normalised link to the
		 * publish or edit task; it stays null when the check fails before the URL is built.
		 */
		URL url = null;
		
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Social_Video.this, recR.getString(R.string.pdialog_title), 
                    recR.getString(R.string.pdialog_msg), true);
            
            super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String urlString = params[0];
			try{
				String domain_name;

				if(urlString.matches(Constants.imagesURLStart) || urlString.contains("https://")){
					 domain_name = getDomainName(urlString);
				}else{
					 domain_name = getDomainName("http://" + urlString);
				}

			    System.out.println("domain usrname:  "+domain_name);
				
			    // This is a substring match on the host, so "m.youtube.com" passes as well as
			    // "youtube.com".
			    if (domain_name.contains("vimeo.com") ||
			    		domain_name.contains("youtube.com") ||
			    		domain_name.contains("youtu.be")) {

			    }else{
			    	return "4";//Invalid URL
			    }	
			    
			    
			    //check live URL
				try{
					if(urlString.matches(Constants.imagesURLStart) || urlString.contains("https://")){
						url = new URL(urlString);
					}else
						url = new URL("http://" + urlString);
						
					// The check goes through Constants.site (the server replacement, when one is set).
					HttpURLConnection urlConnection  = (HttpURLConnection) new URL(Constants.site(url.toString())).openConnection();
					int responseCode;
					// disconnect runs in finally, so the connection is released even when reading
					// the response code throws; that IOException then reaches the catch below and
					// yields "3".
					try {
						responseCode = urlConnection.getResponseCode();
					} finally {
						urlConnection.disconnect();
					}
					if(responseCode==HttpURLConnection.HTTP_OK){
						return "1";
					} else {
						return "0";//doesn't exist
					}
				}catch(MalformedURLException ex){
					ex.printStackTrace();
					return "2";
				}catch (IOException e) {
					e.printStackTrace();
					return "3";
				}

			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return "0";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			System.out.println("result is:  "+result);
			// On success for a new post the progress dialog stays up and SocialPublish dismisses
			// it when it finishes. Every other result closes it and shows the same validation alert.
			if(result.equals("1")){
				// SocialEdit shows a dialog of its own, so this one is closed before that task
				// starts.
				if(post==null)
					new SocialPublish(edSocial.getText().toString()).execute(url.toString());
				else {
					if(pDialog.isShowing())
						pDialog.dismiss();
					new SocialEdit().execute(url.toString());
				}
			}else if(result.equals("2") || result.equals("3") || result.equals("4")){//not valid URL
				if(pDialog.isShowing())
					pDialog.dismiss();
				alertMng.showMessageAlert(getResources().getString(R.string.urlValidationAlert), true);
			}else{
				if(pDialog.isShowing())
					pDialog.dismiss();
				alertMng.showMessageAlert(getResources().getString(R.string.urlValidationAlert), true);
			}
		}
	}
	
	/**
	 * Posts the video as a new social entry. urls[0] is the checked link; the text, access code,
	 * both user IDs and the link are each passed through Constants.encodeBase64 into the query
	 * string of the POST.
	 */
	public class SocialPublish extends AsyncTask<String, Void, String>{
		
		String socialText;
		
		public SocialPublish(String socialTxt) {
			socialText = socialTxt;
		}
		
	    @Override
		protected String doInBackground(String... urls) {
	    	String nodeValue;
	    	try {
	    		HttpClient httpclient = new DefaultHttpClient();
	  
				// The user ID comes from prefs "_ID" (empty when unset) and the target from the
				// "U_ID" extra. accessValue is read when the task runs, so the last choice made in
				// the access list is the one sent.
				String url = 	Constants.URLGet + 
						"&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) +
						"&targetUserID=" + Constants.encodeBase64(getIntent().getStringExtra("U_ID"))+
						"&text=" + Constants.encodeBase64(socialText.trim()) +
						"&access=" + Constants.encodeBase64(accessValue) +
						"&videoURL=" + Constants.encodeBase64(urls[0]) +
						Constants.langCode + Constants.reqCode + 
						"&function=cG9zdFZpZGVvU04%3D";

				System.out.println(url);
				
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
		
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				
				
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    InputStream stream = new ByteArrayInputStream(resData.getBytes());
			    
			    // The reply is parsed as XML, and the text of the first Result inside the first
			    // PostedVideo element becomes the result. No PostedVideo element gives "2"; any
			    // exception, including a missing or empty Result, gives "0".
			    Document doc = db.parse(stream);
			
			    doc.getDocumentElement().normalize();
	
			    NodeList nodeList = doc.getElementsByTagName("PostedVideo");
	
			    if(nodeList.getLength()!=0){
		            Node node = nodeList.item(0);
		            
		            Element fstElmnt = (Element) node;
		            
		            NodeList Result = fstElmnt.getElementsByTagName("Result");
		            
		            Element rs = (Element) Result.item(0);
		            
		            NodeList rsString = rs.getChildNodes();
		            
		            nodeValue = rsString.item(0).getNodeValue();
			    }else
		        	nodeValue = "2";
			    
			}catch(Exception ex){
				ex.printStackTrace();
				nodeValue =  "0";
			}
			
			return nodeValue;
	    }
		
		@Override
		protected void onPostExecute(String result) {

			// Always closes the shared dialog that CheckUrl opened. On "1" the activity finishes
			// with RESULT_OK and Social_Net.postSuccess is set to 1; "0" shows the request-failed
			// alert, and any other value shows the publish-failed alert.
			pDialog.dismiss();
			
	    	if(result.equals("1")){
	    		setResult(RESULT_OK);
				finish();
				Social_Net.postSuccess = 1;
	    	}else if(result.equals("0")){
	    		alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
	    	}else
	    		alertMng.showMessageAlert(recR.getString(R.string.publish_fail), true);
		}
	}
	
	/**
	 * Updates an existing post. It sends the checked link together with post's "PostID" and the
	 * user ID, then reads the Result inside the first editarPostPropioVideo element, with the same
	 * "2" and "0" fallbacks as SocialPublish.
	 */
	public class SocialEdit extends AsyncTask<String, Void, String>{
		
		/**
		 * Hides the activity's pDialog inside this task, so onPreExecute and onPostExecute open
		 * and close a dialog of their own.
		 */
		ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
            pDialog = ProgressDialog.show(Social_Video.this, recR.getString(R.string.pdialog_title), 
                    recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}
		
	    @Override
		protected String doInBackground(String... urls) {
	    	String nodeValue;
	    	try {
	    		HttpClient httpclient = new DefaultHttpClient();

	    		String url = Constants.URLGet + 
						"&userID="+Constants.encodeBase64(prefs.getString("_ID", "")) +
						"&texto="+ Constants.encodeBase64(urls[0]) +
						"&postID="+ Constants.encodeBase64(post.get("PostID")) + 
						Constants.reqCode +
						"&function="+ Constants.encodeBase64("editarPostPropioVideo");

				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
		
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    InputStream stream = new ByteArrayInputStream(resData.getBytes());
			    
			    Document doc = db.parse(stream);
			
			    doc.getDocumentElement().normalize();
	
			    NodeList nodeList = doc.getElementsByTagName("editarPostPropioVideo");
	
			    if(nodeList.getLength()!=0){

		            Node node = nodeList.item(0);
		            
		            Element fstElmnt = (Element) node;
		            
		            NodeList Result = fstElmnt.getElementsByTagName("Result");
		            
		            Element rs = (Element) Result.item(0);
		            
		            NodeList rsString = rs.getChildNodes();
		            
		            nodeValue = rsString.item(0).getNodeValue();
			    }else
		        	nodeValue = "2";

			}catch(Exception ex){
				ex.printStackTrace();
				nodeValue =  "0";
			}
			return nodeValue;
	    }
		
		@Override
		protected void onPostExecute(String result) {
			
			// Only "1" counts as success and finishes with RESULT_OK; every other code, including
			// "2", shows the request-failed alert.
			pDialog.dismiss();
			
	    	if(result.equals("1")){
	    		setResult(RESULT_OK);
				finish();
				Social_Net.postSuccess = 1;
	    	}else
	    		alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
		}
	}
	
}
