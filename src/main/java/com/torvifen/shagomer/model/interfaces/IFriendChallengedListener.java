/*
 * Callback with no arguments that signals a friend has been challenged.
 */
package com.torvifen.shagomer.model.interfaces;

public interface IFriendChallengedListener {
	public void FriendChallengedCallback();
}
