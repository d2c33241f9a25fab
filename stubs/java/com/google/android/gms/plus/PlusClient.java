// Stand-in for Google Play services before 3.0 (com.google.android.gms, not served): Google+ sign-in, granted
// at once for the stand-in account; no network.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {
	private static final String ACCOUNT_NAME = "standin.user@gmail.com";
	private final ConnectionCallbacks callbacks;

	public PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener, String... scopes) {
		this.callbacks = callbacks;
	}

	/**
	 * Always connects and never calls the failed listener, unlike the library, which can report a
	 * failure.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callbacks.onConnected();
			}
		});
	}

	public String getAccountName() {
		return ACCOUNT_NAME;
	}
}
