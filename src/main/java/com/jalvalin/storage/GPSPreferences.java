package com.jalvalin.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class GPSPreferences {
	
	/**
	 * atualiza o cookie salvo.
	 * @param context
	 * @param sessionID
	 */
	public static void setSessionToken(Context context, String sessionID){
		SharedPreferences preferences = context.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		// commit writes synchronously to the "GPS" file under "_SessionID".
		preferences.edit().putString("_SessionID", sessionID).commit();
	}
	
	/**
	 * retorna String do cookie salvo.
	 * @param context
	 * @return cookie da shared preferences
	 */
	public static String getSessionTokenString(Context context){
        SharedPreferences preferences = context.getSharedPreferences("GPS", Context.MODE_PRIVATE);
        // Returns an empty string when no token has been saved.
        String sessionID = preferences.getString("_SessionID", "");
		return sessionID;
	}

}
