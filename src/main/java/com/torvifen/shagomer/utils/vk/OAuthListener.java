package com.torvifen.shagomer.utils.vk;

/**
 * Callbacks for VK login, user info and wall posting.
 */
public interface OAuthListener {
	
	/**
	 * Receives the full redirect URL from VkAgent, not only the token.
	 */
	public void onLoginComplete(String accessToken);
	
	public void onLoginError(String error); 
	
	public void didEndGettingUserInfo(String userInfo);
	
	public void onPostComplete(String response);
	
	public void onPostError(String message);
	
}
