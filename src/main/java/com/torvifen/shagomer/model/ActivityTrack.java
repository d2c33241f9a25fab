/*
 * Records one activity session. Between Start and Stop it collects GPS fixes in E6 units, sums the
 * haversine distance between them, and buffers accelerometer samples that are handed to a
 * ScoreCalculator in batches to count activity coins. Photo coordinates and capture times are kept
 * as parallel lists. getContentValues flattens the session into a ContentValues map keyed by
 * column name, with GPS as "(lat;lon)" text and photo data joined by "|", while the setters
 * rebuild a stored track from those same strings. getContentValues reads the creation time, so
 * Start or setCreationTime must come first.
 */
package com.torvifen.shagomer.model;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.torvifen.shagomer.model.units.AccelVector;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ActivityTrack {

	private static final String TAG = "ActivityTrack";

	/**
	 * Capture times parallel to mPhotoCoords, one entry per photo at the same index.
	 */
	private List<Long> mPhotoCreationTimes = new ArrayList<Long>();

	private ScoreCalculator scoreCalculator = new ScoreCalculator();

	/**
	 * Buffered accelerometer samples are flushed to the score calculator on each call where
	 * mStepAccelCounter is a multiple of this value.
	 */
	private int STEP_TO_COLLECT_ACCEL_DATA = 10;
	private int mStepAccelCounter = 0;
	
	private String mTrackName = "";
	
	private long mTrackDateStart;
	private long mTrackDateDuration;
	
	private GeoPoint mLastPoint = null;
	private List<String> mPhotoCoords = new ArrayList<String>();
	/**
	 * Starts at 1 and rises by one per photo, so it holds the number the next photo will get.
	 */
	private int mCurrentPhotoNumber = 1;

	/**
	 * Latitudes and longitudes in E6 units, kept in step so that index i of both lists is one fix.
	 */
	private ArrayList<Integer> mGPSCoordsDataLat = new ArrayList<Integer>();
	private ArrayList<Integer> mGPSCoordsDataLong = new ArrayList<Integer>();

	private ArrayList<Integer> mAccelerometerDataX = new ArrayList<Integer>();
	private ArrayList<Integer> mAccelerometerDataY = new ArrayList<Integer>();
	private ArrayList<Integer> mAccelerometerDataZ = new ArrayList<Integer>();
	private double mLength;
	private Time mCreationTime;
	/**
	 * Cached "(lat;lon)" text; see getGpsCoods for when it is rebuilt.
	 */
	private String mGpsCoodsString = "";
	private String mInternalID;
	private Boolean isRunning = false;
	private int mSocialNetworkId = 0;
	private int shagomerTrackId = 0;

	// The separate moment to run
	public void Start () {
		// A second Start while running does nothing, so the session in progress keeps its data and
		// id.
		if (!isRunning) {
			isRunning = true;
			mCreationTime = new Time(System.currentTimeMillis());
			mCurrentPhotoNumber = 1;
			mPhotoCoords.clear();
			mPhotoCreationTimes.clear();
			// Each session gets a fresh random UUID as its id.
			mInternalID = getGlobalId();
			
			ClearGPSCoordsData();
			mGpsCoodsString = "";
			mStepAccelCounter = 0;
			mLength = 0;
			mLastPoint = null;
			scoreCalculator.StartActivityCoinsCounting();
			ClearAcelerationData();
		}
	}
	
	private String getGlobalId() {
		
		UUID globalId = UUID.randomUUID(); 
		Log.d("UUUID", globalId.toString());
		return globalId.toString();
	}
	
	private void ClearGPSCoordsData()
	{
		mGPSCoordsDataLat.clear();
		mGPSCoordsDataLong.clear();
	}

	private void ClearAcelerationData()
	{	
		if(mAccelerometerDataX != null)
			mAccelerometerDataX.clear();		
		
		if(mAccelerometerDataY != null)
			mAccelerometerDataY.clear();
		
		if(mAccelerometerDataZ != null)
			mAccelerometerDataZ.clear();
	}
	
	public void Stop()
	{
		// Only halts recording; the collected data stays readable until the next Start.
		isRunning = false;
	}
	// Getters
	
	public String getTrackName() {
		//убираем нелепые разрывы в заголовках,
		//здесь их быть не может
		return mTrackName.replaceAll("\n", "");
	}

	/**
	 * Only set through setTrackDateStart; Start does not touch it.
	 */
	public long getTrackDateStart() {
		//do we really collect this data?
		return mTrackDateStart;
	}

	public long getTrackDateDuration() {
		//do we really collect this data?
		return mTrackDateDuration;
	}

	public int getActivityCoins() {	
		// Buffered accelerometer samples are flushed first, so the count includes them and the
		// buffers are left empty.
		CollectCoins();
		return scoreCalculator.getActivityCoins();
	}

	// Возвращает строку с координатами в виде (lat;lon)(lat;lon)...
	public String getGpsCoods() {
		// The text is rebuilt from the coordinate lists only when it is null or the "" set by
		// Start; text from setGPSCoords or from an earlier call is returned unchanged.
		if(mGpsCoodsString == null || mGpsCoodsString == "")
		{
			if(mGpsCoodsString == null)
				mGpsCoodsString = "";
			
			if(mGPSCoordsDataLat != null && mGPSCoordsDataLat.size() > 0)
			{
				for(int i = 0;i<mGPSCoordsDataLat.size();i++)
				{
					int latitude = mGPSCoordsDataLat.get(i);
					int longintude = mGPSCoordsDataLong.get(i);
					
					// Each fix appends latitude then longitude, e.g. 55750000 and 37620000 give
					// "(55750000;37620000)".
					mGpsCoodsString += String.format("(%d;%d)", latitude, longintude);
				}
			}
		}
				
		return mGpsCoodsString;
	}

	public void setTrackName(String trackName) {
		mTrackName = trackName;
	}
	
	public void setTrackDateStart(long trackDateStart) {
		//do we really collect this data?
		mTrackDateStart = trackDateStart;
	}

	public void setTrackDateDuration(long trackDateDuration) {
		//do we really collect this data?
		mTrackDateDuration = trackDateDuration;
	}

	public void AddGpsCoods(GeoPoint point) {
		// Points are ignored unless a session is running and the point is non-null.
		if (isRunning)
			if (point!=null) {
					Log.d(TAG, "added point to track; lat=" + point.getLatitudeE6() + "; lon=" + point.getLongitudeE6());
					//if you wanna change the idea of silly filter for 500m, this is the right place 
					if (mGPSCoordsDataLat.size()>2) {
						// Once three fixes are stored, a new one more than 500 m from the last
						// accepted fix is dropped. mLastPoint then stays put, so the next fix is
						// measured against the same point.
						double porog = 500;
						double length = CalculateGeoDistance(mLastPoint, point);
						if (length>porog) return;
					}
					
					mGPSCoordsDataLat.add(point.getLatitudeE6());
					mGPSCoordsDataLong.add(point.getLongitudeE6());	
					
					// The first fix only anchors the track; each later one adds its distance from
					// the previous accepted fix to mLength.
					if (mLastPoint == null) {
						mLength = 0;
					} else {
						mLength += CalculateGeoDistance(mLastPoint, point);
					}
					mLastPoint = point;
			}
	}

	public void AddAccelerometerData(AccelVector vector) {
		if (isRunning)
			if (mAccelerometerDataX != null && mAccelerometerDataY != null && mAccelerometerDataZ != null) {
				mAccelerometerDataX.add(vector.getX());
				mAccelerometerDataY.add(vector.getY());
				mAccelerometerDataZ.add(vector.getZ());

				// The counter is checked before it is raised, so the first sample is flushed on
				// its own and after that every tenth: calls 1, 11, 21 and so on.
				if(mStepAccelCounter%STEP_TO_COLLECT_ACCEL_DATA == 0)
					CollectCoins();

				mStepAccelCounter++;
			}
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("trackId", getInternalTrackId());
		values.put("activityName", getTrackName());
		values.put("trackDateDuration",
				getTrackDateDuration());
		values.put("activityCoins",
				getActivityCoins());
		values.put("gpsCoods", getGpsCoods());
		values.put("photoCords", getPhotoCoords());
		values.put("photoCreationTimes", getPhotoCreationTimes());
		// mCreationTime must have been set by Start or setCreationTime, or getTime here throws.
		values.put("creationTime", mCreationTime.getTime());
		values.put("trackLength", getLength());
		values.put("socialNetworkId", getSocialNetworkId());
		
		return values;
	}
	
	private String getPhotoCoords() {
		return TextUtils.join("|", mPhotoCoords);
	}
	
	private String getPhotoCreationTimes() {
		return TextUtils.join("|", mPhotoCreationTimes);
	}

	/**
	 * Hands all buffered samples to the calculator as one range and then clears them, so no sample
	 * is counted twice.
	 */
	private void CollectCoins() {
		if (scoreCalculator != null) {
			scoreCalculator.CollectRange(mAccelerometerDataX,
					mAccelerometerDataY, mAccelerometerDataZ);
			ClearAcelerationData();
		}
	}

	/**
	 * Each call adds one coordinate and one time, which keeps the two photo lists the same length.
	 */
	public void addPhotoNumber(String lastCoord, long photoCreationTime) {
		mCurrentPhotoNumber++;
		mPhotoCoords.add(lastCoord);
		mPhotoCreationTimes.add(photoCreationTime);
	}
	
	/**
	 * Out-of-range indexes give "" here and 0 in getPhotoCreationTime instead of throwing.
	 */
	public String getPhotoCoord(int i) {
		return (mPhotoCoords.size()>i && i>=0?mPhotoCoords.get(i):"");
	}
	
	public long getPhotoCreationTime(int i) {
		return (mPhotoCreationTimes.size()>i && i>=0?mPhotoCreationTimes.get(i):0);
	}
	
	public void setInternalID(String iid) {
		mInternalID = iid;
	}
	
	public void setActivityCoins(int coins) {
		scoreCalculator.setActivityCoins(coins);
	}

	public void setGPSCoords(String coords) {
		mGpsCoodsString = coords;
	}

	public void setPhotoCoords(String coords) {
		// The "|" is escaped because split takes a regular expression. An empty string yields one
		// empty entry, so the photo number becomes 2.
		String[] tmpCoords = coords.split("\\|");
		if(tmpCoords!=null) {
			mPhotoCoords = new ArrayList<String>(Arrays.asList(tmpCoords));
		}
		else {
			mPhotoCoords.clear();
			mPhotoCoords.add("setPhotoCoords_INCORRECT");
		}
		// Keeps the next-photo number one past the restored photo count.
		mCurrentPhotoNumber = mPhotoCoords.size() + 1;
	}
	
	public void setPhotoCreationTimes(String times) {
		if(times != null) {
			String[] tmpTimesStr = times.split("\\|");
			if(tmpTimesStr!=null) {	
				ArrayList<Long> newTimes = new ArrayList<>();
				for(int i=0; i<tmpTimesStr.length; i++)
					try{
						newTimes.add(Long.valueOf(tmpTimesStr[i]));
					}
					catch (Exception ex){
						// An entry that is not a number is replaced by the creation time, e.g.
						// "1000|x|3000" gives 1000, creation time, 3000. If no creation time
						// exists yet, the current time becomes it.
						if(mCreationTime == null)
							mCreationTime = new Time(System.currentTimeMillis()); 
						newTimes.add(mCreationTime.getTime());
					}
				mPhotoCreationTimes = newTimes;
			}
		}
		else {
			// A null string leaves a single 0 entry.
			mPhotoCreationTimes.clear();
			mPhotoCreationTimes.add((long) 0);
		}
	}

	public void setCreationTime(Time time) {
		mCreationTime = time;
	}

	// Object getters-setters

	public Time getCreationTime() {
		return mCreationTime;
	}
	
	public String getInternalTrackId()
	{
		return mInternalID;
	}

	public int getPhotoNumber() {
		return mCurrentPhotoNumber;
	}

	// Length start

	public double getLength() {
		return mLength;
	}

	public void setLength(double mLength) {
		this.mLength = mLength;
	}

	public int getSteps() {
		return (int) CalculateSteps(mLength);
	}

	//Length => number of steps, assuming a step of 0.74 m
	public static double CalculateSteps(double lengthInMeters) {
		// For example, 740 m gives 1000.0 steps; getSteps truncates the result to an int.
		return lengthInMeters / 0.74;
	}

	// Haversine distance in meters
	public static double CalculateGeoDistance(GeoPoint p1, GeoPoint p2) {

		// E6 values are integer microdegrees; dividing by 1e6 gives degrees, e.g. 55750000 becomes
		// 55.75.
		double lat1 = p1.getLatitudeE6() / 1e6;
		double lon1 = p1.getLongitudeE6() / 1e6;
		double lat2 = p2.getLatitudeE6() / 1e6;
		double lon2 = p2.getLongitudeE6() / 1e6;

		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lon1 = Math.toRadians(lon1);
		lon2 = Math.toRadians(lon2);

		double R = 6371000; // meters

		double dLat = lat2 - lat1;
		double dLon = lon2 - lon1;

		// Haversine term. With R as Earth's mean radius, a latitude step of 0.001 degree comes out
		// at about 111 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2)
				* Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		return d;
	}
	
	public void setSocialNetworkId(int socialNetworkId) {
		mSocialNetworkId = socialNetworkId;
	}

	public int getSocialNetworkId() {
		return mSocialNetworkId;
	}
	
	public String getSocialNetworkName() {
		// Ids 0 to 4 map to a network name; any other id falls back to "Facebook".
		return (mSocialNetworkId==0?"Facebook":(
				mSocialNetworkId==1?"Twitter":(
				mSocialNetworkId==2?"Vkontakte":(
				mSocialNetworkId==3?"Google":(
				mSocialNetworkId==4?"Odnoklassniki":
				"Facebook")))));
	}

	public int getShagomerTrackId() {
		return shagomerTrackId;
	}

	public void setShagomerTrackId(int shagomerTrackId) {
		this.shagomerTrackId = shagomerTrackId;
	}
	
}
