// Stand-in for Google Play services before 3.0 (com.google.android.gms, not served): the error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Always returns a dialog, even for success, where the library gives null.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
