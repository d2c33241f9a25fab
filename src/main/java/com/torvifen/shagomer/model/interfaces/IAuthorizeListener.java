/*
 * Callback with no arguments that signals a successful authorization to its implementer.
 */
package com.torvifen.shagomer.model.interfaces;

public interface IAuthorizeListener {
	
	public void OnSuccessfullyAuthorized();
}
