package com.torvifen.shagomer.model.interfaces;

//interface for checking back button on click
public interface IBackClickListener {
	/**
	 * Lets a view react when the back button is pressed.
	 */
	public void backClicked();
}
