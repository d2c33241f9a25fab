/*
 * Checks that the two map clusterers merge nearby points into weighted clusters and carry the data
 * of the merged points. The start-point test builds points from JSON for user 77 and expects one
 * two-point cluster that keeps the first point's track id and own-point flag, plus one single
 * point. The photo test builds points from detailed track JSON and expects the merged cluster to
 * list both photo ids in input order.
 */
package com.torvifen.shagomer.mapviewgvmcluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvifen.shagomer.mapviewcluster.ClusteredGeoPoint;
import com.torvifen.shagomer.model.DetailedTrackConstructor;
import com.torvifen.shagomer.model.DetailedTrackInfo;
import com.torvifen.shagomer.model.DetailedTrackPoint;
import com.torvifen.shagomer.model.TrackPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.me.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GVMClustererTest {

	@Test
	public void startPointsFoldWithCountOwnFlagAndTrack() throws Exception {
		// Two near start points (mine first) and a far one, two clusters allowed.
		List<TrackPoint> pts = new ArrayList<TrackPoint>();
		// Coordinates here are in degrees; the first two differ by 0.0001 in each axis, while the
		// third is several degrees away.
		for (String s : new String[] { "'(55.0001;37.0001)',trackId:'9',userId:'77'", "'(55.0002;37.0002)',trackId:'8',userId:'5'",
				"'(50;30)',trackId:'7',userId:'5'" })
			pts.add(TrackPoint.DeserializeJSON(new JSONObject("{gpsCoords:" + s + "}"), 77));
		// With two clusters allowed and three points, the two near ones must share a cluster.
		List<ClusteredGeoPoint> res = GVMClusterer.getClusteredPoints(pts, 2, 100, false);
		assertEquals(2, res.size());
		// The clusters come back as TrackPoint objects, carrying track data as well as weight.
		TrackPoint near = (TrackPoint) res.get(0), far = (TrackPoint) res.get(1);
		assertEquals(2, near.getWeight());
		assertTrue(near.getIsMine());
		// The merged cluster keeps the track id of the first point, the one listed first and
		// marked as mine.
		assertEquals("9", near.getFPTID().getTrackId());
		assertEquals(1, far.getWeight());
		assertFalse(far.getIsMine());
		assertEquals("7", far.getFPTID().getTrackId());
	}

	@Test
	public void nearPhotosFoldAndCarryTheirIds() throws Exception {
		DetailedTrackInfo info = new DetailedTrackInfo();
		// Photo coordinates are already in microdegrees: 101 and 102 differ by 6 and 7, while 103
		// is 8756 and 11577 away.
		info.DeserializeJSON(new JSONObject("{response:{gpsCoords:'(1;1)',smallPhotos:["
				+ "{photoId:'101',gpsCoords:'(55751244;37618423)',photoPreviewURL:'u1'},"
				+ "{photoId:'102',gpsCoords:'(55751250;37618430)',photoPreviewURL:'u2'},"
				+ "{photoId:'103',gpsCoords:'(55760000;37630000)',photoPreviewURL:'u3'}]}}"));
		ArrayList<DetailedTrackPoint> pts = DetailedTrackConstructor.constructDetailedTrackPoint(info.getDetailedSmallPhotos());
		// Five clusters are allowed, but only two come back, because the two nearby photos merge.
		List<ClusteredGeoPoint> res = GVMDetailedClusterer.getClusteredPoints(pts, 5, 100, true);
		assertEquals(2, res.size());
		assertEquals(2, res.get(0).getWeight());
		// getSimple lists the photo ids of the merged points in input order.
		assertEquals(Arrays.asList("101", "102"), ((DetailedTrackPoint) res.get(0)).getSimple());
		assertEquals(Arrays.asList("103"), ((DetailedTrackPoint) res.get(1)).getSimple());
		// A single-photo cluster keeps its own preview URL.
		assertEquals("u3", ((DetailedTrackPoint) res.get(1)).getPhotoPreviewURL());
	}
}
