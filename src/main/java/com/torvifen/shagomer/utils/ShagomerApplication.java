/*
 * The application object keeps a static reference to itself and registers the crash reporter in
 * onCreate. It also counts in shared preferences how often the training schedule has been opened.
 * The static accessors depend on onCreate having run first.
 */
package com.torvifen.shagomer.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bugsense.trace.BugSenseHandler;

public class ShagomerApplication extends Application {

	private static ShagomerApplication application;
	private static final String BUGSENSE_ID = "YOUR_BUGSENSE_API_KEY";
	public static final String PREFS_NAME = "PepUpPrefsFile";
	
	public static boolean featuresEnabled = false; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		
		BugSenseHandler.setup(this, BUGSENSE_ID);
	}
	
	public static ShagomerApplication getApplication() {
		return application;
	}

	/**
	 * Returns the count from before this call and stores the count plus one, so the first call
	 * returns 0 and stores 1.
	 */
	public static int getTrainingScheduleOpenCount() {
		SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int startCount = 0;
		if (prefs.contains("TrainingScheduleCount")) {
			startCount=prefs.getInt("TrainingScheduleCount", 0);
		} 
		int startCountToReturn = startCount;
		
		//increment the training schedule open counter 
		startCount++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("TrainingScheduleCount", startCount);
		// commit writes synchronously, so the next call reads the incremented value.
		editor.commit();

		return startCountToReturn;
	}
}
