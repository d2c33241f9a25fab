/*
 * Drives VK sign-in and API calls. showLoginDialog opens a VkDialog on the authorize URL, and the
 * dialog reports back through onComplete or onError, which parse and store the token and pass the
 * outcome to the OAuthListener. Token, expiry, user id and a fourth value read as a millisecond
 * timestamp come from a VkSession and are read back by hasAccessToken, isUserAutorized and each
 * API call. postToWall and getUserInfoJSONObj make blocking HTTP GETs on the calling thread;
 * getUserName and getUserPhotos each fetch the profile again through getUserInfoJSONObj.
 * setListener must be called before the dialog finishes, since the callbacks use the listener
 * without a null check.
 */
package com.torvifen.shagomer.utils.vk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkAgent implements VkDialog.VkDialogListener {
	
    //appID here
    public static final String APP_ID = "YOUR_VK_APP_ID";
	// callback url here
	public static final String CALLBACK_URL = "https://api.vkontakte.ru/blank.html";
	
	/**
	 * response_type=token makes VK return the token in the redirect URL's fragment, which
	 * getAccessToken splits apart; the scope asks for photo and wall access.
	 */
	private static final String OAUTH_AUTHORIZE_URL = 
		"https://api.vkontakte.ru/oauth/authorize?client_id=" + APP_ID + 
		"&scope=photos,wall&redirect_uri=" + CALLBACK_URL + 
		"&display=touch&response_type=token";
	
	private Context context;
	
	private OAuthListener listener;

	/**
	 * VK_POST_TO_WALL_URL is a mutable field rebuilt by each postToWall call, so it only ever
	 * holds the last request.
	 */
	private String
                            VK_API_URL = "https://api.vkontakte.ru/method/",
	                       VK_POST_TO_WALL_URL = VK_API_URL+"wall.post?",
	                       LOGOUT_URI = "https://api.vk.com/oauth/logout";
	private VkDialog vkDialog;
	
	private VkSession vkSession;
	
	public VkAgent(Context context) {
		this.context = context;
		this.vkSession = new VkSession(this.context);
	}
	
	
	public void setListener(OAuthListener listener) {
		this.listener = listener;
	}
	
	public void showLoginDialog () {
		vkDialog = new VkDialog(this.context, OAUTH_AUTHORIZE_URL, this);
		vkDialog.show();
	}
	
    /**
     * A body that cannot be parsed also yields true, because the flag starts true and the catch
     * only logs.
     */
    private boolean parseResponse(String response) {
    	
		boolean postCompletedSuccessfully = true;
    	
		try {

			JSONObject json_obj = new JSONObject(response);
			
			if (json_obj.has("error")) {
				JSONObject error_obj = json_obj.getJSONObject("error");
				int errorCode = error_obj.getInt("error_code");
				
				// only error code 14 is treated as a failure
				if (errorCode == 14) 
					postCompletedSuccessfully = false;
			}
		
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return postCompletedSuccessfully;
	}
    
    
    public boolean postToWall(String msg, String link) {
    	// Reset before appending; otherwise the previous post's query would stay in front of the
    	// new parameters.
    	VK_POST_TO_WALL_URL = VK_API_URL+"wall.post?";
    	
    	// Index 0 holds the token and index 2 the user id, each possibly still carrying its key=
    	// prefix, which the Clear helpers strip.
    	String[] accessParams = vkSession.getAccessToken();
		String accessToken = accessParams[0];
		String accessUserId =  accessParams[2];

		String postString = msg+" "+link;
		Log.v("VkAgent", "post to wall string "+ postString);
    	VK_POST_TO_WALL_URL = VK_POST_TO_WALL_URL
    		+"owner_id="+ getUserIdClear(accessUserId)
    		+"&message="+Uri.encode(postString)
    		+"&access_token="+ getAccessTokenClear(accessToken);
    	// Logs the URL only up to &access_token= so the token stays out of the log.
    	Log.v("VkAgent", "post to wall string "+ VK_POST_TO_WALL_URL.substring(0, VK_POST_TO_WALL_URL.indexOf("&access_token=")));
    	
		boolean postCompletedSuccessfully = true;
		
		// The request runs synchronously and blocks the caller until VK answers or the connection
		// fails.
		HttpClient httpClient = new DefaultHttpClient();
        //выполняем запрос
		HttpGet httpGet = new HttpGet(VK_POST_TO_WALL_URL);
    	try {		
    		
            //получаем ответ
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity resEntity = response.getEntity();  
			String resultString = EntityUtils.toString(resEntity);
			
    		Log.v("VkAgent","responseText "+resultString);
			
			// Only a body that was actually received reaches parseResponse; transport failures in
			// the catches below report false.
			postCompletedSuccessfully = parseResponse(resultString);
			
            
        } catch (ClientProtocolException cexc) {
            postCompletedSuccessfully = false;
            cexc.printStackTrace();
        } catch (IOException ioex) {
            postCompletedSuccessfully = false;
            ioex.printStackTrace();

        } 
		return postCompletedSuccessfully;
    }
    
    
	/**
	 * Splits the redirect URL at '#' and returns the fragment's key=value pairs in order, e.g.
	 * ...#access_token=abc&expires_in=86400&user_id=42 gives [access_token=abc, expires_in=86400,
	 * user_id=42]. The URL must contain '#', since index 1 is read without a check.
	 */
	public String[] getAccessToken(String url) {
        String[] query_string = url.split("#");
        Log.v("OKAgent","get AccessToken "+query_string+" query.size "+query_string.length+" query[0] "+query_string[0]);
        Log.v("OKAgent","get AccessToken "+query_string+" query.size "+query_string.length+" query[1] length "+query_string[1].length());
        String[] result = query_string[1].split("&");

        return result;
    }
	
	/**
	 * True only when a session exists, it is not the all-empty state with a zero timestamp, and
	 * fewer seconds have passed since index 3 than index 1 allows. For example, saved at 1,000,000
	 * ms with 86400, it is valid while the clock is below 87,400,000 ms. Indexes 1 and 3 must be
	 * plain digits or parseLong throws NumberFormatException.
	 */
	public boolean hasAccessToken() {
		boolean result = false;
		String[] accessParams = vkSession.getAccessToken();
		if (accessParams != null) {
			long accessTime = Long.parseLong(accessParams[3]);
			long currentTime = System.currentTimeMillis();
			long diffInSeconds = (currentTime - accessTime)/1000;
			
			// The non-short-circuit & runs all three equals calls, so indexes 0 to 2 must be
			// non-null.
			if (!(Long.parseLong(accessParams[3]) == 0
				& ((accessParams[0].equals("") & accessParams[1].equals("")) 
				& accessParams[2].equals(""))) 
				&& diffInSeconds < Long.parseLong(accessParams[1]))
				
				result = true;
			}
		return result;
	}
	
    public void saveAccessToken(String access_token, String expires_in, String uid) {

    	vkSession.saveAccessToken(access_token, expires_in, uid);
    }
	
	public void resetAccessToken() {
		vkSession.resetAccessToken();
	}
	
	@Override
	public void onComplete(String url) {
		// Relies on the fragment listing token, expiry and user id in that order, and stores them
		// with their key= prefixes intact.
		String[] access_params = getAccessToken(url);
		saveAccessToken(access_params[0], access_params[1], access_params[2]);
		// The listener receives the whole redirect URL rather than the bare token.
		listener.onLoginComplete(url);
	}

	@Override
	public void onError(String message) {
		listener.onLoginError(message);
	}
	
	/**
	 * Reads first_name and last_name from the first element of the response array, e.g.
	 * {"response":[{"first_name":"A","last_name":"B"}]} gives "A B". Returns an empty string when
	 * the request fails or a field is missing.
	 */
	public String getUserName() {
		String userName = "";
		String first_name ="", last_name = "";
		
		JSONObject json_obj = getUserInfoJSONObj();
		
		if (json_obj != null) {
			try {
				JSONArray json_arr = json_obj.getJSONArray("response");
				
				 first_name = json_arr.getJSONObject(0).getString("first_name");
				 last_name = json_arr.getJSONObject(0).getString("last_name");
				
				 userName = first_name+" "+last_name;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userName;
	}
	
	/**
	 * Downloads and decodes the user's photo_medium image with two network calls on the caller's
	 * thread. Returns null when the profile request fails, the field is missing, the download
	 * fails or the bytes do not decode.
	 */
	public Bitmap getUserPhotos() {
		Bitmap user_photo = null;
		JSONObject json_obj = getUserInfoJSONObj();
		Log.v("PepUpService","photos "+json_obj);
		if (json_obj != null) {
			try {
				String photo_medium;
				JSONArray json_arr = json_obj.getJSONArray("response");
				
				photo_medium = json_arr.getJSONObject(0).getString("photo_medium");
				
				photo_medium = convertVkToUrl(photo_medium);
				
	            URL profilePicURL = null;
				try {
					profilePicURL = new URL(photo_medium);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
	  

	            try (InputStream in = profilePicURL.openConnection().getInputStream()) {
					// A malformed URL leaves profilePicURL null, which makes the line above throw
					// NullPointerException; that exception is not caught here.
					user_photo = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
	            return user_photo;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user_photo;
	}
	
	
	/**
	 * Returns the parsed profile response, or null when the request fails or the body is not JSON.
	 * The request asks for photo_medium so that getUserPhotos can use the same call.
	 */
	public JSONObject getUserInfoJSONObj() {
		String response_string = "";
		String []accessParams = vkSession.getAccessToken();
		String accessToken = accessParams[0];
		String accessUserId =  accessParams[2];
		
		String GET_URL = VK_API_URL + "/getProfiles?uid="+getUserIdClear(accessUserId)+"&fields=photo_medium&access_token="
				         +getAccessTokenClear(accessToken);
		
        HttpClient httpClient = new DefaultHttpClient();
        //выполняем запрос
        HttpGet httpGet = new HttpGet(GET_URL);

        try {
            //получаем ответ
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity resEntity = response.getEntity();  
            response_string = EntityUtils.toString(resEntity);
			JSONObject json_obj = null;
			try {
				json_obj = new JSONObject(response_string);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json_obj;
        } catch (ClientProtocolException cexc) {
            cexc.printStackTrace();
        } catch (IOException ioex) {
            ioex.printStackTrace();

        } 
        return null;
	}
	
	/**
	 * Returns the stored id without its user_id= prefix, e.g. user_id=42 becomes 42.
	 */
	public String getUserId() {
		String []accessParams = vkSession.getAccessToken();
		return getUserIdClear(accessParams[2]);
	}
	
	/**
	 * Strips the key= prefix that onComplete keeps; a value without the prefix is returned
	 * unchanged.
	 */
	private String getAccessTokenClear(String access_token) {
		return access_token.replace("access_token=", "");
	}
	
	private String getUserIdClear(String user_id) {
		return user_id.replace("user_id=", "");
	}
	
	private String getExpiresInClear(String expires_in) {
		return expires_in.replace("expires_in=", "");
	}
	
	private String convertVkToUrl(String photo_medium) {
		Log.v("PepUpService","convertVkToUrl "+ photo_medium.replaceAll("\\/", "/"));
		return photo_medium.replaceAll("\\/", "/");
	}
	
	/**
	 * Checks only that token and user id are non-empty. Unlike hasAccessToken, it ignores expiry
	 * and expects the session to return a non-null array.
	 */
	public boolean isUserAutorized() {
		String[] accessParams = vkSession.getAccessToken();
		String accessToken = accessParams[0];
	    String accessUserId = accessParams[2];
		return ((!"".equals(accessUserId) && !"".equals(accessToken)));
	}
	
	/**
	 * Clears the stored token locally without contacting VK.
	 */
	public void logOut() {
		vkSession.resetAccessToken();
	}
	
}
