/*
 * Callback with no arguments whose implementer handles the showBackMap request.
 */
package com.torvifen.shagomer.model.interfaces;

public interface IShowBackMapListener {
	public void showBackMap();
}
