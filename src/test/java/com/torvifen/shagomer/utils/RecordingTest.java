package com.torvifen.shagomer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;


import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.model.Game;
import com.torvifen.shagomer.standin.StandinServer;
import com.torvifen.shagomer.view.TabController;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * Set by open(); every helper that reads views or clicks buttons acts on this screen.
	 */
	private TabController tabs;

	@Test
	public void recordsAndPostsTrack() {
		// Once stop() posts the new track, it sits at this index of StandinServer.tracks().
		int before = start();
		for (int i = 0; i < 4; i++) {
			// Latitudes run from 55.750 to 55.753, which gives three gaps of 0.001 degrees, about
			// 111 m each; that makes the 0.333 distance waited for below.
			fix(55.750000 + i * 0.001);
			shake(i);
		}
		// Fixes are handled on the main looper, so the test waits until the distance has caught up
		// and the timer has left zero before stopping.
		AppRun.waitFor(() -> text(R.id.distanceText).equals("0.333") && !text(R.id.timerText).equals("00 : 00 : 00"));
		stop();
		assertEquals("0.333", text(R.id.distanceText));
		assertEquals("450", text(R.id.stepsText));
		assertTrue(Integer.parseInt(new Game().getActivityCoins()) > 1);
		StandinServer.Track t = StandinServer.tracks().get(before);
		assertTrue(sentLink().endsWith("track=" + t.id));
		assertEquals(450, t.steps);
		// Coordinates arrive as integer millionths of a degree. The first of the last four points
		// is 55.750000 → 55750000, and the last is 55.753 → 55753000.
		assertEquals(55750000, t.coords.get(t.coords.size() - 4)[0]);
		assertEquals(55753000, t.coords.get(t.coords.size() - 1)[0]);
	}

	@Test
	public void startWithGpsOffShowsDialog() {
		// GPS is disabled here, so pressing start must leave recording off and show the
		// unavailable-GPS dialog instead.
		open(false);
		AppRun.click(tabs, R.id.MainTabBut);
		AppRun.click(tabs, R.id.StartRecordingButton);
		assertFalse(PepUpService.IsRecordingStarted());
		assertEquals(tabs.getString(R.string.gps_unavaliable_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void photoIsCountedAndUploaded() throws Exception {
		int before = start();
		fix(55.75);
		photo();
		// The photo counter on the recording screen is already updated when the camera screen
		// returns.
		assertEquals("1", text(R.id.photoCount));
		stop();
		StandinServer.Photo photo = StandinServer.tracks().get(before).photos.get(0);
		// The photo carries the position of the single fix taken before it.
		assertEquals(55750000, photo.coords[0]);
		try (InputStream in = new URL("http://media.example/photo/" + photo.id + ".jpg").openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void trackStoppedOfflineIsSentFromStatistics() {
		int before = start();
		fix(55.75);
		fix(55.752);
		photo();
		photo();
		// The server is down during stop(), so the track is not posted and stays in the local
		// database, as the next two checks show.
		StandinServer.stop();
		stop();
		StandinServer.start();
		assertEquals(before, StandinServer.tracks().size());
		assertEquals(1, PepUpService.getDatabaseProvider().GetActivities(PepUpService.getCurrentNetworkId()).length);
		// A second recording with no fixes is started and stopped while the server is back. It is
		// posted first, so the offline track becomes the next one, at before + 1.
		AppRun.click(tabs, R.id.MainTabBut);
		AppRun.click(tabs, R.id.StartRecordingButton);
		stop();
		// Total steps are read before the stored track is sent, so the check below can confirm
		// that exactly its 300 are added.
		long steps = PepUpService.getUserInfo().getTotalSteps();
		AppRun.click(tabs, R.id.MainTabBut);
		// Going back leads to the screen that sends stored tracks; the test waits for its all-sent
		// message.
		AppRun.click(tabs, R.id.backButton);
		AppRun.waitFor(() -> text(R.id.noSendedTracks).equals(tabs.getString(R.string.all_track_sended)));
		assertEquals(1, PepUpService.getSendedActivitisNumber());
		StandinServer.Track t = StandinServer.tracks().get(before + 1);
		assertEquals(300, t.steps);
		assertEquals(55752000, t.coords.get(t.coords.size() - 1)[0]);
		assertEquals(2, t.photos.size());
		assertEquals(String.valueOf(steps + 300), text(R.id.yourSteps));
		// Once the stored activity has been sent, it is gone from the local database.
		assertEquals(0, PepUpService.getDatabaseProvider().GetActivities(PepUpService.getCurrentNetworkId()).length);
	}

	@Test
	public void gpsSwitchedOffEndsTrack() {
		int before = start();
		fix(55.75);
		// Disabling the provider mid-track must end the recording and post what was gathered, here
		// a single fix.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Both conditions together wait for the post to finish: the track reaches the server and
		// the finish text holds its link.
		AppRun.waitFor(() -> StandinServer.tracks().size() > before && sentLink() != null);
		assertFalse(PepUpService.IsRecordingStarted());
		List<int[]> coords = StandinServer.tracks().get(before).coords;
		assertEquals(55750000, coords.get(coords.size() - 1)[0]);
		assertEquals(tabs.getString(R.string.gpsDisabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void remindersAtOneAndTwoHoursThenTrackEnds() throws Exception {
		int before = start();
		// The one- and two-hour tasks are started directly, in the order startNotificationTimers schedules them.
		List<TimerTask> tasks = new ArrayList<>();
		// The scan stops at the first PepUpService$i name that cannot be loaded. It keeps only
		// classes whose enclosing method is startNotificationTimers.
		for (int i = 1; exists(PepUpService.class.getName() + "$" + i); i++) {
			Class<?> c = Class.forName(PepUpService.class.getName() + "$" + i);
			if (c.getEnclosingMethod() != null && c.getEnclosingMethod().getName().equals("startNotificationTimers")) {
				// Each task is built through a no-argument constructor, so it must capture no
				// outer instance or variables.
				Constructor<?> k = c.getDeclaredConstructor();
				k.setAccessible(true);
				tasks.add((TimerTask) k.newInstance());
			}
		}
		// There are three tasks: the first two post the one- and two-hour notifications and the
		// third ends the track, as the steps below check.
		assertEquals(3, tasks.size());
		tasks.get(0).run();
		assertEquals(tabs.getString(R.string.notification1), notification().tickerText);
		tasks.get(1).run();
		assertEquals(tabs.getString(R.string.notification2), notification().tickerText);
		tasks.get(2).run();
		// Running the third task stops recording, which posts the track just as pressing stop
		// does.
		AppRun.waitFor(() -> StandinServer.tracks().size() > before && sentLink() != null);
		assertFalse(PepUpService.IsRecordingStarted());
	}

	@Test
	public void screenOffTakesWakeLock() {
		start();
		// Screen-off is sent as a broadcast through the service's context, and the test waits for
		// a wake lock to appear rather than checking at once.
		PepUpService.getContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppRun.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		stop();
		// Stopping the track must release the same lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void locationWithNoMainViewIsRecorded() {
		int before = start();
		// With no main view set, the fix must still be recorded. The looper is idled so the
		// service handles the fix before the view is restored.
		PepUpService.setMainGameView(null);
		fix(55.751);
		shadowOf(Looper.getMainLooper()).idle();
		PepUpService.setMainGameView(tabs);
		stop();
		List<int[]> coords = StandinServer.tracks().get(before).coords;
		assertEquals(55751000, coords.get(coords.size() - 1)[0]);
	}

	@Test
	public void cameraResumedWithSurfaceAliveShowsPreview() throws Exception {
		start();
		AppRun.click(tabs, R.id.PhotoButton);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(tabs);
		final PictureTaker camera = AppRun.startNext(tabs, PictureTaker.class);
		// the host creates the preview surface, which stays while the screen goes off and on
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.PreviewSurfaceView);
		// The shadow surface view fires no callbacks itself, so surfaceCreated is called here by
		// hand, as the host would.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(camera);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(camera);
		// mCamera is private, so it is read by reflection to check that the preview is running
		// again after pause and resume.
		Field field = PictureTaker.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		assertTrue(shadowOf((Camera) field.get(camera)).isPreviewing());
		AppRun.click(camera, R.id.TakePictureButton);
		// The camera screen finishes once it has saved the picture, and the tab screen is then
		// resumed by hand to match.
		AppRun.waitFor(() -> camera.isFinishing());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(tabs);
		stop();
	}

	/** Takes a picture from the recording screen: the camera screen saves it and the recording screen comes back. */
	private void photo() {
		AppRun.click(tabs, R.id.PhotoButton);
		// The tab screen is paused by hand, as the system would do when the camera screen comes
		// up.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(tabs);
		final PictureTaker camera = AppRun.startNext(tabs, PictureTaker.class);
		AppRun.click(camera, R.id.TakePictureButton);
		AppRun.waitFor(() -> camera.isFinishing());
		// The camera screen must hand control back by starting the tab screen.
		assertEquals(TabController.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(tabs);
	}

	/**
	 * Returns true when a class of this name can be loaded; used to find where the numbered
	 * anonymous classes end.
	 */
	private static boolean exists(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the first notification the shadow manager has recorded.
	 */
	private Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** Signs in, opens the recording screen and starts a track; returns the server's track count before. */
	private int start() {
		open(true);
		AppRun.click(tabs, R.id.MainTabBut);
		AppRun.click(tabs, R.id.StartRecordingButton);
		assertTrue(PepUpService.IsRecordingStarted());
		return StandinServer.tracks().size();
	}

	private void stop() {
		// The start button toggles, so the same click ends the track. FinishProgressBar turns GONE
		// once finishing is done.
		AppRun.click(tabs, R.id.StartRecordingButton);
		AppRun.waitFor(() -> tabs.findViewById(R.id.FinishProgressBar).getVisibility() == View.GONE);
	}

	/**
	 * The accelerometer is added only when the shadow manager has none, so repeated calls do not
	 * add a second one. GPS state is set before first-run setup is skipped.
	 */
	private void open(boolean gps) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		tabs = AppRun.openTabs();
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		AppRun.skipFirstRun(tabs);
	}

	private String sentLink() {
		CharSequence sent = ((TextView) tabs.findViewById(R.id.FinishProgressText)).getText();
		// Returns the first link in the finish text, or null when the text has no spans or no
		// URLSpan.
		URLSpan[] links = sent instanceof Spanned ? ((Spanned) sent).getSpans(0, sent.length(), URLSpan.class) : new URLSpan[0];
		return links.length > 0 ? links[0].getURL() : null;
	}

	/** The location device the service listens to. */
	private static LocationManager locations() {
		return (LocationManager) PepUpService.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void fix(double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(37.62);
		// The clock moves 2 seconds before the fix is stamped, so fixes are spaced in time and the
		// timer advances. The fix's times are read after the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations()).simulateLocation(l);
	}

	private static void shake(int i) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// x alternates between 0 and 100, z rises by 50 per event and timestamps count up from 1,
		// so each event differs from the one before.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { i % 2 * 100f, 9.8f, i * 50f }).setTimestamp(i + 1).build());
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}
}
