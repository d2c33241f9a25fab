// Stand-in for BugSense's crash reporter (com.bugsense.trace, not served): logs the key; nothing is sent.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	public static void setup(Context context, String key) {
		Log.v(TAG, "setup " + key);
	}
}
