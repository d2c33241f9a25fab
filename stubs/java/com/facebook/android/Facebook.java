// Stand-in for the legacy Facebook Android SDK (com.facebook.android, not served): sign-in is granted at once
// for the stand-in account (token from graph.facebook.com/oauth/access_token); requests are Graph API calls.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	private static final String TAG = "Facebook";
	private static final String GRAPH_URL = "https://graph.facebook.com/";
	public static final int FORCE_DIALOG_AUTH = -1;
	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * The SDK's authorize shows Facebook's login dialog or app; this stub ignores the activity,
	 * permissions and code, and instead fetches a token for the app id from the Graph oauth
	 * endpoint.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final String url = GRAPH_URL + "oauth/access_token?client_id=" + encode(appId);
				try {
					JSONObject json = new JSONObject(read(open(url)));
					final Bundle values = new Bundle();
					values.putString("access_token", json.getString("access_token"));
					values.putString("expires_in", json.optString("expires_in"));
					accessToken = values.getString("access_token");
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					Log.v(TAG, "authorize failed " + e);
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(new DialogError(e.toString(), -1, url));
						}
					});
				}
			}
		}.start();
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		Bundle all = new Bundle(params);
		all.putString("format", "json");
		if (accessToken != null)
			all.putString("access_token", accessToken);
		StringBuilder query = new StringBuilder();
		for (String key : all.keySet())
			query.append(query.length() > 0 ? "&" : "").append(encode(key)).append('=').append(encode(all.getString(key)));
		if (!"POST".equals(httpMethod))
			return read(open(GRAPH_URL + graphPath + "?" + query));
		HttpURLConnection conn = open(GRAPH_URL + graphPath);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(query.toString().getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	/**
	 * The SDK's logout also clears cookies and asks the server to expire the session; this stub
	 * only drops the token and returns "true".
	 */
	public String logout(Context context) throws IOException {
		accessToken = null;
		return "true";
	}

	private static HttpURLConnection open(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static String read(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			body.write(buf, 0, n);
		in.close();
		return body.toString("UTF-8");
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
