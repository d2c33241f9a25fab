// Stand-in for the Maps v1 add-on (com.google.android.maps, not served): one item of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
	protected final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		// Title and snippet are dropped; the library keeps them for getTitle and getSnippet.
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
