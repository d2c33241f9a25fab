/*
 * Odnoklassniki sign-in built on the VK classes. showLoginDialog opens the authorize page in a
 * VkDialog; on the redirect, onComplete reads token, expiry and user id from the URL fragment,
 * saves them in a VkSession backed by its own preferences file, and then tells the OAuthListener.
 * The profile getters make a blocking users.getCurrentUser request with the saved token, so each
 * call costs a network round trip. setListener must be called before the dialog can finish.
 */
package com.torvifen.shagomer.utils.odniklassniki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.torvifen.shagomer.utils.vk.OAuthListener;
import com.torvifen.shagomer.utils.vk.VkDialog;
import com.torvifen.shagomer.utils.vk.VkSession;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Odnoklassniki counterpart of VkAgent: OAuth page in a VkDialog, token in a VkSession of its own.
 */
public class OKAgent implements VkDialog.VkDialogListener {
	private static final String TAG = "OKAgent";
	//appID here
	public static final String APP_ID = "YOUR_OK_APP_ID";
	// callback url here
	public static final String CALLBACK_URL = "https://api.odnoklassniki.ru/blank.html";

	/**
	 * Built once when the class loads, from APP_ID and CALLBACK_URL; the dialog treats any URL
	 * starting with CALLBACK_URL as the end of sign-in.
	 */
	private static final String OAUTH_AUTHORIZE_URL =
		"https://www.odnoklassniki.ru/oauth/authorize?client_id=" + APP_ID +
		"&scope=VALUABLE_ACCESS&response_type=token&redirect_uri=" + CALLBACK_URL;
	private static final String OK_CURRENT_USER_URL =
		"https://api.odnoklassniki.ru/fb.do?method=users.getCurrentUser&access_token=";

	private Context context;
	private OAuthListener listener;
	/**
	 * The separate file name "ok_session" keeps this token apart from the VK one, which VkSession
	 * stores under its default name.
	 */
	private VkSession okSession;

	public OKAgent(Context context) {
		this.context = context;
		this.okSession = new VkSession(context, "ok_session");
	}

	public void setListener(OAuthListener listener) {
		this.listener = listener;
	}

	public void showLoginDialog() {
		new VkDialog(context, OAUTH_AUTHORIZE_URL, CALLBACK_URL, this).show();
	}

	/**
	 * Posting is not supported for Odnoklassniki.
	 */
	public boolean postToWall(String msg, String link) {
		Log.v(TAG, "postToWall not supported");
		return false;
	}

	@Override
	public void onComplete(String url) {
		// The token comes back in the URL fragment; turning '#' into '?' lets Uri read its parts
		// as query parameters.
		Uri uri = Uri.parse(url.replace('#', '?'));
		okSession.saveAccessToken(uri.getQueryParameter("access_token"), uri.getQueryParameter("expires_in"),
				uri.getQueryParameter("user_id"));
		// listener is called without a null check, so it has to be set before sign-in completes.
		listener.onLoginComplete(url);
	}

	@Override
	public void onError(String message) {
		listener.onLoginError(message);
	}

	/**
	 * Blocking users.getCurrentUser call; null on any failure.
	 */
	private JSONObject getUserInfoJSONObj() {
		try {
			// Index 0 of the stored session is the token; it is URL-encoded before being appended
			// to the request.
			String response = EntityUtils.toString(new DefaultHttpClient().execute(
					new HttpGet(OK_CURRENT_USER_URL + Uri.encode(okSession.getAccessToken()[0]))).getEntity());
			Log.v(TAG, "users.getCurrentUser " + response);
			return new JSONObject(response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getUserName() {
		JSONObject json_obj = getUserInfoJSONObj();
		// Returns an empty string both when the request fails and when the reply has no name.
		return json_obj != null ? json_obj.optString("name", "") : "";
	}

	public Bitmap getUserPhotos() {
		JSONObject json_obj = getUserInfoJSONObj();
		// Needs a second request to the picture URL, so one call makes two network round trips.
		if (json_obj == null || !json_obj.has("pic_1"))
			return null;
		try {
			return BitmapFactory.decodeStream(new URL(json_obj.optString("pic_1")).openConnection().getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getUserId() {
		// Index 2 is the user id saved at sign-in, empty when nothing is stored.
		return okSession.getAccessToken()[2];
	}

	public boolean isUserAutorized() {
		String[] accessParams = okSession.getAccessToken();
		// Both the token and the user id must be present; the expiry and save time are not
		// checked.
		return !"".equals(accessParams[0]) && !"".equals(accessParams[2]);
	}
}
