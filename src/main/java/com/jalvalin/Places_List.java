/*
 * Shows a list of places fetched from a server for the country, city and category carried in the
 * activity's intent. onCreate applies the saved language, binds the list view to an adapter over
 * the shared aList field, and starts the getUser task when a connection exists. The task posts the
 * request, parses the XML reply into one map per Place element, then on the UI thread copies the
 * results into aList and refreshes the adapter. When search2 is 1 on resume, the static c, s and
 * cat values are written into the intent and the search runs again. A local broadcast receiver,
 * registered between onResume and onPause, keeps the message badge current.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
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

public class Places_List extends Activity{
	
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;	
	
	GoogleMap gMap;
	
	ProgressDialog pDialog;
	
	ListView lViewSearch;
	ListAdapter lAdapter;
	
	SharedPreferences prefs;	
		
	Resources recR;
	
	/**
	 * Backing list shared with lAdapter; it is only changed in place (clear then addAll), so the
	 * adapter keeps seeing the same object and needs only notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>(); 
	
	/**
	 * Static so other code can set them before this activity resumes; they are read only in
	 * onResume when search2 is 1.
	 */
	static String c, s, cat;
	
	/**
	 * Set back to 0 in onResume before the search starts, so a queued search runs once per flag
	 * set.
	 */
	static int search2 = 0; //0 - do nothing
	
	float zoom = 15;
	
	Location placeLoc;
	
	@Override
	protected void onPause(){		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
		// The static filter values reach doInBackground only through this intent, because the task
		// reads c, s and cat from getIntent() and not from the fields.
		if(search2 == 1){
			search2 = 0;
			
			getIntent().putExtra("c", c);
			getIntent().putExtra("s", s);
			getIntent().putExtra("cat", cat);					
			
			// Without a connection the task is not started and the previous list stays on screen.
			if(conDec.isConnectingToInternet()){
				new getUser().execute();
			}else{
				alertMng.showNetAlert();
			}
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		prefs = getSharedPreferences("GPS", Context.MODE_PRIVATE);
		
		// The language saved under "lang" (default "en") is applied to the default locale and the
		// base resources before setContentView, so the inflated layout and later getString calls
		// use it.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;		
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.places_list);

		// Assigned here, before onResume registers the receiver that writes to it.
		tvBadge = (TextView)findViewById(R.id.badgeText);
		
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);
		recR = getResources();		
		
		lViewSearch = (ListView)findViewById(R.id.lViewSearch);		
		// The adapter is given aList itself rather than a copy of its contents.
		lAdapter = new ListAdapter(Places_List.this, aList, 4);
		lViewSearch.setAdapter(lAdapter);
		if(conDec.isConnectingToInternet()){
			new getUser().execute();
		}else{
			alertMng.showNetAlert();
		}
		
		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);
		
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// View sizes are known only after layout, so the listener copies the measured width and
		// height of the messages icon onto layout_pic, and setting the params triggers a new
		// layout pass.
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
			if (layout_pic != null){
			    ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 
			    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
			        @Override
			        public void onGlobalLayout() {
			        	profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			            LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();
			            layoutParamsView.width = messagesIcon.getWidth();
			            layoutParamsView.height = messagesIcon.getHeight();
			            layout_pic.setLayoutParams(layoutParamsView); //causes layout update
			        }
			    });
			}
		}
		
		
		// The thumbnail download runs only when a u_thumb value has been saved.
		if(!prefs.getString("u_thumb", "").equals("")){			
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
		
	}

	/**
	 * The #.# pattern keeps at most one fractional digit and English symbols force a dot
	 * separator, so Double.valueOf can parse the result in any locale; for example 3.46 formats to
	 * "3.5" and returns "3.5", while 4.0 formats to "4" and returns "4.0".
	 */
	String roundTwoDecimals(double d){
		 DecimalFormatSymbols dbSymbol = new DecimalFormatSymbols(Locale.ENGLISH);
		 DecimalFormat twoDForm = new DecimalFormat("#.#", dbSymbol);
		 return ""+Double.valueOf(twoDForm.format(d));
		}
	
	/**
	 * Returns null on success, "empty" when the reply has no Place elements, and "0" when any
	 * exception is thrown; parsed rows go into aListNew on the background thread and are copied
	 * into aList only in onPostExecute.
	 */
	public class getUser extends AsyncTask<String, Void, String> {
		// read in the background, shown on the UI thread
		ArrayList<HashMap<String, String>> aListNew = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			// The indeterminate dialog is dismissed in onPostExecute when the task finishes.
			pDialog = ProgressDialog.show(Places_List.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);			
			
			// The camera moves to placeLoc at the zoom field's level, and the camera-change
			// listener is cleared.
			if(gMap != null){
				CameraPosition cp = new CameraPosition.Builder()
				.target(new LatLng(placeLoc.getLatitude(), placeLoc.getLongitude()))
				.zoom(zoom).build();
	
				gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
				gMap.setOnCameraChangeListener(null);				
				System.out.println("LATITUDE  "+placeLoc.getLatitude()+"   LONGITUDE   "+placeLoc.getLongitude());
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			String er = null;
			try{
				HttpClient httpclient = new DefaultHttpClient();
				
				// These locals shadow the static fields; a missing extra is sent as an empty
				// string, and every other value is Base64-encoded before being put in the query.
				String c = "", s = "", cat = "";
				if(getIntent().getStringExtra("c") != null)
					c = Constants.encodeBase64(getIntent().getStringExtra("c"));
				if(getIntent().getStringExtra("s") != null)
					s = Constants.encodeBase64(getIntent().getStringExtra("s"));
				if(getIntent().getStringExtra("cat") != null)
					cat = Constants.encodeBase64(getIntent().getStringExtra("cat"));
				
				// The user coordinates come from Places.lat and Places.lng and are encoded the
				// same way as the filters.
				String URLGet = Constants.URLGet + "&country="+c+"&city="+s+"&category="+cat+"&latitudeuser="+Constants.encodeBase64(""+Places.lat)+"&longitudeuser="+Constants.encodeBase64(""+Places.lng)+Constants.langCode + Constants.reqCode +
							"&function=Z2V0UGxhY2VzQnlGaWx0ZXI%3D";
				System.out.println("PLACE LIST URLGet " + URLGet);
				HttpPost httppost = new HttpPost(URLGet);
				
				HttpResponse response = httpclient.execute(httppost);
				String jRes = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println("PLACE LIST URLGet " + jRes);
				
				//P A R S E - X M L      
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not expand entity references from the server response
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// getBytes uses the platform default charset to turn the UTF-8 decoded reply back
				// into bytes for the parser.
				InputStream inputStream = new ByteArrayInputStream(jRes.getBytes());
				Document doc = db.parse(inputStream);
				doc.getDocumentElement().normalize();				
				
				NodeList nList2 = doc.getElementsByTagName("Place");
				System.out.println("ELEMENTS: " + nList2.getLength());	
				if(nList2.getLength() != 0){
					for (int cH = 0; cH < nList2.getLength(); cH++) {
							
						Node nNode = nList2.item(cH);
						Element fstElmnt = (Element) nNode;
						
						HashMap<String, String> hMap= new HashMap<String, String>();
						
						// id, title, image and type are read without checks, so a Place missing
						// any of them throws, and the outer catch turns that into "0" for the
						// whole request.
						hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("image", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
						
						
							
						// Empty optional fields get defaults: address becomes "", rating becomes
						// "0.0" and distance becomes ""; rating and distance values pass through
						// roundTwoDecimals.
						if(fstElmnt.getElementsByTagName("address").item(0).hasChildNodes()){
							hMap.put("address", Constants.convertHTML(fstElmnt.getElementsByTagName("address").item(0).getChildNodes().item(0).getNodeValue()).trim());
						}else{
							hMap.put("address", "");
						}
						
						if(fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes()){
							hMap.put("rating", roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("rating").item(0).getChildNodes().item(0).getNodeValue())));
						}else{
							hMap.put("rating", "0.0");	
						}
						if(fstElmnt.getElementsByTagName("distance").item(0).hasChildNodes()){
							hMap.put("distance", roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("distance").item(0).getChildNodes().item(0).getNodeValue())));
						}else{
							hMap.put("distance", "");	
						}
						
						hMap.put("type", fstElmnt.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue());
						// The description has its own try, so a missing or unreadable description
						// gives "" instead of failing the whole list.
						try{
							hMap.put("description", Constants.convertHTML(fstElmnt.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue()).trim());
						}catch(Exception e){
							hMap.put("description", "");
						}
						
						aListNew.add(hMap);
					}//for
				}else er = "empty";
			}catch(Exception e){
				e.printStackTrace();
				// Rows parsed before the exception stay in aListNew and are still copied into
				// aList in onPostExecute.
				er = "0";	
			}
			return er;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (pDialog.isShowing())
			    pDialog.dismiss();			
			// An empty or failed reply leaves the old rows in place; only a non-empty result
			// replaces them.
			if (aListNew.size() > 0) {
				aList.clear();
				aList.addAll(aListNew);
			}
			
			// Only success refreshes the list; the two error codes each show a message alert
			// instead.
			if(result == null){
				setAdapter();			
			}else if(result.equals("0")){
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}else if(result.equals("empty")){
				alertMng.showMessageAlert(recR.getString(R.string.places_not_found), true);				
			}			
		}
	}
	
	
	private void setAdapter(){
		// onPostExecute has already dismissed the dialog, so the isShowing check keeps this from
		// dismissing it twice.
		if(pDialog.isShowing())
			pDialog.dismiss();
		
       // runOnUiThread runs the refresh at once when called from the UI thread, as it is from
       // onPostExecute.
       runOnUiThread(new Runnable() {
           public void run(){
               lAdapter.notifyDataSetChanged();
           }
       });		
	}	
	
	public void filterClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FilterClick");
		// The jList and jCat extras are passed on unchanged to the filter screen.
		startActivity(new Intent(this, Places_Search_II.class).putExtra("jList", getIntent().getStringExtra("jList")).putExtra("jCat", getIntent().getStringExtra("jCat")));
	}
	
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
	
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// CLEAR_TOP reuses an existing Home instance and finishes the activities above it.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	public void mapClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MapClick");
		startActivity(new Intent(this, Mapa.class));
		finish();
	}	
	
	public void profileClick(View v){
		// The "screen" extra is passed to the profile unless it is absent or equals "social_net".
		if(getIntent().getStringExtra("screen") != null && !getIntent().getStringExtra("screen").equals("social_net"))
			startActivity(new Intent(this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		else startActivity(new Intent(this, My_Profile.class));
		finish();
	}
	public void userClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "UserClick");
		startActivity(new Intent(this, Users.class));
		finish();
	}
	public void searchClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchClick");
		startActivity(new Intent(this, Search.class));
	}	
	public void messagesClick(View v){		
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		startActivity(new Intent(this, Messages.class));
		finish();
	}
	
	TextView tvBadge;
	/**
	 * Listens for "my-event"; a msgCount of "0" hides the badge, and any other value is shown as
	 * its text.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String message = intent.getStringExtra("msgCount");
			if(!message.equals("0")){
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}
			else tvBadge.setVisibility(View.GONE);			
		}
	};


}
