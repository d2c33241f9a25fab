// Stand-in for Google Play services before 3.0 (com.google.android.gms, not served): a client's callbacks.
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
	interface ConnectionCallbacks {
		void onConnected();

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
