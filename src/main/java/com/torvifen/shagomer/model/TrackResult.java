/*
 * Parses the raw reply to a track upload: an "error" key sets the error flag and text, and the
 * optional trackId and shagomerTrackId are stored when present. A string that is not valid JSON
 * marks an error with empty text and makes DeserializeJSON return false.
 */
package com.torvifen.shagomer.model;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TrackResult {
	private Boolean mHasError = false;
	private String mErrorText = "";
	private int mTrackId = -1;
	private long shagomerTrackId = 0;

	public Boolean getHasError() {
		return mHasError;
	}

	public String getErrorText() {
		return mErrorText;
	}

	public int getTrackId() {
		return mTrackId;
	}

	public long getShagomerTrackId() {
		return shagomerTrackId;
	}

	public Boolean DeserializeJSON(String trackResult, boolean takePartInChallenge) {
		Boolean result = false;
		
		try
		{
			JSONObject from = new JSONObject(trackResult);

			if (from.has("error")) 
			{
				this.mErrorText = from.getString("error");
				this.mHasError = true;
			} else 
			{
				this.mErrorText = "";
				this.mHasError = false;
			}

			if (from.has("trackId"))
				mTrackId = from.getInt("trackId");
			
			if (from.has("shagomerTrackId"))
				shagomerTrackId = from.getInt("shagomerTrackId");

			result = true;
			} catch (JSONException e) 
				{
					e.printStackTrace();
					this.mErrorText = "";
					this.mHasError = true;
					result = false;
				}
		return result;
	}

	/**
	 * Keeps the first error: if one is already recorded, the new text is ignored.
	 */
	public void setError(String errorText) {
		if (!mHasError) {
			mHasError = true;
			mErrorText = errorText;
		}
	}
}
