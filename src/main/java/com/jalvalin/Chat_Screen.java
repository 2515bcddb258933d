/*
 * Opens the chat as a web page in a WebView. The page is reached through a URL that carries the
 * stored user name, a password value and the language, all base64-encoded. setWatcher fades the
 * top bar out when the soft keyboard opens and back in when it closes, and animProgress stops a
 * fade-out from restarting while the bar is already hidden. The back key walks the WebView's
 * history before it finishes the screen.
 */
package com.jalvalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Locale;

public class Chat_Screen extends Activity {
	WebView v;
	SharedPreferences prefs;
	RelativeLayout botLay;
	Animation fadeIn, fadeOut;
	InputMethodManager imm;
	int animProgress=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String langPref = prefs.getString("lang", "en");
		Locale langLocal = new Locale(langPref);
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.chat_screen);
		v = (WebView) findViewById(R.id.chatView);
		v.getSettings().setPluginState(WebSettings.PluginState.ON);
		v.getSettings().setJavaScriptEnabled(true);
		v.setWebChromeClient(new WebChromeClient() {});
		SharedPreferences prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String URL = "";
		// Facebook logins send the fixed value "Facebook" in place of the stored "pwd".
		if(prefs.getString("fb_user_login", "").equals("1"))
			URL = Constants.URLGet + "&user=" + Constants.encodeBase64(prefs.getString("user_name", "")) + "&pass=" + Constants.encodeBase64("Facebook") + "&lang=" + Constants.encodeBase64(prefs.getString("lang", "")) + Constants.reqCode + "&function=c3RhcnRDaGF0";
		else
			URL = Constants.URLGet + "&user=" + Constants.encodeBase64(prefs.getString("user_name", "")) + "&pass=" + Constants.encodeBase64(prefs.getString("pwd", "")) + "&lang=" + Constants.encodeBase64(prefs.getString("lang", "")) + Constants.reqCode + "&function=c3RhcnRDaGF0";
		// Without this client, links clicked in the page could leave the WebView.
		v.setWebViewClient(new HelloWebViewClient());
		v.loadUrl(URL);
		setWatcher();

	}
	private void setWatcher() {
		// Despite the field's name, this is the top layout, the bar hidden while typing.
		botLay = (RelativeLayout) findViewById(R.id.topLay);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// 0 means the bar is visible, which allows a fade-out on the next keyboard
				// opening.
				animProgress=0;
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// The bar is removed only after the fade finishes, so the animation stays visible.
				botLay.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
				// 1 means a fade-out has begun, so later layout passes with the keyboard up do not
				// restart it.
				animProgress=1;
			}
		});
		final View activityRootView = findViewById(R.id.outerLay);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// a large height difference means the soft keyboard is shown
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				// Example: a root height of 1920 px and a content height of 1100 px give a
				// difference of 820 px, which counts as the keyboard being shown. A difference of
				// 200 px or less counts as hidden.
				if (heightDiff > 200) {
					if(animProgress==0)
						botLay.startAnimation(fadeOut);
				} else{
					// The bar fades back in only when a fade-out had begun, so layout passes with
					// the bar already visible do nothing.
					if(animProgress==1){
						botLay.setVisibility(View.VISIBLE);
						botLay.startAnimation(fadeIn);
					}
				}
			}
		});
	}
	public void backClick(View view) {
		finish();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (v.canGoBack())
				v.goBack();
			else
				finish();
			// Returning true consumes the back key in both cases.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private class HelloWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps every navigation inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}
	}
}
