/*
 * Holds the summary of one track read from a server JSON reply: owner id, length, step count,
 * creation date and social-profile fields. DeserializeJSON first runs the base JsonResult check,
 * then copies each key present under "response" and leaves the defaults (0 or null) for absent
 * keys. The getters format the date as dd.MM.yyyy, and a missing date or avatar URL comes back as
 * an empty string.
 */
package com.torvifen.shagomer.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TrackInfo extends JsonResult {
	private Integer userId = 0;
	private Integer trackLength = 0;
	private Integer trackSteps = 0;
	private Date createDate = null;
	private String socialUserName = null;
	private String userAvatarUrl = null;
	private String socialProfileUrl = null;
	SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy");
	
	public Integer getUserId() {
		return userId;
	}

	public Integer getTrackLength() {
		return trackLength;
	}

	public Integer getTrackSteps() {
		return trackSteps;
	}

	public String getCreateDate() {
		return (createDate != null) ? sdf.format(createDate) : "";
	}

	public String getSocialUserName() {
		return socialUserName;
	}

	public String getUserAvatarUrl() {
		return (userAvatarUrl == null) ? "" : userAvatarUrl;
	}

	public String getSocialProfileUrl() {
		return socialProfileUrl;
	}

	@Override
	public Boolean DeserializeJSON(JSONObject from) {

		Boolean result = super.DeserializeJSON(from);
		Log.v("TrackInfo", "d result " + result);

		if (result) {
			try {
				if (from.has("response")) {
					Log.v("TrackInfo", "d from.has(Constants.RESPONSE)" + from.has("response"));
					JSONObject response = from.getJSONObject("response");
					if (response.has("userId")) {
						this.userId = response.getInt("userId");
					}					
					if (response.has("trackLength")) {
						this.trackLength = response.getInt("trackLength");
					}
					if (response.has("trackSteps")) {
						this.trackSteps = response.getInt("trackSteps");
					}
					if (response.has("socialUserName")) {
						this.socialUserName = response.getString("socialUserName");
					}
					if (response.has("userAvatarUrl")) {
						this.userAvatarUrl = response.getString("userAvatarUrl");
					}
					if (response.has("socialProfileUrl")) {
						this.socialProfileUrl = response.getString("socialProfileUrl");
					}
					if (response.has("createDate")) {
						// createDate arrives in seconds; multiplying by 1000 gives the
						// milliseconds Date expects, so 86400 becomes 86,400,000 ms.
						this.createDate = new Date(response.getLong("createDate") * 1000);
					}
				}
				// Reached even when "response" is absent, so true only means the base check passed
				// and no field read threw.
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
