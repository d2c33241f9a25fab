/*
 * Checks that the app's database upgrade still leaves a usable Tracks table when one of its ALTER
 * statements fails. The test builds the database file before the app starts, launches the app, and
 * reads the activity list back.
 */
package com.torvifen.shagomer.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	@Test
	public void upgradeWhoseAlterFailsStillLeavesTheTracksTable() {
		// A version 0 file whose table already has the columns the upgrade adds, so its ALTER fails.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("ActivitiesDatabase", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE Tracks (trackId VARCHAR(150) PRIMARY KEY ASC, activityName VARCHAR(150), trackDateDuration NUMERIC, "
				+ "activityCoins INTEGER, gpsCoods VARCHAR(4048), creationTime NUMERIC, photoCords VARCHAR(4048), "
				+ "photoCreationTimes VARCHAR(4048), Deleted INTEGER, trackLength REAL, socialNetworkId INTEGER, shagomerTrackId INTEGER)");
		old.close();
		// Launching starts the service that opens the database, which runs the upgrade.
		AppRun.launch();
		// An empty list read without error shows the table is still there and queryable after the
		// failed ALTER.
		assertEquals(0, PepUpService.getDatabaseProvider().GetActivities(PepUpService.getCurrentNetworkId()).length);
	}
}
