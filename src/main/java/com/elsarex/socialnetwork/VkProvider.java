/*
 * Static wrapper around one VkAgent, which Autorize creates again on each call, after which the
 * login dialog is shown and the listener attached. The other methods delegate to that agent.
 */
package com.elsarex.socialnetwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvifen.shagomer.utils.vk.OAuthListener;
import com.torvifen.shagomer.utils.vk.VkAgent;

public class VkProvider {
	private static VkAgent vkAgent;

	public static void Autorize(Context context, OAuthListener listener) {
		vkAgent = new VkAgent(context);
		vkAgent.showLoginDialog();
		vkAgent.setListener(listener);
	}

	public static boolean postToWall(String message, String link) {
		return vkAgent.postToWall(message, link);
	}
	
	public static String getUserName() {
		return vkAgent.getUserName();
	}

	public static Bitmap getUserPhotos() {
		return vkAgent.getUserPhotos();
	}
	
	public static String getUserId() {
		return vkAgent.getUserId();
	}

	public static boolean isUserAutorized() {
		// Only this method checks for a missing agent and returns false before the first Autorize.
		// The other methods use vkAgent directly.
		return vkAgent == null ? false : vkAgent.isUserAutorized();
	}
	
	public static void logOut() {
		vkAgent.logOut();
	}
}
