// Stand-in for the Maps v1 add-on (com.google.android.maps, not served): a layer MapView draws over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** A tap at view pixel (x, y); true when this overlay took it. */
	boolean tapAt(int x, int y, MapView mapView) {
		return false;
	}
}
