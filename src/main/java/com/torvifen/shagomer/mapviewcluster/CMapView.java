/*
 * Shows tracks on a Google MapView in one of two modes: a clustered view of track points, and a
 * detailed view of one track drawn as a line with A and B pins plus photo preview markers. Callers
 * pick the mode with setMapViewType and supply data through setPoints or setDetailedPoints. Every
 * draw pass then calls refreshPoints, which keeps only the points inside the visible rectangle,
 * clusters them at a distance derived from marker size and zoom, and reloads the active overlay.
 * Tapping a track point opens MapDialog and stores the track id, which a later photo tap passes to
 * the gallery shown over the map. Loading a detailed track starts an AsyncTask that zooms and
 * centres the map on the track's bounding box.
 */
package com.torvifen.shagomer.mapviewcluster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.gallery.ImageGallery;
import com.torvifen.shagomer.imageholder.IPinLoadListener;
import com.torvifen.shagomer.imageholder.SimpleImageHolder;
import com.torvifen.shagomer.mapviewgvmcluster.GVMClusterer;
import com.torvifen.shagomer.mapviewgvmcluster.GVMDetailedClusterer;
import com.torvifen.shagomer.model.DetailedTrackInfo;
import com.torvifen.shagomer.model.DetailedTrackPoint;
import com.torvifen.shagomer.model.TrackPoint;
import com.torvifen.shagomer.model.interfaces.IBackClickListener;
import com.torvifen.shagomer.view.MapDialog;
import com.torvifen.shagomer.view.TabController;

import java.util.ArrayList;
import java.util.List;

public class CMapView extends MapView {
	/**
	 * Holds every track point last passed to setPoints. originalPoints is either this same list or
	 * a filtered copy holding only points flagged isMine, as chosen by filterPoints.
	 */
	private List<TrackPoint> fullOriginalPoints;
	private List<TrackPoint> originalPoints;
	/**
	 * Photo points and line points of the detailed track, each replaced whole by
	 * setDetailedPoints. refreshPoints clusters the photo points on every draw, while the line
	 * points go to the line overlay unchanged.
	 */
	private List<DetailedTrackPoint> detailedPoints;
	private List<DetailedTrackInfo.DetailedTrackLinePoint> linePoints;

	private ImageGallery imageGallery;
	private SimpleImageHolder imageHolder;
	MyItemizedOverlay itemizedoverlay = null;
	DetailedItemizedOverlay detailedOverlay = null;
	DetailedLineItemizedOverlay detailedLineOverlay = null;
	/**
	 * Gets only the two detailed overlays in the constructor; the clustered overlay is never added
	 * to it.
	 */
	private List<ItemizedOverlay> usedOverlays;
	/**
	 * Line points followed by photo points of the current detailed track. AutoFocusTask copies it
	 * to compute the bounding box, and its first element is the fallback centre.
	 */
	private List<GeoPoint> detailedTrackPoints;
	private MapController controller = null;
	MapDialog dialog = null;
	/**
	 * Set on every touch event and never reset here, so once true it stays true for the life of
	 * the view.
	 */
	private boolean isMapPanned;
	/**
	 * Passed as the count argument to GVMClusterer in the clustered mode; changing it through
	 * setMaxPoints reclusters at once.
	 */
	private int maxPoints = 10;
	private Activity activity;
	private Bitmap aPin;
	private Bitmap bPin;
	private Bitmap black;
	/**
	 * Filled by saveMapState. A null savedCenter or a savedZoom of -1 means nothing was saved, and
	 * restoreMapState does nothing until both are set.
	 */
	private GeoPoint savedCenter = null;
	private int savedZoom = -1;
	/**
	 * Written by the DetailedItemizedOverlay constructor from the cluster frame bitmap, which runs
	 * in this view's constructor, so the values are in place before any refreshPoints call.
	 */
	private int clearPanelWidth = 0;
	private int clearPanelHeight = 0;
	/**
	 * Updated only from MyItemizedOverlay.draw, so they reflect the last frame drawn in the
	 * clustered mode; saveMapState copies these instead of querying the map.
	 */
	private int curZoom;
	private GeoPoint mapCenter;
	private static final int MINIMAL_ZOOM_LEVEL = 1;
	private static final int TRACK_VIEW_ZOOM_LIMIT = 15;
	public static final String TRACK_POINT_MAP = "trackPointMap";
	public static final String DETAILED_TRACK_POINT_MAP = "detailedTrackPointMap";
	/**
	 * Static, so every CMapView in the process shares one mode rather than each view keeping its
	 * own.
	 */
	private static String currentMapType = TRACK_POINT_MAP;
	private List<Overlay> mapOverlays;
	/**
	 * Track id of the last point tapped in the clustered mode, passed to the gallery so it can
	 * load that track's pictures.
	 */
	private String curTrackId;
	private boolean onlyMineTracks;

	private int count = 0;

	public CMapView(Context context, String apiKey) {
		super(context, apiKey);
		this.fullOriginalPoints = new ArrayList<TrackPoint>();
		this.originalPoints = new ArrayList<TrackPoint>();
		this.detailedPoints = new ArrayList<DetailedTrackPoint>();
		this.linePoints = new ArrayList<DetailedTrackInfo.DetailedTrackLinePoint>();
		this.usedOverlays = new ArrayList<ItemizedOverlay>();
		this.detailedTrackPoints = new ArrayList<GeoPoint>();
		this.activity = (Activity) context;
		this.onlyMineTracks = false;

		this.setClickable(true);
		this.setBuiltInZoomControls(true);
		// The built-in zoom buttons get replacement listeners so that any exception from zooming
		// is caught and printed instead of escaping the click. controller is assigned just below,
		// before the view is shown and can receive clicks.
		ZoomControls zoomControls = (ZoomControls) getZoomButtonsController()
				.getZoomControls();
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					controller.zoomIn();
				} catch (Exception e) {
					System.gc();
					e.printStackTrace();
				}
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					controller.zoomOut();
				} catch (Exception e) {
					System.gc();
					e.printStackTrace();
				}
			}
		});
		controller = getController();
		mapOverlays = this.getOverlays();

		// в самом начале - добавляем нормальный кластер вьюверу
		usedOverlays.clear();
		// insert the clusterer
		itemizedoverlay = new MyItemizedOverlay(context.getResources()
				.getDrawable(R.drawable.pin_green), context);
		// insert the detailed item overlay
		detailedOverlay = new DetailedItemizedOverlay(context.getResources()
				.getDrawable(R.drawable.photo_pin), context);
		// insert the detailed line item overlay
		detailedLineOverlay = new DetailedLineItemizedOverlay(context
				.getResources().getDrawable(R.drawable.photo_pin), context);

		// insert the detailed overlays to overlay list
		usedOverlays.add(detailedOverlay);
		usedOverlays.add(detailedLineOverlay);

		// The holder fetches photo previews. When each one arrives, the photo overlay only
		// requests a redraw, and its draw then asks the holder for the bitmap by preview URL.
		imageHolder = new SimpleImageHolder(activity, new IPinLoadListener() {

			@Override
			public void onPinLoad(String url, Bitmap b) {
				detailedOverlay.onPinLoaded(url, b);
			}
		});
		dialog = new MapDialog(context);
		imageGallery = new ImageGallery(context);
		imageGallery.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		imageGallery.setOnBackClickListener(new IBackClickListener() {
			@Override
			public void backClicked() {
				closeGallery();
			}
		});
		// Returning true consumes every touch on the gallery, so while it sits over the map,
		// gestures do not pan the map or tap its markers.
		imageGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		black = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.black);
		// The A and B pins, which the line overlay draws at the first and last points of the
		// track.
		aPin = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.pin_a);
		bPin = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.pin_b);
	}

	public boolean isOnlyMineTracks() {
		return onlyMineTracks;
	}

	public void setOnlyMineTracks(boolean onlyMineTracks) {
		this.onlyMineTracks = onlyMineTracks;
	}

	public MapDialog getMapDialog() {
		return dialog;
	}

	public void closeTable() {
		if (null != imageHolder) {
			imageHolder.closeTable();
		}
	}

	/**
	 * Replaces the whole overlay list with the overlays of the chosen mode, and empties the items
	 * of the mode being left when the list was not empty. Any value other than
	 * DETAILED_TRACK_POINT_MAP selects the clustered mode. The line overlay is added before the
	 * photo overlay, so photos are painted over the line.
	 */
	public void setMapViewType(String mapKey) {
		currentMapType = mapKey;
		if (mapKey == DETAILED_TRACK_POINT_MAP) {
			if (!mapOverlays.isEmpty()) {
				mapOverlays.clear();
				itemizedoverlay.clear();
			}
			mapOverlays.add(detailedLineOverlay);
			mapOverlays.add(detailedOverlay);
			invalidate();
		} else {
			if (!mapOverlays.isEmpty()) {
				mapOverlays.clear();
				detailedOverlay.clear();
				detailedLineOverlay.clear();
			}
			mapOverlays.add(itemizedoverlay);
			invalidate();
		}
	}

	// используется, чтобы сохранить значения transform перед перестроением
	// вью
	public void saveMapState() {
		// mapCenter and curZoom come from the last clustered-mode draw, so calling this in the
		// detailed mode saves whatever the clustered view showed last.
		savedCenter = mapCenter;
		savedZoom = curZoom;
	}

	/**
	 * Moves the map back to the saved centre and zoom, then reclusters at once for the new
	 * viewport instead of waiting for the next draw.
	 */
	public void restoreMapState() {
		if (savedCenter != null && savedZoom != -1) {
			controller.animateTo(savedCenter);
			controller.setZoom(savedZoom);
			refreshPoints();
			invalidate();
		}
	}

	/**
	 * Replaces all track points and reapplies the isMine filter, and that filter step itself
	 * reclusters and redraws.
	 */
	public CMapView setPoints(List<TrackPoint> geoPoints) {
		this.fullOriginalPoints = geoPoints;
		filterPoints();
		refreshPoints();
		invalidate();
		return this;
	}

	/**
	 * With onlyMineTracks off, originalPoints is the same list object as fullOriginalPoints, so
	 * later changes to the caller's list show up without another call. With it on, a new list is
	 * built; for example, five points with two flagged isMine give a two-point list.
	 */
	public CMapView filterPoints() {
		if (onlyMineTracks) {
			this.originalPoints = new ArrayList<TrackPoint>();
			for (TrackPoint x : fullOriginalPoints)
				if (x.isMine)
					this.originalPoints.add(x);
		} else
			this.originalPoints = this.fullOriginalPoints;

		refreshPoints();
		invalidate();
		return this;
	}

	/**
	 * Both lists must be non-null, because they are copied with addAll. Line points go first in
	 * detailedTrackPoints, so when the track has any line point, autoFocus falls back to the first
	 * of them. The points are reclustered right away, while the camera moves only after the
	 * AsyncTask finishes.
	 */
	public CMapView setDetailedPoints(List<DetailedTrackPoint> geoPoints,
			List<DetailedTrackInfo.DetailedTrackLinePoint> linePoints) {
		this.detailedPoints = geoPoints;
		this.linePoints = linePoints;
		detailedTrackPoints.clear();
		detailedTrackPoints.addAll(linePoints);
		detailedTrackPoints.addAll(detailedPoints);
		autoFocus();
		refreshPoints();
		invalidate();
		return this;
	}

	public CMapView setMaxPoints(int maxPoints) {
		this.maxPoints = maxPoints;
		refreshPoints();
		invalidate();
		return this;
	}

	/**
	 * super.dispatchDraw paints the overlays before refreshPoints replaces their items, so new
	 * clusters appear on the following frame. Reclustering runs on every frame, which keeps
	 * clusters in step with panning and zooming, and each run calls populate on the active
	 * overlay.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		refreshPoints();
	}

	/**
	 * Keeps only points whose projected pixel falls inside the view's drawing rectangle. Points
	 * just off screen are dropped before clustering, so a cluster's weight counts visible points
	 * only.
	 */
	private List<TrackPoint> getVisiblePoints(List<TrackPoint> geopoints) {
		List<TrackPoint> visibleList = new ArrayList<TrackPoint>();
		for (TrackPoint point : geopoints) {
			if (isCurrentLocationVisible(point)) {
				visibleList.add(point);
			}
		}
		return visibleList;
	}

	private List<DetailedTrackPoint> getVisibleDetailedPoints(
			List<DetailedTrackPoint> geoPoints) {
		List<DetailedTrackPoint> visibleList = new ArrayList<DetailedTrackPoint>();
		for (DetailedTrackPoint point : geoPoints) {
			if (isCurrentLocationVisible(point)) {
				visibleList.add(point);
			}
		}
		return visibleList;
	}

	/**
	 * Projects the point with the current projection and tests the pixel against the rectangle
	 * from getDrawingRect.
	 */
	private boolean isCurrentLocationVisible(GeoPoint geopoint) {
		final Rect currentMapBoundsRect = new Rect();
		Point currentDevicePosition = new Point();
		getProjection().toPixels(geopoint, currentDevicePosition);
		getDrawingRect(currentMapBoundsRect);
		return currentMapBoundsRect.contains(currentDevicePosition.x,
				currentDevicePosition.y);
	}

	/**
	 * Every touch marks the map as panned, a plain tap included. An exception from MapView's own
	 * handling is printed, and the event is still reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		isMapPanned = true;
		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
			System.gc();
			e.printStackTrace();
		}
		return true;
	}

	public boolean getIsMapPanned() {
		return isMapPanned;
	}

	/**
	 * Derives two cluster distances from the marker size. For example, a cluster frame 80 px tall
	 * gives a marker size of 40. At zoom 15 the multiplier is (20-15)*2 = 10, so the clustered
	 * mode gets realSize 400. The detailed mode instead gets the latitude difference, in E6 units,
	 * between pixel (0,0) and pixel (40,40).
	 */
	private void refreshPoints() {
		int currentMarkerSize = clearPanelHeight > 0 ? clearPanelHeight / 2
				: 50;
		int realSize = currentMarkerSize * getOppositZoomMultiplier();
		GeoPoint g = getProjection().fromPixels(currentMarkerSize,
				currentMarkerSize);
		float mar = g.getLatitudeE6();
		GeoPoint g2 = getProjection().fromPixels(0, 0);
		float m2 = g2.getLatitudeE6();
		// A zero difference is replaced by Integer.MAX_VALUE rather than passed on as zero.
		int detailedClusterDistance = (int) Math.abs(mar - m2);
		if (detailedClusterDistance == 0) {
			detailedClusterDistance = Integer.MAX_VALUE;
		}
		// Only the active mode's overlay is rebuilt. Photo points are cut to the visible ones
		// first, while the line overlay always gets the full line.
		if (currentMapType == DETAILED_TRACK_POINT_MAP) {
			detailedOverlay
					.setPoints(GVMDetailedClusterer.getClusteredPoints(
							getVisibleDetailedPoints(detailedPoints), 5,
							detailedClusterDistance, true));
			detailedLineOverlay.setPoints(linePoints);
		} else {
			itemizedoverlay
					.setPoints(GVMClusterer.getClusteredPoints(
							getVisiblePoints(originalPoints), maxPoints,
							realSize, false));
		}
	}

	/**
	 * Grows as the map zooms out: zoom 18 gives 4, zoom 10 gives 20, and zoom 20 or higher gives
	 * 1. The clustered mode therefore merges points over wider distances when zoomed out.
	 */
	private int getOppositZoomMultiplier() {
		int z = 20 - getZoomLevel();
		int multiplier;
		if (z > 0)
			multiplier = z * 2;
		else
			multiplier = 1;
		return multiplier;
	}

	/**
	 * The activity must implement TabController, because it is cast to hide its tab buttons. The
	 * gallery is added as a child of the map and shows pictures for curTrackId, the last track
	 * tapped.
	 */
	public void showGallery(List<String> picIds) {
		((TabController) activity).hideTabButtons();
		this.addView(imageGallery);
		imageGallery.showBitmapsByInfo(picIds, curTrackId);
	}

	/**
	 * Undoes showGallery; the gallery's back listener also calls it.
	 */
	public void closeGallery() {
		((TabController) activity).showTabButtons();
		this.removeView(imageGallery);
	}

	/**
	 * Overlay for the clustered mode. Its draw paints every item itself and never calls the
	 * superclass draw, so the green default marker is not painted.
	 */
	private class MyItemizedOverlay extends
			ItemizedOverlay<CMapView.MyOverlayItem> {

		private Context mContext = null;
		private ArrayList<MyOverlayItem> mOverlays = new ArrayList<MyOverlayItem>();
		private Point pointC = new Point();
		private Paint solidPaint = new Paint();
		private Paint borderPaint = new Paint();
		private Paint textPaint = new Paint();
		private Bitmap mPinBmp = null;
		private Bitmap mPinBmpMy = null;

		/**
		 * Cluster circles use semi-transparent green (alpha 120) for the fill and the outline, and
		 * cluster counts are drawn in white bold text at size 35.
		 */
		public MyItemizedOverlay(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
			mContext = context;
			borderPaint.setColor(Color.rgb(15, 82, 0));
			borderPaint.setStrokeWidth(3);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			borderPaint.setAlpha(120);

			solidPaint.setColor(Color.rgb(77, 162, 51));
			solidPaint.setStyle(Paint.Style.FILL);
			solidPaint.setAntiAlias(true);
			solidPaint.setAlpha(120);

			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(35);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPinBmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pin_green);
			mPinBmpMy = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pin_red);
			populate();
		}

		/**
		 * Rebuilds every item from the new clusters. The focus index is reset before populate
		 * because the old focused index may not exist in the new list.
		 */
		public void setPoints(List<ClusteredGeoPoint> clustered) {

			mOverlays.clear();
			for (ClusteredGeoPoint point : clustered) {
				MyOverlayItem overlayitem = new MyOverlayItem(point, "", "");
				mOverlays.add(overlayitem);
			}
			setLastFocusedIndex(-1);
			populate();
		}

		public void clear() {
			mOverlays.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		/**
		 * Tapping a single point opens the dialog for its track and user and stores the track id
		 * for the gallery. A cluster opens a dialog only at the map's maximum zoom, using the
		 * point from getFPTID; below that zoom the tap is consumed but does nothing. An index at
		 * or past the list size returns false, so the tap is not consumed.
		 */
		@Override
		protected boolean onTap(int index) {
			if (mOverlays.size() > index) {
				MyOverlayItem item = mOverlays.get(index);
				TrackPoint p = item.getTrackPoint();
				SimpleTrackPoint stp = p != null ? p.getFPTID() : null;
				if (p != null && !p.isClustered()) {
					dialog.show(p.getTrackId(), p.getUserId());
					curTrackId = p.getTrackId();
				}
				// кластер открываем только при максимальном приближении
				if (p != null && p.isClustered() && stp != null
						&& getZoomLevel() == getMaxZoomLevel()) {
					dialog.show(stp.getTrackId(), stp.getUserId());
					curTrackId = stp.getTrackId();
				}
				return true;
			}
			return false;
		}

		@Override
		protected MyOverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Also records the map centre and zoom for saveMapState. A cluster is a filled circle with
		 * an outline at the point's radius, and its weight text starts half a radius left of
		 * centre and 15 px below. For example, radius 30 at pixel (200,300) puts the text at
		 * (185,315). A single point is a red pin when isMine and a green one otherwise, shifted up
		 * and left so the bitmap sits above the point.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {

			mapCenter = getMapCenter();
			curZoom = getZoomLevel();

			boolean onTap = false;
			Projection projection = mapView.getProjection();
			for (MyOverlayItem o : mOverlays) {
				TrackPoint item = o.getTrackPoint();
				GeoPoint point = item;
				if (point == null) {
					point = o.getPoint();
				}
				projection.toPixels(point, pointC);

				if (item != null && item.isClustered()) {
					double radius = item.getRadius();
					canvas.drawCircle(pointC.x, pointC.y, (float) radius,
							solidPaint);
					canvas.drawCircle(pointC.x, pointC.y, (float) radius,
							borderPaint);

					canvas.drawText(item.getWeight() + "",
							(float) (pointC.x - radius / 2f), pointC.y + 15,
							textPaint);

				} else if (item != null && !item.isClustered()) {
					if (item.getIsMine())
						canvas.drawBitmap(mPinBmpMy, pointC.x - 23,
								pointC.y - 65, null);
					else
						canvas.drawBitmap(mPinBmp, pointC.x - 20,
								pointC.y - 55, null);
				}
			}
			return onTap;
		}
	}

	private class MyOverlayItem extends OverlayItem {

		public MyOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		/**
		 * Returns the point only when its runtime class is exactly TrackPoint; a subclass or any
		 * other GeoPoint gives null. In that case the overlay's draw paints nothing for the item
		 * and onTap opens nothing.
		 */
		public TrackPoint getTrackPoint() {
			GeoPoint p = getPoint();
			if (p.getClass().equals(TrackPoint.class)) {
				p = (TrackPoint) p;
			} else {
				p = null;
			}
			return (TrackPoint) p;
		}
	}

	private class DetailedOverlayItem extends OverlayItem {

		public DetailedOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);

		}

		public void updatePoint(DetailedTrackPoint point) {

		}

		/**
		 * Uses the same exact-class rule as getTrackPoint, here for DetailedTrackPoint.
		 */
		public DetailedTrackPoint getDetailedTrackPoint() {
			GeoPoint p = getPoint();
			if (p.getClass().equals(DetailedTrackPoint.class)) {
				p = (DetailedTrackPoint) p;
			} else {
				p = null;
			}
			return (DetailedTrackPoint) p;
		}
	}

	/**
	 * Overlay for the photo points of the detailed mode. Clusters are drawn as a frame with a
	 * numbered badge, and single photos as a grey frame with the preview on top once it has
	 * loaded.
	 */
	private class DetailedItemizedOverlay extends
			ItemizedOverlay<CMapView.DetailedOverlayItem> {

		private Context context = null;
		private ArrayList<DetailedOverlayItem> overlays = new ArrayList<DetailedOverlayItem>();
		private Point center = new Point();
		private Paint solidPaint = new Paint();
		private Paint borderPaint = new Paint();
		private Paint textPaint = new Paint();
		private Bitmap clearPanel;
		private Bitmap fillPanel;
		private Bitmap clusterNum;
		private int clearPanelSizeW, clearPanelSizeH;
		private int fillPanelSizeW, fillPanelSizeH;
		private Paint tp;

		/**
		 * Apart from its own sizes, the constructor stores the cluster frame's width and height in
		 * the map's clearPanelWidth and clearPanelHeight. refreshPoints takes half that height as
		 * the marker size.
		 */
		public DetailedItemizedOverlay(Drawable defaultMarker, Context context) {
			super(defaultMarker);
			this.context = context;
			borderPaint.setColor(Color.rgb(227, 0, 53));
			borderPaint.setStrokeWidth(3);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			borderPaint.setAlpha(120);

			solidPaint.setColor(Color.rgb(232, 227, 231));
			solidPaint.setStyle(Paint.Style.FILL);
			solidPaint.setAntiAlias(true);
			solidPaint.setAlpha(120);

			textPaint.setColor(Color.rgb(253, 229, 0));
			textPaint.setTextSize(16);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// frame for clustered points
			clearPanel = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.cluster_frame);
			clearPanelWidth = clearPanel.getWidth();
			clearPanelHeight = clearPanel.getHeight();
			// grey unclusterised point
			fillPanel = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.frame);
			// pin with number of clusterized points
			clusterNum = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.d_cluster);
			clearPanelSizeW = clearPanel.getWidth();
			clearPanelSizeH = clearPanel.getHeight();
			fillPanelSizeW = fillPanel.getWidth();
			fillPanelSizeH = fillPanel.getHeight();
			Log.v("CMapView", "message pin images params " + clearPanelSizeW
					+ " " + fillPanelSizeH);
			tp = new Paint();
			populate();
		}

		public void setPoints(List<ClusteredGeoPoint> clustered) {

			overlays.clear();
			for (ClusteredGeoPoint point : clustered) {
				DetailedOverlayItem overlayitem = new DetailedOverlayItem(
						point, "", "");
				overlays.add(overlayitem);
			}
			setLastFocusedIndex(-1);
			populate();
		}

		public void clear() {
			overlays.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		/**
		 * Opens the gallery with the picture list from getSimple of the tapped point. The gallery
		 * is paired with curTrackId, the track last opened from the clustered mode.
		 */
		@Override
		protected boolean onTap(int index) {
			if (overlays.size() > index) {
				DetailedOverlayItem item = overlays.get(index);
				DetailedTrackPoint p = item.getDetailedTrackPoint();
				Log.v("CMapView", "picture clicked index = " + p.getSimple());
				showGallery(p.getSimple());
				return true;
			}
			return false;
		}

		@Override
		protected DetailedOverlayItem createItem(int i) {
			return overlays.get(i);
		}

		@Override
		public int size() {
			return overlays.size();
		}

		/**
		 * The url and bitmap arguments are not used; only a redraw is requested. It is posted to
		 * the UI thread because invalidate must run there. The next draw then fetches the bitmap
		 * by URL.
		 */
		public void onPinLoaded(String url, Bitmap b) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}

		/**
		 * A cluster is drawn as the frame centred on the point, the badge 10 px further left, and
		 * the weight text centred across the badge width, 5 px below its middle. For example, an
		 * 80×80 frame at (300,300) has its top left at (260,260) and the badge at (250,260). With
		 * a 40 px badge and a text 18 px wide, the text starts at 250+20-9 = 261. A single photo
		 * always gets the grey frame; if the holder has the preview, it is drawn with its top left
		 * 25 px up and left of the point.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {

			boolean onTap = false;
			Projection projection = mapView.getProjection();
			for (DetailedOverlayItem o : overlays) {
				DetailedTrackPoint item = o.getDetailedTrackPoint();
				GeoPoint point;
				point = item;
				if (point == null) {
					point = o.getPoint();
				}
				projection.toPixels(point, center);
				if (item != null) {
					if (item.isClustered()) {
						canvas.drawBitmap(clearPanel, center.x
								- clearPanelSizeW / 2, center.y
								- clearPanelSizeH / 2, null);
						canvas.drawBitmap(clusterNum, center.x
								- clearPanelSizeW / 2 - 10, center.y
								- clearPanelSizeH / 2, null);
						Log.v("CMapView",
								"text width " + tp.measureText(11 + ""));
						canvas.drawText(item.getWeight() + "", center.x
								- clearPanelSizeW / 2 - 10
								+ clusterNum.getWidth() / 2
								- textPaint.measureText(item.getWeight() + "") / 2,
								center.y - clearPanelSizeH / 2
										+ clusterNum.getHeight() / 2 + 5,
								textPaint);
					} else {
						Log.v("BugTrace",
								"На карте будем показывать кратнку");
						if (getBitmapForPoint(item) == null) {
							Log.v("BugTrace",
									"На карте будем показывать кратнку фото превью бмп у точки ноль вызываем метод получить картинку для точки "
											+ item);
							canvas.drawBitmap(fillPanel, center.x
									- fillPanelSizeW / 2, center.y
									- fillPanelSizeH / 2, null);
						} else {
							Log.v("BugTrace",
									"На карте будем показывать кратнку фото превью бмп у точки не ноль рисуем на канвас");
							canvas.drawBitmap(fillPanel, center.x
									- fillPanelSizeW / 2, center.y
									- fillPanelSizeH / 2, null);
							int left = center.x;
							int top = center.y;
							canvas.drawBitmap(getBitmapForPoint(item), left - 25,
									top - 25, null);
						}
					}
				}
			}
			return onTap;
		}

		/**
		 * Looks up the preview by the point's photoPreviewURL. A null result means it has not
		 * loaded yet, and draw then shows the empty frame only.
		 */
		private Bitmap getBitmapForPoint(DetailedTrackPoint item) {
			Log.v("BugTrace",
					"Метод получить картинку по точке. передаем точку " + item);
			Bitmap b = imageHolder.getBitmapByPoint(item.getPhotoPreviewURL());
			Log.v("Test", "returned " + b + " for url "
					+ item.getPhotoPreviewURL());
			return b;

		}
	}

	private class DetailedLineOverlayItem extends OverlayItem {

		public DetailedLineOverlayItem(GeoPoint point, String title,
				String snippet) {
			super(point, title, snippet);
		}

		/**
		 * Uses the same exact-class rule as the other items, returning the point only when it is
		 * exactly a DetailedTrackInfo.DetailedTrackLinePoint.
		 */
		public DetailedTrackInfo.DetailedTrackLinePoint getLinePoint() {
			GeoPoint p = getPoint();
			if (p.getClass().equals(DetailedTrackInfo.DetailedTrackLinePoint.class)) {
				p = (DetailedTrackInfo.DetailedTrackLinePoint) p;
			} else {
				p = null;
			}
			return (DetailedTrackInfo.DetailedTrackLinePoint) p;
		}
	}

	/**
	 * Overlay for the track line in the detailed mode; it consumes no taps.
	 */
	private class DetailedLineItemizedOverlay extends
			ItemizedOverlay<CMapView.DetailedLineOverlayItem> {

		private Context mContext = null;
		private ArrayList<DetailedLineOverlayItem> lineOverlays = new ArrayList<DetailedLineOverlayItem>();
		private Point center = new Point();
		private Point centerNext = new Point();
		private Paint linePaint = new Paint();
		private Paint startPaint = new Paint();
		private Paint endPaint = new Paint();
		private ArrayList<Integer> diffXList;
		private ArrayList<Integer> diffYList;

		public DetailedLineItemizedOverlay(Drawable defaultMarker,
				Context context) {
			super(defaultMarker);
			mContext = context;
			linePaint.setColor(Color.rgb(58, 135, 39));
			linePaint.setStrokeWidth(5);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);

			startPaint.setColor(Color.rgb(255, 0, 0));
			startPaint.setStyle(Paint.Style.FILL);
			startPaint.setAntiAlias(true);

			endPaint.setColor(Color.rgb(0, 255, 0));
			endPaint.setStyle(Paint.Style.FILL);
			endPaint.setAntiAlias(true);
			diffXList = new ArrayList<Integer>();
			diffYList = new ArrayList<Integer>();
			populate();
		}

		/**
		 * Items keep the list order, and draw uses that order as the route order.
		 */
		public void setPoints(List<DetailedTrackInfo.DetailedTrackLinePoint> line) {

			lineOverlays.clear();
			for (DetailedTrackInfo.DetailedTrackLinePoint point : line) {
				DetailedLineOverlayItem lineoverlayitem = new DetailedLineOverlayItem(
						point, "", "");
				lineOverlays.add(lineoverlayitem);
			}
			setLastFocusedIndex(-1);
			populate();
		}

		public void clear() {
			lineOverlays.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		@Override
		protected boolean onTap(int index) {
			return false;
		}

		@Override
		protected DetailedLineOverlayItem createItem(int i) {
			return lineOverlays.get(i);
		}

		@Override
		public int size() {
			return lineOverlays.size();
		}

		/**
		 * With a single point the loop draws no segment, and both pins land on the same spot. Pins
		 * are anchored at their bottom centre, so the tip marks the point. An item whose point is
		 * not exactly a line point is still drawn from the item's own point. Returning false asks
		 * for no immediate redraw.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {

			// пин A в первой точке, линия по всем точкам трека, пин B в
			// последней
			Projection projection = mapView.getProjection();
			if (lineOverlays.size() > 0) {
				DetailedTrackInfo.DetailedTrackLinePoint firstTPoint = lineOverlays.get(0)
						.getLinePoint();
				GeoPoint geoFirstPoint = firstTPoint;
				if (geoFirstPoint == null) {
					geoFirstPoint = lineOverlays.get(0).getPoint();
				}
				Point firstPoint = new Point();
				projection.toPixels(geoFirstPoint, firstPoint);
				canvas.drawBitmap(aPin, firstPoint.x - aPin.getWidth() / 2,
						firstPoint.y - aPin.getHeight(), null);
				// Each segment joins item i to item i+1, so n points give n-1 lines. Both ends are
				// projected again on every frame because the projection changes with pan and zoom.
				for (int i = 0; i < lineOverlays.size() - 1; i++) {
					DetailedTrackInfo.DetailedTrackLinePoint curPoint = lineOverlays.get(i)
							.getLinePoint();
					GeoPoint geoPoint = curPoint;
					DetailedTrackInfo.DetailedTrackLinePoint curNextPoint = lineOverlays
							.get(i + 1).getLinePoint();
					GeoPoint geoNextPoint = curNextPoint;

					if (geoPoint == null) {
						geoPoint = lineOverlays.get(i).getPoint();
					}
					if (geoNextPoint == null) {
						geoNextPoint = lineOverlays.get(i + 1).getPoint();
					}
					projection.toPixels(geoPoint, center);
					projection.toPixels(geoNextPoint, centerNext);
					canvas.drawLine(center.x, center.y, centerNext.x,
							centerNext.y, linePaint);
				}
				DetailedTrackInfo.DetailedTrackLinePoint endTPoint = lineOverlays.get(
						lineOverlays.size() - 1).getLinePoint();
				GeoPoint geoEndPoint = endTPoint;
				if (geoEndPoint == null) {
					geoEndPoint = lineOverlays.get(lineOverlays.size() - 1)
							.getPoint();
				}
				Point endPoint = new Point();
				projection.toPixels(geoEndPoint, endPoint);
				canvas.drawBitmap(bPin, endPoint.x - bPin.getWidth() / 2,
						endPoint.y - bPin.getHeight(), null);
			}
			return false;
		}
	}

	/**
	 * AsyncTask must be started on the UI thread. The copy of the point list is taken when the
	 * task object is created here.
	 */
	private void autoFocus() {
		new AutoFocusTask().execute();
	}

	/**
	 * Computes the detailed track's bounding box off the UI thread, then moves the camera in
	 * onPostExecute on the UI thread. The bounds start at the opposite extremes, so the first
	 * non-null point sets all four.
	 */
	private class AutoFocusTask extends AsyncTask<Void, Void, Boolean> {
		private int minLat = Integer.MAX_VALUE;
		private int maxLat = Integer.MIN_VALUE;
		private int minLon = Integer.MAX_VALUE;
		private int maxLon = Integer.MIN_VALUE;
		private int fpLat = 0;
		private int fpLon = 0;
		// A copy taken on the UI thread, which clears and refills the map's list on the next track.
		private List<GeoPoint> detailedTrackPoints = new ArrayList<GeoPoint>(CMapView.this.detailedTrackPoints);
		@Override
		protected Boolean doInBackground(Void... params) {
			if (usedOverlays == null) {
				return true;
			}
			Log.v("CMapView", "asynk task params  minLat " + minLat
					+ " max Lat " + maxLat + " minLon " + minLon + " maxLon "
					+ maxLon);
			Log.v("CMapView",
					"detailedTrackPoints.size() " + detailedTrackPoints.size());
			// A null first element throws; the exception is caught and reported as an error, so
			// the camera does not move. Null points after the first are skipped.
			try {
				if (detailedTrackPoints.size() > 0)
				{
					fpLat = detailedTrackPoints.get(0).getLatitudeE6();
					fpLon = detailedTrackPoints.get(0).getLongitudeE6();
					for (int i = 0; i < detailedTrackPoints.size(); i++) {
						GeoPoint p = detailedTrackPoints.get(i);
						if (null != p) {
							int lat = p.getLatitudeE6();
							int lon = p.getLongitudeE6();
							maxLat = Math.max(lat, maxLat);
							minLat = Math.min(lat, minLat);
							maxLon = Math.max(lon, maxLon);
							minLon = Math.min(lon, minLon);
						}
					}
				}
			} catch (Exception e) {
				return true;
			}
			return false;
		}

		/**
		 * The zoom is set to TRACK_VIEW_ZOOM_LIMIT first, so the screen spans are read at that
		 * level. If the track's box is larger than the screen in either direction, the map centres
		 * on the first point; otherwise it centres on the middle of the box. For example,
		 * latitudes 55,700,000 to 55,760,000 span 60,000. Against a screen span of 20,000 the map
		 * goes to the first point; against 80,000 it goes to latitude 55,730,000.
		 */
		protected void onPostExecute(Boolean error) {
			if (controller != null && !error) {
				controller.setZoom(TRACK_VIEW_ZOOM_LIMIT);
				int ourLatSpan = maxLat - minLat;
				int ourLonSpan = maxLon - minLon;
				int screenLatSpan = getLatitudeSpan();// размер видимой
														// области на карте
				int screenLonSpan = getLongitudeSpan();
				try {
					if (ourLatSpan > screenLatSpan
							|| ourLonSpan > screenLonSpan) {
						controller.animateTo(new GeoPoint(fpLat, fpLon));
					} else
						controller.animateTo(new GeoPoint(
								(maxLat + minLat) / 2, (maxLon + minLon) / 2));
				} catch (IllegalStateException e) {
					// When animateTo throws IllegalStateException, the map keeps the new zoom but
					// is not moved.
					e.printStackTrace();
					Log.v("CMapView", "anything wrong?");
				}

				Log.v("CMapView", "latitude span " + getLatitudeSpan()
						+ " longtitude span " + getLongitudeSpan());

				Log.v("CMapView", " after procedure latitude span "
						+ getLatitudeSpan() + " longtitude span "
						+ getLongitudeSpan());

				Log.v("CMapView",
						"geo Point "
								+ new GeoPoint((maxLat + minLat) / 2,
										(maxLon + minLon) / 2)
								+ " zoom level " + getZoomLevel());
				Log.v("CMapView", "our lat span " + (maxLat - minLat)
						+ " our lon span " + (maxLon - minLon));
			}
		}

	}
}
