/*
 * Callback that passes an updated photo count to its implementer as an int.
 */
package com.torvifen.shagomer.model.interfaces;

public interface IPhotoCountUpdater {
	public void updatePhotoCount(int count);
}
