/*
 * Shows the user's latest messages in a list and keeps it current by polling a server about once a
 * minute while the screen is in front. onCreate applies the saved language, picks one of two
 * layouts from the "screen" extra and starts the first getMessages task. Each task posts a request
 * and parses the XML reply into rows off the UI thread; onPostExecute then copies those rows into
 * aList, the list the adapter reads, and schedules the next poll through handler. onPause cancels
 * the task and the pending poll, onResume restarts fetching, and onDestroy clears both along with
 * the progress dialog. The public methods are click handlers that open other screens, several of
 * them finishing this one.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Messages extends android.app.Activity{	
	SharedPreferences prefs;
	ConnectionDetector conDec;
	int firstTime = 0;
	TextView noMsg, tvBadge, tvMap;
	ImageButton ibMap;	
	ProgressDialog pDialog;
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	ListView lViewUsers;
	ListAdapter lAdapter;
	Resources recR;
	Alert_Dialog_Manager alertMng;	
	ImageButton ib1, ib2, ib3, ib4, ib5;
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there; message 0 is the
	 * poll tick. It starts a fresh getMessages only when online and replaces the getMessage field,
	 * so later cancel calls reach the newest task. When offline, no task runs and nothing
	 * reschedules the poll.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(conDec.isConnectingToInternet()){
				getMessage = new getMessages();
				getMessage.execute();
			}
		}
	};
	private AsyncTask<String, Void, String> getMessage;
	/**
	 * Updates the notification and friend badges from local "my-event" broadcasts: a count of "0"
	 * hides its badge, and any other value is shown as text. tvBadge is only assigned in the
	 * messages_social branch of onCreate, which is also the only case in which this receiver is
	 * registered. Both extras must be present, since a missing one gives null and the equals call
	 * throws.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String noti = intent.getStringExtra("notiCount");
			if(!noti.equals("0")){
				tvBadge.setVisibility(View.VISIBLE); 
				tvBadge.setText(noti);
			}
			else{
				tvBadge.setVisibility(View.GONE);
			}
			String frd = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView)findViewById(R.id.badgeTextNotiFrd);
			if(!frd.equals("0")){
				badgeTextNotiFrd.setVisibility(View.VISIBLE); 
				badgeTextNotiFrd.setText(frd);
			}
			else{
				badgeTextNotiFrd.setVisibility(View.GONE);
			}	
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The language code saved under "lang" (default "en") is applied to the default Locale and
		// to the resources before setContentView and before recR is read, so the layout and every
		// getString call here load in that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
        Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
        Configuration config2 = new Configuration();
        config2.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		recR = getResources();
		// A "screen" extra selects the messages_social layout and restyles the map button as a
		// link back to that section. Its icon, label and tag are set per value, while "social_net"
		// sets only the tag. The tags match the cases in socialClick; an unrecognised value leaves
		// the tag unset.
		if(getIntent().getStringExtra("screen") != null){
			setContentView(R.layout.messages_social);
			tvBadge = (TextView)findViewById(R.id.badgeTextNoti);
			ibMap = (ImageButton)findViewById(R.id.mapIcon);
			tvMap = (TextView)findViewById(R.id.mapText);
			if(getIntent().getStringExtra("screen").equals("news")){
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				ibMap.setTag("news");
			}
			else if(getIntent().getStringExtra("screen").equals("articles")){
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			}
			else if(getIntent().getStringExtra("screen").equals("settings")){
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");
			}
			else if(getIntent().getStringExtra("screen").equals("social_net")){
				ibMap.setTag("social");
			}
			else if(getIntent().getStringExtra("screen").equals("event")){
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");
			}
		}
		else{
			setContentView(R.layout.messages);
		}
		noMsg = (TextView)findViewById(R.id.noMsg);
		alertMng = new Alert_Dialog_Manager(Messages.this);
		conDec = new ConnectionDetector(this);
		lViewUsers = (ListView)findViewById(R.id.lViewUser);
		// The adapter keeps this aList instance, so refreshes must change that list's contents
		// rather than assign a new list.
		lAdapter = new ListAdapter(Messages.this, aList, 5);
		
		lViewUsers.setAdapter(lAdapter);
		// firstTime is 0 here so the first task shows the progress dialog; without a connection
		// only the network alert appears and no polling starts.
		if(conDec.isConnectingToInternet()){
			firstTime = 0;
			getMessage = new getMessages();
			getMessage.execute();
		}			
		else{
			alertMng.showNetAlert();
		}		
		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets, once layout has run, layout_pic is resized to the measured width and height
		// of the messages icon. The listener asks profilePic's observer to remove it on its first
		// call, and the cast needs layout_pic's parent to be a LinearLayout.
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
			if(layout_pic!=null){
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams)layout_pic.getLayoutParams();
						layoutParamsView.width = messagesIcon.getWidth();
			            layoutParamsView.height = messagesIcon.getHeight();
			            layout_pic.setLayoutParams(layoutParamsView);
					} 
				});
				
			}
		}
		// The profile thumbnail is fetched only when a u_thumb value is stored.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));		
		}	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Registration uses the same "screen" extra test as the unregister call in onPause, so the
		// two stay paired; keep the conditions identical.
		if(getIntent().getStringExtra("screen") != null)
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("my-event"));
		// onPause stopped the fetch and the poll: back on top, fetch again
		if(getMessage!=null && getMessage.isCancelled())
			handler.sendEmptyMessage(0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running fetch and any queued poll, and dismisses the dialog so it is not
		// left attached to the destroyed activity's window.
		if(getMessage!=null)
			getMessage.cancel(true);
		if(handler!=null)
			handler.removeMessages(0);
		if(pDialog!=null && pDialog.isShowing())
			pDialog.dismiss();
	}
	@Override
    protected void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        if(getIntent().getStringExtra("screen") != null)
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Stopping the task and removing message 0 halts polling while the screen is hidden; the
        // cancelled state is what onResume checks to restart it.
        if(getMessage!=null)
			getMessage.cancel(true);
        handler.removeMessages(0);
    }
	/**
	 * Dismisses the first-load dialog before refreshing the list.
	 */
	private void setAdapter(){
		// notifyDataSetChanged must run on the UI thread; when this is called from onPostExecute,
		// pDialog already exists because the first task created it.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(pDialog.isShowing())
					pDialog.dismiss();
				lAdapter.notifyDataSetChanged();
			}			
		});
	}
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		// CLEAR_TOP brings an existing Home instance forward by finishing the activities above it;
		// unlike several handlers here, this one does not call finish itself.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	public void mapClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MapButtonClick");
		startActivity(new Intent(this, Mapa.class));
		finish();
	}
	public void searchClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick");
		startActivity(new Intent(this, Search.class));
	}
	public void placesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PlacesButtonClick");
		startActivity(new Intent(this, Places.class));
		finish();
	}
	public void userSearchClick(View v){
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick");
		// The tag set in onCreate picks the section to open; a null tag does nothing, while a tag
		// that matches no case still finishes this screen.
		if(v.getTag() != null){
			if(v.getTag().toString().equals("news")){
				startActivity(new Intent(this, News.class));		
			}
			else if(v.getTag().toString().equals("articles")){
				startActivity(new Intent(this, Articles.class));		
			}
			else if(v.getTag().toString().equals("settings")){
				startActivity(new Intent(this, My_Account.class));		
			}
			
			else if(v.getTag().toString().equals("social")){
				startActivity(new Intent(this, Social_Net.class));
			}
			else if(v.getTag().toString().equals("event")){
				startActivity(new Intent(this, Events.class));		
			}
			finish();
		}
	}
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick");
		// The incoming "screen" extra is passed on, except when it is absent or "social_net", in
		// which case the next screen opens without one.
		if(getIntent().getStringExtra("screen") != null){
			if(!getIntent().getStringExtra("screen").equals("social_net")){
				startActivity(new Intent(this, My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
			}
			else{
				startActivity(new Intent(this, My_Profile.class));
			}
		}
		else{
			startActivity(new Intent(this, My_Profile.class));
		}		
		finish();
	}
	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsButtonClick");
		// Same forwarding rule for the "screen" extra as profileClick.
		if(getIntent().getStringExtra("screen") != null){
			if(!getIntent().getStringExtra("screen").equals("social_net")){
				startActivity(new Intent(this, Friends.class).putExtra("screen", getIntent().getStringExtra("screen")));
			}
			else{
				startActivity(new Intent(this, Friends.class));
			}
		}
		else{
			startActivity(new Intent(this, Friends.class));
		}		
		finish();
	}
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsButtonClick");
		// Same forwarding rule for the "screen" extra as profileClick.
		if(getIntent().getStringExtra("screen") != null){
			if(!getIntent().getStringExtra("screen").equals("social_net")){
				startActivity(new Intent(this, Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
			}
			else{
				startActivity(new Intent(this, Notifications.class));
			}
		}
		else{
			startActivity(new Intent(this, Notifications.class));
		}		
		finish();
	}
	public void composeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ComposeButtonClick");
		// Like searchClick, this opens on top without finishing, leaving the message list on the
		// back stack.
		startActivity(new Intent(this, Compose_Message.class));
	}
	/**
	 * Each poll runs a new instance, so rows always starts empty. Results are null on success,
	 * "empty" when the reply has no Message elements, "0" on any exception, and "cancel" if the
	 * task was already cancelled.
	 */
	public class getMessages extends AsyncTask<String, Void, String>{
		// the rows read, put in the shown list on the UI thread
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			// firstTime switches to 1 on the first run, so only the initial load shows a progress
			// dialog; later polls refresh silently.
			if(firstTime == 0){
				firstTime = 1;	
				pDialog = ProgressDialog.show(Messages.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			}			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try{				
				// getMessage is the outer field, which points at this task because it is assigned
				// before execute. A cancelled task's result goes to onCancelled rather than
				// onPostExecute, so "cancel" never reaches the code below.
				if(getMessage.isCancelled()){
					handler.removeMessages(0);
					return "cancel";
				}
				else{
					HttpClient httpclient = new DefaultHttpClient();
					// The request URL joins Constants.URLGet, the stored "_ID" passed through
					// Constants.encodeBase64, Constants.langCode, Constants.reqCode and a fixed
					// encoded function parameter. All values travel in the query string of a POST
					// that has no body.
					String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.langCode + Constants.reqCode + "&function=Z2V0TGF0ZXN0TWVzc2FnZXNUb0Zyb21Vc2VyRW1vamk%3D";
					HttpPost httppost = new HttpPost(url);
					HttpResponse response = httpclient.execute(httppost);
	                //Get response string
	                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
	                //Parse xml
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						// Refuse DTDs so no external entities are resolved
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch(ParserConfigurationException e) {
						// Feature not supported by this parser
					}
					DocumentBuilder db = dbf.newDocumentBuilder();				
					InputStream stream = new ByteArrayInputStream(resData.getBytes());
					Document doc = db.parse(stream);
					// normalize merges adjacent text nodes, so each field's first child below
					// holds its whole text value.
					doc.getDocumentElement().normalize();					
					NodeList nodeList = doc.getElementsByTagName("Message");
					System.out.println("ELEMENTS: " +nodeList.getLength());	
					// Zero Message elements is reported as "empty", which hides the list but still
					// schedules the next poll.
					if(nodeList.getLength() != 0){
						HashMap<String, String> hMap;
						for(int i=0; i<nodeList.getLength(); i++){	
							Node node = nodeList.item(i);
							Element fstElmnt = (Element)node;
							hMap = new HashMap<String, String>();
							// parentMsgID, userIDFrom, posted_on, user_thumb and, for other
							// senders, is_read are read without checking for text. If one is
							// missing or empty, the chain throws and the catch below returns "0",
							// dropping the whole fetch and not just that message.
							hMap.put("parentMsgID", fstElmnt.getElementsByTagName("parentMsgID").item(0).getChildNodes().item(0).getNodeValue());
							hMap.put("userIDFrom", fstElmnt.getElementsByTagName("userIDFrom").item(0).getChildNodes().item(0).getNodeValue());
							// An empty userFromName falls back to the name stored under "u_name".
							if(fstElmnt.getElementsByTagName("userFromName").item(0).hasChildNodes()){
								hMap.put("userFromName", fstElmnt.getElementsByTagName("userFromName").item(0).getChildNodes().item(0).getNodeValue());
							}
							else{
								hMap.put("userFromName", prefs.getString("u_name", ""));
							}
							hMap.put("posted_on", fstElmnt.getElementsByTagName("posted_on").item(0).getChildNodes().item(0).getNodeValue());
							// subject is stored only when it has text, so a row's map may have no
							// "subject" key at all, while body always gets an entry.
							if(fstElmnt.getElementsByTagName("subject").item(0).hasChildNodes()){
								hMap.put("subject", fstElmnt.getElementsByTagName("subject").item(0).getChildNodes().item(0).getNodeValue());
							}
							if(fstElmnt.getElementsByTagName("body").item(0).hasChildNodes()){
								try {
					                // The body arrives as Base64 and is decoded to UTF-8 text; a
					                // decode failure is logged and leaves an empty body instead of
					                // failing the fetch.
					                byte[] data = Base64.decode(fstElmnt.getElementsByTagName("body").item(0).getChildNodes().item(0).getNodeValue(), Base64.DEFAULT);
					                String text = new String(data, "UTF-8");
					                hMap.put("body", text);
					            } catch(Exception e) {
					                Log.d(Messages.class.toString(), getString(R.string.log_error_base64));
					                hMap.put("body", "");
					            }
							}
							else{
								hMap.put("body", "");
							}							
							// Messages whose sender matches the stored "_ID" are always marked
							// read. For example, userIDFrom "42" with _ID "42" gives is_read "1"
							// whatever the reply says, while any other sender takes the reply's
							// is_read text.
							if(hMap.get("userIDFrom").equals(prefs.getString("_ID", ""))){
								hMap.put("is_read", "1");
							}
							else{
								hMap.put("is_read", fstElmnt.getElementsByTagName("is_read").item(0).getChildNodes().item(0).getNodeValue());
							}

							hMap.put("user_thumb", fstElmnt.getElementsByTagName("user_thumb").item(0).getChildNodes().item(0).getNodeValue());
							rows.add(hMap);
						}
					}
					else{
						return "empty";						
					}						
				}
			}
			catch(Exception e){
				e.printStackTrace();
				return "0";
			}			
			// null signals success to onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The same dialog object is reused across tasks; after the first dismiss, isShowing
			// stays false, so later polls skip this.
			if(pDialog.isShowing())
				pDialog.dismiss();
			if(result == null){
				lViewUsers.setVisibility(View.VISIBLE);
				noMsg.setVisibility(View.GONE);
				// Success shows the list, queues message 0 for 60000 ms (one minute) later, then
				// replaces aList's contents with this run's rows and refreshes the adapter.
				handler.sendEmptyMessageDelayed(0, 60000);
				aList.clear();
				aList.addAll(rows);
				setAdapter();
			}
			else{
				lViewUsers.setVisibility(View.GONE);
				noMsg.setVisibility(View.VISIBLE);
				// On "0" an alert is shown and no next poll is queued, so automatic refresh stops
				// after a failed request.
				if(result.equals("0")){
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
				}
				else if(result.equals("empty")){
					handler.sendEmptyMessageDelayed(0, 60000);
				}
			}
		}	
	}
}
