/*
 * Signs in to Twitter with OAuth 1.0a through signpost, then makes API calls with a twitter4j
 * client. Autorize gets a request token and opens the authorization page. The callback intent is
 * passed to Registered, which trades the verifier for an access token and builds the client.
 * Registered therefore needs the consumer and provider objects that Autorize left in the static
 * fields. The getters query the API on every call and return an empty string or null when no
 * client exists or the request fails.
 */
package com.elsarex.socialnetwork;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterProvider {
	private static Twitter twitter;
	/**
	 * Null until Registered succeeds; it is assigned together with twitter, after the access token
	 * has been retrieved.
	 */
	private static String userId;

	private static Activity activity;

	private static CommonsHttpOAuthConsumer consumer;
	private static CommonsHttpOAuthProvider provider;
	
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	public static final String REQUEST_URL = "http://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "http://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "http://api.twitter.com/oauth/authorize";
	/**
	 * Registered accepts only intents whose data starts with this prefix.
	 */
	public static final String CALLBACK_URL = "callback:///";
	
	public static void Autorize(Activity activ) {
		activity = activ;
		Log.v("TwitterProvider", "authorize + params activ" + activ);
		try {
			consumer = new CommonsHttpOAuthConsumer(
	        		CONSUMER_KEY, 
	        		CONSUMER_SECRET);			
			provider = new CommonsHttpOAuthProvider(
	                REQUEST_URL,
	                ACCESS_URL,
	                AUTHORIZE_URL);
			// With OAuth 1.0a, the access-token step needs the verifier from the callback.
			provider.setOAuth10a(true); 			
			// Network call that fetches a request token and returns the authorization URL to open
			// in a browser.
			String authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);					

			Uri myUri = Uri.parse(authUrl);
			Log.v("TwitterProvider", "authorize + uri inside try " + myUri);
			Intent intent = new Intent(Intent.ACTION_VIEW, myUri).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			
			intent.setData(myUri);
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.v("TwitterProvider", "authorize + exception " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static boolean isUserAutorized() {
		// Because of short-circuiting, userId is not read while twitter is null. getUserName makes
		// an API request, so this check goes over the network.
		return !(twitter == null || userId.equals("") || getUserName()
				.equals(""));
	}

	public static void Registered(Intent intent) {
		Log.v("TwitterProvider", "on new intent, catch params");
		Uri uri = intent.getData();
		// Any other intent is ignored and leaves the state unchanged.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String verifier = uri
					.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
			try {				
				// On success, the access token and secret are stored in consumer and read back on
				// the next line.
				provider.retrieveAccessToken(consumer, verifier);				
				AccessToken accessToken = new AccessToken(consumer.getToken(),
						consumer.getTokenSecret());
				// twitter is assigned only after the token exchange, so a failed exchange leaves
				// it null and the user signed out.
				twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				twitter.setOAuthAccessToken(accessToken);
				long userID = accessToken.getUserId();
				// The numeric id becomes a string, for example 12345 becomes "12345".
				userId = userID + "";
				String screenName = accessToken.getScreenName();
				Log.v("TwitterProvider", "params = " + userID + " "
						+ screenName);
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();				
			}
		}
	}

	public static Bitmap getUserPhotos() {
		Bitmap picBitmap = null;
		if (twitter != null) {
			URL img_value = null;
			try {
				// A failed lookup returns null at once, so img_value is never used when the
				// profile request fails.
				User user = twitter.showUser(twitter.getId());						
				img_value = user.getProfileImageURL();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
			try {
				// An IOException is printed and leaves picBitmap null.
				picBitmap = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return picBitmap;
	}

	public static String getUserName() {
		String name = "";
		if (twitter != null) {
			
			try {
				User user = twitter.showUser(twitter.getId());				
				name = user.getName();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();				
			}
		}
		return name;
	}

	public static String getUserId() {
		String id = "";
		if (twitter != null) {
			try {
				User user = twitter.showUser(twitter.getId());
				long userID = user.getId();
				// The id comes from a fresh API request, not from the cached userId field.
				id = userID + "";
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	public static boolean postToWall(String message, String link) {
		boolean result = false;
		// The link is added after a space before the client check, for example "Hi" and "x.co"
		// become "Hi x.co".
		message += " " + link;
		if (twitter != null) {
			try {
				twitter.updateStatus(message);
				Log.v("TwitterProvider", "update status " + message);
				// Reached only if updateStatus did not throw, so false covers both "no client" and
				// "API error".
				result = true;
			} catch (TwitterException e) {
				e.printStackTrace();
				Log.v("TwitterProvider", "exception " + twitter + " " + e.getMessage());				
			}
		}
		return result;
	}
}
