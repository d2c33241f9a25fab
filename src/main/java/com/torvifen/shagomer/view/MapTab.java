/*
 * Builds and drives a map screen: AddMapView assembles a vertical layout with a track-detail panel
 * above a CMapView, adds a pin-filter checkbox, and centers on the last known location. Callers
 * then switch the map between plain track pins (setPoints) and one detailed track
 * (setDetailedPoints). setDetailedPoints simplifies long routes and fills the detail panel through
 * a background download. GPS fixes arrive through onLocationChanged, which stores the position
 * that the MapOverlay draws as a pin. AddMapView must run with a non-null parent first, because
 * the other methods use the map, panel and checkbox it creates.
 */
package com.torvifen.shagomer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.external.ramerdouglaspeucker.DouglasPeucker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.mapviewcluster.CMapView;
import com.torvifen.shagomer.model.DetailedTrackConstructor;
import com.torvifen.shagomer.model.DetailedTrackInfo;
import com.torvifen.shagomer.model.DetailedTrackPoint;
import com.torvifen.shagomer.model.TrackPoint;
import com.torvifen.shagomer.model.interfaces.IGPSLocationView;
import com.torvifen.shagomer.utils.Constants;
import com.torvifen.shagomer.utils.JSONAgent;
import com.torvifen.shagomer.utils.PepUpService;
import com.torvifen.shagomer.utils.ShagomerApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class of map tab used for displaying track points, current location, detailed and non-detailed track   
 *
 */
public class MapTab implements IGPSLocationView {
	
	private CMapView mMapView;  
	private LinearLayout mainMapLayout;
	/**
	 * Null until the first onLocationChanged call with a built map; while null, MapOverlay.draw
	 * skips the pin.
	 */
	private GeoPoint mCurrentlocation;
	private MapOverlay mapOverlay;
	private Activity context;
	/**
	 * Inflated detail panel for one track; it is hidden for the plain pin view and shown with
	 * fields reset while a detailed track is open.
	 */
	private View dialog;
	/**
	 * Created only when AddMapView gets a non-null parent, so setDetailedDialog checks it for null
	 * before changing its visibility.
	 */
	private CheckBox cbFilterPins;

    /**
     * Add mapview and its elements on the parentLayout 
     * @param parentLayout  Main layout,  add map views components on it
     * @param context Activity context
     */
	public void AddMapView(RelativeLayout parentLayout, Activity context)
	{
		// The map, panel and checkbox are built only for a non-null parentLayout, but the
		// last-location centering below runs either way; onLocationChanged ignores it while no map
		// exists.
		this.context = context;
		PrepareMapLayouts(context);
		if(parentLayout != null) {
		if(mMapView == null) {
			// The panel must exist before setDetailedDialog(false, ...) runs below, because that
			// call changes its visibility.
			dialog = context.getLayoutInflater().inflate(R.layout.detailed_track_layout, null);
		    dialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); 
		    
		    // The subclass hides the detail panel while the picture gallery is open and makes it
		    // visible again on close, even if it was hidden before the gallery opened.
		    mMapView = new CMapView(context, "YOUR_MAPS_API_KEY") {
            	@Override
            	public void showGallery(List<String> pictures)
            	{
            		dialog.setVisibility(View.GONE);
            		super.showGallery(pictures);
            	}
            	
            	@Override
            	public void closeGallery()
            	{
            		dialog.setVisibility(View.VISIBLE);
            		super.closeGallery();
            	}
            };
			mMapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mMapView.setEnabled(true);
			mMapView.setClickable(true);
			mMapView.displayZoomControls(true);
			
			// Added before the map, so in the vertical layout the panel sits above the map and
			// takes only its content height.
			mainMapLayout.addView(dialog);
			setDetailedDialog(false, "", null);
			mainMapLayout.addView(mMapView);
			// setOverlays to mapView
			mapOverlay = new MapOverlay(context);
			mMapView.setMaxPoints(15);
		}
		
		parentLayout.addView(mainMapLayout);
		cbFilterPins = new CheckBox(context);
		// With features disabled the checkbox stays hidden, and setDetailedDialog checks the same
		// flag so it never reveals the checkbox.
		if(!ShagomerApplication.featuresEnabled)
		{
			cbFilterPins.setVisibility(View.GONE);
		}
		cbFilterPins.setButtonDrawable(R.drawable.filter_pin_button);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		rlParams.setMargins(15, 15, 15, 15);
		cbFilterPins.setLayoutParams(rlParams);
		parentLayout.addView(cbFilterPins);
		// The checkbox starts in the map's filter state; each click flips the map's flag and
		// refilters rather than reading the checkbox, so the two stay in step only through this
		// listener.
		cbFilterPins.setChecked(mMapView.isOnlyMineTracks());
		cbFilterPins.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View view) { 
	        	mMapView.setOnlyMineTracks(!mMapView.isOnlyMineTracks());
	        	mMapView.filterPoints();
	        } 
		}); 
		}
		// Centers on the last stored location right away, so the map does not wait for a fresh GPS
		// fix.
		Location location = PepUpService.getLastAnyLocationForMap();
		Log.v("MapTab", "location=null");
		if(location!=null)
		{
			// GeoPoint takes integer microdegrees: 55.751244 becomes 55751244, and the cast
			// truncates toward zero.
			int lattitude = (int)  (location.getLatitude() * 1E6);
    		int longitude = (int)  (location.getLongitude() * 1E6);
    		onLocationChanged(lattitude, longitude);
			Log.v("MapTab", "location!=null, current location =  lat = "+lattitude + " lon = "+longitude);
		}
	}
	   
	   /**
	     * Set list of simple points on map
	     * @param  points track points
	     */
	    public void setPoints(List<TrackPoint> points)
	    {	
	    	// Hides the detail panel and restores the checkbox before showing plain pins; dialog
	    	// must already exist, so AddMapView has to have run.
	    	setDetailedDialog(false, "", null);
	    	Log.v("MapTab", "dialog visibility "+dialog.getVisibility());
	    	// The view type is switched before the points are handed over, then the location-pin
	    	// overlay is added.
	    	mMapView.setMapViewType(CMapView.TRACK_POINT_MAP);
	    	mMapView.setPoints(points);
	    	mMapView.getOverlays().add(mapOverlay);
	    }
	    
	    /**
	     * Set list of detailed points on map
	     * @param  trackId id of track
	     * @param  trackInfo detailed track to parse
	     */
	    public void setDetailedPoints(String trackId, DetailedTrackInfo trackInfo) {
	    	
	    	// Saves the current camera so the panel's back button can return to it with
	    	// restoreMapState.
	    	mMapView.saveMapState();
	    	
	    	List<DetailedTrackPoint> detailedPoints = DetailedTrackConstructor.constructDetailedTrackPoint(trackInfo.getDetailedSmallPhotos());
	    	ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> linePoints = trackInfo.getDetailedLinePoints();
	    	Log.v("MapTab", "current track  length "+linePoints.size()+ " name "+ trackId);
	    	setDetailedDialog(true, trackId, trackInfo);
	    	mMapView.setMapViewType(CMapView.DETAILED_TRACK_POINT_MAP);
	    	
	    	// Long tracks are simplified with Ramer-Douglas-Peucker before drawing
	    	if(linePoints.size() >500) {
	    		int size = linePoints.size();
	    		// size/10 is integer division before widening, so 1000 points give 100/500 = 0.2
	    		// and 5000 give 1.0, while 505 gives 50/500 = 0.1 just like 500 would.
	    		double coef = size/10;
	    		coef = coef / 500;
	    		Log.v("MapTab", "current track coef "+coef);
	    		DouglasPeucker dp = new DouglasPeucker (coef);
	    		// Simplifies over the whole index range, 0 to size-1, with coef as the
	    		// DouglasPeucker tolerance.
	    		ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> rammerDouglasPeuckerList = dp.calculateDouglasPeucker(linePoints, 0, linePoints.size()-1);
	    		
	    		Log.v("MapTab", "current track setDetailedPoints ramerDouglasPeuckerFunction size track id "+trackId+" size " + rammerDouglasPeuckerList.size() + " full size "+linePoints.size());
	    		Log.v("MapTab", "result douglas peucker " + rammerDouglasPeuckerList);
	    		mMapView.setDetailedPoints(detailedPoints, rammerDouglasPeuckerList);
	    	} else {
	    		mMapView.setDetailedPoints(detailedPoints, linePoints);
	    	}
	    	mMapView.getOverlays().add(mapOverlay);
	    	

	    }
	    
	    /**
	     * Delegates to the map, so it needs the map built by AddMapView.
	     */
	    public MapDialog getMapDialog() {
	    	return mMapView.getMapDialog();
	    }
	    
	    private void PrepareMapLayouts(Activity context)
	    {
	    	// Built once and reused, so repeated AddMapView calls share the same container.
	    	if(mainMapLayout == null){
	    		mainMapLayout = new LinearLayout(context); 
	    		mainMapLayout.setOrientation(LinearLayout.VERTICAL); 
	    		mainMapLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                      LinearLayout.LayoutParams.FILL_PARENT)); 
}

	    }

	/* (non-Javadoc)
	 * @see com.torvifen.shagomer.model.interfaces.IGPSLocationView#onLocationChanged(int, int)
	 */
	@Override
	public void onLocationChanged(int lattitude, int longitude) {
		if(mMapView != null){
	         mCurrentlocation = new GeoPoint(lattitude, longitude);
	         MapController mc = mMapView.getController();
	         // The camera follows the fix and resets zoom only while the user has not panned;
	         // invalidate always runs so the pin redraws at the new position.
	         if((mc!=null) && (!mMapView.getIsMapPanned())) { 
	        	 mc.animateTo(mCurrentlocation); 
	        	 mc.setZoom(Constants.ZOOM_SIZE); 
	        }
	         mMapView.invalidate(); 
	     }	
		
	}

	/**
	 * Does nothing before the map exists.
	 */
	public void closeTable()
	{
		if(mMapView != null){
			mMapView.closeTable();
		}
		
	}
	
	/**
	 * With active false it hides the panel and may show the checkbox; with active true and a null
	 * trackInfo it does nothing; otherwise it resets the panel and starts the download.
	 */
	private void setDetailedDialog(boolean active, String trackId, DetailedTrackInfo trackInfo) {
		if(!active) {
			dialog.setVisibility(View.GONE);
			 if(cbFilterPins!=null)
			   {
				   if(ShagomerApplication.featuresEnabled)
					   cbFilterPins.setVisibility(View.VISIBLE);
		       }
		} else if( active && trackInfo != null) {
			 if(cbFilterPins!=null)
			   {
				   if(ShagomerApplication.featuresEnabled)
					   cbFilterPins.setVisibility(View.GONE);
		       }
			dialog.setVisibility(View.VISIBLE);
			// Clears the photo, blanks the text fields and shows the spinner, so data from a
			// previously shown track is not visible while this one downloads.
			ImageView userPhoto = (ImageView) dialog.findViewById(R.id.userPhoto);
			if(userPhoto != null) {
				userPhoto.setImageBitmap(null);
				userPhoto.setVisibility(View.GONE);
			}
			ProgressBar finishProgressBar = (ProgressBar) dialog.findViewById(R.id.FinishProgressBar);
			if(finishProgressBar != null) {
				finishProgressBar.setVisibility(View.VISIBLE);
			}
			TextView userName = (TextView) dialog.findViewById(R.id.userName);
			if(userName != null) {
				userName.setText("");
			}
			TextView trackLength = (TextView) dialog.findViewById(R.id.trackLength);
			if(trackLength != null) {
				trackLength.setText("");
			}
			TextView trackStart = (TextView) dialog.findViewById(R.id.trackStart);
			if(trackStart != null) {
				trackStart.setText("");
			}
			TextView trackDescription = (TextView) dialog.findViewById(R.id.trackDescription);	
			if(trackDescription != null) {
				trackDescription.setText("");
			}
			Button backButton = (Button) dialog.findViewById(R.id.backButton);
			if(backButton != null) {
				// On back the panel closes, the map returns to pin view with the overlay, and the
				// camera saved in setDetailedPoints is restored.
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 dialog.setVisibility(View.GONE);
						 mMapView.setMapViewType(CMapView.TRACK_POINT_MAP);
				    	 mMapView.getOverlays().add(mapOverlay);
				    	 
				    	 mMapView.restoreMapState();
					}
				});
			}

			String socialUserName = JSONAgent.convertFromUtfCodes(trackInfo.getSocialUserName());
			String userAvatarUrl = trackInfo.getUserAvatarUrl();
			String trackLen = trackInfo.getTrackLength().toString();
			String trackStr = "";
			String trackDescr = "";
			String socialUserUrl = trackInfo.getSocialProfileUrl(); 
			// The order must match the indexes read in doInBackground: 0 id, 1 name, 2 avatar URL,
			// 3 length, 4 start, 5 description, 6 profile URL. trackStr and trackDescr are always
			// empty here, so onPostExecute leaves those fields blank.
			String[] taskParams= { trackId, socialUserName, userAvatarUrl, trackLen, trackStr, trackDescr, socialUserUrl};
			
			// Runs the avatar fetch off the UI thread; the panel fields are filled in
			// onPostExecute.
			new DownloadTask().execute(taskParams);
			return;
		}
	}
	
	/**
	 * Returns null for an empty URL or when the connection or read throws IOException; a null
	 * bitmap later clears the photo view.
	 */
	private Bitmap bitmapFromUrl(String url) {
		if(!url.equals("")) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).
				openConnection();
				connection.setRequestProperty("User-agent","Mozilla/4.0");
				connection.connect();
				InputStream input = connection.getInputStream();
				// The finally closes the stream and disconnects whether decoding succeeds or
				// throws.
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					input.close();
					connection.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Carries the downloaded avatar and the passed-through strings from the background thread to
	 * onPostExecute.
	 */
	private class DownloadTaskResult {
		public String trackId;
		public String userName;
		public Bitmap userPhoto;
		public Integer trackLength;
		public String trackStart;
		public String trackDescription;
		public String socialProfileUrl;
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, DownloadTaskResult> {
		private ProgressDialog progress = null;
		protected DownloadTaskResult doInBackground(String... params) {
	         DownloadTaskResult result = new DownloadTaskResult();
	         
	         result.trackId = params[0];
	         result.userName = params[1];
	         result.userPhoto = bitmapFromUrl(params[2]);
	         // parseInt needs the length string to be a plain integer; anything else throws
	         // NumberFormatException in the background.
	         result.trackLength = Integer.parseInt(params[3]);
	         result.trackStart = params[4];
	         result.trackDescription = params[5];
	         result.socialProfileUrl = params[6];
	         return result;
		}

		/**
		 * Runs on the UI thread. Each view is looked up and checked for null, so a layout missing
		 * a view just skips that field.
		 */
		protected final void onPostExecute(final DownloadTaskResult result) {
	         if (result == null)
	        	 return;
	         
				ImageView userPhoto = (ImageView) dialog.findViewById(R.id.userPhoto);
				ProgressBar finishProgressBar = (ProgressBar) dialog.findViewById(R.id.FinishProgressBar);
				TextView userName = (TextView) dialog.findViewById(R.id.userName);
				TextView trackLength = (TextView) dialog.findViewById(R.id.trackLength);
				TextView trackStart = (TextView) dialog.findViewById(R.id.trackStart);
				TextView trackDescription = (TextView) dialog.findViewById(R.id.trackDescription);
				Button shareButton = (Button) dialog.findViewById(R.id.shareButton);
				
				
				// The spinner is hidden only when the photo view exists, and tapping the photo or
				// the name opens the same profile prompt.
				if (userPhoto != null)
				{
					userPhoto.setImageBitmap(result.userPhoto);
					userPhoto.setVisibility(View.VISIBLE);
					if(finishProgressBar != null) {
						finishProgressBar.setVisibility(View.GONE);
					}
					userPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showUserProfile(result.socialProfileUrl);
						}	
					});
				}
				
				if(userName != null) {
					userName.setText(result.userName);
					userName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showUserProfile(result.socialProfileUrl);
						}	
					});
				}
				if(trackLength != null) {
					// The length is divided by 1000 as a float before formatting, so 12345 becomes
					// 12.345.
					String length = String.format(context.getResources().getString(R.string.trackLength), (float) result.trackLength/1000 ); 
					trackLength.setText(length);
				}
				if(trackStart != null) {
					// An empty start or description leaves the field blank instead of showing the
					// format string with nothing in it.
					if(result.trackStart.equals("")) {
						trackStart.setText("");
					} else {
						String start = String.format(context.getString(R.string.trackStart), result.trackStart);
						trackStart.setText(start);
					}
				}
				if(trackDescription != null) {
					if(result.trackDescription.equals("")) {
						trackDescription.setText("");
					} else {
						String description = String.format(context.getString(R.string.trackDescription), result.trackDescription);
						trackDescription.setText(description);
					}
				}
				
				if(shareButton != null) {
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// The progress dialog appears on the UI thread before the network post
							// starts, and it is cancelled on both the success and the exception
							// path.
							progress = new ProgressDialog(context);
							progress.setCancelable(true);
							progress.show();
							
							final String postText = context.getString(R.string.postToWallText); 
							final String link = String.format(context.getString(R.string.trackLink), result.trackId);
							
							// The builder is filled in the worker thread, but the dialog itself is
							// created and shown only inside runOnUiThread.
							final AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setCancelable(false)
								   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}	
						});
							final Activity parent = context;
							// PepUpService.postToWall runs on its own thread so the UI thread is
							// not blocked; its boolean picks the success or failure message.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										boolean post =false;
										post = PepUpService.postToWall(postText, link);
										if(post)
										{
											builder.setMessage(R.string.goodPost);
										}
										else{											
											builder.setMessage(R.string.badPost);
										}
										parent.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progress.cancel();
												// The result alert is skipped when the current
												// network string equals the literal, so that user
												// only sees the progress dialog close.
												if(!"Google".equals(PepUpService.getCurrentNetwork()))
												{
													AlertDialog alert = builder.create();
													alert.show();
													Log.v("MapDialog", "alert.show();" + alert.isShowing());
												}	
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
										progress.cancel();
										
									}
								}
							}).start();
							
						}
						
					});
				}
		}
	}
	
	/**
	 * Ignores a null or empty URL; otherwise it asks for confirmation and opens the link with an
	 * ACTION_VIEW intent only on yes.
	 */
	private void showUserProfile(final String url) {
		
		if(url != null && !url.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(String.format(context.getString(R.string.openLink), url));
			builder.setCancelable(false)
				   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();
						 Uri uri = Uri.parse(url); 
						 Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
						 context.startActivity(intent);		
					}	
			   })
				  .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				   
					public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();	
					}	
			   });
			
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// Overlay drawing the current location pin
    private class MapOverlay extends Overlay {
    		/**
    		 * Reused on every draw call; toPixels writes the projected position into it.
    		 */
    		private Point screenPts =  new Point();
    		private Bitmap mPinBmp = null;
            
    		public MapOverlay (Activity context)
            {
            	// The pin bitmap is decoded once per overlay and reused on every draw.
            	mPinBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.my_pin);
            }
            
            @Override
            public boolean draw(Canvas canvas, MapView mapView, boolean shadow,long when) {
                super.draw(canvas, mapView, shadow);                   
                traceAvailableHeapMemory();
                 
                if(mCurrentlocation!= null){
                	Projection prj = mapView.getProjection();
                	
                	prj.toPixels(mCurrentlocation, screenPts); 
                	// The bitmap's top-left corner goes at the projected x and 21 pixels above the
                	// projected y.
                	canvas.drawBitmap(mPinBmp, screenPts.x, screenPts.y - 21, null);
            	}
                return true;
            }       
    }
    
    public static void traceAvailableHeapMemory() 
    {
    	Runtime rt = Runtime.getRuntime(); 
    	rt.totalMemory();	
    	rt.freeMemory();
    }

	/**
	 * @return the mMapView
	 */
	public CMapView getmMapView() {
		// Returns null until AddMapView has run with a non-null parent.
		return mMapView;
	}
}
