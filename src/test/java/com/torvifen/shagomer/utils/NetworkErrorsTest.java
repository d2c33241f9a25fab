package com.torvifen.shagomer.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvifen.shagomer.model.ActivityTrack;
import com.torvifen.shagomer.standin.StandinServer;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the callers get from JSONAgent when the server fails or refuses. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorsTest {

	@Test
	public void unreachableServerGivesNullInfoAndKeepsPhoto() throws Exception {
		// With the server stopped, every request fails, and these callers return null instead of
		// throwing.
		StandinServer.stop();
		assertNull(JSONAgent.GetUserInfo("1", "Name", "Facebook"));
		assertNull(JSONAgent.GetTrackInfo("1"));
		// a JSON-RPC error reply takes the same way in PostPhoto: callString throws
		File photo = photo("offline", new byte[] { 1 });
		assertFalse(JSONAgent.PostPhotos(photo.getParent(), 1, "offline", track("offline")));
		// A photo whose post failed stays on disk so it can be sent later.
		assertTrue(photo.exists());
	}

	@Test
	public void photoRefusedByServerIsKeptForRetry() throws Exception {
		// Started explicitly because the other test stops the server, and JUnit fixes no order
		// between the two.
		StandinServer.start();
		// a track id the server doesn't know: it answers something other than "ok"
		File photo = photo("refused", new byte[] { 1 });
		assertFalse(JSONAgent.PostPhotos(photo.getParent(), 999999, "refused", track("refused")));
		assertTrue(photo.exists());
	}

	private static ActivityTrack track(String id) {
		ActivityTrack track = new ActivityTrack();
		track.setInternalID(id);
		track.setCreationTime(new Time(System.currentTimeMillis()));
		// One photo entry, so the track has something to post.
		track.addPhotoNumber("(55750000;37620000)", System.currentTimeMillis());
		return track;
	}

	private static File photo(String id, byte[] data) throws Exception {
		// The name is built from the same id that is given to the track and to PostPhotos.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.PHOTO_NAME + "_" + id + "_1.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}
}
