/*
 * Gathers shared values in one place: JSON tag and command names used to build and read server
 * messages, table and column names for stored tracks, layout numbers, and timing intervals. Most
 * fields are final, but the accelerometer intervals, StorageDirectory and PHOTO_NAME are plain
 * static fields that any code can change at run time. GetStorageDirectory fills StorageDirectory
 * with the app's files directory path on its first call and returns that cached value afterwards.
 */
package com.torvifen.shagomer.utils;

import android.content.Context;

//some constants for application
public class Constants {

	public static final int ZOOM_SIZE = 18;

	/**
	 * These two are not final, so any code can change the intervals and every reader sees the new
	 * values.
	 */
	public static int ACCEL_INTERVAL_MILLISECONDS = 1000;
	public static int ACCEL_INTERVAL_SECONDS = 2;
	/**
	 * Both are 4 because a Java float and a Java int each take 32 bits.
	 */
	public static final int BYTES_IN_FLOAT = 4;
	public static final int BYTES_IN_INT = 4;

	/**
	 * Local table and column names; SHAGOMER_TRACK_ID_DB has the same text as the JSON tag
	 * SHAGOMER_TRACK_ID.
	 */
	public static final String TRACKS_TABLE_NAME = "Tracks";
	public static final String SHAGOMER_TRACK_ID_DB = "shagomerTrackId";
	public static final String CREATION_TIME = "creationTime";

	public static final String RADIUS = "radius";

	// screen height borders
	public static final int LDPI_SCREEN_HEIGHT_BORDER = 321;
	/**
	 * Together with the border above, this splits screen heights into bands.
	 */
	public static final int HDPI_SCREEN_HEIGHT_BORDER = 480;

	/**
	 * The low margin is negative, so it pulls the image up rather than pushing it down.
	 */
	public static final int MAN_IMAGE_TOP_MARGIN_LOW = -15;
	public static final int MAN_IMAGE_TOP_MARGIN_MIDDLE = 10;
	public static final int MAN_IMAGE_TOP_MARGIN_HIGH = 60;

	/**
	 * Stays null until GetStorageDirectory fills it; because it is public and mutable, a direct
	 * assignment here replaces the cached path.
	 */
	public static String StorageDirectory = null;
	public static String PHOTO_NAME = "PepUpPhoto";

	/**
	 * RESPONSE_OK matches the status "code" value of 1 that the fake detailed-track reply sends.
	 */
	public static final int RESPONSE_ERROR = 0;
	public static final int RESPONSE_OK = 1;

	// json tag names
	public static final String COMMAND = "command";
	public final static String REQUEST = "request";
	public final static String PARAMETERS = "parameters";

	public static final String SOCIAL_NETWORK_NAME = "socialNetworkName";
	public static final String SOCIAL_NETWORK_ID = "socialNetworkId";
	public static final String SOCIAL_USER_NAME = "socialUserName";
	public static final String SOCIAL_USER_ID = "socialUserId";
	public static final String SHAGOMER_TRACK_ID = "shagomerTrackId";
	public static final String USER_ID = "userId";
	public static final String TOTAL_STEPS = "totalSteps";
	public static final String TOTAL_TRACKS = "totalTracks";
	public static final String AGE = "age";
	/**
	 * The constant name differs from its text: the JSON key sent is "gender".
	 */
	public static final String SEX = "gender";
	public static final String WEIGHT = "weight";
	public static final String HEIGHT = "height";
	/**
	 * Has the same text as SOCIAL_USER_NAME, so both constants address the same key.
	 */
	public static final String USER_NAME = "socialUserName";
	public static final String USER_AVATAR_URL = "userAvatarUrl";
	public static final String SOCIAL_PROFILE_URL = "socialProfileUrl";
	public static final String TRACK_DURATION = "trackDuration";
	public static final String TRACK_DATE_DURATION = "trackDateDuration";
	public static final String ACTIVITY_COINS = "activityCoins";
	/**
	 * Has the same text as ACTIVITY_NAME below, so both constants address the same key.
	 */
	public static final String TRACK_NAME = "activityName";
	public static final String ACCELEROMETER_DATA = "accelerometerData";
	public static final String SCHEDULE = "schedule";
	public static final String POINTS = "points";
	public static final String PHOTO_COORDS = "photoCords";
	public static final String PHOTO_DATA = "photoData";
	public static final String PHOTO_CREATION_TIMES = "photoCreationTimes";
	public static final String KEY = "key";
	/**
	 * GPS_COORDS and GPS_COORDS2 differ in spelling and so address different keys; the fake
	 * detailed-track reply uses the GPS_COORDS2 spelling.
	 */
	public static final String GPS_COORDS = "gpsCoods";
	public static final String GPS_COORDS2 = "gpsCoords";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	/**
	 * Has the same text as RESULT_TRACK_ID.
	 */
	public static final String TRACK_ID = "trackId";
	public static final String PHOTO_ID = "photoId";
	public static final String PHOTO_NUMBER = "photoNumber";
	public static final String CREATE_DATE = "createDate";
	public static final String TRACK_LENGTH = "trackLength";
	public static final String TRACK_STEPS = "trackSteps";
	public static final String FULL_PHOTO_URL = "photoURL";
	public static final String SMALL_PHOTOS = "smallPhotos";
	public static final String CONSTITUTION = "constitution";
	/**
	 * UserInfo reads this key as an int and treats only 1 as agreed.
	 */
	public static final String CONFIRM_WITH_AGREEMENT = "agree";
	public static final String DELETED = "Deleted";
	public static final String CURRENT_WEEK_NUMBER = "currentWeekNumber";
	public static final String WORKOUTS = "workouts";
	public static final String DONE = "done";
	public static final String LENGTH = "length";
	public static final String ACTIVITY_NAME = "activityName";
	public static final String WORKOUTS_PER_WEEK = "workoutsPerWeek";
	/**
	 * UserInfo accepts JSON null for this key and stores it as a null Integer.
	 */
	public static final String WORKOUTS_LEFT_THIS_WEEK = "workoutsLeftThisWeek";

	public static final String WEEK_NUMBER = "weekNumber";

	// http request actions
	public static final String ACHIEVEMENT_MESSAGE = "ACHIEVEMENT";
	/**
	 * These are the values sent under the "command" key; GET_TRACK is the command the fake
	 * detailed-track reply names.
	 */
	public static final String POST_USER_SETTINGS = "postUserSettings";
	public static final String GET_USER_INFO = "getUserInfo";
	public static final String GET_TRACK_INFO = "getTrackInfo";
	public static final String GET_TRACK_START_POINTS = "getTrackStartPoints";
	public static final String GET_TRACK = "getDetailedTrackInfo";
	public static final String GET_PHOTO = "getPhoto";
	public static final String GET_PHYSIQUE = "getPhysicalConditionTestResults";
	public static final String SEND_PHYSIQUE = "postPhysicalConditionTestResults";
	public static final String GET_TRAINING_SCHEDULE = "getTrainingSchedule";

	public static final String CODE = "code";
	public final static String STATUS = "status";
	public final static String MESSAGE = "message";
	// http request responses forming
	public final static String RESULT_ERROR = "error";
	public final static String RESULT_TRACK_ID = "trackId";
	public static final String RESULT_COINS_TO_CHAMPIONSHIPS = "activityCoinsNeedToBeAChampion";
	public static final String RESULT_IS_CHAMPION = "isChampion";
	public static final String RESULT_WIN_CHALLENGE = "isWinChallenge";
	/**
	 * The nested object that UserInfo reads its fields from.
	 */
	public static final String RESPONSE = "response";
	/**
	 * Has the same text as RESULT_ERROR, so both constants address the same key.
	 */
	public static final String ERROR_MESSAGE = "error";

	public static final String OK_MESSAGE = "OK";

	public static final String ACCEPT = "accept";

	/**
	 * The first call stores the absolute path of ctx's files directory. Later calls return that
	 * cached path and ignore ctx, so ctx must be non-null only while the cache is still empty.
	 */
	public static String GetStorageDirectory(Context ctx) {
		if (StorageDirectory == null) {
			StorageDirectory = ctx.getFilesDir().getAbsolutePath();
		}
		return StorageDirectory;
	}
}
