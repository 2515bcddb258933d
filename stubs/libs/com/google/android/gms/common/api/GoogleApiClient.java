// Stand-in for Google Play services GoogleApiClient (not served by any registry here): keeps the context it is
// built with; the connection never fails, so the failure listener is never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	private final Context context;

	GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context);
		}
	}
}
