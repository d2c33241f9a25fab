/*
 * Callback contract for raw three-axis accelerometer readings and for detected shakes with force.
 */
package com.torvifen.shagomer.model.interfaces;

//classes - accelerometr listeners
public interface IAccelerometerListener {
	
	public void onAccelerationChanged(int x, int y, int z);
	
	public void onShake(float force);
}
