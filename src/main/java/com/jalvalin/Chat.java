/*
 * Shows one conversation thread and lets the user reply to it. onCreate picks the layout from the
 * "screen" extra and starts a getChat task, which fetches the thread as XML, parses each Message
 * into a map, and replaces the shared aList that the ListAdapter draws. Each fetch that finishes
 * with success or failure posts a delayed message to handler, which starts the next getChat if the
 * device is online, so the list refreshes about every 60 seconds until onDestroy cancels the task
 * and removes the pending message. sendClick starts a sendChat task that sends the typed text to
 * userToID, the other participant found by getChat. Emoji popup and soft keyboard callbacks fade
 * the bottom bar in and out, and a local broadcast receiver updates badge counts while the screen
 * is in front.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

public class Chat extends Activity{

	/**
	 * Created only on the first fetch, while firstTime is 0; later fetches only check whether this
	 * same dialog is still showing.
	 */
	ProgressDialog pDialog;

	/**
	 * In onCreate, ibMap gets an icon, a label and a tag from the "screen" extra; socialClick
	 * picks its target screen from these same tag strings.
	 */
	ImageButton ibMap,ibEmoji;
	TextView tvMap;
	RelativeLayout botLay; 
	SharedPreferences prefs;  	
	private ListView lViewUsers;
	/**
	 * Holds the latest conversation fetch; onDestroy cancels it, and doInBackground polls its
	 * cancelled flag.
	 */
	private getChat getMessage;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	ListAdapter adapter;
	EditText sendText;
	Animation fadeIn,fadeOut;
	InputMethodManager imm;
	TextView tvBadge;
	/**
	 * animProgress is 1 from the start of the fade-out until the fade-in ends, so keyboard
	 * callbacks start each fade only once. firstTime becomes 1 after the first setAdapter.
	 * userToID is the other participant's id and stays -1 until a fetch finds it.
	 */
	int animProgress =0, firstTime=0, userToID=-1;
	Resources recR;
	/**
	 * Rows shown by the list; they are changed only on the UI thread, in onPostExecute, and each
	 * change is followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();

	/*This is to get rundate updates from service.*/	
	@Override
	protected void onResume() {

		super.onResume(); 

		// tvBadge is looked up only in the social layout branch of onCreate, so the badge receiver
		// is registered only when that branch ran; onPause checks the same condition, so each
		// register has a matching unregister.
		if(getIntent().getStringExtra("screen")!=null){
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,   new IntentFilter("my-event"));			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(getIntent().getStringExtra("screen")!=null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);			
		}
	}

	/* 
	 * Updates notification and friend request badges
	 * */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Counts arrive as strings: "0" hides the badge, and any other value, such as "3", is
			// shown as the badge text.
			String notiCount = intent.getStringExtra("notiCount");
			if(!notiCount.equals("0")){
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(notiCount);	
			}else{
				tvBadge.setVisibility(View.GONE);
			}

			String friendCount =  intent.getStringExtra("friendCount");

			// The friend badge view is looked up again on every broadcast instead of being kept in
			// a field.
			TextView badgeTextNotiFrd = (TextView)findViewById(R.id.badgeTextNotiFrd);

			if(!friendCount.equals("0")){
				badgeTextNotiFrd.setVisibility(View.VISIBLE);
				badgeTextNotiFrd.setText(friendCount);	

			}else{
				badgeTextNotiFrd.setVisibility(View.GONE);	
			}

		}
	};

	/*Runs a hadler to get updare everytime*/
	Handler handler = new Handler(){ 
		@Override
		public void handleMessage(Message msg)
		{
			// Each delayed message from getChat.onPostExecute starts exactly one new fetch. When
			// the device is offline nothing is queued again, so polling stops here.
			if(conDec.isConnectingToInternet()){
				getMessage = new getChat();
				getMessage.execute();
			}
		}	

	}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("GPS", MODE_PRIVATE);

		// Applies the saved language, "en" by default, before setContentView, so the inflated
		// layout and the strings read below use it.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	

		recR = getResources();

		// With a "screen" extra the social layout with its bottom tab is used; without one the
		// plain chat layout is used, and tvBadge, ibMap and tvMap stay null.
		if(getIntent().getStringExtra("screen")!=null){
			setContentView(R.layout.chat_social);

			tvBadge = (TextView)findViewById(R.id.badgeTextNoti);

			ibMap = (ImageButton)findViewById(R.id.mapIcon);

			if(getIntent().getStringExtra("screen")!=null){
				tvMap = (TextView)findViewById(R.id.mapText);

				// Each known screen value sets the icon, label and tag on ibMap. "social_net" sets
				// only the tag and keeps the layout's own icon, and an unknown value leaves the
				// tag unset.
				if(getIntent().getStringExtra("screen").equals("news")){
					ibMap.setBackgroundResource(R.drawable.notification_icon);
					tvMap.setText(recR.getString(R.string.news_heading));	
					ibMap.setTag("news");
				}else if(getIntent().getStringExtra("screen").equals("articles")){
					ibMap.setBackgroundResource(R.drawable.article_icon);
					tvMap.setText(recR.getString(R.string.articles_tab));	
					ibMap.setTag("articles");
				}else if(getIntent().getStringExtra("screen").equals("settings")){
					ibMap.setBackgroundResource(R.drawable.setting_icon);
					tvMap.setText(recR.getString(R.string.settings_tab));	
					ibMap.setTag("settings");
				}else if(getIntent().getStringExtra("screen").equals("social_net")){
					ibMap.setTag("social");
				}else if(getIntent().getStringExtra("screen").equals("event")){
					ibMap.setBackgroundResource(R.drawable.events_icon);
					tvMap.setText(recR.getString(R.string.events_tab));	
					ibMap.setTag("event");
				}		
			}
		}else{
			setContentView(R.layout.chat);
		}

		if(getIntent().hasExtra("username")){
			TextView tvHead = (TextView)findViewById(R.id.txt_title);
			tvHead.setText(getIntent().getStringExtra("username"));
		}

		ibEmoji = (ImageButton)findViewById(R.id.emojiBt);

		// Reset here; getChat fills it from the fetched messages, and sendChat sends to it.
		userToID = -1;
		sendText = (EditText)findViewById(R.id.editTextSend);
		sendText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				boolean ret = false;
				// Tapping the text field while the emoji popup is open closes the popup
				if(event.getAction()== MotionEvent.ACTION_UP && popup.isShowing()){
					emojiClick= false;
					popup.dismiss();

					ibEmoji.setBackgroundResource(R.drawable.smiley_icon);			

					// Consuming the up event keeps the text field from handling the tap that only
					// closed the popup; otherwise false lets the field handle touches normally.
					ret = true;
				}

				return ret;
			}
		});
		alertMng = new Alert_Dialog_Manager(Chat.this);
		conDec = new ConnectionDetector(Chat.this);

		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		// The popup is anchored to the outer layout and must exist before setEmoji attaches its
		// listeners.
		activityRootView = findViewById(R.id.outerLay);
		popup = new EmojiconsPopup(activityRootView, this);
		setEmoji();
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		fadeIn.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The fade-in has finished, so the next keyboard opening may fade the bar out
				// again.
				animProgress=0;

			}

		});

		fadeOut.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				// Set when the fade-out starts, so repeated keyboard-open callbacks do not restart
				// it, and onKeyboardClose knows to bring the bar back.
				animProgress=1;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// botLay is assigned further down; these listeners read it only when an animation
				// runs, which is after onCreate.
				botLay.setVisibility(View.GONE);
			}

		});

		lViewUsers = (ListView)findViewById(R.id.listView1);
		adapter = new ListAdapter(Chat.this, aList, 55);
		lViewUsers.setAdapter(adapter);

		botLay = (RelativeLayout)findViewById(R.id.botLay);

		// First fetch. When offline, only the network alert is shown and no polling starts,
		// because the handler chain begins in getChat.onPostExecute.
		if(conDec.isConnectingToInternet()){
			getMessage = new getChat();
			getMessage.execute();
		}else{
			alertMng.showNetAlert();
		}

		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		// On tablets the picture container is resized to the messages icon after layout, when the
		// icon's measured width and height are known; before layout they are 0.
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layoutPic = (RelativeLayout)findViewById(R.id.layout_pic);

			if(layoutPic!=null){

				ViewTreeObserver viewTreeObserver = layoutPic.getViewTreeObserver();
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
				{
					public void onGlobalLayout() 
					{
						profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layoutPic.getLayoutParams();


						layoutParamsView.width = messagesIcon.getWidth();
						layoutParamsView.height = messagesIcon.getHeight();

						layoutPic.setLayoutParams(layoutParamsView);
					}
				});
			}
		}

		// The profile thumbnail is downloaded only when the "u_thumb" preference is non-empty.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the running fetch and removing the queued message stops the polling chain
		// after the activity is gone.
		if(getMessage!=null){
			getMessage.cancel(true);
		}
		handler.removeMessages(0);
	}

	/*This sets adapter and update it if it has been called once*/
	public void setAdapter(){

		// Called after aList changes. Only the first call scrolls to the last row; it is posted so
		// it runs after the list has taken the new count, and later refreshes keep the user's
		// scroll position.
		adapter.notifyDataSetChanged();

		if(firstTime==0){
			firstTime=1;
			lViewUsers.post(new Runnable() {
				@Override
				public void run() {
					lViewUsers.setSelection(adapter.getCount() - 1);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {

		// Passes the "screen" extra on so Messages can open the same layout variant.
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Chat.this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Chat.this,Messages.class));
		}
		finish();
	}

	/*Opens message screen*/
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		if(getIntent().getStringExtra("screen")!=null){
			startActivity(new Intent(Chat.this, Messages.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Chat.this,Messages.class));
		}
		finish();
	}

	/*Opens MENU screen*/
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick > Open Menu Screen");
		startActivity(new Intent(Chat.this,Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/*Sends chat message to user*/
	public void sendClick(View v){

		GoogleAnalyticsUtils.uiActionEvent(this, "SendButtonClick > Send Data.");

		imm.hideSoftInputFromWindow(sendText.getWindowToken(), 0);

		// Input that is only whitespace is ignored and left in the field. Other text is sent
		// untrimmed, and the field is cleared at once, before the server replies.
		if(sendText.getText().toString().trim().length()!=0){
			new sendChat(sendText.getText().toString()).execute();	
			sendText.setText("");
		}
	}

	public void mapClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MapClick > Open Map Screen");
		startActivity(new Intent(Chat.this,Mapa.class));
		finish();
	}

	/*Opens search screen*/
	public void searchClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick > Open Search Screen");
		startActivity(new Intent(Chat.this,Search.class));
	}

	/*Opens places screen*/
	public void placesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PlacesButtonClick > Open Places Screen");
		startActivity(new Intent(Chat.this,Places.class));
		finish();
	}

	/*Opens search screen*/
	public void userSearchClick(View v){

		startActivity(new Intent(Chat.this,Users.class).putExtra("search", "1"));
		finish();
	}

	/*Opens social screen*/
	public void socialClick(View v){

		// The analytics label uses the clicked view's class name, not its tag.
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialButtonClick > "+v.getClass().getName() );

		if(v.getTag().toString().equals("news")){
			startActivity(new Intent(Chat.this,News.class));	
		}else if(v.getTag().toString().equals("articles")){
			startActivity(new Intent(Chat.this,Articles.class));
		}else if(v.getTag().toString().equals("settings")){
			startActivity(new Intent(Chat.this,My_Account.class));
		}else if(v.getTag().toString().equals("social")){
			startActivity(new Intent(Chat.this,Social_Net.class));
		}else if(v.getTag().toString().equals("event")){
			startActivity(new Intent(Chat.this,Events.class));
		}

		// Runs even when the tag matches none of the cases.
		finish();
	}

	/*Opens my_profile screen*/
	public void profileClick(View v){
		// The "screen" extra is passed on for every variant except "social_net", which opens the
		// plain screen.
		if(getIntent().getStringExtra("screen")!=null && !getIntent().getStringExtra("screen").equals("social_net")){
			startActivity(new Intent(Chat.this,My_Profile.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Chat.this,My_Profile.class));
		}
		finish();
	}

	/*Opens friends screen*/
	public void friendsClick(View v){
		if(getIntent().getStringExtra("screen")!=null && !getIntent().getStringExtra("screen").equals("social_net")){
			startActivity(new Intent(Chat.this,Friends.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Chat.this,Friends.class));
		}
		finish();
	}

	/*Opens notiications screen*/
	public void notificationClick(View v){
		if(getIntent().getStringExtra("screen")!=null && !getIntent().getStringExtra("screen").equals("social_net")){
			startActivity(new Intent(Chat.this,Notifications.class).putExtra("screen", getIntent().getStringExtra("screen")));
		}else{
			startActivity(new Intent(Chat.this,Notifications.class));
		}
		finish();
	}

	/**
	 * activityRootView anchors the popup. emojiClick is true while the user has asked for the
	 * emoji popup instead of the keyboard; emojiClick() toggles it and onKeyboardClose clears it.
	 */
	View activityRootView;
	EmojiconsPopup popup;
	boolean emojiClick= false;


	protected void setEmoji() {
		popup.setSizeForSoftKeyboard();

		//On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				sendText.append(emojicon.getEmoji());
			}
		});

		//On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Action 0 is ACTION_DOWN, so the field deletes one character as if the delete key
				// had been pressed.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				sendText.dispatchKeyEvent(event);
			}
		});

		//If popup is not showing => emoji keyboard is not visible, we need to show it
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(final int keyBoardHeight) {
				// Keyboard opened: the bottom bar fades out unless it is already fading. The popup
				// appears only if the emoji button asked for it before the keyboard came up.
				if(animProgress==0){
					botLay.startAnimation(fadeOut);
				}

				if(!popup.isShowing()){

					//If keyboard is visible, simply show the emoji popup


					if(emojiClick==true){
						popup.showAtBottom();

						ibEmoji.setBackgroundResource(R.drawable.keyboard_icon);
					}
				}
			}

			@Override
			public void onKeyboardClose() {
				// Keyboard closed: the bar comes back only if it had faded out, then the emoji
				// state, the popup and the button icon are all reset.
				if(animProgress==1){
					botLay.setVisibility(View.VISIBLE);
					botLay.startAnimation(fadeIn);
				}
				emojiClick = false;

				if(popup.isShowing())
					popup.dismiss();

				ibEmoji.setBackgroundResource(R.drawable.smiley_icon);						

			}
		});
	}

	public void emojiClick(View v){
		// First press with the keyboard closed forces the keyboard open, and onKeyboardOpen then
		// shows the popup because emojiClick is now true; with the keyboard already open the popup
		// is shown at once. A second press dismisses the popup and leaves the keyboard open.
		if(emojiClick==false){
			emojiClick = true;

			if(!popup.isKeyBoardOpen())
				imm.toggleSoftInputFromWindow(sendText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);	
			else
				popup.showAtBottom();

			ibEmoji.setBackgroundResource(R.drawable.keyboard_icon);						
		}else{
			emojiClick = false;

			popup.dismiss();

			ibEmoji.setBackgroundResource(R.drawable.smiley_icon);						
		}

	}

	/*Async task to get the conversation messages*/
	public class getChat extends AsyncTask<String, Void, String>  {

		// the messages read, put in the shown list on the UI thread
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();

		@Override
		protected void onPreExecute() {
			// Only the first fetch shows a progress dialog, so the 60-second refreshes run
			// silently.
			if(firstTime==0){				
				pDialog = ProgressDialog.show(Chat.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// null means success and "0" means any exception. "cancel" is ignored by onPostExecute
			// and queues no further poll.
			String ret = null;
			try {

				if(getMessage.isCancelled() ){
					handler.removeMessages(0);

					ret = "cancel";
				}else{
					HttpClient httpclient = new DefaultHttpClient();

					// Stores the id of the thread being viewed under "parentID" on every fetch.
					prefs.edit().putString("parentID", getIntent().getStringExtra("id")).commit();

					// The thread id comes from the "id" extra and the user id from the "_ID"
					// preference; both are Base64-encoded through Constants.encodeBase64.
					String url = Constants.URLGet+"&parentID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+Constants.langCode+Constants.reqCode+"&function=Z2V0Q29udmVyc2F0aW9uTWVzc2FnZXNFbW9qaQ%3D%3D";

					HttpPost httppost = new HttpPost(url);
					// Execute the request
					HttpResponse response;

					response = httpclient.execute(httppost);
					// Get the response
					String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
					httpclient.getConnectionManager().shutdown();

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputStream stream = new ByteArrayInputStream(resData.getBytes());

					Document doc = db.parse(stream);
					doc.getDocumentElement().normalize();

					NodeList nodeList = doc.getElementsByTagName("Message");

					System.out.println("ELEMENTS Msgs: "+nodeList.getLength());

					if(nodeList.getLength()!=0){
						for(int i = 0; i<nodeList.getLength(); i++){

							// Cancellation is checked before each message. A cancelled AsyncTask
							// reports to onCancelled instead of onPostExecute, so partly built
							// rows are never shown.
							if(getMessage.isCancelled() ){
								handler.removeMessages(0);
								return "cancel";
							}

							Node node = nodeList.item(i);

							Element fstElmnt = (Element) node;

							HashMap<String,String> hMap = new HashMap<String,String>();				

							hMap.put("parentMsgID", fstElmnt.getElementsByTagName("parentMsgID").item(0).getChildNodes().item(0).getNodeValue());
							hMap.put("userIDFrom", fstElmnt.getElementsByTagName("userIDFrom").item(0).getChildNodes().item(0).getNodeValue());

							// A message from another user names the other participant, and only
							// such messages get an "img". A message the user sent sets userToID
							// from userIDTo, but only while it is still -1. Example with own id
							// "7": a message 7→12 sets 12 from userIDTo, and a later 12→7 sets 12
							// from userIDFrom. A parseInt failure fails the whole fetch with "0".
							if(!prefs.getString("_ID", "").equals(hMap.get("userIDFrom"))){
								userToID = Integer.parseInt(hMap.get("userIDFrom"));
								hMap.put("img", fstElmnt.getElementsByTagName("user_thumb").item(0).getChildNodes().item(0).getNodeValue());
							}else if(userToID==-1){
								userToID = Integer.parseInt(fstElmnt.getElementsByTagName("userIDTo").item(0).getChildNodes().item(0).getNodeValue());
							}

							// A missing sender name becomes "" instead of failing the fetch;
							// user_thumb below works the same way. Any other required field that
							// is missing throws and turns the whole fetch into "0".
							try{
								hMap.put("userFromName", fstElmnt.getElementsByTagName("userFromName").item(0).getChildNodes().item(0).getNodeValue());
							}catch(Exception e){
								hMap.put("userFromName", "");
							}

							hMap.put("posted_on", fstElmnt.getElementsByTagName("posted_on").item(0).getChildNodes().item(0).getNodeValue());

							// The "subject" key is added only when the element has text.
							if(fstElmnt.getElementsByTagName("subject").item(0).hasChildNodes())
								hMap.put("subject", fstElmnt.getElementsByTagName("subject").item(0).getChildNodes().item(0).getNodeValue());


							if(fstElmnt.getElementsByTagName("body").item(0).hasChildNodes()){
								// The body travels as Base64 of UTF-8 bytes and is decoded back to
								// text here; an empty element becomes "".
								byte[] data = Base64.decode(fstElmnt.getElementsByTagName("body").item(0).getChildNodes().item(0).getNodeValue(), Base64.DEFAULT);
								String text = new String(data,"UTF-8");
								hMap.put("body", text);
							}else{
								hMap.put("body", "");
							}

							hMap.put("is_read", fstElmnt.getElementsByTagName("is_read").item(0).getChildNodes().item(0).getNodeValue());

							hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());


							try{
								hMap.put("user_thumb", fstElmnt.getElementsByTagName("user_thumb").item(0).getChildNodes().item(0).getNodeValue());
							}catch(Exception e){
								hMap.put("user_thumb", "");
							}

							rows.add(hMap);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = "0";
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			if(pDialog.isShowing()){
				pDialog.dismiss();
			}

			if(result == null){
				handler.sendEmptyMessageDelayed(0, 60000);
				// On success the next poll is scheduled in 60000 ms. The list is replaced only
				// when at least one row arrived, so an empty reply keeps the messages already
				// shown.
				if(rows.size()>0){
					aList.clear();
					aList.addAll(rows);
				}
				setAdapter();
			}else if(result.equals("0")){
				// A failed fetch still schedules the next poll, so the refresh cycle survives
				// errors.
				handler.sendEmptyMessageDelayed(0, 60000);
				alertMng.showMessageAlert(recR.getString(R.string.req_failed),true);
			}		

		}	

	}

	/*Asynctask which sends chat msg to user*/
	public class sendChat extends AsyncTask<String, Void, String>  {

		String text;	

		/**
		 * Holds the text exactly as typed, including leading and trailing whitespace.
		 */
		private sendChat(String text){
			this.text = text;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			String ret;
			try {
				HttpClient httpclient = new DefaultHttpClient();

				String username = prefs.getString("user_name", "");
				String email = prefs.getString("email", "");

				System.out.println("base: "+text);
				System.out.println("base2: "+Constants.encodeBase64(text));

				byte[] b = text.getBytes();
				String s = new String(b, "UTF-8");

				System.out.println("base: "+s);

				// Falls back to the "u_username" preference when "user_name" is empty.
				if("".equals(prefs.getString("user_name", "")) || prefs.getString("user_name", "")== null){
					username = prefs.getString("u_username", "");
				}

				// The sender, name, recipient, text and parent thread are each Base64-encoded, and
				// the subject is always the literal "subject". The recipient is sent as "-1" if no
				// fetch has found the other participant yet.
				String url = Constants.URLGet+"&userFrom="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&from_name="+Constants.encodeBase64(username)+"&usersTo="+Constants.encodeBase64(""+userToID)+"&message="+Constants.encodeBase64(text)+"&subject="+Constants.encodeBase64("subject")+"&parent="+Constants.encodeBase64(getIntent().getStringExtra("id"))+Constants.reqCode+"&function=c2VuZE1lc3NhZ2VFbW9qaQ==";
				System.out.println(url);
				System.out.println(userToID);
				HttpPost httppost = new HttpPost(url);

				// Execute the request
				HttpResponse response;
				response = httpclient.execute(httppost);

				// Get the response
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				httpclient.getConnectionManager().shutdown();
				System.out.println(resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());

				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Result");

				// Stays null when the reply has no Result element, and onPostExecute then does
				// nothing.
				String resLText = null;

				if(nodeList.getLength()!=0){
					Node node = nodeList.item(0);

					Element fstElmnt = (Element) node;

					resLText = fstElmnt.getElementsByTagName("RESULT").item(0).getChildNodes().item(0).getNodeValue();
				}

				ret = resLText;
			} catch (Exception e) {
				e.printStackTrace();
				ret = "0";
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			// Nothing happens for a null result or once the activity is finishing. "-1" and "0"
			// both show the failure alert, and any other value counts as success.
			if(result!=null && !isFinishing()){

				if(result.equals("-1")){
					alertMng.showMessageAlert(recR.getString(R.string.chat_fail),true);
				}else if(result.equals("0")){
					alertMng.showMessageAlert(recR.getString(R.string.chat_fail),true);
				}else{
					// The local row has only userIDFrom and body; the next poll replaces it with
					// the server's full row.
					HashMap<String,String> hMap  = new HashMap<String,String>();

					hMap.put("userIDFrom", prefs.getString("_ID", ""));
					hMap.put("body", text);

					aList.add(hMap);

					adapter.notifyDataSetChanged();

					// Posted so the scroll happens after the list has taken the new row count.
					lViewUsers.post(new Runnable() {
						@Override
						public void run() {
							lViewUsers.setSelection(adapter.getCount() - 1);
						}
					});	
				}

			}	
		}	

	}


}
