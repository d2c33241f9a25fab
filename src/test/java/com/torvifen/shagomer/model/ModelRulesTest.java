/*
 * Checks rules of the model classes against small JSON replies built inline. The tests cover coin
 * counting and restore in ScoreCalculator, the week states and workouts left in the training
 * schedule adapter, the value shifts and nulls of physique data in both directions, the agree flag
 * and partial updates in UserInfo, the conversion and filtering of track start points, and the
 * detailed track parse. Each test is independent and uses the Robolectric application where a
 * Context is needed.
 */
package com.torvifen.shagomer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torvifen.shagomer.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.me.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	/**
	 * Four weeks: week 0 is fully done, week 1 is half done, week 2 has one of three workouts
	 * done, and week 3 has none done.
	 */
	private static final String WEEKS = "schedule:[{weekNumber:0,workouts:[{length:3000,done:true}]},"
			+ "{weekNumber:1,workouts:[{length:3000,done:true},{length:3000,done:false}]},"
			+ "{weekNumber:2,workouts:[{length:5250,done:false},{length:3000,done:true},{length:3000,done:false}]},"
			+ "{weekNumber:3,workouts:[{length:3000,done:false}]}]";

	private static JSONObject json(String s) throws Exception {
		return new JSONObject(s);
	}

	/**
	 * A mutable one-element list, as CollectRange takes ArrayLists.
	 */
	private static ArrayList<Integer> list(int v) {
		return new ArrayList<Integer>(Arrays.asList(v));
	}

	@Test
	public void scoreAddsWholeCoinsFromRunningSpeedAndRestores() {
		ScoreCalculator sc = new ScoreCalculator();
		// One sample of 5000 on the first axis yields 6 whole coins.
		sc.CollectRange(list(5000), list(0), list(0));
		assertEquals(6, sc.getActivityCoins());
		// Counting starts again from zero for the next activity.
		sc.StartActivityCoinsCounting();
		sc.CollectRange(list(2000), list(0), list(0));
		sc.CollectRange(list(2000), list(0), list(0));
		// 0.8 is dropped, then the kept speed makes the second batch 1.6
		assertEquals(2, sc.getActivityCoins());
		// setActivityCoins replaces the running total, as after restoring a synced value.
		sc.setActivityCoins(57);
		assertEquals(57, sc.getActivityCoins());
		// A long walk from a synced total: batches of ten 2 m/s^2 samples keep adding coins, the growing
		// speed never wraps them.
		ArrayList<Integer> batch = new ArrayList<Integer>(java.util.Collections.nCopies(10, 20));
		sc.StartActivityCoinsCounting();
		sc.setActivityCoins(1);
		// 30000 batches of ten samples each; last is updated after each check, so every batch must
		// leave the total at least as high as the previous one.
		for (int i = 0, last = 0; i < 30000; i++, last = sc.getActivityCoins()) {
			sc.CollectRange(batch, batch, batch);
			assertTrue("batch " + i, sc.getActivityCoins() >= last);
		}
	}

	@Test
	public void scheduleWeekStatesWorkoutsLeftAndBadReplies() throws Exception {
		TrainingScheduleDataAdapter a = TrainingScheduleDataAdapter.deserializeJSON(RuntimeEnvironment.getApplication(),
				"{response:{currentWeekNumber:2," + WEEKS + "}}");
		// currentWeekNumber 2 selects the week with one of three workouts done, so two are left.
		assertEquals(2, a.getWorkoutsLeftThisWeek());
		// rows run last week first: NORMAL, CURRENT, BAD, GOOD
		int[] cells = { R.drawable.table_cell4, R.drawable.table_cell3, R.drawable.table_cell1, R.drawable.table_cell2 };
		for (int i = 0; i < 4; i++)
			assertEquals(cells[i], shadowOf(a.getView(i, null, null).getBackground()).getCreatedFromResId());
		// Three replies must yield null: one with an error field, one without currentWeekNumber,
		// and one whose done value is a number, not a boolean.
		for (String bad : new String[] { "{error:'x',response:{currentWeekNumber:2," + WEEKS + "}}",
				"{response:{" + WEEKS + "}}", "{response:{currentWeekNumber:0,schedule:[{weekNumber:0,workouts:[{length:1,done:1}]}]}}" })
			assertNull(bad, TrainingScheduleDataAdapter.deserializeJSON(RuntimeEnvironment.getApplication(), bad));
	}

	@Test
	public void physiqueSendsShiftedOrNullAndReadsNulls() throws Exception {
		// Arguments of -1 go out as explicit JSON nulls, not missing keys, and gender leaves as 2,
		// so values are shifted on the way out.
		JSONObject p = new PhysiqueTestData(5, 1, 175, -1, 30, 0, -1).makeSendRequest().getJSONObject("request").getJSONObject("parameters");
		assertEquals(5, p.getInt("userId"));
		assertEquals(2, p.getInt("gender"));
		assertEquals(1, p.getInt("workoutsPerWeek"));
		assertTrue(p.has("weight") && p.isNull("weight"));
		assertTrue(p.has("constitution") && p.isNull("constitution"));
		PhysiqueTestData d = new PhysiqueTestData();
		// Reading shifts the other way: gender 2 becomes 1 and 3 workouts per week become 2; JSON
		// nulls and the missing age read as -1, and weight 72.9 is cut to 72.
		assertTrue(d.DeserializeJSON(json("{response:{gender:2,height:null,weight:72.9,workoutsPerWeek:3,constitution:null}}")));
		assertEquals(1, d.getSex());
		assertEquals(-1, d.getHeight());
		assertEquals(72, d.getWeight());
		assertEquals(2, d.getWorkOutsPerWeek());
		assertEquals(-1, d.getConstitution());
		assertEquals(-1, d.getAge());
		// A reply with no response object makes the parse report false.
		assertFalse(new PhysiqueTestData().DeserializeJSON(json("{status:{code:1}}")));
	}

	@Test
	public void userInfoAgreeOnlyOneAndWorkoutsLeftNull() throws Exception {
		UserInfo u = new UserInfo();
		// agree is true only for the value 1.
		u.DeserializeJSON(json("{response:{userId:77,totalSteps:10,agree:1,workoutsLeftThisWeek:3}}"));
		assertTrue(u.isAgree());
		assertEquals(3, (int) u.getWorkoutsLeftThisWeek());
		// Keys missing from a later reply keep their earlier values, as the userId and totalSteps
		// checks show, while an explicit null for workoutsLeftThisWeek clears it.
		u.DeserializeJSON(json("{response:{agree:2,workoutsLeftThisWeek:null}}"));
		assertFalse(u.isAgree());
		assertNull(u.getWorkoutsLeftThisWeek());
		assertEquals(77, (int) u.getUserId());
		assertEquals(10, (int) u.getTotalSteps());
	}

	@Test
	public void startPointsDegreesOwnFlagAndMissingParts() throws Exception {
		TrackStartPointsResult r = new TrackStartPointsResult();
		// Degree strings become microdegrees, a numeric trackId becomes the string "5012", the
		// entry without gpsCoords is dropped, and userId 5 as a number does not match 77, so that
		// point is not mine.
		r.DeserializeJSON(json("{response:{points:[{gpsCoords:'(55.751244;37.618423)',trackId:5012,userId:'77'},"
				+ "{trackId:'8',userId:'77'},{gpsCoords:'(1.5;-2.25)',trackId:'7',userId:5}]}}"), 77);
		ArrayList<TrackPoint> pts = r.getTrackPoints();
		assertEquals(2, pts.size());
		assertEquals(55751244, pts.get(0).getLatitudeE6());
		assertEquals(37618423, pts.get(0).getLongitudeE6());
		assertEquals("5012", pts.get(0).getTrackId());
		assertTrue(pts.get(0).getIsMine());
		assertEquals(-2250000, pts.get(1).getLongitudeE6());
		assertFalse(pts.get(1).getIsMine());
		TrackStartPointsResult none = new TrackStartPointsResult();
		// Without a response object the point list stays null, not empty.
		none.DeserializeJSON(json("{status:{code:1}}"), 77);
		assertNull(none.getTrackPoints());
	}

	@Test
	public void detailedTrackLineInMicrodegreesAndBadPhotoFails() throws Exception {
		DetailedTrackInfo d = new DetailedTrackInfo();
		// Detailed track coordinates are taken as microdegrees as they stand, so (1;2) stays 1 and
		// 2.
		assertTrue(d.DeserializeJSON(json("{response:{gpsCoords:'(55751244;37618423),(55751300;37618500),(1;2)'}}")));
		ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> line = d.getDetailedLinePoints();
		assertEquals(3, line.size());
		assertEquals(55751300, line.get(1).getLatitudeE6());
		assertEquals(37618500, line.get(1).getLongitudeE6());
		assertEquals(2, line.get(2).getLongitudeE6());
		// One photo entry that is not an object makes the whole parse return false.
		assertFalse(new DetailedTrackInfo().DeserializeJSON(json("{response:{gpsCoords:'(1;2)',smallPhotos:[5]}}")));
	}
}
