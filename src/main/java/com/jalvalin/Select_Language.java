/*
 * Offers three language choices, marks the picked one with a check image, and saves its code under
 * "lang" in the "GPS" preferences when the user confirms. langClick maps a clicked view's tag "1"
 * to "en", "2" to "pt" and any other tag to "es". doneClick will not close the screen until a
 * language is chosen, and both confirming and backing out leave through the same fade-out.
 */
package com.jalvalin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvalin.utils.GoogleAnalyticsUtils;

public class Select_Language extends Activity{
	
	/**
	 * Stays empty until a language is tapped; doneClick treats the empty value as no choice and
	 * shows an alert instead of saving.
	 */
	String lang="";
	ImageView iv1, iv2, iv3;
	Alert_Dialog_Manager aManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fade_in,0);
		setContentView(R.layout.select_language);
		aManager = new Alert_Dialog_Manager(Select_Language.this);
		// Marks the picker as opened; onBackPressed changes it to 2, while confirming leaves it at
		// 1.
		Splash.langCheck = 1;
		
		iv1 = (ImageView) findViewById(R.id.lang1);
		iv2 = (ImageView) findViewById(R.id.lang2);
		iv3 = (ImageView) findViewById(R.id.lang3);
	}
	
	public void langClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "LanguageClick");
		if(v.getTag().toString().equals("1")) {
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.INVISIBLE);
			iv3.setVisibility(View.INVISIBLE);
			lang = "en";
		}
		else if (v.getTag().toString().equals("2")) {
			iv1.setVisibility(View.INVISIBLE);
			iv2.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.INVISIBLE);
			lang = "pt";
		}
		else {
			iv1.setVisibility(View.INVISIBLE);
			iv2.setVisibility(View.INVISIBLE);
			iv3.setVisibility(View.VISIBLE);
			lang = "es";
		}
	}
	
	public void doneClick(View v) {
		if(lang.equals("")){
			aManager.showMessageAlert(getResources().getString(R.string.lang_alert),true);
		}else {
			SharedPreferences prefs = getSharedPreferences("GPS", MODE_PRIVATE);
			// commit writes synchronously, so the new code is stored before the fade-out begins.
			prefs.edit().putString("lang",lang).commit();
			
			exitActivity();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		Splash.langCheck = 2;
		this.exitActivity();
	}
	
	/**
	 * Fades outerLay out, then hides it and finishes only when the animation ends, as on the
	 * search menu.
	 */
	public void exitActivity() {
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		final RelativeLayout outer = (RelativeLayout)findViewById(R.id.outerLay);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				outer.setVisibility(View.GONE);
				finish();
			}
		});
		outer.startAnimation(fadeOut);
	}

}
