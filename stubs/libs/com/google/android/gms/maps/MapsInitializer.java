// Stand-in for Google Play services MapsInitializer (not served by any registry here): the map stand-in needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MapsInitializer {

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
