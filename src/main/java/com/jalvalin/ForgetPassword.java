/*
 * Loads the password page in a WebView, showing one progress dialog while each page loads. The
 * stored language sets both the resource configuration and the page's lang query parameter.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class ForgetPassword extends Activity {
	
	SharedPreferences prefs;
    WebView webView;
    ProgressDialog pDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        prefs = getSharedPreferences("GPS", MODE_PRIVATE);
        // Created and shown before the layout is set, then reused by the WebView client:
        // onPageStarted shows it again for each new page and onPageFinished dismisses it.
        pDialog = ProgressDialog.show(ForgetPassword.this, getResources().getString(R.string.pdialog_title), getResources().getString(R.string.pdialog_msg), true);
        Locale langLocal = new Locale(prefs.getString("lang", "en"));
	    Locale.setDefault(langLocal);
	    Configuration config = new Configuration();
	    config.locale = langLocal;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
        setContentView(R.layout.forget_password);
        
        webView = (WebView) findViewById(R.id.forgetWeb);
        
        webView.setWebViewClient(new WebViewClient(){
			
        	@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		pDialog.show();
            };
			
            @Override
            public void onPageFinished(WebView view, String url) {
            	pDialog.dismiss();
            };
            
        });
        
        // With the default language this loads Constants.passURL followed by "?lang=en".
        String URL = Constants.passURL + "?lang=" + prefs.getString("lang", "en");
        webView.loadUrl(URL);
        
    }
	
	@Override
	protected void onDestroy() {
		// Dismissed if still showing, so no dialog stays attached to the destroyed window, for
		// example when the user leaves mid-load.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		super.onDestroy();
	}
	
	public void backClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(ForgetPassword.this, "BackButtonClick");
		finish();
		
	}
	
}
