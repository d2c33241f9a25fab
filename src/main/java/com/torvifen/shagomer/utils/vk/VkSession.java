/*
 * Keeps one OAuth session in a private SharedPreferences file, whose name defaults to vk_session
 * and can be set per provider. saveAccessToken writes the three values from the redirect together
 * with the current time, getAccessToken reads them back as a four-string array, and
 * resetAccessToken empties the file.
 */
package com.torvifen.shagomer.utils.vk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores token, expiry, user id and save time in SharedPreferences.
 */
public class VkSession {
	private static final String PREFS_NAME = "vk_session";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String USER_ID = "user_id";
	private static final String SAVE_TIME = "save_time";
	private SharedPreferences prefs;

	public VkSession(Context context) {
		// Other providers pass their own file name so their sessions stay apart.
		this(context, PREFS_NAME);
	}

	public VkSession(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public void saveAccessToken(String accessToken, String expiresIn, String userId) {
		// One editor writes all four keys and commit stores them before returning; the save time
		// is System.currentTimeMillis.
		prefs.edit().putString(ACCESS_TOKEN, accessToken).putString(EXPIRES_IN, expiresIn)
				.putString(USER_ID, userId).putLong(SAVE_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * [0] token, [1] expires, [2] user id, [3] save time in ms; "", "", "", "0" when nothing is stored.
	 */
	public String[] getAccessToken() {
		return new String[] { prefs.getString(ACCESS_TOKEN, ""), prefs.getString(EXPIRES_IN, ""),
				prefs.getString(USER_ID, ""), String.valueOf(prefs.getLong(SAVE_TIME, 0)) };
	}

	public void resetAccessToken() {
		// clear wipes every key in this file, so getAccessToken then returns its defaults.
		prefs.edit().clear().commit();
	}
}
