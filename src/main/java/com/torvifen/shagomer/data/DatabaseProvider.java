/*
 * Keeps activity tracks in a private SQLite database: it opens or creates the database, creates
 * the Tracks table if it is missing, and upgrades older schemas one version at a time. Callers
 * then insert tracks, read the newest track not flagged as deleted, list tracks for one social
 * network id, store a server track id, or delete a row. The constructor checks whether the
 * database file already existed, and that check decides between stamping version 2 and running the
 * 0→1→2 upgrade blocks. Every method works on the single mDatabase handle, and none of them
 * reopens it, so closeDB has to be the last call.
 */
package com.torvifen.shagomer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvifen.shagomer.model.ActivityTrack;
import com.torvifen.shagomer.utils.Constants;
import com.torvifen.shagomer.utils.ShagomerApplication;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class DatabaseProvider {

	private static final String TAG = "DatabaseProvider";
	private final static String DB_NAME="ActivitiesDatabase";
	private SQLiteDatabase mDatabase=null;
	/**
	 * readTrack looks up each column by these same literal names, so every entry here must match a
	 * column name in the Tracks table.
	 */
	private String [] allTrackColumns=new String[]{
			"trackId",
			"activityName",
			"trackDateDuration",	
			"activityCoins",
			"gpsCoods",
			"photoCords",
			"photoCreationTimes",
			"creationTime",
			"Deleted",
			"trackLength",
			"socialNetworkId",
			"shagomerTrackId"};


	public DatabaseProvider() {
		
		// The list is read before openOrCreateDatabase, because opening creates the file; checked
		// afterwards, a new database could not be told apart from an old one.
		String[] dbList= ShagomerApplication.getApplication().databaseList();
		boolean isDbAlreadyCreated=false;
		Log.v(TAG,"db list:");
		for(int i=0;i<dbList.length;i++)
		{
			if(dbList[i].equals(DB_NAME))
			{
				Log.v(TAG,"db exists");

				isDbAlreadyCreated = true;
			}

			Log.v(TAG,"db name = "+dbList[i]);
		}
		Log.v(TAG,"db list end ");
		
		mDatabase=ShagomerApplication.getApplication().openOrCreateDatabase(DB_NAME,Context.MODE_PRIVATE, null);
		// TRACK_ID is the primary key, so inserting a second track with the same id fails.
		String createTrackTableQuery = 
				"CREATE TABLE IF NOT EXISTS "+
				Constants.TRACKS_TABLE_NAME+" ("+
				Constants.TRACK_ID+" VARCHAR(150) PRIMARY KEY ASC, "+  			
				Constants.ACTIVITY_NAME+" VARCHAR(150), "+
				Constants.TRACK_DATE_DURATION+" NUMERIC, "+
				Constants.ACTIVITY_COINS+" INTEGER, "+
				Constants.GPS_COORDS+" VARCHAR(4048), "+
				Constants.CREATION_TIME+" NUMERIC, "+	
				Constants.PHOTO_COORDS+" VARCHAR(4048), "+
				Constants.PHOTO_CREATION_TIMES+" VARCHAR(4048), "+
				Constants.DELETED+" INTEGER, "+
				Constants.TRACK_LENGTH+" REAL, "+
				Constants.SOCIAL_NETWORK_ID+" INTEGER, "+
				Constants.SHAGOMER_TRACK_ID_DB+" INTEGER);";

		// a freshly created database already has the latest schema
		if (!isDbAlreadyCreated){
	         // Because isDbAlreadyCreated is false here, both upgrade blocks below are skipped.
	         mDatabase.setVersion(2);
		}
        mDatabase.execSQL(createTrackTableQuery);

       
        // An existing database at version 0 passes through both blocks in this one call: this
        // block moves it to 1, then the next block moves it to 2.
        if(mDatabase.getVersion()==0&&isDbAlreadyCreated){
            try{
                 Log.v(TAG,"updating db from version 0");
                 // SQLite accepts a column added without a type.
                 String query = "ALTER TABLE "+Constants.TRACKS_TABLE_NAME+" ADD COLUMN photoCreationTimes;";
                 Log.v(TAG,query);
                 mDatabase.execSQL(query);
                 mDatabase.setVersion(1);
                 Log.v(TAG,"new db version = " +mDatabase.getVersion());
            } catch (SQLException e)
            {
            	// If ALTER fails, for example because the column already exists, the table is
            	// dropped and its stored tracks are lost. The version is still advanced, and the
            	// table is created again with the latest schema.
            	e.printStackTrace();
                Log.v(TAG,"DROPPING TABLE");
                mDatabase.execSQL("DROP TABLE IF EXISTS "+Constants.TRACKS_TABLE_NAME);
                mDatabase.execSQL(createTrackTableQuery);
                mDatabase.setVersion(1);

            }
        }
        // Runs for databases that started at 1 and for those just raised from 0 above.
        if(mDatabase.getVersion()==1&&isDbAlreadyCreated){
            try{
                 Log.v(TAG,"updating db from version 1");
                 String query = "ALTER TABLE "+Constants.TRACKS_TABLE_NAME+" ADD COLUMN shagomerTrackId;";
                 Log.v(TAG,query);
                 mDatabase.execSQL(query);
                 mDatabase.setVersion(2);
                 Log.v(TAG,"new db version = " +mDatabase.getVersion());
            } catch (SQLException e)
            {
            	e.printStackTrace();
                Log.v(TAG,"DROPPING TABLE");
                // Same as above: on failure the Tracks table is dropped and created again.
                mDatabase.execSQL("DROP TABLE IF EXISTS "+Constants.TRACKS_TABLE_NAME);
                mDatabase.execSQL(createTrackTableQuery);
                mDatabase.setVersion(2);

            }
        }
        Log.v(TAG,"db version = " +mDatabase.getVersion());


	}


	/**
	 * A null track, or one with a null or empty internal id, is silently ignored.
	 * SQLiteDatabase.insert returns -1 on failure, for example on a duplicate id, and here that
	 * result is only logged.
	 */
	public void PushActivity(ActivityTrack track)
	{
		if (track!=null)
		{
			if (track.getInternalTrackId()!=null&&!track.getInternalTrackId().isEmpty())
			{
				long result=mDatabase.insert(Constants.TRACKS_TABLE_NAME, null, track.getContentValues());
				Log.d(TAG, "insert result = "+result);
				
				Log.d(TAG, track.getInternalTrackId()==null?"track.getInternalTrackId()==null":" "+track.getInternalTrackId());
			}
		}
	}

	public ActivityTrack PopActivity() 
	{
		// Returns the newest track whose Deleted flag is not 1, or null when there is none. Rows
		// where Deleted is NULL do not match "<> 1" in SQL, so they are never returned.
		Cursor queryResult=mDatabase.query(Constants.TRACKS_TABLE_NAME,allTrackColumns , Constants.DELETED+"<> 1", null, null, null, Constants.CREATION_TIME+" desc");
		// The cursor starts before the first row, so it must be moved before readTrack can read
		// it; when the result is empty, getCount is 0 and null is returned.
		queryResult.moveToFirst();
		
		
		ActivityTrack activityTrack=queryResult.getCount()>0?readTrack(queryResult):null;
		
		if (queryResult!=null && !queryResult.isClosed())
		{
			queryResult.close();
		}
		return activityTrack;
	}

	/**
	 * Reads the row the cursor currently points at without moving it; the Deleted column is not
	 * copied into the track, and creationTime is wrapped as a java.sql.Time built from the stored
	 * millisecond value.
	 */
	private ActivityTrack readTrack(Cursor queryResult) 
	{

		ActivityTrack activityTrack=new ActivityTrack();
		activityTrack.setInternalID(queryResult.getString(queryResult.getColumnIndex("trackId")));
		activityTrack.setTrackName(queryResult.getString(queryResult.getColumnIndex("activityName")));
		activityTrack.setTrackDateDuration(queryResult.getLong(queryResult.getColumnIndex("trackDateDuration")));
		activityTrack.setActivityCoins(queryResult.getInt(queryResult.getColumnIndex("activityCoins")));
		activityTrack.setGPSCoords(queryResult.getString(queryResult.getColumnIndex("gpsCoods")));		
		activityTrack.setPhotoCoords(queryResult.getString(queryResult.getColumnIndex("photoCords")));		
		activityTrack.setPhotoCreationTimes(queryResult.getString(queryResult.getColumnIndex("photoCreationTimes")));
		activityTrack.setCreationTime(new Time(queryResult.getLong(queryResult.getColumnIndex("creationTime"))));
		activityTrack.setLength(queryResult.getDouble(queryResult.getColumnIndex("trackLength")));
		activityTrack.setSocialNetworkId(queryResult.getInt(queryResult.getColumnIndex("socialNetworkId")));
		activityTrack.setShagomerTrackId(queryResult.getInt(queryResult.getColumnIndex("shagomerTrackId")));
		return activityTrack;
	}
	
	/**
	 * Returns the number of rows updated, which is 0 when no track has that id. String.valueOf
	 * turns a null id into the text "null", which is then matched as an id.
	 */
	public int setShagomerTrackIdToDB(String internalTrackId,int shagomerTrackId) 
	{
		ContentValues args = new ContentValues();
		args.put("shagomerTrackId", shagomerTrackId);
		int result=mDatabase.update(Constants.TRACKS_TABLE_NAME,args,Constants.TRACK_ID+"= ?", new String[]{String.valueOf(internalTrackId)});
		Log.d(TAG, "deleted rows count = "+result);
		return result;
	}
	
	/**
	 * Removes the row outright, unlike the Deleted flag that PopActivity filters on, and returns
	 * the number of rows removed.
	 */
	public int RemoveTrack(String internalTrackId) 
	{
		int result=mDatabase.delete(Constants.TRACKS_TABLE_NAME,Constants.TRACK_ID+"= ?", new String[]{String.valueOf(internalTrackId)});
		Log.d(TAG, "deleted rows count = "+result);
		return result;
	}

	/**
	 * The id is an int, so it is placed into the selection text directly without quoting. Tracks
	 * come back newest first, and an empty array is returned when none match.
	 */
	public ActivityTrack[] GetActivities(int socialNetroworkId)
	{
		List<ActivityTrack> trackList=new ArrayList<ActivityTrack>();
		Cursor queryResult=mDatabase.query(Constants.TRACKS_TABLE_NAME,
									allTrackColumns , 
									Constants.SOCIAL_NETWORK_ID+" = "+String.valueOf(socialNetroworkId)
									, null, null, null, 
									Constants.CREATION_TIME+" desc");
		queryResult.moveToFirst();
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
		while (!queryResult.isAfterLast())
		{
			ActivityTrack activityTrack=readTrack(queryResult);
			trackList.add(activityTrack);
			queryResult.moveToNext();
		}
		if (queryResult!=null && !queryResult.isClosed())
		{
			queryResult.close();
		}
		return trackList.toArray(new ActivityTrack[0]);
	}
	public void closeDB()
	{
		mDatabase.close();
	}
}
