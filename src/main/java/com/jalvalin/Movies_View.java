/*
 * Shows a thumbnail for a media link and opens that link in another app when the thumbnail is
 * tapped. onCreate reads the "URLGet" and "imgURL" extras from the launching intent. It applies
 * the language saved under "lang", loads the image into the view, and attaches playVideoListener.
 * The listener later reads the _id field set here, so it works only after onCreate has run.
 */
package com.jalvalin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class Movies_View extends Activity{

	Alert_Dialog_Manager alert;
	ConnectionDetector conDec;
	String _id;
	String imgUrl;
	SharedPreferences prefs;
	int height; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movies_play_view);

		prefs =this.getSharedPreferences("GPS",Context.MODE_PRIVATE); 
		
		// The language code comes from the "GPS" preferences and defaults to "en"; both the JVM
		// default locale and the base context's resource configuration are switched to it.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		


		// Below API 13 the deprecated getHeight is the only option; from 13 on, getSize fills the
		// Point in pixels and size.y is the height.
		if (Build.VERSION.SDK_INT < 13) //getSize is not available below API 13
		{
			Display mDisplay = getWindowManager().getDefaultDisplay(); 
			height = mDisplay.getHeight(); 
		}
		else
		{
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			height = size.y;
		}


		conDec=new ConnectionDetector(this);
		//Initialize dialog manager
		alert = new Alert_Dialog_Manager(this);


		ImageView videoImg = (ImageView) findViewById(R.id.videoView);
		// Despite its name, _id holds the URL opened on tap; it is null if the intent lacks the
		// extra.
		_id=getIntent().getStringExtra("URLGet");
		imgUrl=getIntent().getStringExtra("imgURL");



		System.out.println("id is:  "+_id);
		System.out.println("IMAGE URLGet "+imgUrl);

		System.out.println(height);

		ImageLoader imageLoader = new ImageLoader(this);		 
		imageLoader.DisplayImage(imgUrl, videoImg);


		ImageView bigImgThumb=(ImageView) findViewById(R.id.bigImgThumb);
		bigImgThumb.setVisibility(View.VISIBLE);



		videoImg.setOnClickListener(playVideoListener);	


	}


	/**
	 * Loading the URL in the same view and returning true keeps link navigation inside the WebView
	 * instead of handing it to another app.
	 */
	public class HelloWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}

	public void backClick(View v)
	{
		// The analytics event is sent before finish() so the back tap is recorded.
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	View.OnClickListener playVideoListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			GoogleAnalyticsUtils.uiActionEvent(Movies_View.this, "PlayVideoClick");
			// ACTION_VIEW lets the system pick an app for the URI; startActivity throws
			// ActivityNotFoundException if none can handle it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_id));
			startActivity(browserIntent);

		}
	};


}
