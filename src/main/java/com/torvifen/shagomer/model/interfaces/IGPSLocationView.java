package com.torvifen.shagomer.model.interfaces;

//interface for changing coordinates of gps location view
public interface IGPSLocationView {
	
	/**
	 * Coordinates arrive as ints, in the same form the location source gives.
	 */
	public void onLocationChanged(int latitude, int longitude);
}
