// Stand-in for the Maps v1 add-on (com.google.android.maps, not served): a map view without tiles. A Mercator
// projection (256 px world at zoom 0) around a centre; overlays drawn in dispatchDraw; a tap goes to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final ZoomControls mZoomControls;
	private ZoomButtonsController mZoomButtons;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private float mDownX, mDownY;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(x(in.getLongitudeE6()) - x(mCenter.getLongitudeE6()) + width() / 2.0);
			out.y = (int) Math.round(y(in.getLatitudeE6()) - y(mCenter.getLatitudeE6()) + height() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int px, int py) {
			double wx = px - width() / 2.0 + x(mCenter.getLongitudeE6());
			double wy = py - height() / 2.0 + y(mCenter.getLatitudeE6());
			double lon = wx / world() * 360.0 - 180.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world()))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	/**
	 * The apiKey is ignored and no map tiles are fetched or drawn, unlike Maps v1, which uses the
	 * key to load tiles; only overlays and child views appear.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		mZoomControls = new ZoomControls(context);
	}

	private double world() {
		return 256.0 * (1L << mZoom);
	}

	private double x(int lonE6) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * world();
	}

	private double y(int latE6) {
		double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1E6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world();
	}

	// not laid out yet: a phone-sized screen, so that spans are never 0
	private int width() {
		return getWidth() > 0 ? getWidth() : 480;
	}

	private int height() {
		return getHeight() > 0 ? getHeight() : 800;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return mZoom;
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/**
	 * A fixed 21 in this stub, whatever lies at the centre, whereas Maps v1 reports the highest
	 * zoom available for the point currently at the map centre.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getLatitudeSpan() {
		return Math.abs(mProjection.fromPixels(0, 0).getLatitudeE6() - mProjection.fromPixels(0, height()).getLatitudeE6());
	}

	public int getLongitudeSpan() {
		return (int) Math.round(width() / world() * 360E6);
	}

	// the built-in zoom controls are a child at the bottom centre
	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls.getParent() == null)
			addView(mZoomControls);
		else if (!on)
			removeView(mZoomControls);
	}

	// Robolectric's shadow leaves ZoomButtonsController empty (no controls), so it hands out this view's own
	public ZoomButtonsController getZoomButtonsController() {
		if (mZoomButtons == null)
			mZoomButtons = new ZoomButtonsController(this) {
				@Override
				public View getZoomControls() {
					return mZoomControls;
				}
			};
		return mZoomButtons;
	}

	public void displayZoomControls(boolean takeFocus) {
		if (mZoomControls.getParent() == this)
			mZoomControls.show();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = getDrawingTime();
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
			o.draw(canvas, this, true, when);
			o.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).tapAt((int) event.getX(), (int) event.getY(), this))
						break;
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c == mZoomControls)
				c.layout((r - l - c.getMeasuredWidth()) / 2, b - t - c.getMeasuredHeight(), (r - l + c.getMeasuredWidth()) / 2, b - t);
			else
				c.layout(0, 0, r - l, b - t);
		}
	}
}
