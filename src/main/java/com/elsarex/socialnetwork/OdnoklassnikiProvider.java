/*
 * Static wrapper around one OKAgent, which Autorize creates again on each call. All other methods
 * delegate to that agent without a null check, so Autorize must run first.
 */
package com.elsarex.socialnetwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvifen.shagomer.utils.odniklassniki.OKAgent;
import com.torvifen.shagomer.utils.vk.OAuthListener;

public class OdnoklassnikiProvider {
	private static OKAgent okAgent;

	public static void Autorize(Context context, OAuthListener listener) {
		okAgent = new OKAgent(context);
		okAgent.showLoginDialog();
		// The listener is attached after the login dialog is shown.
		okAgent.setListener(listener);
	}

	public static boolean postToWall(String message, String link) {
		return okAgent.postToWall(message, link);
	}

	public static String getUserName() {
		return okAgent.getUserName();
	}

	public static Bitmap getUserPhotos() {
		return okAgent.getUserPhotos();
	}

	public static String getUserId() {
		return okAgent.getUserId();
	}
	
	public static boolean isUserAutorized() {
		return okAgent.isUserAutorized();
	}
}
