// Stand-in for the Maps v1 add-on (com.google.android.maps, not served): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		// Moves at once without animation, unlike the library.
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int z = mMapView.getZoomLevel();
		return mMapView.setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = mMapView.getZoomLevel();
		return mMapView.setZoom(z - 1) != z;
	}
}
