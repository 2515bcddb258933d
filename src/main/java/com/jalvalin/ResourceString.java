/*
 * Wraps a Context's Resources so callers can look up a string by resource ID.
 */
package com.jalvalin;

import android.content.Context;
import android.content.res.Resources;

public class ResourceString {

	
	Context ctx;
	Resources recR; 
	
	public ResourceString(Context ctx){
		this.ctx=ctx;
		recR=ctx.getResources();
	}
	public String returnString(int str){
		return recR.getString(str);
	}
}
