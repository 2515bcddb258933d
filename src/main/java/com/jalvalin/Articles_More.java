/*
 * Shows one article, picked by the "id" intent extra. A background task fetches the article's HTML
 * body, rating and comments as XML and parses them into aList, with the article at index 0 and one
 * comment at each later index. setUI then builds the screen from that list. When there are more
 * than ten comments, only nine rows are drawn at first; moreClick adds the rest once, and
 * layVisible records that this has happened. Posting a comment, reporting a comment and rating the
 * article each run their own AsyncTask and end with an alert, and a posted comment triggers a full
 * reload. A layout watcher fades the bottom bar out while the soft keyboard is open, and a local
 * broadcast receiver, registered only while the activity is resumed, updates the badge counts.
 */
package com.jalvalin;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.helpers.HTMLParserHelper;
import com.jalvalin.helpers.ObservableScrollView;
import com.jalvalin.helpers.ScrollViewListener;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Articles_More extends Activity {
    /**
     * Index 0 holds the article map (id, created, rating, desc, fulltext, title, image,
     * commentsNo, and video when present), and each later index holds one comment map (username,
     * commentDate, commentText, U_ID, C_ID, and img when present). getArticles.onPostExecute
     * replaces the whole list, and report buttons store indexes into it.
     */
    ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String,String>>();
    private AsyncTask<String, Void, String> reqArticle;
    /**
     * One progress dialog shared by onCreate, commentWS and rateWS; each assignment replaces the
     * reference, so whichever task dismisses it acts on the latest dialog.
     */
    ProgressDialog pDialog;
    ConnectionDetector conDec;
    ImageLoader imgLoader;
    Resources recR;
    TextView headComment;
    LinearLayout mainLay;
    RelativeLayout moreLay;
    private EditText edComment;
    SharedPreferences prefs;
    Alert_Dialog_Manager alertMng;
    InputMethodManager imm;
    ImageView iv6,iv7,iv8,iv9,iv10;
    /**
     * Rating chosen by starClick; rateWS sends it and setBigStars draws it after the server
     * accepts it.
     */
    int starRating;
    
    RelativeLayout botLay;
    Animation fadeIn,fadeOut;
    /**
     * 0 while the bottom bar is fully shown, and set to 1 as soon as fade-out starts; the keyboard
     * watcher checks it so each fade starts once per keyboard change rather than on every layout
     * pass.
     */
    int animProgress=0;
    
    /**
     * Becomes 1 once every comment row is on screen; setUI and moreClick check it so the rows from
     * index 10 onward are added at most once.
     */
    int layVisible=0;
    @Override
    protected void onPause() {
    	// Pairs with the registration in onResume, so badge broadcasts are handled only while this
    	// screen is in front.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        mWebView.onPause();
    }
    @Override
    protected void onResume() {
    	super.onResume();
        mWebView.onResume();
        // Only intents with the "my-event" action reach mMessageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("my-event"));
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language saved under "lang" (default "en") becomes the default locale and the base
		// resources' locale before setContentView, so strings inflated from the layout already use
		// it.
		prefs=Articles_More.this.getSharedPreferences("GPS", MODE_PRIVATE);
        String lang=prefs.getString("lang", "en");
        Locale locLocal=new Locale(lang);
        Locale.setDefault(locLocal);
        Configuration config = new Configuration();
        config.locale = locLocal;
        getBaseContext().getResources().updateConfiguration(
              config,
              getBaseContext().getResources().getDisplayMetrics());	
        
		setContentView(R.layout.articles_more);
		ObservableScrollView midView=(ObservableScrollView)findViewById(R.id.midLay);
		// Scrolling to the end acts like tapping see-more; moreClick's layVisible guard makes
		// later scroll-end events add nothing.
		midView.setScrollViewListener(new ScrollViewListener() {
			@Override
            public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				moreClick(null);
            }
		});
		moreLay=(RelativeLayout)findViewById(R.id.seeMore);
		edComment=(EditText)findViewById(R.id.edComment);
		headComment=(TextView)findViewById(R.id.headComment);
		imgLoader=new ImageLoader(Articles_More.this);
        mainLay=(LinearLayout)findViewById(R.id.mainLay);
        conDec=new ConnectionDetector(Articles_More.this);
        prefs=Articles_More.this.getSharedPreferences("GPS", MODE_PRIVATE);
        alertMng=new Alert_Dialog_Manager(Articles_More.this);
        conDec=new ConnectionDetector(Articles_More.this);
        recR=Articles_More.this.getResources();
        mContentView=(RelativeLayout)findViewById(R.id.webViewContainer);
        mWebView=(WebView)findViewById(R.id.article_description_wv);
        mCustomViewContainer=(RelativeLayout)findViewById(R.id.outerLay);
        iv6=(ImageView)findViewById(R.id.ivStar_big1);
		iv7=(ImageView)findViewById(R.id.ivStar_big2);
		iv8=(ImageView)findViewById(R.id.ivStar_big3);
		iv9=(ImageView)findViewById(R.id.ivStar_big4);
		iv10=(ImageView)findViewById(R.id.ivStar_big5);
		
        // When online, the progress dialog stays up until getArticles.onPostExecute dismisses it,
        // and the mark-as-read request runs alongside. When offline, only the network alert is
        // shown and aList stays empty.
        if(conDec.isConnectingToInternet())
        {
        	pDialog=ProgressDialog.show(Articles_More.this,recR.getString(R.string.pdialog_title),recR.getString(R.string.pdialog_msg), true);
        	reqArticle=new getArticles().execute();
        	new markAsRead().execute();
         }
         else
         {
        	 alertMng.showNetAlert();
         }
        
      imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
      botLay=(RelativeLayout)findViewById(R.id.botLay);
      // Fade-in finishing marks the bar as fully shown, so the next keyboard opening can start a
      // fade-out.
      fadeIn.setAnimationListener(new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			animProgress=0;
			
		}
	});
      // animProgress changes at the start of fade-out, so a keyboard-closed pass during the
      // animation already fades the bar back in. Hiding with GONE at the end frees the bar's
      // space.
      fadeOut.setAnimationListener(new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {
			animProgress=1;
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			botLay.setVisibility(View.GONE);
		}
	});
      botLay=(RelativeLayout)findViewById(R.id.botLay);
      setKeyBoardWatcher();
      
      final ImageButton profilePic=(ImageButton)findViewById(R.id.profile_pic);
      // On tablets the picture frame is sized to the messages icon. This has to wait for a global
      // layout pass, because view widths and heights read 0 before layout.
      boolean isTablet = getResources().getBoolean(R.bool.isTablet);
      if (isTablet) {
          final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
          final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
          if (layout_pic != null) {
              ViewTreeObserver vto = layout_pic.getViewTreeObserver();
              vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                  @SuppressLint("NewApi")
                  @Override
                  public void onGlobalLayout() {
                      profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                      LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();
                      layoutParamsView.width = messagesIcon.getWidth();
                      layoutParamsView.height = messagesIcon.getHeight();
                      layout_pic.setLayoutParams(layoutParamsView);
                  }
              });
          }
      }
      // The avatar is downloaded only when a non-empty "u_thumb" preference exists.
      if (!prefs.getString("u_thumb", "").equals("")) {
          new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
      }
		
	}
	
	/**
	 * Treats the keyboard as open when the window's root view is more than 200 pixels taller than
	 * this layout. Example: a 1920 px root and a 1100 px layout give 820, so the bar fades out if
	 * animProgress is 0; a difference of 50 counts as closed, so the bar fades back in if
	 * animProgress is 1.
	 */
	private void setKeyBoardWatcher(){
		// ContentView is the root view of the layout of this activity/fragment
	    final View activityRootView = findViewById(R.id.outerLay);
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	            new OnGlobalLayoutListener() {
	                @Override
	                public void onGlobalLayout() {
	                    int heightDiff = activityRootView.getRootView().getHeight()
	                            - activityRootView.getHeight();
	                    if (heightDiff > 200) {
	                        //keyboard is open
	                        if(animProgress==0){
	                        	botLay.startAnimation(fadeOut);
	                        }
	                    } else {
	                        // keyboard is closed
	                    	if(animProgress==1){
	                    		botLay.setVisibility(View.VISIBLE);
	                    		botLay.startAnimation(fadeIn);
	                    	}
	                    }
	                }
	            });
	}
	
	/**
	 * Uses the "#.#" pattern, which keeps at most one decimal, and English symbols so the
	 * separator is always '.' and Double.valueOf can parse the result. Re-printing through Double
	 * keeps at least one fractional digit: 4.0 formats to "4" and returns "4.0", and 3.46 returns
	 * "3.5". setUI relies on this d.d shape.
	 */
	String roundTwoDecimals(double d) {
        DecimalFormatSymbols dbSymbol = new DecimalFormatSymbols(Locale.ENGLISH);
        DecimalFormat twoDForm = new DecimalFormat("#.#", dbSymbol);
        return ""+Double.valueOf(twoDForm.format(d));
	}
	
	/**
	 * Hidden while a full-screen custom view from the WebView is shown, and made visible again in
	 * onHideCustomView.
	 */
	private RelativeLayout mContentView;
	 private WebView mWebView;
	    private RelativeLayout mCustomViewContainer;
	    private CustomViewCallback mCustomViewCallback;
	    /**
	     * Non-null exactly while a custom view is attached to mCustomViewContainer.
	     */
	    private View mCustomView;
	    private MyWebChromeClient mWebChromeClient = null;
	/**
	 * Precondition: aList holds at least the article map at index 0, otherwise get(0) throws. It
	 * is called only after getArticles has swapped in new data, and it rebuilds the comment rows
	 * from scratch each time.
	 */
	public void setUI()
	{
		final HashMap<String, String> hMap=aList.get(0);
		if (hMap.containsKey("video")) {
		}
		TextView tvComments=(TextView)findViewById(R.id.tvComments);
		View grayLine=findViewById(R.id.graySplit);
		// A count of "0" hides the label and the divider with INVISIBLE, so their space is kept.
		// "1" uses the singular string, and any other count uses the plural.
		if(hMap.get("commentsNo").equals("0")){
			tvComments.setVisibility(View.INVISIBLE);
			grayLine.setVisibility(View.INVISIBLE);
		}
		else if(hMap.get("commentsNo").equals("1")){
			tvComments.setVisibility(View.VISIBLE);
			grayLine.setVisibility(View.VISIBLE);
			tvComments.setText(hMap.get("commentsNo")+" "+recR.getString(R.string.comment));
		}
		else{		
			tvComments.setVisibility(View.VISIBLE);
			grayLine.setVisibility(View.VISIBLE);
			tvComments.setText(hMap.get("commentsNo")+" "+recR.getString(R.string.comments));
		}
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		
		WebView descWebView=(WebView)findViewById(R.id.article_description_wv);
		WebSettings settings = descWebView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		
		mWebChromeClient = new MyWebChromeClient();
        descWebView.setWebChromeClient(mWebChromeClient);
		
		// The content width is the WebView width minus the side padding on both sides, passed on
		// so the shortcode helper can size what replaces the shortcodes.
		int width = descWebView.getWidth()-(int)(2*getResources().getDimension(R.dimen.reg_lay_padsides));
		// The page is a style block, then the intro, a newline and the full text. Image sources
		// and shortcodes are then rewritten before the HTML is loaded as UTF-8 with no base URL.
		String html=HTMLParserHelper.buildStyles()+hMap.get("desc")+"\n"+hMap.get("fulltext");
		html = HTMLParserHelper.addUrlToImagesSrc(html, null);
		html=HTMLParserHelper.removeYoutubeAndVimeoShortcodes(html,width,this);
	    descWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);
		
		tvTitle.setText(hMap.get("title"));
		// first decimal digit of the rating decides whether a half star is shown
		float rightRating=Float.parseFloat(hMap.get("rating").toString().substring(2,3));
		ImageView star1=(ImageView)findViewById(R.id.ivStar1);
		ImageView star2=(ImageView)findViewById(R.id.ivStar2);
		ImageView star3=(ImageView)findViewById(R.id.ivStar3);
		ImageView star4=(ImageView)findViewById(R.id.ivStar4);
		ImageView star5=(ImageView)findViewById(R.id.ivStar5);
		
		// The integer part of the rating sets how many small stars are full. The decimal digit
		// then affects the next star: 5 makes it half, 6 to 9 make it full, and 0 to 4 leave it
		// alone. Example: "3.7" gives three full stars plus a full fourth, and "2.5" gives two
		// full plus a half third. A rating below 1, such as "0.0", matches no branch and sets no
		// star.
		if((int)Float.parseFloat(hMap.get("rating"))==1){
			star1.setBackgroundResource(R.drawable.star_full_s);
			if((int)rightRating>4){
				if((int)rightRating<6){
					star2.setBackgroundResource(R.drawable.star_half_s);
				}
				else{
					star2.setBackgroundResource(R.drawable.star_full_s);
				}
			}
		}
		else if((int)Float.parseFloat(hMap.get("rating"))==2){
			star1.setBackgroundResource(R.drawable.star_full_s);
			star2.setBackgroundResource(R.drawable.star_full_s);
			if((int)rightRating>4){
				if((int)rightRating<6){
					star3.setBackgroundResource(R.drawable.star_half_s);
				}
				else{
					star3.setBackgroundResource(R.drawable.star_full_s);
				}
			}
		}
		else if((int)Float.parseFloat(hMap.get("rating"))==3){
			star1.setBackgroundResource(R.drawable.star_full_s);
			star2.setBackgroundResource(R.drawable.star_full_s);
			star3.setBackgroundResource(R.drawable.star_full_s);
			if((int)rightRating>4){
				if((int)rightRating<6){
					star4.setBackgroundResource(R.drawable.star_half_s);
				}
				else{
					star4.setBackgroundResource(R.drawable.star_full_s);
				}
			}
		}
		else if((int)Float.parseFloat(hMap.get("rating"))==4){
			star1.setBackgroundResource(R.drawable.star_full_s);
			star2.setBackgroundResource(R.drawable.star_full_s);
			star3.setBackgroundResource(R.drawable.star_full_s);
			star4.setBackgroundResource(R.drawable.star_full_s);
			if((int)rightRating>4){
				if((int)rightRating<6){
					star5.setBackgroundResource(R.drawable.star_half_s);
				}
				else{
					star5.setBackgroundResource(R.drawable.star_full_s);
				}
			}
		}
		else if((int)Float.parseFloat(hMap.get("rating"))>=5){
			star1.setBackgroundResource(R.drawable.star_full_s);
			star2.setBackgroundResource(R.drawable.star_full_s);
			star3.setBackgroundResource(R.drawable.star_full_s);
			star4.setBackgroundResource(R.drawable.star_full_s);
			star5.setBackgroundResource(R.drawable.star_full_s);
		}
		// Rows are drawn only when comments exist. mainLay is cleared first, so a reload after
		// posting does not duplicate rows.
		if(aList.size()>1){
		headComment.setVisibility(View.VISIBLE);
		LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainLay.removeAllViews();
		// With more than ten comments and the list not yet expanded, only indexes 1 to 9 are drawn
		// and see-more is shown; moreClick adds index 10 onward. Example: 15 comments give size
		// 16, so rows 1 to 9 appear now and rows 10 to 15 appear later. Exactly ten comments fall
		// through to the full list.
		if(aList.size()-1>10 && layVisible!=1){			
			moreLay.setVisibility(View.VISIBLE);
			for(int i=1;i<10;i++){
				View rowView =inflater.inflate(R.layout.detail_lay_comment_report, mainLay, false);
				HashMap<String, String> comHash = aList.get(i);
				TextView tvUSer=(TextView)rowView.findViewById(R.id.user1);
				TextView tvComment=(TextView)rowView.findViewById(R.id.userComment1);
				TextView tvTime=(TextView)rowView.findViewById(R.id.time1);			
				// An avatar appears only when the comment has an "img" entry. The avatar and the
				// user name both carry U_ID as their tag for profileClick.
				if(comHash.containsKey("img")){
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
				TextView btReport=(TextView)rowView.findViewById(R.id.btReport);
				// The tag stores this row's aList index, so reportClick can find the comment's
				// C_ID and text.
				btReport.setTag(""+i);
				btReport.setOnClickListener(reportClick);
				mainLay.addView(rowView);
			}
		}
		else{
			// Marked as expanded, so moreClick and later setUI calls won't show see-more or add
			// the tail rows again.
			layVisible=1;
			for(int i=1;i<aList.size();i++){
				View rowView =inflater.inflate(R.layout.detail_lay_comment_report, mainLay, false);
				HashMap<String, String> comHash = aList.get(i);
				TextView tvUSer=(TextView)rowView.findViewById(R.id.user1);
				TextView tvComment=(TextView)rowView.findViewById(R.id.userComment1);
				TextView tvTime=(TextView)rowView.findViewById(R.id.time1);			
				if(comHash.containsKey("img")){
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
				TextView btReport=(TextView)rowView.findViewById(R.id.btReport);
				btReport.setTag(""+i);
				btReport.setOnClickListener(reportClick);
				mainLay.addView(rowView);
			}
		}
		
		}
		else{
			headComment.setVisibility(View.GONE);
		}
	}
	/**
	 * Handles the WebView's requests to show embedded content full screen. It swaps the article
	 * container for the outer container while the custom view is up, and swaps back when the view
	 * is hidden.
	 */
	private class MyWebChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
           ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public View getVideoLoadingProgressView() {
           FrameLayout frameLayout = new FrameLayout(Articles_More.this);
           frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
           return frameLayout;
        }

        @Override
        public void onShowCustomView(View view,CustomViewCallback callback) {
           // Only one custom view is allowed at a time; a second request is rejected at once
           // through its own callback.
           if (mCustomView != null) {
              callback.onCustomViewHidden();
              return;
           }
            if (view != null) {
                view.setBackgroundColor(Color.parseColor("#000000"));
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mCustomViewContainer.bringToFront();
            }
        }

        @Override
        public void onHideCustomView() {
           // Detaches the view, then tells the WebView through the saved callback that it is gone,
           // and shows the article container again.
           if (mCustomView != null) {// Hide the custom view.
               mCustomView.setVisibility(View.GONE);// Remove the custom view from its container.
               mCustomViewContainer.removeView(mCustomView);
               mCustomView = null;
               mCustomViewCallback.onCustomViewHidden();
               mContentView.setVisibility(View.VISIBLE);// Show the content layout again
            }
        }
    }
	/**
	 * True while a full-screen custom view is showing.
	 */
	public boolean inCustomView() {
        return (mCustomView != null);
    }
    
     /**
      * Uses the client created in setUI, so it needs setUI to have run.
      */
     public void hideCustomView() {    
        mWebChromeClient.onHideCustomView();
    }
	
    //Button Click events
	public void moreClick(View v)
	{
		if(layVisible!=1){
		layVisible=1;
		moreLay.setVisibility(View.GONE);
		try
		{
		LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=10;i<aList.size();i++){
			View rowView =inflater.inflate(R.layout.detail_lay_comment_report, mainLay, false);
			HashMap<String, String> comHash = aList.get(i);
			TextView tvUSer=(TextView)rowView.findViewById(R.id.user1);
			TextView tvComment=(TextView)rowView.findViewById(R.id.userComment1);
			TextView tvTime=(TextView)rowView.findViewById(R.id.time1);
			if(comHash.containsKey("img")){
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
			TextView btReport=(TextView)rowView.findViewById(R.id.btReport);
			btReport.setTag(""+i);
			btReport.setOnClickListener(reportClick);
			mainLay.addView(rowView);
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		}
		
	}
	/**
	 * CLEAR_TOP brings an existing Home instance to the front and closes the activities above it,
	 * including this one.
	 */
	public void homeClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick> Start Home Screen");
		startActivity(new Intent(this,Home.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		
	}
	/**
	 * Logs the action, then closes this screen and returns to the previous one.
	 */
	public void backClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick> Back");
		Articles_More.this.finish();
	}
	
	//Friends CLick
		public void friendsClick(View v)
		{
			GoogleAnalyticsUtils.uiActionEvent(this, "FriendsButtonClick> Start Friends Screen");
			startActivity(new Intent(this,Friends.class));
			Articles_More.this.finish();
		}
		
		//Users CLick
		public void userSearchClick(View v)
		{
			// The "search" extra set to "1" tells Users to open in search mode.
			startActivity(new Intent(this,Users.class).putExtra("search", "1"));
			Articles_More.this.finish();
		}
		
		//Profile CLick
		public void profileClick(View v)
		{
			GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick> Start MyProfile Screen");
			// The "screen" extra names this screen as the caller.
			startActivity(new Intent(this,My_Profile.class)
			.putExtra("screen", "articles"));
			Articles_More.this.finish();
		}
		//Notification CLick
				public void notificationClick(View v)
				{
					GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick> Start Notification Screen");
					startActivity(new Intent(this,Notifications.class)
					.putExtra("screen", "articles"));
					Articles_More.this.finish();
				}
				//Messages CLick
				public void messagesClick(View v)
				{
					GoogleAnalyticsUtils.uiActionEvent(this, "messagesButtonClick> Start Messages Screen");
					startActivity(new Intent(this,Messages.class)
					.putExtra("screen", "articles"));
					Articles_More.this.finish();
				}
				
				//Send CLick
				public void sendClick(View v)
				{
					GoogleAnalyticsUtils.uiActionEvent(this, "SendButtonClick> Send data");
					imm.hideSoftInputFromWindow(edComment.getWindowToken(), 0);
					if(edComment.getText().toString().trim().length()!=0)
					{
						new commentWS().execute();
					}
					
				}
	//get Articles
    public class getArticles extends AsyncTask<String, Void, String>
  	{
    	/**
    	 * Built on the background thread and copied into aList only in onPostExecute on the UI
    	 * thread, so aList is never changed while being read elsewhere.
    	 */
    	private final ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String,String>>();
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
		}
  		protected String doInBackground(String... urls) {
  			String result = null;
  			try {
  	    		HttpClient httpclient = new DefaultHttpClient();
  	    		// Each parameter value is Base64-encoded; the article id comes from the intent's
  	    		// "id" extra.
  	    		HttpPost httppost = new HttpPost(Constants.URLGet+"&artid="+Constants.encodeBase64(Articles_More.this.getIntent().getStringExtra("id"))+Constants.langCode+Constants.reqCode+"&function="+Constants.encodeBase64("getArticleDetailHTML"));
  				HttpResponse response = httpclient.execute(httppost);
  				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);	
  			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  	        DocumentBuilder db = dbf.newDocumentBuilder();
  	        InputStream	is = new ByteArrayInputStream(resData.getBytes());
  	        Document doc = db.parse(is);
  	        doc.getDocumentElement().normalize();
  	        NodeList nodeList = doc.getElementsByTagName("Article");
  	              
  	            if(nodeList.getLength()!=0)
  	            {
  	          for (int i = 0; i < nodeList.getLength(); i++) {
  	           Node node = nodeList.item(i);
  	           Element fstElmnt = (Element) node;
  	           HashMap<String, String> hMap= new HashMap<String, String>();	  
  	          // Every value is the first text child of the first matching element, so a missing
  	          // tag or empty element throws and the whole load ends as "0". Only rating, video,
  	          // CommentText and Avatar are checked first.
  	          hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
  	         hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
  	         if(fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes())
  	         {
  	        	 // A present rating is rounded to one decimal, giving the d.d form that setUI
  	        	 // reads.
  	        	 hMap.put("rating", roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("rating").item(0).getChildNodes().item(0).getNodeValue())));
  	          }
  	         else
  	         {
  	        	 // An empty rating element becomes "0.0", which setUI draws as no stars.
  	        	 hMap.put("rating", "0.0");
  	         }
  	        // Turns each literal backslash-n pair into a real newline; quote and quoteReplacement
  	        // make the backslash literal on both sides of the regex.
  	        String descText=fstElmnt.getElementsByTagName("introtext").item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
  	      hMap.put("desc", ""+descText.trim());
  	        hMap.put("fulltext", fstElmnt.getElementsByTagName("fulltext").item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n")).trim());
  	        hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
  	        hMap.put("image",fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
  	        // The video is kept only when the element has text containing "http", so setUI can
  	        // test for the key alone.
  	        if(fstElmnt.getElementsByTagName("video").item(0).hasChildNodes() && fstElmnt.getElementsByTagName("video").item(0).getChildNodes().item(0).getNodeValue().contains("http"))
  	        {
  	        	hMap.put("video", fstElmnt.getElementsByTagName("video").item(0).getChildNodes().item(0).getNodeValue());
  	        }
  	      		// Comment elements are looked up across the whole document, and commentsNo is
  	      		// their total count.
  	      		NodeList nodeListC = doc.getElementsByTagName("Comment");
  	      			hMap.put("commentsNo",""+nodeListC.getLength());
  	          // The article map is added before its comments, so it sits at index 0 and the
  	          // comments follow in document order.
  	          newList.add(hMap);
  	          
  	           if(nodeListC.getLength()!=0)
  	           {
  	           for (int j = 0; j < nodeListC.getLength(); j++) {
  	            HashMap<String, String> hMap2= new HashMap<String, String>();
  	            Node node2 = nodeListC.item(j);
  	            Element fstElmnt2 = (Element) node2;	  
  	            hMap2.put("username", fstElmnt2.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
  	           	hMap2.put("commentDate", fstElmnt2.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());
  	            // An empty CommentText becomes a single space, so the row still has text.
  	            if(fstElmnt2.getElementsByTagName("CommentText").item(0).getChildNodes().getLength()>0)
  	            {
  		           	hMap2.put("commentText", fstElmnt2.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
  	            }
  	            else
  	            {
  		           	hMap2.put("commentText", " ");
  	            }
  	           	hMap2.put("U_ID", fstElmnt2.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
  	     	hMap2.put("C_ID", fstElmnt2.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
  	            if(fstElmnt2.getElementsByTagName("Avatar").item(0).hasChildNodes())
  	            {
  	            	hMap2.put("img", fstElmnt2.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
  	            	
  	            }	            
  	                     
  	        		newList.add(hMap2);
  	           	
  	           }  	           
  	           }
  	            }
  	            }
  	            else
  	            	result = "0";
  	            
  			 } catch (Exception e) {
  			     e.printStackTrace();
  			     result = "0";
  			}
  			
  			return result;
  		}
  		protected void onPostExecute(String result) {
  			// The dialog may already be dismissed when this task runs as the reload after
  			// commentWS, hence the isShowing check.
  			if(pDialog.isShowing())
  			{
  				pDialog.dismiss();
  			}
  			
  			// null means success and "0" means failure. The failure alert comes from alertMng.
  			if(result==null)
  			{
  				aList.clear();
  				aList.addAll(newList);
  				setUI();
  			}
  			else if(result.equals("0"))
  			{
  				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
  			}
  		}
  	}
	//comment ws
    
    public class commentWS extends AsyncTask<String, Void, String>
   	{
     	@Override
 		protected void onPreExecute() {
        	pDialog=ProgressDialog.show(Articles_More.this,recR.getString(R.string.pdialog_title),recR.getString(R.string.pdialog_msg), true);
     		super.onPreExecute();
 		}
   		protected String doInBackground(String... urls) {
   			String result = null;
   			try {
   	    		HttpClient httpclient = new DefaultHttpClient();
   	    		// The function parameter is written already encoded and URL-escaped, while the
   	    		// other values are encoded at run time.
   	    		HttpPost httppost = new HttpPost(Constants.URLGet+"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&itemID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+"&userName="+Constants.encodeBase64(prefs.getString("u_username", ""))+"&userEmail="+Constants.encodeBase64(prefs.getString("u_email", ""))+"&comment="+Constants.encodeBase64(edComment.getText().toString())+Constants.langCode+Constants.reqCode+"&function=Y29tbWVudEFydGljbGU%3D");
   				HttpResponse response = httpclient.execute(httppost);
   				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);	
   			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
   	        DocumentBuilder db = dbf.newDocumentBuilder();
   	        InputStream	is = new ByteArrayInputStream(resData.getBytes());
   	        Document doc = db.parse(is);
   	        doc.getDocumentElement().normalize();
   	        NodeList nodeList = doc.getElementsByTagName("CommentedArticle");
   	              
   	            if(nodeList.getLength()!=0)
   	            {
   	           Node node = nodeList.item(0);
   	           Element fstElmnt = (Element) node;   	                
   	         result= fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
   	            }
   	            
   			 } catch (Exception e) {
   			     e.printStackTrace();
   			     result = "0";
   			}
   			
   			return result;
   		}
   		protected void onPostExecute(String result) {
   			
   			pDialog.dismiss();
   			 if("1".equals(result))
   			{
   				edComment.setText("");
   				// Clears the box and reloads the article, so the new comment appears. setUI clears
   				// mainLay before redrawing.
   				new getArticles().execute();
   				
   			}  				
   			
   			else 
   			{
   				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
   			}
   		}
   	}
    
    //profile click on a comment
    
    View.OnClickListener profileClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Articles_More.this, "ProfileButtonClick> Start MyProfile Screen");
			startActivity(new Intent(Articles_More.this,My_Profile.class)
			.putExtra("U_ID", v.getTag().toString()));
		}
	};
    
    //report post click
    
    View.OnClickListener reportClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the comment's aList index as a string.
			showPasswordalert(Integer.parseInt(v.getTag().toString()));
		}
	};
	
//Alert for reporting

    private void showPasswordalert(final int pos)
      {
      	final EditText edPwd= new EditText(Articles_More.this);
      	edPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
      	edPwd.setSingleLine();
      	edPwd.setHint(recR.getString(R.string.reason_hint));
          AlertDialog.Builder alert = new AlertDialog.Builder(Articles_More.this);
          alert.setView(edPwd);
          alert.setCancelable(true);
          alert.setTitle(recR.getString(R.string.app_name));
          alert.setMessage(recR.getString(R.string.report_comment));
          alert.setPositiveButton(recR.getString(R.string.report), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  dialog.cancel();
                  new reportPost().execute(aList.get(pos).get("C_ID"),aList.get(pos).get("commentText"),edPwd.getText().toString(),aList.get(0).get("id"));
              }});

          alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  // Canceled.
                  dialog.cancel();
              }});
          alert.show();
      }
    
    //Post report about comment
    public class reportPost extends AsyncTask<String, Void, String>
	{
		ProgressDialog pDialog;
		protected void onPreExecute() {
			super.onPreExecute();}
		
		protected String doInBackground(String... urls) {
  			String result = "0";
  			try {
  	    		HttpClient httpclient = new DefaultHttpClient();
  	    		// Unlike the other requests, no language code is added here.
  	    		String url=Constants.URLGet+"&reportingUserID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&commentID="+Constants.encodeBase64(urls[0])+"&commentText="+Constants.encodeBase64(urls[1])+"&reasontext="+Constants.encodeBase64(urls[2])+"&articleID="+Constants.encodeBase64(urls[3])+Constants.reqCode+"&function=cmVwb3J0Q29tbWVudA%3D%3D";
  				HttpPost httppost = new HttpPost(url);
  				HttpResponse response = httpclient.execute(httppost);
  				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
  			System.out.println(url+"\n"+resData);
  			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  	        DocumentBuilder db = dbf.newDocumentBuilder();
  	        InputStream	is = new ByteArrayInputStream(resData.getBytes());
  	        Document doc = db.parse(is);
  	        doc.getDocumentElement().normalize();
  	        NodeList nodeList = doc.getElementsByTagName("Reporting");
  	              
  	            if(nodeList.getLength()!=0)
  	            {	 	             
  	          for (int i = 0; i < nodeList.getLength(); i++) {
  	           Node node = nodeList.item(i);
  	           Element fstElmnt = (Element) node;
  	           if(fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue().equals("1"))
  	           {
  	        	   return "1";
  	           }
  	            }
  	            }	 			
  			 } catch (Exception e) {
  			     e.printStackTrace();
  			     result = "0";
  			}
  			
  			return result;}
		
		protected void onPostExecute(String result) {
			
			if(result.equals("1"))
			{
				alertMng.showMessageAlert(recR.getString(R.string.report_comment_success), true);
			}
			else
			{				
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
	
		}
	}
	//Star Click
    
    public void starClick(View view)
    {
    	if(view.getTag().toString().equals("1"))
    	{
    		starRating=1;
    		showMessageAlert(recR.getString(R.string.rate_article));
    	}
    	else if(view.getTag().toString().equals("2"))
    	{
    		starRating=2;
    		showMessageAlert(recR.getString(R.string.rate_article));
    	}
    	else if(view.getTag().toString().equals("3"))
    	{
    		starRating=3;
    		showMessageAlert(recR.getString(R.string.rate_article));
    	}
    	else if(view.getTag().toString().equals("4"))
    	{
    		starRating=4;
    		showMessageAlert(recR.getString(R.string.rate_article));
    	}
    	else
    	{
    		starRating=5;
    		showMessageAlert(recR.getString(R.string.rate_article));
    	}
    	
    	
    }
	/**
	 * The positive button starts rateWS with whatever starRating holds at that moment.
	 */
	public void showMessageAlert(final String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(Articles_More.this);
	    alert.setTitle(recR.getString(R.string.app_name));
	    alert.setMessage(message);
	    alert.setPositiveButton(recR.getString(R.string.rate_big), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.cancel();
	        	new rateWS().execute();
	        }});
	    alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Canceled.
	        	dialog.cancel();
	        }});	    
	    alert.show();
	}
	
	/**
	 * Sends the device's local IP address, the article id and starRating. A Result of "1" thanks
	 * the user and fills the big stars, "-1" shows the feedback_same message, and anything else,
	 * including null when no RatedArticle element comes back, shows the failure alert.
	 */
	public class rateWS extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() {
			pDialog=ProgressDialog.show(Articles_More.this,recR.getString(R.string.pdialog_title),recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}
		protected String doInBackground(String... urls) {
			String result=null;
			try {

	    		HttpClient httpclient = new DefaultHttpClient();
	    		HttpPost httppost = new HttpPost(Constants.URLGet+"&userIPAddress="+Constants.encodeBase64(Constants.getLocalIpAddress())+"&itemID="+Constants.encodeBase64(Articles_More.this.getIntent().getStringExtra("id"))+"&rating="+Constants.encodeBase64(""+starRating)+Constants.langCode+Constants.reqCode+"&function=cmF0ZUFydGljbGU%3D");
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputStream	is = new ByteArrayInputStream(resData.getBytes());
	        Document doc = db.parse(is);
	        doc.getDocumentElement().normalize();
	        NodeList nodeList = doc.getElementsByTagName("RatedArticle");
	              
	            if(nodeList.getLength()!=0)
	            {
	           Node node = nodeList.item(0);
	           Element fstElmnt = (Element) node;
	           result=fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
	            }
	            
			 } catch (Exception e) {
			     e.printStackTrace();
			     result = "0";
			}
			
			return result;
		}
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			if("1".equals(result))
			{
				
				alertMng.showMessageAlert(recR.getString(R.string.feedback_thanks), true);
				setBigStars();
				
			}
			else if("-1".equals(result))
			{
				alertMng.showMessageAlert(recR.getString(R.string.feedback_same), true);
			}
			else
			{
				
					alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}
	
	/**
	 * Fills the first starRating big stars. Stars above that keep their current background, and a
	 * rating outside 1 to 5 changes nothing.
	 */
	public void setBigStars()
	{
			if(starRating==1)
			{
				iv6.setBackgroundResource(R.drawable.star_full);
			}
			else if(starRating==2)
			{
				iv6.setBackgroundResource(R.drawable.star_full);
				iv7.setBackgroundResource(R.drawable.star_full);
			}
			else if(starRating==3)
			{
				iv6.setBackgroundResource(R.drawable.star_full);
				iv7.setBackgroundResource(R.drawable.star_full);
				iv8.setBackgroundResource(R.drawable.star_full);
			}
			else if(starRating==4)
			{
				iv6.setBackgroundResource(R.drawable.star_full);
				iv7.setBackgroundResource(R.drawable.star_full);
				iv8.setBackgroundResource(R.drawable.star_full);
				iv9.setBackgroundResource(R.drawable.star_full);
			}
			else if(starRating==5)
			{
				iv6.setBackgroundResource(R.drawable.star_full);
				iv7.setBackgroundResource(R.drawable.star_full);
				iv8.setBackgroundResource(R.drawable.star_full);
				iv9.setBackgroundResource(R.drawable.star_full);
				iv10.setBackgroundResource(R.drawable.star_full);
			}
		
	}
	//Mark as Read
	
	public class markAsRead extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... urls) {
			String result=null;
			try {

	    		HttpClient httpclient = new DefaultHttpClient();
	    		HttpPost httppost = new HttpPost(Constants.URLGet+"&idArt="+Constants.encodeBase64(Articles_More.this.getIntent().getStringExtra("id"))+Constants.langCode+Constants.reqCode+"&function="+Constants.encodeBase64("marcarArticuloLeido"));
				HttpResponse response = httpclient.execute(httppost);
				if(response.getEntity()!=null)
				{
					response.getEntity().consumeContent();
				}
				httpclient.getConnectionManager().shutdown();
			 } catch (Exception e) {
			     e.printStackTrace();
			     result = "0";
			}
			
			return result;
		}
		protected void onPostExecute(String result) {
			
		}
	}
	//set broadcast count
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	      // Get extra data included in the Intent
	    	  String message = intent.getStringExtra("msgCount");	    	  
	            TextView tvBadge=(TextView)findViewById(R.id.badgeText);
	            if(tvBadge!=null){
	            if(!message.equals("0")){  
	        	    tvBadge.setVisibility(View.VISIBLE);
	            	tvBadge.setText(message);
	            }
	            else{
	        	    tvBadge.setVisibility(View.GONE);
	            }
	            }
	         
	    	  String noti = intent.getStringExtra("notiCount");	    	  
		            TextView badgeTextNoti=(TextView)findViewById(R.id.badgeTextNoti);
		            if(badgeTextNoti!=null){
		            if(!noti.equals("0")){  
		            	badgeTextNoti.setVisibility(View.VISIBLE);
		            	badgeTextNoti.setText(noti);
		            }
		            else{
		            	badgeTextNoti.setVisibility(View.GONE);
		            }
		            }
	    	    String frd = intent.getStringExtra("friendCount");	    	  
		            TextView badgeTextNotiFrd=(TextView)findViewById(R.id.badgeTextNotiFrd);
		            if(!frd.equals("0")){  
		            	badgeTextNotiFrd.setVisibility(View.VISIBLE);
		            	badgeTextNotiFrd.setText(frd);
		            }
		            else{
		            	badgeTextNotiFrd.setVisibility(View.GONE);
		            }
	      }
	    };
}
