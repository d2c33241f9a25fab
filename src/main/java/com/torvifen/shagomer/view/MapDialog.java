/*
 * Popup that shows a track's owner name, avatar, length and date. show(trackId, userId) resets the
 * views, shows a progress bar and starts a DownloadTask. That task fetches the TrackInfo through
 * JSONAgent and the avatar over HTTP off the UI thread, then fills the views. The share button
 * passes the track id to the IShowDetailedTrackListener and dismisses the popup, so the listener
 * must be set before it is tapped. Tapping the name or photo offers to open the social profile in
 * a browser, and stopping the dialog cancels the pending download.
 */
package com.torvifen.shagomer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.model.TrackInfo;
import com.torvifen.shagomer.model.interfaces.IShowDetailedTrackListener;
import com.torvifen.shagomer.utils.JSONAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MapDialog extends Dialog {

	/**
	 * Kept for building the profile confirmation dialog and starting the browser activity.
	 */
	Context context;
	private IShowDetailedTrackListener detailedTrackListener;
	
    /**
     * Only the most recently started task is referenced, so onStop cancels that one only.
     */
    DownloadTask downloadTask = null;
    
	public MapDialog(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.map_popup); 
		// Only the popup layout itself is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //no background
		Button backButton = (Button) findViewById(R.id.backButton);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MapDialog.this.cancel();
				}
			});
		}

	}

	public void setShowDetailedTrackListener(IShowDetailedTrackListener listener) {
		detailedTrackListener = listener;
	}
    
	/**
	 * The dialog can be reused, so every call clears the previous values and hides the photo until
	 * a new one arrives. A new task is created each time because an AsyncTask instance runs only
	 * once. userId is carried through to the result unchanged.
	 */
	public void show(String trackId, String userId) {
		//clean old values
		ImageView userPhotoImage = (ImageView) findViewById(R.id.userPhoto);
		TextView userNameTv = (TextView) findViewById(R.id.userName);
		TextView trackLength = (TextView) findViewById(R.id.trackLength);
		TextView trackDate = (TextView) findViewById(R.id.trackDate);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.FinishProgressBar);
			
		if (userNameTv != null) {
			userNameTv.setText("");
		}

		if (trackLength != null) {
			trackLength.setText("");
		}
		if (trackDate != null) {
			trackDate.setText("");
		}
		if (userPhotoImage != null) {
			userPhotoImage.setImageBitmap(null);
			userPhotoImage.setVisibility(View.GONE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		downloadTask = new DownloadTask();		
		// Set before execute so onPreExecute can wire the share button while the data is still
		// loading.
		downloadTask.setTrackId(trackId);
		String [] taskParams = new String [] {trackId, userId};
		downloadTask.execute(taskParams);		
		show();
	}

	@Override
	protected void onStop() { 
		if (downloadTask != null) {
			// Cancelling with true interrupts the background work, and AsyncTask then skips
			// onPostExecute, so the views are not filled after the dialog stops.
			downloadTask.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * Runs on the background thread. An empty URL returns null without connecting, and a malformed
	 * URL or I/O failure is logged and also returns null. The finally block closes the stream and
	 * disconnects even if decoding throws.
	 */
	private Bitmap bitmapFromUrl(String url)  {
		if (!url.equals("")) {
			try {
				HttpURLConnection connection= (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestProperty("User-agent","Mozilla/4.0");
	     
				connection.connect();
				InputStream input = connection.getInputStream();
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
	 * Carries the background results to onPostExecute on the UI thread.
	 */
	private class DownloadTaskResult {
		public Bitmap photo;
		public TrackInfo trackInfo;
		public String trackId;
		public String userId;
	}
	
	/**
	 * Acts only when the profile URL is non-null and non-empty. It asks for confirmation with the
	 * openLink string formatted with the URL, and Yes closes the prompt before opening the link.
	 */
	private void showUserProfile(DownloadTaskResult result) {
	    Log.v("MapDialog", "social user profile " + result.trackInfo.getSocialProfileUrl());
	    if (result.trackInfo.getSocialProfileUrl() != null && !result.trackInfo.getSocialProfileUrl().equals("")) {
	    	final String link = result.trackInfo.getSocialProfileUrl(); 
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setMessage(String.format(context.getString(R.string.openLink), link))
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();             
	    			openWebURL(link);
	    		}
	    	}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    }
	}

	public void openWebURL( String inURL ) {
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) );
		context.startActivity(browse);
	}

    /**
     * Parameters are the track id at index 0 and the user id at index 1.
     */
    private class DownloadTask extends AsyncTask<String, Integer, DownloadTaskResult> {
    	private String trackId;
    	public void setTrackId(String trackId) {
    		this.trackId = trackId;
    	}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading, so share already works during the download;
			// onPostExecute later attaches an equivalent handler using result.trackId.
			if (trackId != null) {
				Button shareButton = (Button) findViewById(R.id.shareButton);
				if (shareButton != null) {					
					shareButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.v("MapDialog", "dialog body clicked");
							detailedTrackListener.showDetailedTrack(trackId);
							MapDialog.this.dismiss();
						}
					});
				}
			}

		}
		@Override
		protected DownloadTaskResult doInBackground(String... params) {
			DownloadTaskResult result = new DownloadTaskResult();
			// When no TrackInfo is returned, the avatar is not fetched and the photo stays null.
			result.trackInfo = JSONAgent.GetTrackInfo(params[0]);
			if (result.trackInfo != null) {
				String avUrl = result.trackInfo.getUserAvatarUrl();
				result.photo = bitmapFromUrl(avUrl);
				Log.v("MapDialog", "photo result " + result.photo);
			} else  {
				result.photo = null;
				Log.v("MapDialog", "photo result photo = null");				
			}
			Log.v("MapDialog", "exception trace step 1 " + result);
			Log.v("MapDialog", "exception trace step 2 " + result.trackInfo);
			// The ids are copied into the result so the UI-thread handlers can use them.
			result.trackId = params[0];
			result.userId = params[1];
			return result;		
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPostExecute(final DownloadTaskResult result) {
			// Without TrackInfo, only the photo and name are cleared and no click handlers are
			// attached.
			if (result.trackInfo != null) {
				ImageView userPhotoImage = (ImageView) findViewById(R.id.userPhoto);
				TextView userNameTv = (TextView) findViewById(R.id.userName);
				TextView trackLength = (TextView) findViewById(R.id.trackLength);
				TextView trackDate = (TextView) findViewById(R.id.trackDate);
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.FinishProgressBar);
				Button shareButton = (Button) findViewById(R.id.shareButton);
				
				if (userNameTv != null) {
					userNameTv.setText(result.trackInfo.getSocialUserName());				
				}

				userNameTv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showUserProfile(result);
						
					}
				});
				
				if (trackLength != null) {
					// The length is divided by 1000f before formatting, so a value of 2500 is
					// passed to the trackLength string as 2.5.
					String length = String.format(getContext().getResources().getString(R.string.trackLength), result.trackInfo.getTrackLength().intValue()/1000f);
					trackLength.setText(length);
				}
				if (trackDate != null) {
					String date = String.format(getContext().getResources().getString(R.string.trackDate), result.trackInfo.getCreateDate());
					trackDate.setText(date);
				}					
				if (userPhotoImage != null) {
					// The photo can be null when the download failed, leaving a visible but empty
					// image.
					userPhotoImage.setImageBitmap(result.photo);
					userPhotoImage.setVisibility(View.VISIBLE);
					userPhotoImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showUserProfile(result);
						}
					});
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				
				
				// Replaces the handler set in onPreExecute with one bound to the result's track
				// id.
				if (shareButton != null) {					
					shareButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.v("MapDialog", "dialog body clicked");

							detailedTrackListener.showDetailedTrack(result.trackId);
							MapDialog.this.dismiss();
						}
					});
				}
			}
			else {
				ImageView userPhotoImage = (ImageView) findViewById(R.id.userPhoto);
				if (userPhotoImage != null) {
					userPhotoImage.setImageBitmap(null);
				}
				TextView userNameTv = (TextView) findViewById(R.id.userName);
				if (userNameTv != null) {
					userNameTv.setText("");				
				}
			}
		}
    }
}
