/*
 * Shows a cover picture passed in as Base64 under the "coverPic" extra, lets the user scroll it
 * into place, and uploads what the scroll view shows. saveClick snapshots the ScrollView as a
 * JPEG, Base64-encodes it into base64Str and starts updatePik. updatePik posts the image with the
 * user id and session token and reads the XML reply. A RESULT of "1" dismisses the progress dialog
 * and opens My_Profile; any other outcome shows a request-failed alert and keeps the screen open.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetCoverPic extends Activity{
	
	ScrollView svCover;
	ImageView ivCover;
	ProgressDialog pDialog;
	SharedPreferences prefs;
	Resources recR;
	Alert_Dialog_Manager alertMng;
	public Bitmap bmp;
	/**
	 * Set by saveClick just before the upload starts; doInBackground reads it, so the task needs a
	 * save click to run first.
	 */
	String base64Str;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(
				config,
				getBaseContext().getResources().getDisplayMetrics()); 
		
		setContentView(R.layout.set_cover_pic);
		
		String base64ImgVal = getIntent().getStringExtra("coverPic");
		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		
		svCover = (ScrollView) findViewById(R.id.svCover);
		ivCover = (ImageView) findViewById(R.id.ivCover);
		
		// The extra must be Base64 image data; decodeByteArray returns null for bytes it cannot
		// decode as an image, which leaves ivCover empty.
		byte[] data = Base64.decode(base64ImgVal, Base64.DEFAULT);
		bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		ivCover.setImageBitmap(bmp);
	}
	
	public void saveClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SaveClick");
		
		// The drawing cache is a bitmap of the scroll view as drawn at its own size, so the upload
		// holds the part of the picture the user scrolled into view.
		svCover.buildDrawingCache(true);
		Bitmap bmpCover = svCover.getDrawingCache(true);
		
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting, keeping the most detail at the cost of the
		// largest Base64 string.
		bmpCover.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b=baos.toByteArray();
		base64Str = Base64.encodeToString(b, Base64.DEFAULT);
		
		new updatePik().execute();
	}
	
	@Override
	public void onBackPressed() {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		exitAct();
	}
	
	public class updatePik extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(SetCoverPic.this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// Starts at "0", so an exception, a reply with no Result element, or a RESULT other
			// than "1" all report failure.
			String s = "0";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url = Constants.URLPost;

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("picture", base64Str));
				// Every field except picture is either passed through Constants.encodeBase64 or
				// sent as a fixed string already in encoded form; picture is already Base64 from
				// saveClick.
				nameValuePairs.add(new BasicNameValuePair("extension", Constants.encodeBase64("jpg"))); 
				nameValuePairs.add(new BasicNameValuePair("userid", Constants.encodeBase64(prefs.getString("_ID", "")))); 
				nameValuePairs.add(new BasicNameValuePair("code", "ZmxrZWohUjg0MzNANDQ=")); 
				nameValuePairs.add(new BasicNameValuePair("function", "Y2hhbmdlQ292ZXJQaWM="));
				nameValuePairs.add(new BasicNameValuePair("miToken", Constants.encodeBase64(GPSPreferences.getSessionTokenString(SetCoverPic.this)))); 
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println("RES: "+resData);

				// The reply is read as XML whose first Result element holds a RESULT child; for
				// example, <Result><RESULT>1</RESULT></Result> gives "1".
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);

				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Result");
				if(nodeList.getLength() != 0){


					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;


					// If RESULT is missing or empty, item(0) returns null and the call after it
					// throws; the catch then leaves s at "0".
					String _ID = fstElmnt.getElementsByTagName("RESULT").item(0).getChildNodes().item(0).getNodeValue();
					if(_ID.equals("1")){
						
						s = "1";
					}


				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The final else repeats this failure handling, so every result except "1" ends in the
			// same alert.
			if(result.equals("0")){
				pDialog.dismiss();
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
			else if(result.equals("1")){
				pDialog.dismiss();
				exitAct();
			}
			else{
				pDialog.dismiss();
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
		
	}

	/**
	 * Starts a new My_Profile rather than returning to an earlier one, then finishes; the back
	 * button takes this path too, so leaving without saving also opens the profile.
	 */
	public void exitAct() {
		startActivity(new Intent(this,My_Profile.class));
		finish();
	}
	

}
