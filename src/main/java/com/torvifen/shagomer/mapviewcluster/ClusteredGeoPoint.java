package com.torvifen.shagomer.mapviewcluster;

import com.google.android.maps.GeoPoint;

/**
 * GeoPoint with a weight: the number of points merged into it. Clustered when the weight is above 1.
 */
public class ClusteredGeoPoint extends GeoPoint {
	protected boolean isMine;
	/**
	 * Defaults to 1, so a point made with the two-int constructor is never clustered and has a
	 * null mainPoint.
	 */
	private int weight = 1;
	private GeoPoint mainPoint;

	public ClusteredGeoPoint(int latE6, int lngE6) {
		super(latE6, lngE6);
	}

	public ClusteredGeoPoint(int lat, int lng, int weight, GeoPoint mainPoint) {
		super(lat, lng);
		this.weight = weight;
		this.mainPoint = mainPoint;
	}

	public boolean isClustered() {
		return weight > 1;
	}

	/**
	 * On-screen circle radius in pixels, growing with the weight.
	 */
	public double getRadius() {
		// Natural log, so weight 1 gives 30 px, and weight 10 gives about 30 + 10 × 2.30 = 53 px.
		return 30 + 10 * Math.log(weight);
	}

	public int getWeight() {
		return weight;
	}

	public GeoPoint getMainPoint() {
		return mainPoint;
	}

	public boolean getIsMine() {
		return isMine;
	}

	public void setIsMine(boolean isMine) {
		this.isMine = isMine;
	}
}
