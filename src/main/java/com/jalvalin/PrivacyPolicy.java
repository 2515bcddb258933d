/*
 * Shows a fixed web page in a WebView with JavaScript enabled, and closes on the back button or
 * back key.
 */
package com.jalvalin;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

public class PrivacyPolicy extends Activity {
	 WebView myWebView;
	 /**
	  * The address goes through Constants.site before it is loaded.
	  */
	 String url=Constants.site("http://www.sample-site.example/index.php?option=com_content&view=article&id=81&lang=pt&Itemid=855");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.privacypolicy);
    	
    	myWebView = (WebView) findViewById(R.id.mwebView);
    	myWebView.loadUrl(url);
    	myWebView.getSettings().setJavaScriptEnabled(true);
    	
    }
    public void backClick(View v){
    	GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
 	}
}
