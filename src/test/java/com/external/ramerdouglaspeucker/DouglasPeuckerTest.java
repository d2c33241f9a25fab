/*
 * Runs the Douglas-Peucker simplifier over a whole five-point track and checks which points
 * survive: both endpoints and the large detour stay, and the two small wobbles go.
 */
package com.external.ramerdouglaspeucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvifen.shagomer.model.DetailedTrackInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DouglasPeuckerTest {

	@Test
	public void keepsEndsAndFarPointDropsNearOnes() {
		// North-running track (same longitude at both ends), tolerance = mean step (283): a 1-unit
		// wobble and a 100-unit one go, the 600-unit detour stays.
		DetailedTrackInfo info = new DetailedTrackInfo();
		// Each pair is latitude then longitude, so the track runs north and points 1 and 2 stray
		// east.
		int[][] ll = { { 0, 0 }, { 100, 1 }, { 200, 600 }, { 300, 0 }, { 400, 0 } };
		ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> pts = new ArrayList<DetailedTrackInfo.DetailedTrackLinePoint>();
		for (int[] p : ll)
			pts.add(info.new DetailedTrackLinePoint(p[0], p[1]));
		// Indexes 0 and 4 are the first and last points, so the whole list is simplified.
		ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> res = new DouglasPeucker(1.0).calculateDouglasPeucker(pts, 0, 4);
		assertEquals(pts.get(0), res.get(0));
		assertEquals(pts.get(4), res.get(res.size() - 1));
		assertTrue(res.contains(pts.get(2)));
		assertFalse(res.contains(pts.get(1)));
		assertFalse(res.contains(pts.get(3)));
	}
}
