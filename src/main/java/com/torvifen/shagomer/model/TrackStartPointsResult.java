/*
 * Parses a list of track start points from the "points" array under "response", passing each entry
 * to TrackPoint.DeserializeJSON and skipping entries it rejects.
 */
package com.torvifen.shagomer.model;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TrackStartPointsResult  extends JsonResult {
	private ArrayList<TrackPoint> points = null;
	
	public ArrayList<TrackPoint> getTrackPoints() {
		return points;
	}

	public Boolean DeserializeJSON(JSONObject from, int myUserId) {

		Boolean result = super.DeserializeJSON(from);

		if (result) {
			try {
				if (from.has("response")) {
					// The list is replaced only when "response" exists; otherwise the previous
					// list, or null, stays and the method still returns true.
					points = new ArrayList<TrackPoint>();
					JSONObject response = from.getJSONObject("response");
					if (response.has("points")) {
						JSONArray jsonPoints = response.getJSONArray("points");
						int len = (jsonPoints != null) ? jsonPoints.length() : 0;
						
						for (int i = 0; i < len; i++) {
							JSONObject pointObj = jsonPoints.getJSONObject(i);
							TrackPoint point = TrackPoint.DeserializeJSON(pointObj, myUserId);
							if (point != null)
								points.add(point);
						}
					}
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
