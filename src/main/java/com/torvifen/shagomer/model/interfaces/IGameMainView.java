package com.torvifen.shagomer.model.interfaces;

//interface for game main view - editable view during game process
public interface IGameMainView {
	
	/**
	 * Methods the game screen exposes so tracking code can refresh it while a track is running.
	 */
	public void showPostDelayedPanel();
	
	public void showNotNetworkDelayedText();
	
	public void updateTrackStepsAndTrackCount();
	
	public void LocationChanged(int x, int y);
	
	public void AccelerationChanged(int x, int y, int z);
	
	/**
	 * Gives the timestamp and the running track length together, so both are shown from one
	 * update.
	 */
	public void setTimeUpdate(long timestamp, double totalTrackLength);
	
	public void updatePostDelayedText();
	
	
}
