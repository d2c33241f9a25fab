package com.elsarex.socialnetwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvifen.shagomer.utils.odniklassniki.OKAgent;
import com.torvifen.shagomer.utils.vk.OAuthListener;

public class OdnoklassnikiProvider {
	private static OKAgent OKAgent;

	public static void Autorize(Context context, OAuthListener listener) {
		OKAgent = new OKAgent(context);
		OKAgent.showLoginDialog();
		OKAgent.setListener(listener);
	}

	public static boolean postToWall(String message, String link) {
		return OKAgent.postToWall(message, link);
	}

	public static String getUserName() {
		return OKAgent.getUserName();
	}

	public static Bitmap getUserPhotos() {
		return OKAgent.getUserPhotos();
	}

	public static String getUserId() {
		return OKAgent.getUserId();
	}
	
	public static boolean isUserAutorized() {
		return OKAgent.isUserAutorized();
	}
}
