// Stand-in for the Maps v1 add-on (com.google.android.maps, not served): an overlay of markers whose taps
// are hit-tested against the marker's bounds at each item's projected point.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	/**
	 * Does nothing here; in the library it sets the focused item.
	 */
	protected void setLastFocusedIndex(int i) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	boolean tapAt(int x, int y, MapView mapView) {
		Rect bounds = new Rect(mDefaultMarker.getBounds());
		// a marker whose bounds were never set is hit-tested as if bound centre-bottom
		if (bounds.isEmpty()) {
			int w = mDefaultMarker.getIntrinsicWidth(), h = mDefaultMarker.getIntrinsicHeight();
			bounds.set(-w / 2, -h, w - w / 2, 0);
		}
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
			if (bounds.contains(x - p.x, y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
