/*
 * Lets the user choose map filters (man, woman, connect, all) and writes the choice back to the
 * static Mapa.man, Mapa.woman and Mapa.friends strings. onCreate seeds the four flags from those
 * strings, and the click handlers toggle the flags and row highlights while setting
 * Mapa.filterCheck to 1. searchClick writes the flags back only when filterCheck is 1. Every way
 * out except Home and Users goes through exitActivity's fade-out, and the activity finishes only
 * once the animation ends.
 */
package com.jalvalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.util.Locale;

public class Mapa_Search extends Activity{
	/**
	 * connectLay is not looked up in onCreate; it stays null until connectClick receives its row
	 * view.
	 */
	RelativeLayout connectLay, manLay, womanLay, allLay;
	/**
	 * The flags mirror the highlighted rows, with "all" selected by default until the Mapa strings
	 * say otherwise.
	 */
	boolean man = false, woman = false, all = true, connect = false;
	SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Language from "lang" is applied before setContentView, so the layout inflates with that
		// locale's strings.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
        Configuration config = new Configuration();
        config.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.mapa_search);
		manLay = (RelativeLayout) findViewById(R.id.rLay2);
		womanLay = (RelativeLayout) findViewById(R.id.rLay3);
		allLay = (RelativeLayout) findViewById(R.id.rLay5);
        // Each Mapa string equal to "1" sets its flag, clears "all" and highlights its row. The
        // friends case changes only allLay, since connectLay is not known yet.
        if(Mapa.woman.equals("1")){
        	woman = true;
        	all = false;
        	allLay.setBackgroundResource(R.drawable.dropdown_btn_n);
        	womanLay.setBackgroundResource(R.drawable.dropdown_btn_h);
        }
        if(Mapa.friends.equals("1")){
        	connect = true;
        	all = false;
        	allLay.setBackgroundResource(R.drawable.dropdown_btn_n);
        }
        if(Mapa.man.equals("1")){
        	man = true;
        	all = false;
        	allLay.setBackgroundResource(R.drawable.dropdown_btn_n);
        	manLay.setBackgroundResource(R.drawable.dropdown_btn_h);
        }
        

        final ImageButton profilePic = (ImageButton)  findViewById(R.id.profile_pic); 

        // On tablets, once layout has run, the profile picture container is sized to match the
        // messages icon; before layout, the icon's width and height would still be zero.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
    	if(isTablet)
    	{
	    	final ImageButton messagesIcon = (ImageButton)  findViewById(R.id.mesagesIcon); 
	    	final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
	    	
	    	
	    	
	    	 if (layout_pic != null) {
	    	        final ViewTreeObserver vto = layout_pic.getViewTreeObserver();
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
		// The thumbnail download starts only when a "u_thumb" address is stored.
		if(!prefs.getString("u_thumb", "").equals(""))
        {
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
        }
	}
	
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home instance and closes the activities
		// above it.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
		exitActivity();
	}
	
	public void userClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "UserButtonClick");
		startActivity(new Intent(this, Users.class));
		finish();
	}
	
	/**
	 * Clearing every flag resets Mapa.filterCheck to 0 and leaves the strings as they were.
	 * Otherwise the strings change only after a filter click has set filterCheck to 1. "All"
	 * blanks the three strings; otherwise each set flag gives "1" and each cleared one "0". For
	 * example, man plus connect gives man "1", woman "0" and friends "1".
	 */
	public void searchClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick");
		if(all == false && man == false && connect == false && woman == false){
			Mapa.filterCheck = 0;
		}else if (Mapa.filterCheck == 1) {
			if(all){
				Mapa.man = "";
				Mapa.woman = "";
				Mapa.friends = "";
		    }else{
		    	if(man == true && woman == false && connect == false) {
		    		Mapa.man= "1";
		    		Mapa.woman = "0";
		    		Mapa.friends = "0";
		    	}else if(woman == true && man == false && connect == false) {
		    		Mapa.man= "0";
		    		Mapa.woman = "1";
		    		Mapa.friends = "0";
		    	}else if(connect == true && man == false && woman == false) {
		    		Mapa.man= "0";
		    		Mapa.woman = "0";
		    		Mapa.friends = "1";
		    	}else if(man == true && woman == true && connect == false) {
		    		Mapa.man= "1";
		    		Mapa.woman = "1";
		    		Mapa.friends = "0";
		    	}else if(man == true && woman == false && connect == true) {
		    		Mapa.man= "1";
		    		Mapa.woman = "0";
		    		Mapa.friends = "1";
		    	}else if(man == false && woman == true && connect == true) {
		    		Mapa.man= "0";
		    		Mapa.woman = "1";
		    		Mapa.friends = "1";
		    	}else if(man == true && woman == true && connect == true) {
		    		Mapa.man= "1";
		    		Mapa.woman = "1";
		    		Mapa.friends = "1";
		    	}
			}
		}
		
		exitActivity();
	}

	
	/**
	 * Back skips the default handling so it fades out the same way as the back button.
	 */
	public void onBackPressed(){
		exitActivity();
	}
	
	/**
	 * finish runs only when the fade-out ends, so the animation plays in full; outerLay is hidden
	 * first, so it does not reappear after the animation.
	 */
	public void exitActivity(){
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		final RelativeLayout outer = (RelativeLayout) findViewById(R.id.outerLay);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				outer.setVisibility(View.GONE);
				finish();
			}
		});
		outer.startAnimation(fadeOut);
	}
	
	/**
	 * A second click deselects man. Selecting man deselects woman and all, and leaves connect
	 * unchanged.
	 */
	public void manClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ManButtonClick");
		Mapa.filterCheck = 1;
		if(man){
			man = false;
			v.setBackgroundResource(R.drawable.dropdown_btn_n);
		}else{
			if(woman){
				woman = false;
				womanLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			}
			man = true;
			all = false;
			allLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			v.setBackgroundResource(R.drawable.dropdown_btn_h);
		}
	}
	
	/**
	 * Mirrors manClick: selecting woman deselects man and all, and leaves connect unchanged.
	 */
	public void womanClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "WomanButtonClick");
		Mapa.filterCheck = 1;
		if(woman){
			woman = false;
			v.setBackgroundResource(R.drawable.dropdown_btn_n);
		}else{
			if(man){
				man = false;
				manLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			}
			woman = true;
			all = false;
			allLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			v.setBackgroundResource(R.drawable.dropdown_btn_h);
		}
	}
	
	/**
	 * Selecting all clears the other three rows. Deselecting it leaves no filter set, which
	 * searchClick turns into filterCheck 0.
	 */
	public void allClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "AllButtonClick");
		Mapa.filterCheck = 1;
		if(all){
			all = false;
			v.setBackgroundResource(R.drawable.dropdown_btn_n);
		}else{
			all = true;
			connect = false;
			if(connectLay != null){
				connectLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			}
			woman = false;
			womanLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			man = false;
			manLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			v.setBackgroundResource(R.drawable.dropdown_btn_h);
		}
	}
	
	/**
	 * The clicked row is kept as connectLay, so allClick can reset its highlight later. Connect
	 * combines freely with man or woman.
	 */
	public void connectClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "ConnectButtonClick");
		Mapa.filterCheck = 1;
		if(v instanceof RelativeLayout){
			connectLay = (RelativeLayout) v;
		}
		if(connect){
			connect = false;
			v.setBackgroundResource(R.drawable.dropdown_btn_n);
		}else{
			connect = true;
			all = false;
			allLay.setBackgroundResource(R.drawable.dropdown_btn_n);
			v.setBackgroundResource(R.drawable.dropdown_btn_h);
		}
	}
}
