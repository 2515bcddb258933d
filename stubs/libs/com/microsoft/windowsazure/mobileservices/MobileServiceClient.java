// Stand-in for the Azure Mobile Services client (not served by any registry here): checks the URL; login does nothing.
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class MobileServiceClient {

	public MobileServiceClient(String appUrl, Context context) throws MalformedURLException {
		new URL(appUrl);
	}

	public void login(String provider) {
	}
}
