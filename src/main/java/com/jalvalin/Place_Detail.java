/*
 * Shows one place's full detail screen. A background task posts to the web service, parses the XML
 * reply into `aList` and then hands it to `setUI`, which fills the text, small stars, map marker,
 * video link, three embedded web views and the comment rows. `aList` is the state shared across
 * these steps: index 0 holds the place's fields and each later index holds one comment. Rating
 * runs from `starClick` through the confirm dialog and `rateWS` to `setBigStars`. Commenting runs
 * from `sendClick` through `commentWS`, which clears `aList` and reloads the whole detail. A local
 * broadcast receiver, active between `onResume` and `onPause`, keeps the unread-message badge
 * current.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvalin.helpers.HTMLParserHelper;
import com.jalvalin.helpers.ObservableScrollView;
import com.jalvalin.helpers.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * The launching intent must carry either an "id" extra or a "list" of places plus a "place_name",
 * from which getPlaceDetail resolves the id, distance and type.
 */
public class Place_Detail extends FragmentActivity {

	/**
	 * Filled only by getPlaceDetail.onPostExecute and emptied only by commentWS before a reload.
	 * Entry 0 is the place map and entries 1 onward are comments in the order the server sent
	 * them.
	 */
	ArrayList<HashMap<String, String>> aList=new ArrayList<HashMap<String,String>>();

	GoogleMap gMap;

	TextView title,club,address,desc,clubDist,headComment;
	ImageView iv1,iv2,iv3,iv4,iv5,iv6,iv7,iv8,iv9,iv10,ivDp;
	LinearLayout mainLay;
	RelativeLayout moreLay;
	/**
	 * 0 while only the first three comments are shown and "see more" is pending, 1 once every
	 * comment is in mainLay. Both assignments in this class set it to 1, so it never goes back to
	 * 0 for the life of the activity.
	 */
	int layVisible=0;
	/**
	 * Set to a value from 1 to 5 by starClick, then read by rateWS when it builds the request and
	 * by setBigStars after the server accepts the rating.
	 */
	int starRating;
	/**
	 * Shared by every task. Each task that shows a dialog stores it here, and the next
	 * onPostExecute dismisses whichever dialog is current.
	 */
	ProgressDialog pDialog;
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	Resources recR;
	SharedPreferences prefs;
	RelativeLayout botLay;
	private EditText edComment;
	InputMethodManager imm ;
	Animation fadeIn,fadeOut;
	/**
	 * 0 while the bottom bar is shown or fading in, and 1 from the start of the fade-out until the
	 * next fade-in ends. The keyboard watcher reads it so repeated layout passes do not restart
	 * the same animation.
	 */
	int animProgress=0;

	WebView descriptionWv,twitterWv,facebookWv;
	ImageLoader imgLoader;

	/**EN** Called when the activity pauses, stops listening to new notifications */
	/**ES** Se llama cuando la actividad se pausa, deja de escuchar notificaciones nuevas */
	@Override
	protected void onPause() {

		// Pairs with the registration in onResume, so the badge receiver only runs while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**EN** Called when the activity resumes
	 * Including listener to new notifications */
	/** 	ES* Se llama cuando la actividad se reanuda
	 Incluyendo la notificacion de mensajes nuevos*/
	@Override
	protected void onResume() {
		super.onResume();
		// The "my-event" action must match the action of the local broadcast that carries
		// "msgCount".
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
	}


	/****************
	 * Links the notification counter , alerts
	 *EN* Called when the activity is first created.
	 *************************
	 * Vincula el counter de notificaciones, los alerts
	 ES* Se llama Cuando se crea la actividad  */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get Saved Language/Language Guardado
		prefs=getSharedPreferences("GPS", MODE_PRIVATE);


		// Falls back to "en" when no language has been saved. The configuration is updated before
		// setContentView, so the inflated layout reads its strings in the chosen locale.
		Locale myLocale = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.places_detail);

		ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.midLay);
		// Reaching the end of the scroll view acts like tapping "see more". If this fires before
		// the data arrives, layVisible becomes 1 and setUI later lists all comments at once.
		scrollView.setScrollViewListener(new ScrollViewListener() {

			@Override
			public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				moreClick(null);
			}
		});

		moreLay=(RelativeLayout)findViewById(R.id.seeMore);
		// Assigned here, before onResume registers the receiver that writes to it.
		tvBadge=(TextView)findViewById(R.id.badgeText);

		mainLay=(LinearLayout)findViewById(R.id.mainLay);

		// On API 16 and above the transparent image is hidden; on older versions it stays as the
		// layout declares it.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			ImageView trans=(ImageView)findViewById(R.id.transparent_image);
			trans.setVisibility(View.GONE);
		}


		edComment=(EditText)findViewById(R.id.editTextSend);
		imm  = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		botLay=(RelativeLayout)findViewById(R.id.botLay);

		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Resetting to 0 lets a later keyboard opening fade the bar out again.
				animProgress=0;
			}
		});


		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Set at the start rather than the end, so a layout pass during the fade already
				// sees the bar as hidden.
				animProgress=1;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {                    	
				// GONE also frees the bar's space in the layout while the keyboard is up.
				botLay.setVisibility(View.GONE);
			}
		});

		// Must come after botLay and both animations are set up, because the listener uses them on
		// every layout pass.
		setKeyBoardWatcher();

		alertMng=new Alert_Dialog_Manager(this);
		conDec=new ConnectionDetector(this);
		recR=getResources();

		ivDp= (ImageView) findViewById(R.id.ivDp);
		iv1=(ImageView)findViewById(R.id.ivStar1);
		iv2=(ImageView)findViewById(R.id.ivStar2);
		iv3=(ImageView)findViewById(R.id.ivStar3);
		iv4=(ImageView)findViewById(R.id.ivStar4);
		iv5=(ImageView)findViewById(R.id.ivStar5);

		iv6=(ImageView)findViewById(R.id.ivStar_big1);
		iv7=(ImageView)findViewById(R.id.ivStar_big2);
		iv8=(ImageView)findViewById(R.id.ivStar_big3);
		iv9=(ImageView)findViewById(R.id.ivStar_big4);
		iv10=(ImageView)findViewById(R.id.ivStar_big5);

		title=(TextView)findViewById(R.id.tvTitle);
		club=(TextView)findViewById(R.id.tvClub);
		address=(TextView)findViewById(R.id.tvAddress);
		desc=(TextView)findViewById(R.id.tvDesc);
		clubDist=(TextView)findViewById(R.id.tvDistance);
		headComment=(TextView)findViewById(R.id.headComment);

		descriptionWv=(WebView)findViewById(R.id.placeDetails_description_wv);
		facebookWv=(WebView)findViewById(R.id.placeDetails_facebook_wv);
		twitterWv=(WebView)findViewById(R.id.placeDetails_twitter_wv);

		SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
		// May be null; addMarker checks for that before touching the map.
		gMap = smf.getMap();

		// Without a connection nothing is fetched and the screen keeps its empty layout; this
		// activity does not retry.
		if(conDec.isConnectingToInternet())
		{
			// Dismissed by getPlaceDetail.onPostExecute on both success and failure.
			pDialog=ProgressDialog.show(this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);

			// From Honeycomb on, execute() runs tasks one at a time on a single thread. The pool
			// executor lets this load run alongside other tasks, such as the profile picture
			// download.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new getPlaceDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				new getPlaceDetail().execute();
			}
		}
		else{
			alertMng.showNetAlert();
		}


		final ImageButton profilePic=(ImageButton)findViewById(R.id.profile_pic);
		// Resource boolean chosen by the resource qualifiers; only the tablet layouts get the
		// resizing below.
		boolean isTablet=getResources().getBoolean(R.bool.isTablet);
		if(isTablet){

			final ImageButton messagesIcon = (ImageButton)findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic=(RelativeLayout)findViewById(R.id.layout_pic);

			// findViewById returns null when the inflated layout has no view with that id.
			if(layout_pic != null){

				// Match the profile picture container to the messages icon size
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				// Sizes are only known after layout, so the resize waits for a global layout pass.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {


						ViewTreeObserver obs = profilePic.getViewTreeObserver();
						obs.removeOnGlobalLayoutListener(this);

						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams)layout_pic.getLayoutParams();


						// Copies the measured size of the messages icon so both header icons
						// match, e.g. a 96×96 icon makes the picture container 96×96.
						layoutParamsView.width = messagesIcon.getWidth();
						layoutParamsView.height =  messagesIcon.getHeight();
						layout_pic.setLayoutParams(layoutParamsView);

					}
				});
			}

		}


		// The thumbnail URL is fetched only when a non-empty "u_thumb" was saved; otherwise the
		// button keeps its layout image.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));

		}

	}


	/**
	 * Installs one global-layout listener that stays registered for the activity's lifetime and
	 * runs on every layout pass.
	 */
	private void setKeyBoardWatcher()
	{
		/***EN** Hides the bottom bar while the soft keyboard is shown and brings it back when it closes */
		final View activityRootView = findViewById(R.id.outerLay);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {    
			@Override
			public void onGlobalLayout() {

				// The root view spans the whole window while the activity view shrinks when the
				// keyboard pushes it up. For example, a root of 1920 px and an activity view of
				// 1100 px give 820 px, which is read as a keyboard.
				int heightDiff = activityRootView.getRootView().getHeight() -  activityRootView.getHeight();
				if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
					// Only fades out when the bar is showing, so the many layout passes while the
					// keyboard stays open do not restart the animation.
					if(animProgress==0){
						botLay.startAnimation(fadeOut);
					}
				}else{
					// Only reacts when the bar was hidden. The bar is made visible before fading
					// in, because an animation on a GONE view would not be seen.
					if(animProgress==1){
						botLay.setVisibility(View.VISIBLE);
						botLay.startAnimation(fadeIn);
					}
				}
			}
		});
	}



	/**
	 * Despite its name it keeps one decimal, rounding half-even by DecimalFormat's default. 3.46
	 * becomes "3.5"; 4.0 is formatted as "4", and Double.valueOf turns it back into "4.0". The
	 * result therefore always has a tenths digit at index 2 for ratings below 10, which setRating
	 * depends on.
	 */
	String roundTwoDecimals(double d)
	{
		// English symbols force '.' as the separator, so Double.valueOf can parse the formatted
		// text in any locale.
		DecimalFormatSymbols dbSymbol = new DecimalFormatSymbols(Locale.ENGLISH);
		DecimalFormat twoDForm = new DecimalFormat("#.#", dbSymbol);
		return ""+Double.valueOf(twoDForm.format(d));
	}

	/**
	 * Runs on the UI thread from getPlaceDetail.onPostExecute. With an empty aList it changes
	 * nothing, and on a reload it rebuilds the views from the new data.
	 */
	public void setUI()
	{
		imgLoader=new ImageLoader(this);

		if(aList.size()!=0)
		{
			final HashMap<String, String> hMap=aList.get(0);

			// The "video" key exists only when the server's video text contained "http" or the
			// full description held a youtube tag.
			if(hMap.containsKey("video"))
			{
				RelativeLayout videoLay=(RelativeLayout)findViewById(R.id.videoLay);
				videoLay.setVisibility(View.VISIBLE);
				videoLay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent browserIntent = new Intent(Place_Detail.this, Movies_View.class);
						browserIntent.putExtra("URLGet", hMap.get("video"));
						startActivity(browserIntent);
					}
				});
			}

			System.out.println(hMap.get("image"));
			// An empty image URL fails inside the task's own try block, which hands a null bitmap
			// to ivDp and clears it.
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					new ImageLoadTask(hMap.get("image"), ivDp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new ImageLoadTask(hMap.get("image"), ivDp).execute();
				}
			}
			catch (Exception e) {
			}
			// Only latitude is checked here; addMarker parses both coordinates with
			// Double.parseDouble.
			if(hMap.containsKey("latitude"))
			{
				addMarker(hMap.get("latitude"),hMap.get("longitude"),hMap.get("title"),hMap.get("address"));
			}

			title.setText(hMap.get("title"));
			try {
				address.setText(hMap.get("address"));
			} catch (Exception e) {
			}

			// The server text holds backslash-n as two literal characters. Pattern.quote matches
			// them literally and quoteReplacement inserts a real line break, so "Open\nDaily"
			// shows as two lines.
			String descText = hMap.get("description").replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
			descText=descText.concat("\n");
			desc.setText(descText.trim());

			// "type" may have been written into the intent by getPlaceDetail when a list of places
			// was passed.
			club.setText(getIntent().getStringExtra("type"));

			//////////////////////////////////////////////////
			// Load description in WebView
			WebSettings settings=descriptionWv.getSettings();
			settings.setDefaultTextEncodingName("utf-8");
			settings.setJavaScriptEnabled(true);
			settings.setAppCacheEnabled(true);
			settings.setSaveFormData(true);
			descriptionWv.setWebChromeClient(new WebChromeClient());
			// The full description is wrapped in a body, then the styles from HTMLParserHelper are
			// placed in front of the html tag.
			String htmlDsc="<html><head></head><body>"+hMap.get("descripcioncompleta")+"</body></html>";
			String html = HTMLParserHelper.buildStyles()  + htmlDsc;
			html = HTMLParserHelper.addUrlToImagesSrc(html, null);
			// With a null base URL the page has no origin of its own.
			descriptionWv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			//////////////////////////////////////////////////


			//////////////////////////////////////////////////
			// Load Twitter in WebView
			String twitter=hMap.get("Twitter");

			// "NA" is the value getPlaceDetail stores when the Twitter tag is missing or empty.
			if(twitter!=null&&!twitter.equals("NA"))
			{
				settings=twitterWv.getSettings();
				settings.setDefaultTextEncodingName("utf-8");
				settings.setJavaScriptEnabled(true);
				settings.setAppCacheEnabled(true);
				twitterWv.setWebChromeClient(new WebChromeClient());

				// Keep only the user name after the last slash
				twitter=twitter.substring(twitter.lastIndexOf("/") + 1);
				// Twitter embedded timeline widget
				html="<a class=\"twitter-timeline\" data-height=\"400px\" data-screen-usrname=\"%@\" data-widget-id=\"YOUR_TWITTER_WIDGET_ID\"></a><script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script>";
				// String.replace swaps every "%@" for the HTML-escaped name, so quotes in the
				// value cannot break out of the attribute.
				html=html.replace("%@", TextUtils.htmlEncode(twitter));

				// With an https base, the widget script's test of the document location picks
				// "https" for its source URL.
				twitterWv.loadDataWithBaseURL("https://twitter.com", html, "text/html", "utf-8", null);
			}else{
				twitterWv.setVisibility(View.GONE);
			}

			//////////////////////////////////////////////////
			// Load Facebook Page in WebView
			String facebook=hMap.get("Facebook");

			// Same "NA" fallback as the Twitter field.
			if(facebook!=null&&!facebook.equals("NA"))
			{
				settings=facebookWv.getSettings();
				settings.setDefaultTextEncodingName("utf-8");
				settings.setJavaScriptEnabled(true);
				settings.setAppCacheEnabled(true);
				facebookWv.setWebChromeClient(new WebChromeClient());

				// Facebook embedded page plugin
				html="<html><head>        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />        <style type=\"text/css\">        body {margin: 0; padding: 0; min-width: 100%!important;}        .content {width: 100%; max-width: 600px;}          </style>    </head><body><div id=\"fb-root\"></div><script>(function(d, s, id) {  var js, fjs = d.getElementsByTagName(s)[0];  if (d.getElementById(id)) return;  js = d.createElement(s); js.id = id;  js.src = \"//connect.facebook.net/es_LA/sdk.js#xfbml=1&version=v2.5\";  fjs.parentNode.insertBefore(js, fjs);}(document, 'script', 'facebook-jssdk'));</script>        <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td><div class=\"fb-page\" data-href=\"%@\" data-width=\"500\" data-height=\"400\" data-small-header=\"true\" data-hide-cover=\"true\" data-show-facepile=\"false\" data-show-posts=\"true\"><div class=\"fb-xfbml-parse-ignore\"><blockquote cite=\"%@\"><a href=\"%@\">GPS GAY</a></blockquote></div></div></td></tr></table></body></html>";
				// The page URL fills three placeholders: data-href, the blockquote cite and the
				// link href, each HTML-escaped.
				html=html.replace("%@", TextUtils.htmlEncode(facebook));

				// From Lollipop on, Callback keeps link navigation inside the WebView. Both
				// branches use the page URL as base, so the script's protocol-relative
				// "//connect…" source takes that URL's scheme.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					facebookWv.setWebViewClient(new Callback());
					facebookWv.loadDataWithBaseURL(facebook, html, "text/html", "utf-8", null);

				}else
				{
					facebookWv.loadDataWithBaseURL(facebook, html, "text/html", "utf-8", null);
				}

			}else{
				facebookWv.setVisibility(View.GONE);
			}

			// hasExtra guards against a null from getStringExtra, and an empty distance leaves the
			// label as the layout set it.
			if(getIntent().hasExtra("dist") && !getIntent().getStringExtra("dist").equals(""))
			{
				clubDist.setText(getIntent().getStringExtra("dist")+" km");
			}



			setRating(hMap);

			// More than one entry means at least one comment; with none the comment heading is
			// hidden.
			if(aList.size()>1)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Clearing first keeps a reload after posting a comment from listing rows twice.
				mainLay.removeAllViews();

				// Example: with 6 entries there are 5 comments, so rows 1–3 are added now with
				// "see more" shown, and moreClick adds rows 4–5 later. With 3 or fewer comments,
				// or once expanded, the else branch lists them all.
				if(aList.size()-1>3&&layVisible!=1)
				{
					moreLay.setVisibility(View.VISIBLE);
					for(int i=1;i<4;i++)
					{
						View rowView = inflater.inflate(R.layout.detail_lay_comment, mainLay, false);
						HashMap<String,String> comHash=aList.get(i);

						TextView tvUSer=(TextView)rowView.findViewById(R.id.user1);
						TextView tvComment=(TextView)rowView.findViewById(R.id.userComment1);
						TextView tvTime=(TextView)rowView.findViewById(R.id.time1);

						// The avatar is optional; rows without an "img" key keep the layout's
						// default picture and get no profile click on it.
						if(comHash.containsKey("img"))
						{
							ImageView ivDp=(ImageView)rowView.findViewById(R.id.ivDp);

							imgLoader.DisplayImage(comHash.get("img"), ivDp);

							// The user id stored as the tag is what the profileClick listener
							// passes on to My_Profile.
							ivDp.setTag(comHash.get("U_ID"));
							ivDp.setClickable(true);
							ivDp.setOnClickListener(profileClick);
						}

						tvUSer.setTag(comHash.get("U_ID"));
						tvUSer.setClickable(true);
						tvUSer.setOnClickListener(profileClick);

						tvUSer.setText(comHash.get("username"));
						tvComment.setText(comHash.get("commentText"));
						tvTime.setText(comHash.get("commentDate"));
						mainLay.addView(rowView);
					}
				}else{
					// Marks the list as complete, so later scroll ends and "see more" taps do
					// nothing.
					layVisible=1;
					for(int i=1;i<aList.size();i++)
					{
						View rowView = inflater.inflate(R.layout.detail_lay_comment, mainLay, false);
						HashMap<String,String> comHash=aList.get(i);

						TextView tvUSer=(TextView)rowView.findViewById(R.id.user1);
						TextView tvComment=(TextView)rowView.findViewById(R.id.userComment1);
						TextView tvTime=(TextView)rowView.findViewById(R.id.time1);

						if(comHash.containsKey("img"))
						{
							ImageView ivDp=(ImageView)rowView.findViewById(R.id.ivDp);
							System.out.println(comHash.get("img"));
							try {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
									new ImageLoadTask(comHash.get("img"), ivDp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}else{
									new ImageLoadTask(comHash.get("img"), ivDp).execute();
								}
							}
							catch (Exception e) {
							}
							ivDp.setTag(comHash.get("U_ID"));
							ivDp.setClickable(true);
							ivDp.setOnClickListener(profileClick);
						}

						tvUSer.setTag(comHash.get("U_ID"));
						tvUSer.setClickable(true);
						tvUSer.setOnClickListener(profileClick);

						tvUSer.setText(comHash.get("username"));
						tvComment.setText(comHash.get("commentText"));
						tvTime.setText(comHash.get("commentDate"));
						mainLay.addView(rowView);
					}
				}
			}else{
				headComment.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A field distinct from the profileClick(View) method below. It opens the profile of whichever
	 * user id the tapped name or avatar carries as its tag.
	 */
	View.OnClickListener profileClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(Place_Detail.this,My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};

	/**
	 * Appends comments from index 4 onward, below the first three that setUI added. The layVisible
	 * guard makes it run at most once. The view argument is unused, so the scroll listener can
	 * pass null.
	 */
	public void moreClick(View v)
	{
		if(layVisible!=1)
		{
			layVisible=1;
			moreLay.setVisibility(View.GONE);

			// An exception is printed; rows added before the failure remain in the list.
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(int i=4;i<aList.size();i++)
				{
					View rowView = inflater.inflate(R.layout.detail_lay_comment, mainLay, false);
					HashMap<String,String> comHash=aList.get(i);

					TextView tvUSer=(TextView)rowView.findViewById(R.id.user1);
					TextView tvComment=(TextView)rowView.findViewById(R.id.userComment1);
					TextView tvTime=(TextView)rowView.findViewById(R.id.time1);

					if(comHash.containsKey("img"))
					{
						ImageView ivDp=(ImageView)rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.get("img"), ivDp);
						ivDp.setTag(comHash.get("U_ID"));
						ivDp.setClickable(true);
						ivDp.setOnClickListener(profileClick);
					}

					tvUSer.setTag(comHash.get("U_ID"));
					tvUSer.setClickable(true);
					tvUSer.setOnClickListener(profileClick);

					tvUSer.setText(comHash.get("username"));
					tvComment.setText(comHash.get("commentText"));
					tvTime.setText(comHash.get("commentDate"));
					mainLay.addView(rowView); 
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts to the UI thread because map calls must run there. The parameters are final so the
	 * Runnable can capture them.
	 */
	private void addMarker(final String lati,final String longi,final String title,final String desc)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(gMap !=null)
				{
					// Hue 0 is red in BitmapDescriptorFactory, and an anchor of (0.5, 0.5) centres
					// the icon on the coordinate.
					gMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)).anchor(0.5f, 0.5f)
							.title(title)
							.snippet(desc).
							position(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi)))
							);

					// Animates to zoom level 12 centred on the same point as the marker.
					CameraPosition cp=new CameraPosition.Builder().target(
							new LatLng(Double.parseDouble(lati),Double.parseDouble(longi))).zoom(12).build();
					gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
				}
			}
		});
	}


	/** Sets the small rating stars of the place, using the first decimal for a half star */
	private void setRating(HashMap<String, String> hMap) {
		// Takes the character at index 2 as the tenths digit, which assumes the one-digit integer
		// part produced by roundTwoDecimals. For "3.5": three full stars, then 5 is above 4 and
		// below 6, so the fourth star is half. "3.7" makes the fourth star full, and "3.2" leaves
		// it unchanged.
		float rightRating=Float.parseFloat(hMap.get("rating").toString().substring(2,3));
		// Ratings below 1, including the "0.0" default, match no branch and leave every small star
		// as the layout drew it.
		if((int)Float.parseFloat(hMap.get("rating"))==1){
			iv1.setBackgroundResource(R.drawable.star_full_s);
			if((int)rightRating>4){if((int)rightRating<6){
				iv2.setBackgroundResource(R.drawable.star_half_s);
			}else{
				iv2.setBackgroundResource(R.drawable.star_full_s);
			}
			}
		}else
			if((int)Float.parseFloat(hMap.get("rating"))==2){
				iv1.setBackgroundResource(R.drawable.star_full_s);iv2.setBackgroundResource(R.drawable.star_full_s);
				if((int)rightRating>4){if((int)rightRating<6){
					iv3.setBackgroundResource(R.drawable.star_half_s);
				}else{
					iv3.setBackgroundResource(R.drawable.star_full_s);
				}
				}
			}else
				if((int)Float.parseFloat(hMap.get("rating"))==3){
					iv1.setBackgroundResource(R.drawable.star_full_s);iv2.setBackgroundResource(R.drawable.star_full_s);iv3.setBackgroundResource(R.drawable.star_full_s);
					if((int)rightRating>4){if((int)rightRating<6){
						iv4.setBackgroundResource(R.drawable.star_half_s);
					}else{
						iv4.setBackgroundResource(R.drawable.star_full_s);
					}
					}
				}else
					if((int)Float.parseFloat(hMap.get("rating"))==4){
						iv1.setBackgroundResource(R.drawable.star_full_s);iv2.setBackgroundResource(R.drawable.star_full_s);iv3.setBackgroundResource(R.drawable.star_full_s);
						iv4.setBackgroundResource(R.drawable.star_full_s);
						if((int)rightRating>4){if((int)rightRating<6){
							iv5.setBackgroundResource(R.drawable.star_half_s);
						}else{
							iv5.setBackgroundResource(R.drawable.star_full_s);
						}
						}
					}else
						if((int)Float.parseFloat(hMap.get("rating"))>=5){
							iv1.setBackgroundResource(R.drawable.star_full_s);
							iv2.setBackgroundResource(R.drawable.star_full_s);
							iv3.setBackgroundResource(R.drawable.star_full_s);
							iv4.setBackgroundResource(R.drawable.star_full_s);
							iv5.setBackgroundResource(R.drawable.star_full_s);
						}
	}

	/**
	 * Hides the keyboard before anything else. Whitespace-only input sends nothing, while
	 * commentWS sends the untrimmed text.
	 */
	public void sendClick(View v)
	{
		imm .hideSoftInputFromWindow(edComment.getWindowToken(), 0);

		if(edComment.getText().toString().trim().length()!=0)
		{
			new commentWS().execute();
		}
	}

	public void backClick(View v)
	{
		finish();
	}

	/**
	 * CLEAR_TOP returns to an existing Home in the back stack and finishes the activities above
	 * it.
	 */
	public void homeClick(View v){
		startActivity(new Intent(this,Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Navigation buttons that finish this screen replace it; searchClick does not finish, so Back
	 * returns here.
	 */
	public void mapClick(View v)
	{
		startActivity(new Intent(this, Mapa.class));
		finish();
	}

	public void profileClick(View v)
	{
		// Passes the "screen" extra on to My_Profile unless it is missing or equals "social_net".
		if(getIntent().getStringExtra("screen")!=null&&!getIntent().getStringExtra("screen").equals("social_net")){
			startActivity(new Intent(this,My_Profile.class).putExtra("screen",getIntent().getStringExtra("screen")));
		}
		else{
			startActivity(new Intent(this,My_Profile.class));}

		finish();
	}

	public void userClick(View v)
	{
		startActivity(new Intent(this,Users.class));
		finish();
	}

	public void searchClick(View v)
	{
		startActivity(new Intent(this,Search.class));
	}

	public void messagesClick(View v){
		startActivity(new Intent(this,Messages.class));
		finish();
	}

	/**
	 * Tags "1" to "4" map directly; any other tag, including "5", rates 5. The value is stored
	 * before confirmation, but nothing is sent unless the dialog's positive button is pressed.
	 */
	public void starClick(View v)
	{
		if(v.getTag().toString().equals("1")){
			starRating=1;
			showMessageAlert(recR.getString(R.string.rate_place));
		}else
			if(v.getTag().toString().equals("2")){
				starRating=2;
				showMessageAlert(recR.getString(R.string.rate_place));
			}else
				if(v.getTag().toString().equals("3")){
					starRating=3;
					showMessageAlert(recR.getString(R.string.rate_place));
				}else
					if(v.getTag().toString().equals("4")){
						starRating=4;
						showMessageAlert(recR.getString(R.string.rate_place));
					}
					else
					{
						// Reached by every tag that is not "1" to "4".
						starRating=5;
						showMessageAlert(recR.getString(R.string.rate_place));
					}
	}

	/**
	 * Used here only to confirm a rating; the positive button starts rateWS with the starRating
	 * chosen in starClick.
	 */
	public void showMessageAlert(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.rate_big),new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
			// Runs on the UI thread as AsyncTask requires, after the dialog has been closed.
			new rateWS().execute();
		}
		});
		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Called only after the server returns "1". It fills big stars 1 through starRating; any value
	 * outside 1–5 changes nothing.
	 */
	public void setBigStars()
	{
		if(starRating==1)
		{
			iv6.setBackgroundResource(R.drawable.star_full);
		}else
			if(starRating==2)
			{
				iv6.setBackgroundResource(R.drawable.star_full);
				iv7.setBackgroundResource(R.drawable.star_full);
			}else
				if(starRating==3)
				{
					iv6.setBackgroundResource(R.drawable.star_full);
					iv7.setBackgroundResource(R.drawable.star_full);
					iv8.setBackgroundResource(R.drawable.star_full);
				}else
					if(starRating==4)
					{
						iv6.setBackgroundResource(R.drawable.star_full);
						iv7.setBackgroundResource(R.drawable.star_full);
						iv8.setBackgroundResource(R.drawable.star_full);
						iv9.setBackgroundResource(R.drawable.star_full);
					}else
						if(starRating==5)
						{
							iv6.setBackgroundResource(R.drawable.star_full);
							iv7.setBackgroundResource(R.drawable.star_full);
							iv8.setBackgroundResource(R.drawable.star_full);
							iv9.setBackgroundResource(R.drawable.star_full);
							iv10.setBackgroundResource(R.drawable.star_full);
						}
	}

	/**
	 * Sends the chosen rating for the current item id and maps the server's reply to one of three
	 * messages.
	 */
	public class rateWS extends AsyncTask<String, Void, String>{

		protected void onPreExecute() {
			pDialog=ProgressDialog.show(Place_Detail.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);
			super.onPreExecute();
		}

		@Override
		@SuppressWarnings("deprecation")
		protected String doInBackground(String... urls) {
			String nodeValue;

			try {


				HttpClient httpclient = new DefaultHttpClient();
				// Every parameter value is Base64-encoded through Constants, and the data travels
				// in the query string of a POST with no body.
				String url=Constants.URLGet+"&userIPAddress="+Constants.encodeBase64(Constants.getLocalIpAddress())+"&itemID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+"&rating="+Constants.encodeBase64(starRating+"")+Constants.langCode+Constants.reqCode+"&function=cmF0ZUFydGljbGU%3D";
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData =  EntityUtils.toString(response.getEntity(),"UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db =dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				

				// The reply must be XML with a RatedArticle element. Without one the result is
				// null, which onPostExecute treats as a failure.
				NodeList nodeList = doc.getElementsByTagName("RatedArticle");
				if(nodeList.getLength()!=0)
				{
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;

					// Reads the text of the first Result under the first RatedArticle. A missing
					// Result throws, and the catch turns that into "0".
					nodeValue=fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();

				}else{nodeValue = null;}
			} catch (Exception e) {
				e.printStackTrace();
				nodeValue="0";
			}

			return nodeValue;
		}

		/**
		 * Any reply other than "1" or "-1", including null and the "0" from an exception, shows
		 * the request-failed message.
		 */
		protected void onPostExecute(String result) {
			pDialog.dismiss();

			// Only an accepted rating updates the big stars.
			if("1".equals(result)){
				alertMng.showMessageAlert(recR.getString(R.string.feedback_thanks),true);
				setBigStars();
			}else
				if("-1".equals(result)){
					alertMng.showMessageAlert(recR.getString(R.string.feedback_same),true);
				}
				else
				{
					alertMng.showMessageAlert(recR.getString(R.string.req_failed),true);
				}
		} 
	} 

	/**
	 * Posts the typed comment with the saved user id, name and email, each defaulting to "" when
	 * not stored.
	 */
	public class commentWS extends AsyncTask<String, Void, String>{

		protected void onPreExecute() {
			pDialog=ProgressDialog.show(Place_Detail.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);
			super.onPreExecute();
		}

		@Override
		@SuppressWarnings("deprecation")
		protected String doInBackground(String... urls) {
			String nodeValue;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The comment text is read from the EditText on the background thread, at the
				// moment the request is built.
				String url=Constants.URLGet+"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&itemID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+
						"&userName="+Constants.encodeBase64(prefs.getString("u_username", ""))+"&userEmail="+Constants.encodeBase64(prefs.getString("u_email", ""))+
						"&comment="+Constants.encodeBase64(edComment.getText().toString())+Constants.langCode+Constants.reqCode+"&function=Y29tbWVudEFydGljbGU%3D";
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData =  EntityUtils.toString(response.getEntity(),"UTF-8");
				System.out.println(resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db =dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("CommentedArticle");
				if(nodeList.getLength()!=0)
				{
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;

					nodeValue=fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();

				}else{nodeValue = null;}
			} catch (Exception e) {
				e.printStackTrace();
				nodeValue="0";
			}

			return nodeValue;
		}

		protected void onPostExecute(String result) {
			pDialog.dismiss();

			// On "1" the form is cleared and the detail, comments included, is fetched again so
			// the new comment appears.
			if("1".equals(result)){
				edComment.setText("");
				// Emptied first because getPlaceDetail appends with addAll. The reload starts
				// without a new progress dialog, which getPlaceDetail allows by checking isShowing
				// before dismissing.
				aList.clear();
				new getPlaceDetail().execute();
			}else
			{
				alertMng.showMessageAlert(recR.getString(R.string.req_failed),true);
			}
		} 
	} 

	/**
	 * Loads the place and its comments in the background into loadedList. The list reaches aList
	 * only when the whole parse succeeds: any exception returns "0" and the partial list is
	 * dropped.
	 */
	public class getPlaceDetail extends AsyncTask<String, Void, String>{

		/**
		 * One list per task instance, so a reload starts from empty.
		 */
		private ArrayList<HashMap<String, String>> loadedList=new ArrayList<HashMap<String,String>>();

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		@SuppressWarnings({"deprecation", "unchecked"})
		protected String doInBackground(String... urls) {
			String nodeValue;
			try {
				ArrayList<HashMap<String, String>> aListIntent = null;
				// When a list of places is passed in, resolve this place's id, distance and type from it
				if(getIntent().getSerializableExtra("list")!=null)
				{
					// Scans the list for the first entry whose title equals "place_name" and
					// writes its id, distance and type into this activity's intent for setUI,
					// rateWS, commentWS and markAsRead. "place_name" must be present whenever
					// "list" is; if nothing matches, the intent keeps whatever "id" it already
					// had.
					aListIntent=(ArrayList<HashMap<String,String>>)getIntent().getSerializableExtra("list");
					for(int q=0;q<aListIntent.size();q++)
					{
						if(getIntent().getStringExtra("place_name").equals(aListIntent.get(q).get("title")))
						{
							getIntent().putExtra("id", aListIntent.get(q).get("id"));
							getIntent().putExtra("dist", aListIntent.get(q).get("distance"));
							getIntent().putExtra("type", aListIntent.get(q).get("type"));
							break;
						}
					}
				} 

				HttpClient httpclient = new DefaultHttpClient();
				// Unlike rateWS and commentWS, the function name is encoded at run time through
				// encodeBase64.
				String url=Constants.URLGet+"&placeID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+Constants.langCode+Constants.reqCode+"&function="+Constants.encodeBase64("getPlaceDetailCompleto");
				System.out.println("PLACES DETAIL CLASS URLGet "+url)  ;

				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData =  EntityUtils.toString(response.getEntity(),"UTF-8");
				System.out.println(resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db =dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				// With no Place element nothing is added, the task still returns null, setUI finds
				// an empty aList and markAsRead still runs.
				NodeList nodeList = doc.getElementsByTagName("Place");
				if(nodeList.getLength()!=0)
				{
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;

					HashMap<String, String> hMap=new HashMap<String, String>();
					// id and title are required: a missing tag throws and fails the whole load.
					// The optional fields below are wrapped in their own try blocks.
					hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());

					// A missing or empty image becomes "", which ImageLoadTask later fails to load
					// and clears the view.
					try {
						hMap.put("image", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
					} catch (Exception e) {
						hMap.put("image", "");
					}

					try {
						hMap.put("address", Constants.convertHTML(fstElmnt.getElementsByTagName("address").item(0).getChildNodes().item(0).getNodeValue()).trim());
					} catch (Exception e) {
						hMap.put("address", "");
					}

					// The rating tag must exist but may be empty. An empty tag gives "0.0";
					// otherwise the value is rounded to the one-decimal form that setRating
					// parses.
					if(fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes())
					{
						hMap.put("rating", roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("rating").item(0).getChildNodes().item(0).getNodeValue())));
					}else
					{
						hMap.put("rating", "0.0");
					}


					// The coordinate keys are added only when their tags have text, so setUI can
					// test for "latitude".
					if(fstElmnt.getElementsByTagName("latitude").item(0).hasChildNodes())
					{
						hMap.put("latitude", fstElmnt.getElementsByTagName("latitude").item(0).getChildNodes().item(0).getNodeValue());
					}

					if(fstElmnt.getElementsByTagName("longitude").item(0).hasChildNodes())
					{
						hMap.put("longitude", fstElmnt.getElementsByTagName("longitude").item(0).getChildNodes().item(0).getNodeValue());
					}

					// A video value without "http" is left out, which keeps the video row hidden
					// in setUI.
					if(fstElmnt.getElementsByTagName("video").item(0).hasChildNodes() && fstElmnt.getElementsByTagName("video").item(0).getChildNodes().item(0).getNodeValue().contains("http"))
					{
						hMap.put("video", fstElmnt.getElementsByTagName("video").item(0).getChildNodes().item(0).getNodeValue());
					}

					try {
						hMap.put("description", Constants.convertHTML(fstElmnt.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue()).trim());
					} catch (Exception e) {
						hMap.put("description", "");
					}
					// A missing value throws, so it falls back to NA
					try {
						hMap.put("Twitter", Constants.convertHTML(fstElmnt.getElementsByTagName("Twitter").item(0).getChildNodes().item(0).getNodeValue()).trim());
					} catch (Exception e) {
						hMap.put("Twitter", "NA");
					}

					try {
						hMap.put("Facebook", Constants.convertHTML(fstElmnt.getElementsByTagName("Facebook").item(0).getChildNodes().item(0).getNodeValue()).trim());
					} catch (Exception e) {
						hMap.put("Facebook", "NA");
					}

					try {
						hMap.put("additionaldescription", Constants.convertHTML(fstElmnt.getElementsByTagName("additionaldescription").item(0).getChildNodes().item(0).getNodeValue()).trim());
					}
					catch (Exception e) {
						hMap.put("additionaldescription", "");
					}
					try {
						String descripcionCompleta=fstElmnt.getElementsByTagName("descripcioncompleta").item(0).getChildNodes().item(0).getNodeValue().trim();
						// Move an embedded {youtube}id{/youtube} tag out of the text into the video link
						if(descripcionCompleta.contains("{youtube}"))
						{
							String youtubeLink=descripcionCompleta.substring(descripcionCompleta.indexOf("{youtube}")+"{youtube}".length(),descripcionCompleta.indexOf("{/youtube}"));
							descripcionCompleta=descripcionCompleta.replace("{youtube}"+youtubeLink+"{/youtube}", "");
							youtubeLink="http://youtube.com/watch?v="+youtubeLink;
							hMap.put("video", youtubeLink);
						}
						hMap.put("descripcioncompleta", descripcionCompleta);

					} catch (Exception e) {
						hMap.put("descripcioncompleta", "");
					}

					// Added before any comment, so the place is always entry 0 of aList.
					loadedList.add(hMap);

					// Searches the whole document for commentdetails, not only inside the Place
					// element.
					NodeList nodeListC= doc.getElementsByTagName("commentdetails");
					if(nodeListC.getLength()!=0)
					{
						for(int j=0;j<nodeListC.getLength();j++)
						{
							HashMap<String, String> hMap2=new HashMap<String, String>();
							Node node2 = nodeListC.item(j);
							Element fstElmnt2 = (Element) node2;

							// username, date, text and userid are required; a missing one throws
							// and discards the whole load, comments and place alike.
							hMap2.put("username", fstElmnt2.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
							hMap2.put("commentDate", fstElmnt2.getElementsByTagName("commentDate").item(0).getChildNodes().item(0).getNodeValue());
							hMap2.put("commentText", fstElmnt2.getElementsByTagName("commentText").item(0).getChildNodes().item(0).getNodeValue());

							// The avatar tag must exist but may be empty; only a non-empty one
							// gives the row an "img" key.
							if(fstElmnt2.getElementsByTagName("avatar").item(0).hasChildNodes())
							{
								hMap2.put("img", fstElmnt2.getElementsByTagName("avatar").item(0).getChildNodes().item(0).getNodeValue());
							}

							hMap2.put("U_ID", fstElmnt2.getElementsByTagName("userid").item(0).getChildNodes().item(0).getNodeValue());
							loadedList.add(hMap2);
						}
					}
				}
				// null signals success to onPostExecute; "0" from the catch signals failure.
				nodeValue = null;
			} catch (Exception e) {
				e.printStackTrace();
				nodeValue="0";
			}
			return nodeValue;		    
		}

		protected void onPostExecute(String result) {
			// The guard covers the reload started by commentWS, which shows no dialog of its own.
			if(pDialog.isShowing()){pDialog.dismiss();}
			if(result==null){
				// loadedList is appended to aList here, on the UI thread, so setUI never sees a
				// half-filled list.
				aList.addAll(loadedList);
				// markAsRead runs after this, once the id is known, including when it came from
				// the map's list of places.
				setUI();
				// Here the id is known also when it came from the map's list of places
				new markAsRead().execute();
			}
			else if(result.equals("0"))
			{
				alertMng.showMessageAlert(recR.getString(R.string.req_failed),true);
			}
		} 
	}    


	/**
	 * Downloads one image over HttpURLConnection and sets it on the given view. Any failure yields
	 * a null bitmap, which clears the view.
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;
		private ImageView imageView;

		public ImageLoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		/**
		 * The stream is closed and the connection disconnected in finally blocks on both success
		 * and failure.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap;

			HttpURLConnection connection = null;
			try {
				URL urlConnection = new URL(url);
				connection = (HttpURLConnection) urlConnection
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}
			} catch (Exception e) {

				e.printStackTrace();
				bitmap = null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			return bitmap;
		}

		/**
		 * Runs on the UI thread, so touching the ImageView here is allowed.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			imageView.setImageBitmap(result);
		}

	}

	/**
	 * Like ImageLoadTask, but it takes the URL as an execute argument and also makes the view
	 * visible.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only the first URL argument is used.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mIcon11;
		}

		/**
		 * Sets whatever was decoded, null included, and shows the view either way.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
			bmImage.setVisibility(View.VISIBLE);
		}
	}


	// Lets the WebView itself load every link of the Facebook page
	private class Callback extends WebViewClient {
		/**
		 * Returning false means the WebView loads the URL itself instead of passing it to another
		 * app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			return(false);
		}
	}




	/**
	 * Shows the "msgCount" text as the badge; "0" hides it. The extra must be present, since
	 * equals is called on it.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message=intent.getStringExtra("msgCount");
			if(!message.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}else
			{
				tvBadge.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Set in onCreate before onResume registers the receiver that writes to it.
	 */
	TextView tvBadge;

	/**
	 * Tells the server the current item has been read, once the detail has loaded. The reply is
	 * not parsed and the result is not used.
	 */
	public class markAsRead extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			String nodeValue;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// Uses the item id resolved by getPlaceDetail, which may have come from the passed
				// list.
				String url=Constants.URLGet+"&idArt="+Constants.encodeBase64(getIntent().getStringExtra("id"))+Constants.langCode+Constants.reqCode+"&function="+Constants.encodeBase64("marcarArticuloLeido");
				HttpPost httppost = new HttpPost(url);
				// Only whether the request throws matters; the response body is never read.
				httpclient.execute(httppost); 
				nodeValue=null;
			} catch (Exception e) {
				e.printStackTrace();
				nodeValue="0";
			}
			return nodeValue;
		}

		/**
		 * Left empty: neither success nor failure changes the screen.
		 */
		@Override
		protected void onPostExecute(String result) {
		} 
	}

}
