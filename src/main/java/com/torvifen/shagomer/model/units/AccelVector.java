package com.torvifen.shagomer.model.units;

/**
 * Accelerometer deltas per axis, in 0.1 m/s^2 steps.
 */
public class AccelVector {
	/**
	 * The fields are set only in the constructor, so an instance never changes.
	 */
	private int x;
	private int y;
	private int z;

	public AccelVector(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}
}
