/*
 * Hosts MainFragment1 as the whole content area, and sends the user to Login when they leave with
 * the back key or back button.
 */
package com.jalvalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class FacebookLogin extends FragmentActivity {

	MainFragment1 mainFragment;

	@Override
	public void onBackPressed() {
		// Starts Login before the default back handling finishes this activity.
		startActivity(new Intent(this, Login.class));
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, so it is looked up by container id instead of being added twice.
		if (savedInstance == null) {
			
			// Add the fragment on initial activity setup
			mainFragment = new MainFragment1();
			getSupportFragmentManager().beginTransaction()
	                .add(android.R.id.content, mainFragment)
	                .commit();
			
        } else {
            // Or set the fragment from restored state info
        	System.out.println("saved instance is not null");
            mainFragment = (MainFragment1) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
		
	}
	
	public void backClick(View v){
		
		startActivity(new Intent(FacebookLogin.this, Login.class));
		FacebookLogin.this.finish();
		
	}

}
