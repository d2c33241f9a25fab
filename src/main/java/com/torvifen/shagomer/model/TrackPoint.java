/*
 * Map point for a track, extending ClusteredGeoPoint with a track id, an owner id and a
 * SimpleTrackPoint link. The static DeserializeJSON builds a point from a server object whose
 * "gpsCoords" string holds latitude and longitude, converting both to microdegrees. It marks the
 * point as the viewer's own when its userId matches. The five-argument constructor builds a
 * clustered point that takes its ids and ownership from mainPoint.
 */
package com.torvifen.shagomer.model;

import com.torvifen.shagomer.mapviewcluster.ClusteredGeoPoint;
import com.torvifen.shagomer.mapviewcluster.SimpleTrackPoint;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Point of track
 *
 */
public class TrackPoint extends ClusteredGeoPoint {
	
	private String mTrackId;
	private String mUserId;
	private SimpleTrackPoint firstPointTrackId; 
	
	public TrackPoint(int latE6, int lngE6) {
		super(latE6, lngE6);
	}
	
	/**
	 * mainPoint must be non-null, since its fields are read directly.
	 */
	public TrackPoint(int lat, int lng, int weight, TrackPoint mainPoint, SimpleTrackPoint stp) {
		super(lat, lng, weight, mainPoint);		
		this.isMine = mainPoint.isMine;		
		mTrackId = mainPoint.mTrackId;
		mUserId = mainPoint.mUserId;
		firstPointTrackId = stp;
	}

	public String getTrackId() {
		return mTrackId;
	}

	public String getUserId() {
		return mUserId;
	}

	public static TrackPoint DeserializeJSON(JSONObject from, int myUserId) {
		TrackPoint result = null;

		try 
		{
			if (from.has("gpsCoords")) 
			{
				String gpsCoods = from.getString("gpsCoords"); // (49.3432;23.2342)
				
				int c = gpsCoods.indexOf(";");
				
				// Needs a ';' after index 1. For "(49.5;23.25)" c is 5, and dropping the first and
				// last characters gives lat 49.5 → 49500000 and lng 23.25 → 23250000.
				if (gpsCoods.length() > 0 && c > 1) {
					String lat = gpsCoods.substring(1, c);
					String lng = gpsCoods.substring(c + 1, gpsCoods.length() - 1);

					result = new TrackPoint((int) (Double.parseDouble(lat) * 1E6), (int) (Double.parseDouble(lng) * 1E6));

					if (from.has("trackId"))
						result.setTrackId(from.getString("trackId"));	
					if (from.has("userId")) {					
						result.setUserId(from.getString("userId"));		
						result.setIsMine(myUserId == Integer.parseInt(result.getUserId()));
						}
				}
			}
		} catch (JSONException e) 
				{
					e.printStackTrace();
					result = null;
				}
		return result;
	}

	private void setUserId(String userId) {
		this.mUserId = userId;
	}

	private void setTrackId(String trackId) {
		this.mTrackId = trackId;
	}
	
	public void setFPTID(SimpleTrackPoint stp)
	{
		this.firstPointTrackId = stp;
	}	
	
	public SimpleTrackPoint getFPTID()
	{
		return this.firstPointTrackId;
	}	
}
