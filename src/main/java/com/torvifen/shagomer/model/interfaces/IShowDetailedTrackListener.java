/*
 * Callback that passes a track id string so its implementer can show that track.
 */
package com.torvifen.shagomer.model.interfaces;

public interface IShowDetailedTrackListener {
	public void showDetailedTrack(String trackId);
}
