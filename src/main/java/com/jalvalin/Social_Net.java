/*
 * Shows a pull-to-refresh feed of social posts loaded page by page from the server, with a popup
 * menu that chooses which feed is requested: all, friends, men, women, men or women by country, or
 * a hashtag. The chosen feed is the server function value held in postParameter. Each new choice
 * clears aList, empties the postID cursor and runs a getPosts task, which parses the XML reply
 * into one map per post in the background and appends them to aList in onPostExecute. Reaching the
 * last row asks for the next page after the last PostID seen, and loadmore stops overlapping or
 * useless page requests. Static flags checked in onStart and onResume make the screen reload the
 * feed or patch a single row, and a local broadcast receiver, registered only while resumed,
 * updates three badge counters.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatro.nearby.MyTextView_bold;
import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Social_Net extends Activity {

	/**
	 * Checked before each network request started from a click, refresh or scroll; when it reports
	 * no connection, the network alert is shown and the list is left as it is.
	 */
	ConnectionDetector conDec;
	PullToRefreshListView lView;
	/**
	 * Holds the most recently started page task. Each load puts a new task here, and the running
	 * task's cancellation checks read this field.
	 */
	private AsyncTask<String,Void,String> getPosts;
	/**
	 * Built over aList itself, so any change to aList shows once notifyDataSetChanged is called.
	 */
	SocialNetAdapter lAdapter;
	/**
	 * The progress dialog of the current load. onPostExecute uses whether it is still showing to
	 * choose between dismissing it and ending the pull-to-refresh animation.
	 */
	ProgressDialog pDialog;
	Alert_Dialog_Manager alertMng;
	/**
	 * The "GPS" preferences file, read for the user id, language, sex, thumbnail, admin flag and
	 * the last chosen feed ("sParameter").
	 */
	SharedPreferences prefs;
	Resources recR;

	/**
	 * postSuccess set to 1 makes the next onResume reload the feed from the newest post.
	 * likeCommentUpdate is a row index to replace from Social_Comment.hMap, with -1 meaning
	 * nothing is pending.
	 */
	static int postSuccess = 0, likeCommentUpdate = -1;
	// Animations Objects	
	boolean close = true;
	/**
	 * animCheck is 1 while the popup animation runs, so heading taps during it are ignored.
	 * loadmore is 1 while a page load from scrolling is running or after the server returned no
	 * posts, which blocks further last-item loads until the next task finishes.
	 */
	int animCheck = 0, loadmore = 0;

	// Basic Objects	
	RelativeLayout allLay,menLay,friendLay,womenLay,headingLay,popUpLay,menCountryLay,womenCountryLay,hashtagLay;
	/**
	 * Shows the label of the current feed, or the hashtag text itself when a hashtag is shown.
	 */
	MyTextView_bold textViewWhatToSee;

	//booleans
	boolean man = false,woman = false,all = true,connect = false,womenCountry = false,menCountry = false,isAdmin=false;

	/**
	 * Rows backing the adapter, one map per post keyed by names such as PostID, PostType,
	 * likeCount and all_comments. Only the UI thread changes it.
	 */
	ArrayList<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();
	/**
	 * Scratch map used by onStart when patching a row's like data.
	 */
	HashMap<String, String> hmap = new HashMap<String, String>();
	/**
	 * Loaded from the fade_out and fade_in resources. The same two objects are reused for every
	 * open and close of the popup, and their listeners are replaced each time.
	 */
	Animation fromBottom,toBottom;

	/**
	 * The function value sent with each request. Click handlers compare it with the constants
	 * below to ignore a tap on the feed that is already shown.
	 */
	String postParameter = "Z2V0TGF0ZXN0UG9zdHM%3D";
	/**
	 * sHashtag ends with "&hashtag=", so getHashtag appends the encoded tag to produce a second
	 * URL parameter. postID is the paging cursor: empty for the first page, else the last PostID
	 * parsed.
	 */
	String sAll = "Z2V0TGF0ZXN0UG9zdHM%3D",sFriends = "Z2V0TGF0ZXN0UG9zdHNGcmllbmRz",sHashtag = "Z2V0TGF0ZXN0UG9zdHNIYXNodGFn&hashtag=",
			sMen = "Z2V0TGF0ZXN0UG9zdHNNZW4%3D",sWomen = "Z2V0TGF0ZXN0UG9zdHNXb21lbg%3D%3D",sMenCountry = "Z2V0UG9zdHNNZW5Db3VudHJ5",sWomenCountry = "Z2V0UG9zdHNXb21lbkNvdW50cnk=",postID="";

	//--- Hash Cross Clicks Variables
	static int pos_tag = -1;


	// Broadcast Receiver Data
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Sets each of the three badges from the broadcast: a count other than "0" is shown as
		// text, and "0" hides the badge.
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent must carry all three extras, since equals is called on each value with no
			// null check.
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			if(!message.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}
			else
			{
				//setting visibility
				tvBadge.setVisibility(View.GONE);
			}

			// Same rule as above for the notification badge.
			message = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			if(!message.equals("0")){
				//setting visibility
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(message);
			}
			else
			{
				badgeTextNoti.setVisibility(View.GONE);
			}


			// Same rule for the friend-request badge.
			message = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
			if(!message.equals("0")){
				//setting visibility
				badgeTextNotiFrd.setVisibility(View.VISIBLE);
				badgeTextNotiFrd.setText(message);
			}
			else
			{
				badgeTextNotiFrd.setVisibility(View.GONE);
			}
		}
	};

	public void onStart(){
		// Runs before onResume on each return to this screen, so a like change is applied before
		// any reload that onResume may start.
		super.onStart();	
		// pos_tag other than -1 means a like changed in Social_Big_Image. Its count and flag are
		// copied into the row at pos_update, and pos_tag is reset so the update is applied once.
		// The index may be one of another list (My_Profile's) that lies beyond this one, or -1
		// (a picture opened from a notification's post).
		if(pos_tag!=-1 && Social_Big_Image.pos_update >= 0 && Social_Big_Image.pos_update < aList.size()){
			// The map taken from aList is the same object the row shows, so the puts below already
			// change the row; set stores that object back at its index.
			hmap = aList.get(Social_Big_Image.pos_update);
			hmap.put("likeCount",Social_Big_Image.like_update);
			hmap.put("like",Social_Big_Image.like_val_update);
			aList.set(Social_Big_Image.pos_update,hmap);
			lAdapter.notifyDataSetChanged();
			System.out.println("MAIN SCREEN LIKES TO SHOW   "+Social_Big_Image.like_update);
			System.out.println("MAIN SCREEN POSITION TO Change   "+Social_Big_Image.pos_update);
			pos_tag = -1;
		}
	}

	/**
	 * Unregistering here, paired with registering in onResume, means badge broadcasts are only
	 * handled while the screen is in the foreground.
	 */
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * Registers the badge receiver, then applies any pending full reload or single-row update.
	 */
	protected void onResume()
	{
		super.onResume();
		// Register mMessageReceiver to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("my-event"));

		// A full reload from the newest post: the flag is cleared first so it runs once, the
		// cursor is emptied and the list is cleared before the task starts.
		if(postSuccess == 1)
		{
			postSuccess = 0;			
			postID = "";
			aList.clear();
			lAdapter.notifyDataSetChanged();
			pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);		
			getPosts = new getPosts();
			getPosts.execute();
		}

		// The row at this index is replaced by Social_Comment.hMap when it holds the same post (the
		// index may be one of another list: My_Profile's, a photo grid's). Removing and then adding
		// at the same index keeps the list order, and -1 marks that no update is pending.
		if(likeCommentUpdate!=-1 && likeCommentUpdate<aList.size() && aList.get(likeCommentUpdate).get("PostID").equals(Social_Comment.hMap.get("PostID"))){

			aList.remove(likeCommentUpdate);
			aList.add(likeCommentUpdate, Social_Comment.hMap);
			lAdapter.notifyDataSetChanged();
			likeCommentUpdate = -1;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the locale, views, adapter, list listeners and the saved feed filter, then
		// starts the first load only when a connection is present.
		super.onCreate(savedInstanceState);	
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		if(prefs != null){
			// Reads the admin flag; the other preference reads below use prefs directly.
			isAdmin = prefs.getBoolean("isAdmin", false);
		}

		//Set language
		Locale lang_local = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(lang_local);
		Configuration config = new Configuration();
		config.locale = lang_local;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.social_net);

		textViewWhatToSee =(MyTextView_bold) findViewById(R.id.whatToSee);
		allLay = (RelativeLayout) findViewById(R.id.rLay2);
		menLay = (RelativeLayout) findViewById(R.id.rLay4);
		friendLay = (RelativeLayout) findViewById(R.id.rLay3);
		womenLay = (RelativeLayout) findViewById(R.id.rLay6);
		menCountryLay = (RelativeLayout) findViewById(R.id.rLay5);
		womenCountryLay = (RelativeLayout) findViewById(R.id.rLay7);
		hashtagLay = (RelativeLayout) findViewById(R.id.rLay8);

		// Needed before any progress dialog is shown, because each dialog takes its title and
		// message from recR.
		recR = getResources();
		//Get Alert Class
		alertMng = new Alert_Dialog_Manager(Social_Net.this);
		//Get Internet Connection Detector
		conDec = new ConnectionDetector(Social_Net.this);
		//Get ListView
		lView = (PullToRefreshListView)findViewById(R.id.lView);
		//Get Adapter
		lAdapter = new SocialNetAdapter(Social_Net.this,aList);
		//Set Adapter to ListView
		lView.setAdapter(lAdapter);
		//Get Header Menu
		headingLay = (RelativeLayout) findViewById(R.id.rLay1);
		//Get Relative Layout from Xml file
		popUpLay = (RelativeLayout) findViewById(R.id.rPopLay);
		//load the animation
		fromBottom = AnimationUtils.loadAnimation(Social_Net.this,R.anim.fade_out);
		toBottom =  AnimationUtils.loadAnimation(Social_Net.this, R.anim.fade_in);

		// Must run before the first getPosts below, so the first request already uses the saved
		// feed's postParameter.
		initializeFilter();

		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Shows the time of this refresh as the "last updated" label of the pull header.
				String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);		
				// A pull refresh starts from the newest posts again. No progress dialog is shown,
				// so onPostExecute finds none showing and calls onRefreshComplete to close the
				// pull header.
				if(conDec.isConnectingToInternet()){			
					aList.clear();					
					lAdapter.notifyDataSetChanged();
					postID = "";
					getPosts = new getPosts();
					getPosts.execute();				
				}
				else{
					alertMng.showNetAlert();
				}				
			}
		});

		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Fires when the last row comes into view and asks for the next page, keyed by the
				// current postID.
				if(conDec.isConnectingToInternet()){

					// Skips the request while a page load is already running or after an empty
					// page was returned, both marked by loadmore being 1.
					if(loadmore==1)return;

					// Set before the task starts so repeated last-item events during the load are
					// ignored; onPostExecute resets it.
					loadmore = 1;
					pDialog = ProgressDialog.show(Social_Net.this,recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);				
					getPosts = new getPosts();
					getPosts.execute();
				}
				else{
					alertMng.showNetAlert();
				}
			}
		});


		if(conDec.isConnectingToInternet()){
			// A "hashtag" extra opens the screen straight on that tag's feed; getHashtag shows its
			// own dialog and overrides the filter chosen by initializeFilter.
			if(getIntent().hasExtra("hashtag"))
				getHashtag(getIntent().getStringExtra("hashtag"));
			else{
				pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);		
				getPosts = new getPosts();
				getPosts.execute();
			}
		}
		else{
			alertMng.showNetAlert();
		}
		final ImageButton profilePic = (ImageButton)findViewById(R.id.profile_pic);
		// On tablets the profile picture frame is sized like the messages icon once layout is
		// done.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet){
			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
			if(layout_pic != null){
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

					// Match the profile picture size to the messages icon
					public void onGlobalLayout(){
					// The listener removes itself on its first call, so the size is set once and
					// not on each later layout.
					profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams)layout_pic.getLayoutParams();
					// Read inside the layout callback because before layout the icon's width and
					// height are still 0.
					layoutParamsView.width = messagesIcon.getWidth();
					layoutParamsView.height = messagesIcon.getHeight();
					layout_pic.setLayoutParams(layoutParamsView);

					}
				});

			}
		}
		

		// The thumbnail is downloaded into the profile button only when "u_thumb" holds a
		// non-empty value.
		if(!prefs.getString("u_thumb","").equals("")){
		
		new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb",""));

		}
	}
	/**
	 * Restores the feed chosen last time from "sParameter"; with nothing saved, it picks a default
	 * from the user's sex. It only sets postParameter, labels and highlights and does not fetch.
	 */
	public void initializeFilter(){
		// Saved values are either the localized man/woman strings or literal names such as
		// "sFriends". Any value that matches no branch, for example "sAll", ends in selectAll.
		String sParameter = prefs.getString("sParameter", "");
		if (sParameter != ""){
			// These checks compare against the strings of the current language, so a value saved
			// under another language matches no branch and ends in selectAll.
			if(getString(R.string.woman).equalsIgnoreCase(sParameter)){
				selectWoman();
			}else if(getString(R.string.man).equalsIgnoreCase(sParameter)){
				selectMen();
			}else if("sFriends".equalsIgnoreCase(sParameter)){
				selectFriends(); 
			}else if("sMenCountry".equalsIgnoreCase(sParameter)){
				selectMenCountry(); 
			}else if("sWomenCountry".equalsIgnoreCase(sParameter)){
				selectWomenCountry(); 
			}else if(getString(R.string.man).equalsIgnoreCase(sParameter)){   //este esta demas 
				selectMen(); 
			}else {
				selectAll(); 
			}
		}else{
			// With no saved feed, women see the women-by-country feed, men the men-by-country
			// feed, and the default "all" or any other value gives the all-posts feed.
			String sex = prefs.getString("u_sex", "all");

			if(getString(R.string.woman).equalsIgnoreCase(sex)){
				selectWomenCountry(); 
			}else if(getString(R.string.man).equalsIgnoreCase(sex))	{	
				selectMenCountry(); 
			}else{
				selectAll(); 

			}
		}
	}
	/**
	 * Each select method sets postParameter, highlights its own menu item, resets the others and
	 * the mode flags, and sets the label. None of them saves the choice or starts a load; the
	 * caller does that.
	 */
	public void selectAll(){
		postParameter = sAll;
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		man = false;
		connect = false;
		all = true;
		woman = false;
		womenCountry = false;
		menCountry = false;

		textViewWhatToSee.setText(R.string.see_all_posts);
	}
	/**
	 * Shows a hashtag's feed: shows a progress dialog, clears the list, empties the cursor,
	 * highlights the hashtag item and starts a fetch. The tag is not saved to "sParameter", so the
	 * next launch restores the earlier feed.
	 */
	public void getHashtag(String hashtag){
		pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
		aList.clear();
		lAdapter.notifyDataSetChanged();
		postID = "";
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		man = false; connect = false; all = false; woman = false;womenCountry = false;menCountry = false;
		textViewWhatToSee.setText(hashtag);
		// The tag is sent base64-encoded after "&hashtag=", for example "#abc" becomes sHashtag
		// followed by encodeBase64("#abc").
		postParameter = sHashtag + Constants.encodeBase64(hashtag);
		getPosts = new getPosts();
		getPosts.execute();
	}

	/**
	 * Selects the women feed without fetching.
	 */
	public void selectWoman(){
		postParameter = sWomen;
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		man = false;
		connect = false;
		all = false;
		woman = true;
		womenCountry = false;
		menCountry = false;
		textViewWhatToSee.setText(R.string.see_women);
	}

	/**
	 * Selects the men feed without fetching.
	 */
	public void selectMen(){
		postParameter = sMen;
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		man = true;
		connect = false;
		all = false;
		woman = false;
		womenCountry = false;
		menCountry = false;
		textViewWhatToSee.setText(R.string.see_men);
	}
	/**
	 * Selects the men-by-country feed without fetching.
	 */
	public void selectMenCountry(){
		postParameter = sMenCountry;
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		man = false;
		connect = false;
		all = false;
		woman = false;
		womenCountry = false;
		menCountry = true;
		textViewWhatToSee.setText(R.string.see_men_country);
	}
	/**
	 * Selects the women-by-country feed without fetching.
	 */
	public void selectWomenCountry(){
		postParameter = sWomenCountry;
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		man = false;
		connect = false;
		all = false;
		woman = false;
		womenCountry = true;
		menCountry = false;
		textViewWhatToSee.setText(R.string.see_women_country);
	}
	/**
	 * Selects the friends feed without fetching.
	 */
	public void selectFriends()
	{
		postParameter = sFriends;
		menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);
		allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		hashtagLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
		man = false;
		connect = true;
		all = false;
		woman = false;
		womenCountry = false;
		menCountry = false;
		textViewWhatToSee.setText(R.string.see_friends);
	}

	// Button Click Actions
	public void backClick(View v){
		// Logs an analytics event and closes this screen.
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "BackClick");
		finish();
	}

	public void srchBtnClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "SearchClick");
		startActivity(new Intent(Social_Net.this,SearchBtnScreen.class));
	}
	/**
	 * Asks for a hashtag in a dialog whose field starts with "#", then loads that tag's feed.
	 */
	public void seeHashtagClick(View view){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.see_hashtag));
		final EditText input = new EditText(this); 
		input.append("#");
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				// A missing leading "#" is added, so "food" becomes "#food"; the trimmed text is
				// otherwise used as typed, including an empty one giving "#".
				if(!value.startsWith("#"))
					value = "#"+value;
				getHashtag(value);
				// Toggles the popup through headingClick, which closes it when open; the call is
				// ignored while a popup animation runs.
				headingClick(headingLay);
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});    
		alert.show();
	}
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "HomeClick");
		// Start Home Intent
		startActivity(new Intent(Social_Net.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	// This Method use to Set Adapter Data To the ListView
	private void setAdapter(){
		// runOnUiThread runs the code at once when already on the UI thread, as it is when called
		// from onPostExecute, so the dialog is gone before the list redraws.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismiss Dialog if It is showing
				if(pDialog != null && pDialog.isShowing()){
					pDialog.dismiss();
				}
				// Set Adapter Data
				lAdapter.notifyDataSetChanged();
			}
		});
	}

	// Process Header Menu Click
	public void headingClick(View v){	
		// Toggles the popup with two flags: close tells whether it is hidden, and animCheck blocks
		// taps until the running animation ends. A first tap shows and fades it in; the next tap
		// fades it out, and it is hidden at the end of that animation.
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "HeadingClick");
		if(close==true && animCheck==0){
			close = false;
			animCheck = 1;
			popUpLay.setVisibility(View.VISIBLE);
			popUpLay.startAnimation(slideFromTopToBottom(v));
		}
		else if(close == false && animCheck==0){
			close = true;
			animCheck = 1;
			popUpLay.startAnimation(slideFromBottomToTop(v));
		}
	}

	// Set Animation View For Pop-Up Slow to Fast
	private Animation slideFromTopToBottom(final View v) {
		// Opening uses toBottom (loaded from fade_in), set to 500 ms with an accelerating curve.
		toBottom.setDuration(500);
		toBottom.setInterpolator(new AccelerateInterpolator());
		toBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {

				// Opening done: taps are accepted again and the tapped heading gets its
				// highlighted background.
				animCheck =0;
				v.setBackgroundResource(R.drawable.activity_bg_h);		
			}
		});
		return toBottom;
	}

	// Set Animation View For Pop-Up Fast to Slow
	private Animation slideFromBottomToTop(final View v) {		
		// Closing uses fromBottom (loaded from fade_out) with the same 500 ms accelerating timing.
		fromBottom.setDuration(500);
		fromBottom.setInterpolator(new AccelerateInterpolator());
		fromBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {

				animCheck =0;
				// The popup is hidden only when the fade ends, so the fade-out stays visible.
				popUpLay.setVisibility(View.GONE);
				v.setBackgroundResource(R.drawable.activity_bg_n);		
			}
		});
		return fromBottom;
	}

	// Button Clicks Actions
	public void manClick(View v){
		// Every feed click handler follows this pattern. A tap on the feed already current does
		// nothing. If the item's flag is set while another feed is current, the tap only removes
		// its highlight. Otherwise, when online, it clears the list and cursor, sets and saves the
		// feed, fetches, highlights the item, resets the other items and flags, and closes the
		// popup.
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "ManClick");
		if(!postParameter.equals(sMen)){
			if(man){
				man = false;
				v.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else{
				if(conDec.isConnectingToInternet()){

					// The dialog is shown before the task starts, so onPostExecute dismisses it
					// rather than ending a pull refresh.
					pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
					aList.clear();
					lAdapter.notifyDataSetChanged();
					postID = "";
					postParameter = sMen;
					// Saves the localized man string, which is what initializeFilter compares
					// against on the next launch.
					prefs.edit().putString("sParameter", getString(R.string.man)).commit();
					getPosts = new getPosts();
					getPosts.execute();
					man = true;
					v.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);				
					friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					connect = false; all = false; woman = false;womenCountry = false;menCountry = false;
					textViewWhatToSee.setText(R.string.see_men);
					headingClick(headingLay);
				}
				else{
					// Offline, nothing changes: the feed, list and popup stay as they were.
					alertMng.showNetAlert();
				}
			}	
		}
	}

	public void menCountryClick(View v){
		// Same pattern as manClick for the men-by-country feed, saved as "sMenCountry".
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "MenCountClick");
		if(!postParameter.equals(sMenCountry)){
			if(menCountry){
				menCountry = false;
				v.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else{
				if(conDec.isConnectingToInternet()){

					pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
					aList.clear();
					lAdapter.notifyDataSetChanged();
					postID = "";
					postParameter = sMenCountry;
					prefs.edit().putString("sParameter", "sMenCountry").commit();
					getPosts = new getPosts();
					getPosts.execute();
					menCountry = true;
					v.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);					
					friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					connect = false; all = false; woman = false;man = false;womenCountry = false;
					textViewWhatToSee.setText(R.string.see_men_country);
					headingClick(headingLay);
				}
				else{
					alertMng.showNetAlert();
				}
			}	
		}
	}

	public void womanClick(View v){
		// Same pattern as manClick for the women feed, saved as the localized woman string.
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "WomanClick");
		if(!postParameter.equals(sWomen)){
			if(woman){
				woman = false;
				v.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else{
				if(conDec.isConnectingToInternet()){

					pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
					aList.clear();
					lAdapter.notifyDataSetChanged();
					postID = "";
					postParameter = sWomen;
					prefs.edit().putString("sParameter", getString(R.string.woman)).commit();
					getPosts = new getPosts();
					getPosts.execute();
					woman = true;
					v.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);					
					friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					connect = false; all = false; man = false;womenCountry = false;menCountry = false;
					textViewWhatToSee.setText(R.string.see_women);
					headingClick(headingLay);
				}
				else{
					alertMng.showNetAlert();
				}
			}	
		}
	}

	public void womenCountryClick(View v){
		// Same pattern as manClick for the women-by-country feed, saved as "sWomenCountry".
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "WomenCountryClick");
		if(!postParameter.equals(sWomenCountry)){
			if(womenCountry){
				womenCountry = false;
				v.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else{
				if(conDec.isConnectingToInternet()){

					pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
					aList.clear();
					lAdapter.notifyDataSetChanged();
					postID = "";
					postParameter = sWomenCountry;
					prefs.edit().putString("sParameter", "sWomenCountry").commit();
					getPosts = new getPosts();
					getPosts.execute();
					womenCountry = true;
					v.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);					
					friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);	
					womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					connect = false; all = false; man = false;woman = false;menCountry = false;
					textViewWhatToSee.setText(R.string.see_women_country);
					headingClick(headingLay);
				}
				else{
					alertMng.showNetAlert();
				}
			}	
		}
	}

	public void allClick(View v){
		// Same pattern as manClick for the all-posts feed.
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "AllClick");
		if(!postParameter.equals(sAll)){
			if(all){
				all = false;
				v.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else{
				if(conDec.isConnectingToInternet()){

					pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
					aList.clear();
					lAdapter.notifyDataSetChanged();
					postID = "";
					postParameter = sAll;
					// "sAll" matches no branch in initializeFilter, which then falls through to
					// selectAll, so it restores the same feed.
					prefs.edit().putString("sParameter", "sAll").commit();
					getPosts = new getPosts();
					getPosts.execute();
					all = true;
					v.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);					
					friendLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					connect = false; man = false; woman = false;womenCountry = false;menCountry = false;
					textViewWhatToSee.setText(R.string.see_all_posts);
					headingClick(headingLay);
				}
				else{
					alertMng.showNetAlert();
				}
			}	
		}
	}
	public void connectClick(View v){
		// Same pattern as manClick for the friends feed, saved as "sFriends"; this handler logs no
		// analytics event.
		if(!postParameter.equals(sFriends)){
			if(connect){
				connect = false;
				v.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else{
				if(conDec.isConnectingToInternet()){

					pDialog = ProgressDialog.show(Social_Net.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);

					aList.clear();
					lAdapter.notifyDataSetChanged();
					postID = "";
					postParameter = sFriends;
					prefs.edit().putString("sParameter", "sFriends").commit();
					getPosts = new getPosts();
					getPosts.execute();
					connect = true;
					v.setBackgroundResource(R.drawable.social_dropdown_btn_blue_h);				
					allLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					womenCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					menCountryLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
					all = false; man = false; woman = false;womenCountry = false;menCountry = false;
					textViewWhatToSee.setText(R.string.see_friends);
					headingClick(headingLay);
				}
				else{
					alertMng.showNetAlert();
				}
			}	
		}
	}
	public void statusClick(View v){
		// The tapped view's tag chooses the composer: "1" opens text publishing, "2" a photo post,
		// and any other tag a video post. Each gets the user id from "_ID" and request code 1.
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "StatusClick");
		if(v.getTag().toString().equals("1")){
			startActivityForResult(new Intent(Social_Net.this,Social_Publish.class).putExtra("U_ID",prefs.getString("_ID","")),1);
		}
		else if(v.getTag().toString().equals("2")){
			startActivityForResult(new Intent(Social_Net.this,Social_Photo.class).putExtra("U_ID",prefs.getString("_ID","")),1);
		}
		else{		
			startActivityForResult(new Intent(Social_Net.this,Social_Video.class).putExtra("U_ID",prefs.getString("_ID","")),1);
		}
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the superclass; a reload after posting comes from postSuccess checked
		// in onResume.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "ProfileClick");
		// This screen finishes after opening the profile, so returning to the feed creates it
		// again and reloads.
		startActivity(new Intent(Social_Net.this,My_Profile.class));
		finish();
	}

	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "FriendsClick");
		// Opens the friends screen and finishes this one.
		startActivity(new Intent(Social_Net.this,Friends.class));
		finish();
	}

	public void userSearchClick(View v){
		// The "search" extra "1" is passed to the users screen; this screen then finishes.
		startActivity(new Intent(Social_Net.this,Users.class).putExtra("search", "1"));
		finish();
	}

	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "NotificationsClick");
		// Opens notifications and finishes this screen.
		startActivity(new Intent(Social_Net.this,Notifications.class));
		finish();
	}

	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Net.this, "MessagesClick");
		// Tells the messages screen it was opened from "social_net"; this screen then finishes.
		startActivity(new Intent(Social_Net.this,Messages.class).putExtra("screen", "social_net"));
		finish();
	}

	// Get Posts from Server
	public class getPosts extends AsyncTask<String, Void, String>{
		// the page's posts, added to the shown list on the UI thread
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		/**
		 * Result codes: null means a page with at least one Post element was parsed, "empty" means
		 * the reply held no Post elements, "0" means any exception (network, parse or a missing
		 * element), and "cancel" means the task was cancelled.
		 */
		protected String doInBackground(String... urls) {
			String result = "0";
			try {	
				if(getPosts.isCancelled()){
					result = "cancel";
				}
				else{
					HttpClient httpclient = new DefaultHttpClient();
					// postID is the paging cursor. It is empty on a first load, refresh or filter
					// change, so the request starts from the newest posts. Otherwise it holds the
					// last PostID of the previous page and a base64-encoded copy of it is put in
					// the URL.
					String lastID = postID;
					if(!postID.equals(""))
						lastID = Constants.encodeBase64(postID);

					// Parameters are the encoded user id, the cursor, the encoded page size "20",
					// the language and request codes, and the feed function last, so a hashtag
					// feed's "&hashtag=" tail becomes its own parameter. It is sent as a POST with
					// everything in the URL.
					String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID","")) + "&lastPostShownID=" +lastID+"&amountofposts=" + Constants.encodeBase64("20")+ Constants.langCode + Constants.reqCode+"&function=" + postParameter;	
					HttpPost httppost = new HttpPost(url); 

					HttpResponse response = httpclient.execute(httppost);
					// The reply body is read as UTF-8 text and then parsed as XML.
					String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
					System.out.println(resData);						

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Do not expand entity references from the server response
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					// getBytes uses the platform charset, which is UTF-8 on Android, so the parser
					// sees the same bytes as the decoded reply.
					InputStream stream = new ByteArrayInputStream(resData.getBytes());
					Document doc = db.parse(stream);
					doc.getDocumentElement().normalize();
					// Finds every Post element anywhere in the document, in document order.
					NodeList nodeList = doc.getElementsByTagName("Post");
					System.out.println("ELEMENTS: " + nodeList.getLength());
					if(nodeList.getLength()!=0){	

						for(int i=0; i<nodeList.getLength(); i++)
						{
							// Checked before each post, so a cancel stops the parse between posts
							// and discards the page.
							if(getPosts.isCancelled())
							{ 
								return "cancel";
							}
							Node node = nodeList.item(i);
							Element fstElmnt = (Element) node;

							// The cursor advances for every Post, including ones skipped below, so
							// the next page starts after the last post in this reply even when it
							// was not shown.
							postID = fstElmnt.getElementsByTagName("PostID").item(0).getChildNodes().item(0).getNodeValue();
							HashMap<String,String> hMap = new HashMap<String,String>();
							String postType = "";	

							// These three fields are read with no presence check; a missing
							// element or empty text throws, and the catch below turns the whole
							// page into result "0", dropping rows already parsed.
							hMap.put("codigoHTML", fstElmnt.getElementsByTagName("codigoHTML").item(0).getChildNodes().item(0).getNodeValue());
							hMap.put("articuloCodigo", fstElmnt.getElementsByTagName("articuloCodigo").item(0).getChildNodes().item(0).getNodeValue());
							hMap.put("categoriaCodigo", fstElmnt.getElementsByTagName("categoriaCodigo").item(0).getChildNodes().item(0).getNodeValue());

							fstElmnt.getElementsByTagName("UserNameTo").item(0).getChildNodes().item(0).getNodeValue();
							
							
							// The value "NOTAPPLICABLE" marks a post with no target user, and then
							// no UserNameTo key is stored.
							if(!fstElmnt.getElementsByTagName("UserNameTo").item(0).getChildNodes().item(0).getNodeValue().equals("NOTAPPLICABLE")) {
								hMap.put("UserNameTo", fstElmnt.getElementsByTagName("UserNameTo").item(0).getChildNodes().item(0).getNodeValue());
							}
							// UserIDTo is optional and stored only when the element exists and has
							// text.
							if(fstElmnt.getElementsByTagName("UserIDTo").getLength()>0 && fstElmnt.getElementsByTagName("UserIDTo").item(0).hasChildNodes())
								hMap.put("UserIDTo", fstElmnt.getElementsByTagName("UserIDTo").item(0).getChildNodes().item(0).getNodeValue());
							
							// A posting user id of "0" gives PostType "", as does an empty one,
							// and such a post matches none of the type branches below and is not
							// added to rows.
							if(fstElmnt.getElementsByTagName("PostingUserID").item(0).hasChildNodes()){
								if(fstElmnt.getElementsByTagName("PostingUserID").item(0).getChildNodes().item(0).getNodeValue().equals("0"))
								{
									hMap.put("PostType", "");
								}
								else
								{
									postType = fstElmnt.getElementsByTagName("PostType").item(0).getChildNodes().item(0).getNodeValue();
									hMap.put("PostType", postType);
									
									// Optional values default to "" so the row always has these
									// keys once PostType is set.
									if(fstElmnt.getElementsByTagName("CommentID").item(0).hasChildNodes())
										hMap.put("CommentID", fstElmnt.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
									else
										hMap.put("CommentID", "");
                                    //Comment_Type
									if(fstElmnt.getElementsByTagName("Comment_Type").item(0).hasChildNodes())
										hMap.put("Comment_Type", fstElmnt.getElementsByTagName("Comment_Type").item(0).getChildNodes().item(0).getNodeValue());
									else
										hMap.put("Comment_Type", "");
									//Comments Loading
		                            
		                            if(fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()){
		                            	
		                            	// Searches all Comment descendants of the Post, and their
		                            	// number becomes commentCount; when Comments is empty
		                            	// neither commentCount nor all_comments is set.
		                            	NodeList likeList = fstElmnt.getElementsByTagName("Comment");
		                            	JSONArray jaComment = new JSONArray();
										// Put a count which represents how many comments the post has
										hMap.put("commentCount",likeList.getLength()+"");
										for(int c=0; c<likeList.getLength();c++){

											Node nodeC = likeList.item(c);
											Element fstElmntC = (Element) nodeC;
											JSONObject joC = new JSONObject();
											// Each comment becomes a JSON object with CommentID,
											// _ID, usrname, pic, text and date, and the whole
											// array is stored as one string under "all_comments".
											joC.put("CommentID", fstElmntC.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
											joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
											joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
											if(fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes())
												joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
											else
												joC.put("pic", "");

											if(fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes())
												joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
											else
												joC.put("text", "");
											joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());

											jaComment.put(joC);
										}
										hMap.put("all_comments",jaComment.toString());

		                            }
									//User Likes Post Loading
									if(fstElmnt.getElementsByTagName("UserLikesPost").item(0).hasChildNodes())
										hMap.put("like",fstElmnt.getElementsByTagName("UserLikesPost").item(0).getChildNodes().item(0).getNodeValue());
									else
										hMap.put("like","0");
									//Like ID Loading
									if(fstElmnt.getElementsByTagName("LikeID").item(0).hasChildNodes())
										hMap.put("like_ID",fstElmnt.getElementsByTagName("LikeID").item(0).getChildNodes().item(0).getNodeValue());
									else
										hMap.put("like_ID","");

									//Likes Loading
									
									if(fstElmnt.getElementsByTagName("Like_Type").item(0).hasChildNodes())
										hMap.put("like_type",fstElmnt.getElementsByTagName("Like_Type").item(0).getChildNodes().item(0).getNodeValue());
									else
										hMap.put("like_type","");
									
									
									// Each User element in the Post counts as one like: three User
									// elements give likeCount "3" and three entries in likeNames.
									// With an empty Likes element both keys stay absent.
									if(fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()){
										NodeList likeList = fstElmnt.getElementsByTagName("User");
										// Put a count which represents how many likes the post has
										hMap.put("likeCount",likeList.getLength()+"");
										JSONArray jaLike = new JSONArray();
										for(int c=0; c<likeList.getLength();c++){										

											Node nodeC = likeList.item(c);
											Element fstElmntC = (Element) nodeC;
											JSONObject joC = new JSONObject();
											joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
											joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
											jaLike.put(joC);
										}
										hMap.put("likeNames",jaLike.toString());
									}
								}						
							}
							else{
								hMap.put("PostType", "");
							}

							// Set Posting User ID
							hMap.put("U_ID", fstElmnt.getElementsByTagName("PostingUserID").item(0).getChildNodes().item(0).getNodeValue());
							// Set Post ID
							hMap.put("PostID", fstElmnt.getElementsByTagName("PostID").item(0).getChildNodes().item(0).getNodeValue());
							
							// The PostType read above chooses which fields are copied; every known
							// type reads "created" inside a try so that a missing element or empty
							// text stores "".
							if(postType.equals("profile")){	

								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());

								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}

								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
									hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());	

								// Add HashMap to ArrayList
								rows.add(hMap);
							}		
							else  if(postType.equals("videos")){
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("videopath").item(0).hasChildNodes())
									hMap.put("videopath", fstElmnt.getElementsByTagName("videopath").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								// A video's title comes from "title" when it has text, otherwise
								// from "videotitle".
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
								else if(fstElmnt.getElementsByTagName("videotitle").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("videotitle").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("videothumb").item(0).hasChildNodes())
									hMap.put("bigImg", fstElmnt.getElementsByTagName("videothumb").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("videodescription").item(0).hasChildNodes()){
									String desc = fstElmnt.getElementsByTagName("videodescription").item(0).getChildNodes().item(0).getNodeValue();
									// Descriptions over 200 characters keep their first 199
									// followed by "...", so 250 characters become 202; exactly 200
									// are kept whole.
									if(desc.length()>200){
										desc = desc.substring(0, 199)+"...";
									}
									hMap.put("content", desc);
								}

								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//videos.like
							else  if(postType.equals("videos.like")){
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
								else if(fstElmnt.getElementsByTagName("videotitle").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("videotitle").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("videothumb").item(0).hasChildNodes())
									hMap.put("bigImg", fstElmnt.getElementsByTagName("videothumb").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("videopath").item(0).hasChildNodes())
									hMap.put("videopath", fstElmnt.getElementsByTagName("videopath").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("videodescription").item(0).hasChildNodes()){
									String desc = fstElmnt.getElementsByTagName("videodescription").item(0).getChildNodes().item(0).getNodeValue();
									// Same truncation as for videos: more than 200 characters
									// become the first 199 plus "...".
									if(desc.length()>200){
										desc = desc.substring(0, 199)+"...";
									}
									hMap.put("content", desc);
								}

								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//sharedpicinalbum
							else  if(postType.equals("sharedpicinalbum")){
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());

								// A shared album picture shows the album's last image as its big
								// picture and keeps its caption under "imagecaption".
								if(fstElmnt.getElementsByTagName("lastalbumimage").item(0).hasChildNodes())
									hMap.put("bigImg", fstElmnt.getElementsByTagName("lastalbumimage").item(0).getChildNodes().item(0).getNodeValue());
								
								if(fstElmnt.getElementsByTagName("imagecaption").item(0).hasChildNodes())
									hMap.put("imagecaption", fstElmnt.getElementsByTagName("imagecaption").item(0).getChildNodes().item(0).getNodeValue());
								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//album.like
							else  if(postType.equals("album.like")){
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
									hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//uploadedpic
							else  if(postType.equals("uploadedpic")){
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
								
								// An uploaded picture's caption is stored under "content", unlike
								// the shared-album case, which keeps it under "imagecaption".
								if(fstElmnt.getElementsByTagName("imagecaption").item(0).hasChildNodes())
									hMap.put("content", fstElmnt.getElementsByTagName("imagecaption").item(0).getChildNodes().item(0).getNodeValue());
								
								if(fstElmnt.getElementsByTagName("image").item(0).hasChildNodes())
									hMap.put("bigImg", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//albums.comment
							else  if(postType.equals("albums.comment")){
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
									hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//profile.avatar.upload
							else  if(postType.equals("profile.avatar.upload")){
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());

								// An avatar upload shows the new avatar picture as the big image.
								if(fstElmnt.getElementsByTagName("avatarpic").item(0).hasChildNodes())
									hMap.put("bigImg", fstElmnt.getElementsByTagName("avatarpic").item(0).getChildNodes().item(0).getNodeValue());
								// Add HashMap to ArrayList
								rows.add(hMap);
							}
							//cover.upload
							else  if(postType.equals("cover.upload")){
								try{

									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());

								// A cover upload shows the cover picture as the big image.
								if(fstElmnt.getElementsByTagName("coverpic").item(0).hasChildNodes())
									hMap.put("bigImg", fstElmnt.getElementsByTagName("coverpic").item(0).getChildNodes().item(0).getNodeValue());
								// Add HashMap to ArrayList
								rows.add(hMap);
							}

							else if(!postType.equals("")){

								// Any other non-empty type is shown as a profile post; its title
								// is passed through Html.fromHtml and turned into a String, so
								// markup becomes plain text.
								hMap.put("PostType", "profile");
								if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
									hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
								if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
									hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());

								try{
									hMap.put("created",fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
								}
								catch(Exception e){
									hMap.put("created","");
								}
								if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
									hMap.put("title", Html.fromHtml(fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue())+"");
								if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
									hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());

								// Add HashMap to ArrayList
								rows.add(hMap);
							}
						}
						// Success even when every post was skipped: rows is then empty, the list
						// grows by nothing and loadmore is reset, so scrolling can ask again.
						return null;
					}
					else{
						result = "empty";
					}
				}
			}
			catch (Exception e)
			{
				// Any failure in the request or parse ends here; rows already gathered are not
				// added to the list.
				e.printStackTrace();
				result = "0";
			}
			return result;
		}
		protected void onPostExecute(String result){
			// Reset first, so a finished scroll load allows the next one; the empty case below
			// sets it back to 1.
			loadmore = 0;
			if(pDialog != null && pDialog.isShowing()){
				pDialog.dismiss();
			}
			else{
				// With no dialog showing, the load came from a pull refresh, and the pull header
				// is closed here.
				lView.onRefreshComplete();
			}
			if (result == null) {
				// New rows are appended after the rows already shown, so paging keeps earlier
				// pages in the list.
				aList.addAll(rows);
				setAdapter();				
				System.out.println("NULL");				
			}
			else if (result.equals("0")){
				// On failure the list keeps its earlier rows and a request-failed alert is shown.
				setAdapter();
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
				System.out.println("ZERO");
			}
			else if (result.equals("empty")) {
				setAdapter();
				// No more posts: loadmore stays 1 so reaching the last row no longer sends
				// requests until a refresh or feed change runs a new task.
				loadmore = 1;				
				System.out.println("EMPTY");
			}
		}
	}
}
