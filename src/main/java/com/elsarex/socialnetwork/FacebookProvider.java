/*
 * Keeps one FacebookAgent in a static field and caches the signed-in user's id and name, with an
 * empty string meaning "not fetched yet". init must run before any other call, because all the
 * other methods except isUserAutorized and UIAutorizationFinished use the agent without a null
 * check. Autorize clears the cache and hands the login to the agent. UIAutorizationFinished or the
 * lazy getters then refill the cache from the agent.
 */
package com.elsarex.socialnetwork;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvifen.shagomer.model.interfaces.IAuthorizeListener;
import com.torvifen.shagomer.model.interfaces.IGetFriendsListener;
import com.torvifen.shagomer.utils.facebook.FacebookAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FacebookProvider {

	private static FacebookAgent facebookAgent;

	private static String userId = "", userName = "";
	
	public static void init()
	{
		facebookAgent = new FacebookAgent();
	}
	
	private FacebookProvider() {	
	}
	
	public static boolean isUserAutorized() {
		// True only when both cached values are non-empty, so it stays false until
		// UIAutorizationFinished or a getter has pulled them from the agent.
		return !userId.equals("") && !userName.equals("");
	}
	
	public static void Autorize(Activity activity, IAuthorizeListener listener) {
		// The cache is cleared before delegating, so a previous user's id and name are not
		// reported while the new login is in progress.
		userId = "";
		userName = "";
		try {
			facebookAgent.Authorize(activity, listener);					
		} catch (Exception e) {			
			// Failures from the agent are only printed; the caller is not told, and the cache
			// stays empty.
			e.printStackTrace();
		}		
	}
	
	public static void UIAutorizationFinished()
	{
		// The null check lets this run before init without throwing, and a non-empty cached value
		// is kept as is.
		if(userId.equals("") && facebookAgent != null)
		{
			userId = facebookAgent.getUserId();
		}
		
		if(userName.equals("") && facebookAgent != null)
		{
			userName = facebookAgent.getUserName();
		}
	}
	
	public static boolean postToWall(String message, String link) {		
		return facebookAgent.postToWall(message, link);
	}

	public static void GetFriendsList(IGetFriendsListener friendsListener)
	{
		facebookAgent.GetFriendsList(friendsListener);
	}
	
	public static String getUserId() {
		// Lazy fetch: if the agent still returns an empty string, the next call asks it again.
		if(userId.equals(""))
		{
			userId = facebookAgent.getUserId();
		}
		return userId;
	}
	
	public static String getUserName() {
		if(userName.equals(""))
		{
			userName = facebookAgent.getUserName();
		}
		return userName;
	}
	
	public static Bitmap getUserPhotos() {
		URL img_value = null;
		try {
			// getUserId may itself fetch the id from the agent before the URL is built.
			img_value = new URL("http://graph.facebook.com/"
					+ getUserId() + "/picture?type=large");
		} catch (MalformedURLException e) {			
			e.printStackTrace();
		}
		Bitmap picBitmap;
		try {
			// Opens a network connection on the calling thread; an IOException gives a null
			// bitmap.
			picBitmap = BitmapFactory.decodeStream(img_value
					.openConnection().getInputStream());
		} catch (IOException e) {			
			e.printStackTrace();
			picBitmap = null;
		}
		return picBitmap;
	}
	
	public static void logOut()
	{
		facebookAgent.logout();
	}
}
