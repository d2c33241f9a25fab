/*
 * Process-wide Google+ sign-in state held in static fields, so every caller reads the same values
 * without sharing an instance. Nothing is written to storage, so the values last only as long as
 * the process.
 */
package com.torvifen.shagomer.utils.googleplus;

import android.graphics.Bitmap;

/**
 * The Google+ sign-in state that GooglePlusAgent fills and GooglePlusProvider reads.
 */
public class GooglePlusDataStorage {
	/**
	 * Starts false, so readers see a signed-out state until setIsConnected(true) runs.
	 */
	private static boolean isConnected = false;
	private static Bitmap userPhoto;
	private static String userName;
	private static String userId;

	public static boolean getIsConnected() {
		return isConnected;
	}

	public static void setIsConnected(boolean connected) {
		isConnected = connected;
	}

	public static Bitmap getUserPhoto() {
		return userPhoto;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String name) {
		userName = name;
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
