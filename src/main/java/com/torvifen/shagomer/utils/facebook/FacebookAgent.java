/*
 * Wraps the Facebook Android SDK for sign-in, profile lookup, friend listing, wall posting and
 * logout. Authorize stores the calling activity and listener, creates the async runner and opens
 * the login dialog, and AuthorizeListener then reports success or shows the error and logs out.
 * getUserId and getUserName share one cached "me" response that Authorize clears. GetFriendsList
 * needs the runner that Authorize creates, so Authorize must run first. The session object and the
 * cached response are static, so every instance shares them.
 */
package com.torvifen.shagomer.utils.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.torvifen.shagomer.model.interfaces.IAuthorizeListener;
import com.torvifen.shagomer.model.interfaces.IGetFriendsListener;
import com.torvifen.shagomer.utils.ShagomerApplication;
import com.torvifen.shagomer.view.ActivitiesHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class FacebookAgent
{

	//==========================================================
	// Constants
	//==========================================================
	private static final String applicationID = "YOUR_FACEBOOK_APP_ID";


	//==========================================================
	// Fields
	//==========================================================
	private static String TAG = "FacebookAgent";
	/**
	 * Used to show error messages. When it is null, errors go only to the log and Authorize opens
	 * no dialog.
	 */
	private Activity mActivity;
	private IAuthorizeListener mAuthorizeListener;
	private IGetFriendsListener mFriendsListener;

	private static Facebook mFacebook = new Facebook(applicationID);
	/**
	 * Created on the first Authorize call and reused after that. GetFriendsList does nothing while
	 * it is null.
	 */
	AsyncFacebookRunner mAsyncRunner;

	/**
	 * Raw JSON text of the last "me" request, null or empty until it is fetched. Both lookups
	 * reuse it instead of asking again.
	 */
	private static String infoResponse;


	//==========================================================
	// Methods
	//==========================================================

	public void Authorize(Activity activity, IAuthorizeListener authorizeListener)
	{
		mActivity = activity;
		mAuthorizeListener = authorizeListener;
		infoResponse = null;

		String[] mPermissions = new String[] { "publish_stream", "user_about_me", "offline_access" };

		if (mAsyncRunner == null) mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		AuthorizeListener authlist = new AuthorizeListener();

		// FORCE_DIALOG_AUTH makes the SDK use its web login dialog instead of the installed
		// Facebook app. With a null activity nothing is shown and the listener is never called.
		if (mActivity != null) mFacebook.authorize(mActivity, mPermissions, Facebook.FORCE_DIALOG_AUTH, authlist);
	}

	private void safeShowMessage(String errText)
	{
		if (mActivity != null) ActivitiesHandler.ShowMessage(mActivity, errText);
		else Log.e(TAG, errText);
	}

	public String getUserId()
	{
		// Fetches only when nothing is cached. A failed request leaves the cache empty, so the
		// method returns "" and the next call tries again.
		if (infoResponse == null || infoResponse.equals(""))
		{
			try
			{
				infoResponse = mFacebook.request("me");
			}
			catch (MalformedURLException e)
			{
				String errText = "malformed FacebookAPI Request error: " + e.getMessage();
				safeShowMessage(errText);
			}
			catch (IOException e)
			{
				String errText = "io FacebookAPI Request error: " + e.getMessage();
				safeShowMessage(errText);
			}
		}

		String userId = "";
		if (null != infoResponse && !infoResponse.equals(""))
				userId = ProcessInfoResponceUserId(infoResponse);

		return userId;
	}

	public String getUserName()
	{
		// Uses the same cache as getUserId, so whichever of the two runs first makes the request.
		if (infoResponse == null || infoResponse.equals(""))
		{

			try
			{
				infoResponse = mFacebook.request("me");
			}
			catch (MalformedURLException e)
			{
				String errText = "malformed FacebookAPI MERequest error: " + e.getMessage();
				safeShowMessage(errText);
			}
			catch (IOException e)
			{
				String errText = "io FacebookAPI MERequest error: " + e.getMessage();
				safeShowMessage(errText);
			}
		}

		String userName = "";
		if (null != infoResponse && !infoResponse.equals(""))
				userName = ProcessInfoResponceUserName(infoResponse);

		return userName;
	}

	/**
	 * Finds the value by text search rather than JSON parsing: it takes the first "id", the first
	 * colon after it and the first comma after that, then drops one character at each end to
	 * remove the quotes. For {"id":"123",... the colon is at 5 and the comma at 11, so
	 * substring(7, 10) gives 123. Returns "" when any marker is missing.
	 */
	private String ProcessInfoResponceUserId(String infoResponce)
	{
		String retStr = "";
		try
		{
			int idNameIndex = infoResponce.indexOf("id", 0);
			if (idNameIndex == -1) return retStr;

			int colonIndex = infoResponce.indexOf(":", idNameIndex);
			if (colonIndex == -1) return retStr;

			int commaIndex = infoResponce.indexOf(",", colonIndex);
			if (commaIndex != -1 && colonIndex < commaIndex)
			{
				return retStr = infoResponce.substring(colonIndex + 2, commaIndex - 1);
			}
		}
		catch (Exception ex)
		{
			String errText = "ProcessInfo error: " + ex.getMessage();
			safeShowMessage(errText);
		}

		return retStr;
	}

	/**
	 * Uses the same text search keyed on the first "name": for ..."name":"Ann",... it returns Ann.
	 * It returns "" when no comma follows the colon, as when name is the last field.
	 */
	private String ProcessInfoResponceUserName(String infoResponce)
	{
		String retStr = "";
		try
		{
			int idNameIndex = infoResponce.indexOf("name", 0);
			if (idNameIndex == -1) return retStr;

			int colonIndex = infoResponce.indexOf(":", idNameIndex);
			if (colonIndex == -1) return retStr;

			int commaIndex = infoResponce.indexOf(",", colonIndex);
			if (commaIndex != -1 && colonIndex < commaIndex)
			{
				return retStr = infoResponce.substring(colonIndex + 2, commaIndex - 1);
			}
		}
		catch (Exception ex)
		{
			String errText = "ProcessInfo error: " + ex.getMessage();
			safeShowMessage(errText);
		}
		return retStr;
	}

	/**
	 * Does nothing, and never calls the listener, if Authorize has not created the runner yet. The
	 * listener is kept in a field, so a second call made before the first reply arrives replaces
	 * it.
	 */
	public void GetFriendsList(IGetFriendsListener friendsListener)
	{
		if (mAsyncRunner != null)
		{
			mFriendsListener = friendsListener;
			FriendsRequestListener flistener = new FriendsRequestListener();
			Bundle params = new Bundle();
			// Runs in the background; the result arrives in FriendsRequestListener (an empty list
			// after a request error), not on return.
			mAsyncRunner.request("me/friends", params, flistener);
		}
	}

	/**
	 * Posts the link to the user's feed, with the message as its title. Returns false only when a
	 * request throws; any reply, even a blank one or "false", gives true.
	 */
	public boolean postToWall(String message, String link)
	{

		try
		{
			String response = mFacebook.request("me");
			Bundle parameters = new Bundle();
			parameters.putString("link", link);
			parameters.putString("name", message);

			response = mFacebook.request("me/feed", parameters, "POST");
			if (response == null || response.equals("") || response.equals("false"))
			{
				Log.v("PostToWall", "Blank response");
				return true;
			}
			else return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public void logout()
	{
		try
		{
			mFacebook.logout(ShagomerApplication.getApplication());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	//==========================================================
	// Inner and Anonymous Classes
	//==========================================================

	@SuppressWarnings("unused")
	private class WallPostRequestListener implements Facebook.DialogListener
	{

		@Override
		public void onComplete(Bundle values)
		{
		}

		@Override
		public void onFacebookError(FacebookError error)
		{
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onError(DialogError e)
		{
		}

	}

	/**
	 * Connects the SDK login dialog to IAuthorizeListener. Completion notifies the listener,
	 * cancelling fires no callback, and both kinds of error go through showError.
	 */
	private class AuthorizeListener implements Facebook.DialogListener
	{

		@Override
		public void onComplete(Bundle values)
		{
			if (mAuthorizeListener != null) mAuthorizeListener.OnSuccessfullyAuthorized();
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onError(DialogError e)
		{
			showError(e);
		}

		@Override
		public void onFacebookError(FacebookError e)
		{
			showError(e);
		}

		/**
		 * Always logs the message, shows it only when an activity is set, then logs out of the
		 * shared session.
		 */
		private void showError(Throwable e)
		{

			if (mActivity != null) ActivitiesHandler.ShowMessage(mActivity, e.getMessage());
			Log.e(TAG, e.getMessage());

			try
			{
				mFacebook.logout(ShagomerApplication.getApplication());
			}
			catch (MalformedURLException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Turns the me/friends reply into FBFriend objects. Every callback ends in one deliver call,
	 * and these callbacks run on the runner's background thread.
	 */
	private class FriendsRequestListener implements AsyncFacebookRunner.RequestListener
	{

		@Override
		public void onComplete(String response, Object state)
		{
			ArrayList<FBFriend> friends = new ArrayList<FBFriend>();
			try
			{
				JSONObject json = new JSONObject(response);
				JSONArray d = json.getJSONArray("data");
				int l = (d != null ? d.length() : 0);
				for (int i = 0; i < l; i++)
				{
					JSONObject o = d.getJSONObject(i);
					FBFriend f = new FBFriend();
					f.setId(o.getString("id"));
					f.setName(o.getString("name"));
					friends.add(f);
				}
			}
			catch (JSONException e)
			{
			}
			// A parse error stops the loop but still reaches this call, so the listener gets the
			// friends that were read before the bad entry.
			deliver(friends);
		}

		private void deliver(ArrayList<FBFriend> friends)
		{
			if (mFriendsListener != null) mFriendsListener.OnFriendsReceived(friends);
		}

		@Override
		public void onIOException(IOException e, Object state)
		{
			deliver(new ArrayList<FBFriend>());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			deliver(new ArrayList<FBFriend>());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			deliver(new ArrayList<FBFriend>());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)
		{
			deliver(new ArrayList<FBFriend>());
		}
	}
}
