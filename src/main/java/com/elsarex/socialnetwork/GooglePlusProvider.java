/*
 * Starts the GooglePlusAgent activity for login and the GooglePlusShare activity for posting.
 * Login state, name, id and photo are read from GooglePlusDataStorage, which this class does not
 * fill itself. postToWall reuses the activity saved by Autorize, so Autorize must be called first.
 */
package com.elsarex.socialnetwork;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.torvifen.shagomer.utils.googleplus.GooglePlusAgent;
import com.torvifen.shagomer.utils.googleplus.GooglePlusDataStorage;
import com.torvifen.shagomer.utils.googleplus.GooglePlusShare;

public class GooglePlusProvider {
	
	/**
	 * Set only by Autorize, and postToWall uses it to start the share screen.
	 */
	private static Activity activity;
	
	public static void Autorize(Activity activ) {		
		Log.v("GooglePlusProvider", "Authorize");
		activity = activ;
		Intent intent = new Intent(activity, GooglePlusAgent.class);
		activity.startActivity(intent);
	}
	
	public static boolean isUserAutorized() {
		Log.v("GooglePlusProvider", "isUserAutorized " + GooglePlusDataStorage.getIsConnected());
		return GooglePlusDataStorage.getIsConnected();
	}

	public static Bitmap getUserPhotos() {		
		Log.v("GooglePlusProvider", "getUserPhotos " + GooglePlusDataStorage.getUserPhoto());
		return GooglePlusDataStorage.getUserPhoto();
	}

	public static String getUserName() {
		Log.v("GooglePlusProvider", "getUserName " + GooglePlusDataStorage.getUserName());
		return GooglePlusDataStorage.getUserName();
	}
	
	public static String getUserId() {
		Log.v("GooglePlusProvider", "getUserId " + GooglePlusDataStorage.getUserId());
		return GooglePlusDataStorage.getUserId();
	}
	
	public static boolean postToWall(String message, String link) {	
		Log.v("GooglePlusProvider", "share " + message + " " + link);
		Intent intent = new Intent(activity, GooglePlusShare.class);
		Bundle bundle = new Bundle();
		// The message and link reach the share screen as string extras under the keys "message"
		// and "link".
		bundle.putString("message", message);
		bundle.putString("link", link);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		GooglePlusShare.badIdeaFlagResumeToTabController = true;
		// Returns true once the share screen is started, not when the post has been published.
		return true;
	}
}
