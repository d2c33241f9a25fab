/*
 * Mutable pair of a track id and a user id, both given at construction and each replaceable
 * through its own setter.
 */
package com.torvifen.shagomer.mapviewcluster;

public class SimpleTrackPoint {
	private String trackId;
	private String userId;
	
	public SimpleTrackPoint (String tId, String uId) {
		trackId = tId;
		userId = uId;
	}
	
	public void setTrackId (String tId) {
		trackId = tId;
	}
	public String getTrackId () {
		return trackId;
	}
	
	public void setUserId (String uId) {
		userId = uId;
	}
	public String getUserId () {
		return userId;
	}
	
}
