// Stand-in for Google Play services before 3.0 (com.google.android.gms, not served): why a connection failed,
// with the intent (if any) that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	private final int statusCode;
	private final PendingIntent resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return statusCode != 0 && resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution())
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
