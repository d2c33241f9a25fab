/*
 * Callback that delivers the received Facebook friends as one list of FBFriend objects.
 */
package com.torvifen.shagomer.model.interfaces;

import com.torvifen.shagomer.utils.facebook.FBFriend;

import java.util.ArrayList;

public interface IGetFriendsListener {
	
	public void OnFriendsReceived(ArrayList<FBFriend> friends);
}
