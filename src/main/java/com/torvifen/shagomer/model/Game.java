/*
 * Holds the state of one recorded activity in static fields, so every Game instance shares the
 * same track, recording flag and last upload result. The expected order is InitNew, StartActivity,
 * then GPS and accelerometer samples, which are kept only while recording, then StopActivity,
 * which stops the track, posts it through JSONAgent and stores the result for getLastTrackId. The
 * other getters and setters forward to the current ActivityTrack and fall back to an empty string,
 * zero or -1 when it is null.
 */
package com.torvifen.shagomer.model;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.torvifen.shagomer.model.units.AccelVector;
import com.torvifen.shagomer.utils.Constants;
import com.torvifen.shagomer.utils.JSONAgent;
import com.torvifen.shagomer.utils.ShagomerApplication;

public class Game {
	private static boolean isRecordingStarted = false;
	private static ActivityTrack mCurrentActivityTrack = new ActivityTrack();
	private static TrackResult mTrackResult = null;

	public void StartActivity() {
		// Only sets the flag and calls Start on the current track; replacing the track is done by
		// InitNew.
		isRecordingStarted = true;
		mCurrentActivityTrack.Start();
	}

	public TrackResult StopActivity(Boolean isRepeat, Integer shagomerUserId, String userId, String userName) {
		// isRepeat lets a track that is no longer recording be stopped and posted again; with
		// neither flag set nothing is posted and null is returned.
		if (isRecordingStarted || isRepeat) {
			isRecordingStarted = false;
			mCurrentActivityTrack.Stop();
			String storageDirPath = Constants.GetStorageDirectory(ShagomerApplication.getApplication());
			mTrackResult = JSONAgent.PostTrack(mCurrentActivityTrack, shagomerUserId, userId, userName, storageDirPath,
					false);
			return mTrackResult;

		}
		return null;
	}

	public void setActivityName(String activityName) {
		if (mCurrentActivityTrack != null)
			mCurrentActivityTrack.setTrackName(activityName);
	}

	public String getActivityCoins() {
		return mCurrentActivityTrack != null ? String.valueOf(mCurrentActivityTrack.getActivityCoins()) : "";
	}

	public String getLastTrackDuration() {
		if (mCurrentActivityTrack != null) {
			// The value is in seconds. For example, 125000 ms becomes 125 s,
			// shown as "2:05".
			long totalSeconds = mCurrentActivityTrack.getTrackDateDuration() / 1000;
			int minutes = (int) (totalSeconds / 60);
			long sec = totalSeconds % 60;
			return String.format("%d:%02d", minutes, sec);
		} else
			return "";
	}

	public String getLastActivityName() {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getTrackName() : "";
	}

	/**
	 * Replaces the track with a fresh one and clears the last result, so getLastTrackId returns -1
	 * until the next StopActivity.
	 */
	public void InitNew() {
		isRecordingStarted = false;
		mTrackResult = null;
		mCurrentActivityTrack = new ActivityTrack();
	}

	public void AddGpsCoords(GeoPoint p) {
		// The log line is written for every sample, including those dropped while not recording.
		Log.d("GAME", " try add point to track mCurrentActivityTrack != null == " + (mCurrentActivityTrack != null)+"; isRecordingStarted == "+isRecordingStarted);
		if (mCurrentActivityTrack != null && isRecordingStarted) {
			mCurrentActivityTrack.AddGpsCoods(p);
		}
	}

	public void AddAccelerometerData(AccelVector accelVector) {
		if (isRecordingStarted) {
			if (mCurrentActivityTrack != null) {
				mCurrentActivityTrack.AddAccelerometerData(accelVector);
			}
		}
	}

	public void setTrackDuration(long mills) {
		if (mCurrentActivityTrack != null)
			mCurrentActivityTrack.setTrackDateDuration(mills);
	}

	public void setTrackDateStart(long start) {
		if (mCurrentActivityTrack != null)
			mCurrentActivityTrack.setTrackDateStart(start);
	}

	public boolean IsRecordingStarted() {
		return isRecordingStarted;
	}

	public void addPhotoNumber(String coord, long time) {
		if (mCurrentActivityTrack != null) {
			mCurrentActivityTrack.addPhotoNumber(coord, time);
		}
	}

	public String getPhotoCoord(int number) {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getPhotoCoord(number) : "";
	}

	public long getPhotoCreationTime(int number) {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getPhotoCreationTime(number) : 0;
	}

	public int getLastTrackId() {
		// -1 means no track has been posted since the last InitNew.
		return mTrackResult != null ? mTrackResult.getTrackId() : -1;
	}

	public String getInternalTrackId() {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getInternalTrackId() : "";
	}

	public double getTrackLength() {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getLength() : 0;
	}

	public int getTrackSteps() {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getSteps() : 0;
	}

	public int getPhotoNumber() {
		return mCurrentActivityTrack != null ? mCurrentActivityTrack.getPhotoNumber() : 0;
	}

	public ActivityTrack getActivityTrack() {
		return mCurrentActivityTrack;
	}

	/**
	 * Maps a network name to an index: Facebook 0, Twitter 1, Vkontakte 2, Google 3, Odnoklassniki
	 * 4. Matching is exact and case-sensitive, an unknown name leaves the id unchanged, and a null
	 * name throws NullPointerException when a track exists.
	 */
	public void setSocialNetworkId(String socialNetworkName) {
		if (mCurrentActivityTrack != null) {
			if (socialNetworkName.equals("Facebook"))
				mCurrentActivityTrack.setSocialNetworkId(0);
			if (socialNetworkName.equals("Twitter"))
				mCurrentActivityTrack.setSocialNetworkId(1);
			if (socialNetworkName.equals("Vkontakte"))
				mCurrentActivityTrack.setSocialNetworkId(2);
			if (socialNetworkName.equals("Google"))
				mCurrentActivityTrack.setSocialNetworkId(3);
			if (socialNetworkName.equals("Odnoklassniki"))
				mCurrentActivityTrack.setSocialNetworkId(4);
		}
	}
}
