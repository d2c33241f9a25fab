/*
 * Callback for a view that shows each new three-axis acceleration reading.
 */
package com.torvifen.shagomer.model.interfaces;

//accelerometer viewer
public interface IAccelerometerView {
	
	public void onAccelerationChanged(int x, int y, int z);
	
}
