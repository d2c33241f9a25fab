/*
 * Parses a track-detail response into track statistics, a list of photos and a raw track
 * coordinate string, and turns that string into map points when asked. DeserializeJSON lets
 * JsonResult read the status block first, and reads the response block only if that succeeds. The
 * coordinate string stays unparsed until getDetailedLinePoints, which splits it on commas and
 * parses each piece with getCoordsFromJSON.
 */
package com.torvifen.shagomer.model;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class DetailedTrackInfo extends JsonResult {
	

	/**
	 * JSON keys for photo entries; the gpsCoords key also names the whole-track coordinate string
	 * in the response block.
	 */
	private static final String PHOTO_NUMBER = "photoNumber";
	private static final String PHOTO_ID = "photoId";
	private static final String PHOTO_PREVIEW_URL = "photoPreviewURL";
	private static final String PHOTO_GPS_COORDS = "gpsCoords";


	/**
	 * One photo from the smallPhotos array; a missing key leaves a null id or URL, photo number 0
	 * or null coords.
	 */
	public class DetailedSmallPhoto {
		
		private int[] coords;
		private String photoId;
		private int photoNumber;
		private String photoURL;

		public DetailedSmallPhoto(int[] coords, String photoId, int photoNumber, String photoURL) {
			this.coords = coords;
			this.photoId = photoId;
			this.photoNumber = photoNumber;
			this.photoURL = photoURL;
		}

		public int[] getCoords() {
			return coords;
		}

		public String getPhotoId() {
			return photoId;
		}

		public int getPhotoNumber() {
			return photoNumber;
		}

		public String getPhotoURL() {
			return photoURL;
		}
		
	}
	
	/**
	 * Map point for one track vertex; the integer latitude and longitude go to GeoPoint, and the
	 * coords array is separate and set only through setCoords.
	 */
	public class DetailedTrackLinePoint extends GeoPoint {

		private int[] coords;

		public DetailedTrackLinePoint(int latitude, int longitude) {
			super(latitude, longitude);
		}

		public void setCoords(int[] coords) {
			this.coords = coords;
		}

		public int[] getCoords() {
			return coords;
		}

	}


	private Integer userId = 0;
	private Integer trackLength = 0;
	private Integer trackSteps = 0;
	private Date createDate = null;
	private String socialUserName = null;
	private String socialProfileUrl = null;
	private String userAvatarUrl = null;
	private long trackDuration = 0;
	private String trackCoords  = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	private ArrayList<long[]> gpsCoords = null;
	/**
	 * Appended to by each DeserializeJSON call, so parsing twice into one instance repeats the
	 * photos.
	 */
	private ArrayList<DetailedSmallPhoto> detailedSmallPhotos = new ArrayList<DetailedTrackInfo.DetailedSmallPhoto>();

	public DetailedTrackInfo() {

	}

	public ArrayList<long[]> getGpsCoords() {
		return gpsCoords;
	}

	public long getTrackDuration() {
		return trackDuration;
	}

	public Integer getUserId() {
		return userId;
	}

	public Integer getTrackLength() {
		return trackLength;
	}

	public Integer getTrackSteps() {
		return trackSteps;
	}

	/**
	 * Returns an empty string, not null, when no createDate was read.
	 */
	public String getCreateDate() {
		return (createDate != null) ? sdf.format(createDate) : "";
	}

	public String getSocialUserName() {
		return socialUserName;
	}

	public String getUserAvatarUrl() {
		return userAvatarUrl;
	}

	public String getSocialProfileUrl() {
		return socialProfileUrl;
	}

	public ArrayList<DetailedSmallPhoto> getDetailedSmallPhotos() {
		return detailedSmallPhotos;
	}

	/**
	 * Rebuilds the list from the stored string on every call; nothing is cached.
	 */
	public ArrayList<DetailedTrackLinePoint> getDetailedLinePoints() {
		return getLinePointFromCoords();
	}

	@Override
	public Boolean DeserializeJSON(JSONObject from) {
		// A false result from the status parse skips every response field and returns false.
		Boolean result = super.DeserializeJSON(from);
		Log.v("DetailedTrackInfo", "result " + result);
		if (result) {
			try {
				if (from.has("response")) {
					JSONObject response = from.getJSONObject("response");

					if (response.has("userId"))
						userId = response.getInt("userId");
					if (response.has("socialUserName"))
						socialUserName = response.getString("socialUserName");
					if (response.has("trackLength"))
						trackLength = response.getInt("trackLength");
					if (response.has("trackSteps"))
						trackSteps = response.getInt("trackSteps");
					if (response.has("createDate"))
						createDate = new Date(response.getLong("createDate") * 1000);
					if (response.has("trackDuration"))
						trackDuration = response.getLong("trackDuration");
					if (response.has(PHOTO_GPS_COORDS)) {
						trackCoords = response.getString(PHOTO_GPS_COORDS);
					}
					if (response.has("smallPhotos")) {
						JSONArray jsonPhotoArray = response.getJSONArray("smallPhotos");
						Log.v("DetailedTrackInfo", "smallPhotos " + jsonPhotoArray);
						if (jsonPhotoArray != null) {
							for (int i = 0; i < jsonPhotoArray.length(); i++) {
								String photoId = null;
								int photoNumber = 0;
								String photoPreviewURL = null;
								int[] coords = null;
								// A failing read throws JSONException and ends the whole parse
								// with false, while fields and photos read before it stay set.
								JSONObject photoObj = jsonPhotoArray.getJSONObject(i);
								if (photoObj.has(PHOTO_ID))
									photoId = photoObj.getString(PHOTO_ID);
								if (photoObj.has(PHOTO_NUMBER))
									photoNumber = photoObj.getInt(PHOTO_NUMBER);
								if (photoObj.has(PHOTO_PREVIEW_URL))
									photoPreviewURL = photoObj.getString(PHOTO_PREVIEW_URL);
								if (photoObj.has(PHOTO_GPS_COORDS)) {
									String strCoords = photoObj.getString(PHOTO_GPS_COORDS);
									coords = getCoordsFromJSON(strCoords);
								}
								DetailedSmallPhoto detailedSmallPhoto = new DetailedSmallPhoto(coords, photoId,
										photoNumber, photoPreviewURL);
								detailedSmallPhotos.add(detailedSmallPhoto);
							}
						}
					}
					if (response.has("socialProfileUrl"))
						socialProfileUrl = response.getString("socialProfileUrl");
					if (response.has("userAvatarUrl"))
						userAvatarUrl = response.getString("userAvatarUrl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Expects one wrapper character at each end around "lat;lng": "(55750000;37620000)" gives
	 * {55750000, 37620000}, and the int cast truncates, so "(1.9;2.9)" gives {1, 2}. Returns null
	 * with no semicolon or an empty latitude part; non-numeric text makes parseDouble throw
	 * NumberFormatException, which is not a JSONException.
	 */
	private int[] getCoordsFromJSON(String line) {
		int[] coords = null;
		int middle = line.indexOf(";");
		if (line.length() > 0 && middle > 1) {
			String lat = line.substring(1, middle);
			String lng = line.substring(middle + 1, line.length() - 1);
			coords = new int[] { (int) Double.parseDouble(lat), (int) Double.parseDouble(lng) };
		}
		return coords;
	}

	/**
	 * Splits on every comma, so "(1;2),(3;4)" yields {1,2} and {3,4}, and a string without a comma
	 * yields one entry; pieces that fail to parse are added as null.
	 */
	private ArrayList<int[]> getCoordsFromLongJSONCoordsLine(String longLine) {
		String curCoord = null;
		ArrayList<int[]> coordsList = new ArrayList<int[]>();
		if (longLine.contains(",")) {
			String unlongLine = longLine;
			while (unlongLine.contains(",")) {
				int curCoordEnd = unlongLine.indexOf(",");
				curCoord = unlongLine.substring(0, curCoordEnd);
				unlongLine = unlongLine.substring(curCoordEnd + 1, unlongLine.length());
				coordsList.add(getCoordsFromJSON(curCoord));
			}
			coordsList.add(getCoordsFromJSON(unlongLine));
		} else {
			coordsList.add(getCoordsFromJSON(longLine));
		}
		return coordsList;
	}

	/**
	 * Requires trackCoords to be non-null, which holds only after a response containing gpsCoords
	 * was parsed, and every parsed entry to be non-null, since both indexes are read unchecked.
	 */
	private ArrayList<DetailedTrackLinePoint> getLinePointFromCoords() {
		ArrayList<int[]> coords = getCoordsFromLongJSONCoordsLine(trackCoords);
		Log.v("DetailedTrackInfo", "array of coords size " + coords.size() + " and trackCoords size "
				+ trackCoords.length());
		ArrayList<DetailedTrackLinePoint> linePoints = new ArrayList<DetailedTrackLinePoint>();
		for (int i = 0; i < coords.size(); i++) {
			DetailedTrackLinePoint linePoint = new DetailedTrackLinePoint(coords.get(i)[0], coords.get(i)[1]);
			linePoints.add(linePoint);
		}
		return linePoints;
	}

}
