/*
 * Activity with no screen of its own: it joins the message and link extras into one plain-text
 * send intent aimed at the Google+ app, optionally brings TabController forward, and finishes at
 * once.
 */
package com.torvifen.shagomer.utils.googleplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torvifen.shagomer.view.TabController;

/**
 * Shares the "message" and "link" extras on Google+, then returns to TabController when asked.
 */
public class GooglePlusShare extends Activity {
	private static final String TAG = "GooglePlusShare";
	/**
	 * Static, so the caller sets it before starting this activity; it is cleared on use, so the
	 * jump back to TabController happens for one share only.
	 */
	public static boolean badIdeaFlagResumeToTabController = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("message");
		String link = getIntent().getStringExtra("link");
		Log.v(TAG, "share " + message + " " + link);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// setPackage sends the intent to that one app instead of showing a chooser.
		shareIntent.setPackage("com.google.android.apps.plus");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
		startActivity(shareIntent);
		if (badIdeaFlagResumeToTabController) {
			badIdeaFlagResumeToTabController = false;
			Intent intent = new Intent(this, TabController.class);
			// REORDER_TO_FRONT brings an already running TabController forward instead of stacking
			// a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		finish();
	}
}
