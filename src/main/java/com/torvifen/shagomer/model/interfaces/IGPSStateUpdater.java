package com.torvifen.shagomer.model.interfaces;

//interface for on gps provider disabled event
public interface IGPSStateUpdater {
	/**
	 * Signals that the GPS provider was turned off during use.
	 */
	public void providerDisabled();
}
