/*
 * Holds a user's account totals, agreement flag and remaining weekly workouts as read from a
 * server JSON reply, and lets the app add to the totals locally. DeserializeJSON lets the
 * JsonResult base check the reply first and reads the "response" object only if that check passes.
 * Each field is copied only when its key is present, so absent keys keep earlier values: zero for
 * counts, not agreed, and null for workouts left.
 */
package com.torvifen.shagomer.model;

import com.torvifen.shagomer.utils.Constants;

import org.json.me.JSONException;
import org.json.me.JSONObject;

//user information, received from server

public class UserInfo extends JsonResult {

	private Integer userId = 0;
	private Integer totalSteps = 0;
	private Integer totalTracks = 0;
	private Integer agree = DISAGREED;
	/**
	 * Stays null until the server sends a number, and goes back to null when the key arrives as
	 * JSON null.
	 */
	private Integer workoutsLeftThisWeek = null;

	private static final int AGREED = 1;
	private static final int DISAGREED = 0;

	public void setAgree(boolean action) {
		if (action)
			agree = AGREED;
		else
			agree = DISAGREED;
	}

	public Integer getUserId() {
		return userId;
	}

	public Integer getTotalSteps() {
		return totalSteps;
	}

	public Integer getTotalTracks() {
		return totalTracks;
	}

	public boolean isAgree() {
		return agree == AGREED;
	}

	public Integer getWorkoutsLeftThisWeek() {
		return workoutsLeftThisWeek;
	}

	@Override
	public Boolean DeserializeJSON(JSONObject response) {
		Boolean result = super.DeserializeJSON(response);
		if (result) {
			try {
				if (response.has(Constants.RESPONSE)) {
					JSONObject resp = response
							.getJSONObject(Constants.RESPONSE);

					if (resp.has(Constants.USER_ID))
						userId = resp.getInt(Constants.USER_ID);

					if (resp.has(Constants.TOTAL_STEPS))
						totalSteps = resp.getInt(Constants.TOTAL_STEPS);

					if (resp.has(Constants.TOTAL_TRACKS))
						totalTracks = resp.getInt(Constants.TOTAL_TRACKS);

					// The raw int is stored as sent, so isAgree is true only for 1 and any other
					// number reads as not agreed.
					if (resp.has(Constants.CONFIRM_WITH_AGREEMENT))
						agree = resp.getInt(Constants.CONFIRM_WITH_AGREEMENT);

					if (resp.has(Constants.WORKOUTS_LEFT_THIS_WEEK)) {
						if (resp.isNull(Constants.WORKOUTS_LEFT_THIS_WEEK))
							workoutsLeftThisWeek = null;
						else
							workoutsLeftThisWeek = resp
									.getInt(Constants.WORKOUTS_LEFT_THIS_WEEK);
					}

				}
				// Also reached when the reply has no "response" object, which leaves every field
				// unchanged.
				return true;
			} catch (JSONException e) {

				// Fields read before the failing key keep their new values, and the method then
				// returns false.
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Each call counts as exactly one track, whatever the step count, including zero.
	 */
	public void addSteps(int steps) {
		totalSteps += steps;
		totalTracks++;
	}

}
