/*
 * Callback that passes the chosen user's id and name, both as strings.
 */
package com.torvifen.shagomer.model.interfaces;

public interface IChallengeUserChoiceListener {
	public void UserChosen(String userId, String userName);
}
