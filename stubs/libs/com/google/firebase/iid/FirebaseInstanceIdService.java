// Stand-in for Firebase FirebaseInstanceIdService (not served by any registry here): a plain Service; the
// stand-in token never changes, so nothing calls onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
