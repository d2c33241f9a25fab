package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.gallery.ImageGallery;
import com.torvifen.shagomer.imageholder.AsyncDownloader;
import com.torvifen.shagomer.mapviewcluster.CMapView;
import com.torvifen.shagomer.standin.StandinServer;
import com.torvifen.shagomer.utils.PepUpService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The user's position in millionths of a degree; every seeded track is placed relative to it.
	 */
	private static final int LAT = 55751244, LON = 37618423;
	/**
	 * The track date in seconds; it is multiplied by 1000 wherever a Date is built from it.
	 */
	private static final long DATE = 1400000000L;
	/**
	 * Id of the long track with photos. It is null until seedOthers runs, and after that seeding
	 * is skipped.
	 */
	private static String target;
	/**
	 * First and last points of that track, used to tap its pins and to find its start and end
	 * markers.
	 */
	private static int[] targetStart, targetEnd;

	@Test
	public void mapShowsPinsClustersAndOwnColour() {
		TabController tabs = openMap();
		CMapView map = find(tabs.getWindow().getDecorView(), CMapView.class);
		Rec rec = draw(map);
		// Each single pin counts one track and each cluster label counts its tracks, so the sum
		// must equal every track the server holds. There is one 46x65 pin, for the single own
		// track.
		int sum = rec.pins(46, 65) + rec.pins(40, 55);
		for (String t : rec.texts)
			sum += Integer.parseInt(t);
		assertEquals(1, rec.pins(46, 65));
		// The three close tracks in the last grid cell are drawn as one cluster labelled 3.
		assertTrue(rec.texts.contains("3"));
		assertEquals(StandinServer.tracks().size(), sum);
	}

	@Test
	public void pinOpensPopupWithOwnerAndProfileLink() {
		TabController tabs = openMap();
		final MapDialog popup = tapTarget(tabs);
		assertEquals("2.35 km", text(popup, R.id.trackLength));
		// DATE is in seconds, so it is scaled to milliseconds for the expected date.
		assertEquals("Date: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(DATE * 1000)), text(popup, R.id.trackDate));
		assertNotNull(((ImageView) popup.findViewById(R.id.userPhoto)).getDrawable());
		// Tapping the owner's name asks first. The positive answer opens the profile with id 200,
		// the social id the owner was registered with in seedOthers.
		popup.findViewById(R.id.userName).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.facebook.com/profile.php?id=200", view.getDataString());
	}

	@Test
	public void detailsShowLineWithPinsPhotosAndPanelAndBackReturns() {
		TabController tabs = openDetailed();
		final CMapView map = find(tabs.getWindow().getDecorView(), CMapView.class);
		// the single photo's pin shows its preview once loaded
		AppRun.waitFor(new AppRun.Condition() {
			public boolean holds() {
				return draw(map).pins(96, 72) == 1;
			}
		});
		Rec rec = draw(map);
		Point a = map.getProjection().toPixels(new GeoPoint(targetStart[0], targetStart[1]), null);
		Point b = map.getProjection().toPixels(new GeoPoint(targetEnd[0], targetEnd[1]), null);
		// Start and end markers are 24x32 bitmaps with their bottom centre on the point. A point
		// at (300, 400) is drawn from (288.0, 368.0).
		assertTrue(rec.bitmaps.contains("24x32@" + (float) (a.x - 12) + "," + (float) (a.y - 32)));
		assertTrue(rec.bitmaps.contains("24x32@" + (float) (b.x - 12) + "," + (float) (b.y - 32)));
		// The 600 points give 599 segments, which is the base of this bound.
		assertTrue(rec.lines > 0 && rec.lines < 2 * 599);
		// Photos 1 and 2 lie 10 millionths of a degree apart and are clustered under the label 2.
		assertTrue(rec.texts.contains("2"));
		assertEquals("Ivan Other", ((TextView) tabs.findViewById(R.id.userName)).getText().toString());
		assertEquals("2.35 km", ((TextView) tabs.findViewById(R.id.trackLength)).getText().toString());
		// Back leaves the detailed view: the share button is hidden and the own pin is drawn
		// again.
		AppRun.click(tabs, R.id.backButton);
		assertFalse(tabs.findViewById(R.id.shareButton).isShown());
		rec = draw(map);
		assertEquals(1, rec.pins(46, 65));
	}

	@Test
	public void photoPinOpensGalleryWithCounterAndBackClosesIt() {
		TabController tabs = openDetailed();
		CMapView map = find(tabs.getWindow().getDecorView(), CMapView.class);
		// 400 north of the start is photo 1, which is clustered with photo 2, so the gallery opens
		// on 1 of 2.
		tap(map, new GeoPoint(targetStart[0] + 400, targetStart[1]));
		final ImageGallery gallery = find(map, ImageGallery.class);
		assertNotNull(gallery);
		assertEquals("1/2", ((TextView) gallery.findViewById(R.id.textViewPhotoNumber)).getText().toString());
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		AppRun.waitFor(new AppRun.Condition() {
			public boolean holds() {
				int full = 0;
				for (int i = 0; i < pager.getChildCount(); i++) {
					ImageView page = (ImageView) pager.getChildAt(i);
					// A 640-wide drawable means that page holds the full photo, not its preview.
					full += page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() == 640 ? 1 : 0;
				}
				return full == 2;
			}
		});
		gallery.findViewById(R.id.backButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Back removes the gallery from the view tree and shows the tab bar again.
		assertTrue(gallery.getParent() == null);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.TabsLinearLayout).getVisibility());
	}

	@Test
	public void galleryReopenedOnAnotherPinShowsOnlyItsPhoto() throws InterruptedException {
		TabController tabs = openDetailed();
		CMapView map = find(tabs.getWindow().getDecorView(), CMapView.class);
		draw(map);
		// the two-photo gallery is closed before its loaded photos are shown, then the single photo's is opened
		tap(map, new GeoPoint(targetStart[0] + 400, targetStart[1]));
		// Polls up to 1000 times, 20 ms apart, until no thread is running gallery code, then
		// closes the gallery.
		for (int i = 0; i < 1000 && !threadsIn(ImageGallery.class).isEmpty(); i++)
			Thread.sleep(20);
		find(map, ImageGallery.class).findViewById(R.id.backButton).performClick();
		// This spot is photo 3, which stands alone, so the reopened gallery must hold only that
		// photo and no page from the first gallery.
		tap(map, new GeoPoint(targetStart[0] + 1200, targetStart[1] + 1000));
		ImageGallery gallery = find(map, ImageGallery.class);
		assertEquals("1/1", ((TextView) gallery.findViewById(R.id.textViewPhotoNumber)).getText().toString());
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		AppRun.waitFor(() -> ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap() != null);
		assertEquals(1, pager.getChildCount());
		// photo n has green 40 * n at (40, 0)
		Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
		// 8 allows for JPEG loss in the green value 120 of photo 3.
		assertEquals(120, Color.green(shown.getPixel(40, 0)), 8);
	}

	@Test
	public void previewDownloaderSkipsFailedUrlsAndEndsWithTheMap() {
		// Threads already running downloader code are removed below, so only the threads started
		// by this test are checked.
		Set<Thread> before = threadsIn(AsyncDownloader.class);
		TabController tabs = openMap();
		final List<String> loaded = new CopyOnWriteArrayList<String>();
		AsyncDownloader downloader = new AsyncDownloader(tabs, (url, image) -> loaded.add(url));
		downloader.add("http://media.example/photo/0.jpg"); // not found
		downloader.add("http://media.example/avatar/1.png");
		AppRun.waitFor(() -> loaded.contains("http://media.example/avatar/1.png"));
		// The failed URL produces no callback, and the download queued after it still runs.
		assertEquals(1, loaded.size());
		// the map's downloader and this one end when the screen is destroyed and stopped
		final Set<Thread> mine = threadsIn(AsyncDownloader.class);
		mine.removeAll(before);
		// There are two new downloader threads: the map's and the one built here.
		assertEquals(2, mine.size());
		downloader.stop();
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(tabs);
		// stop() ends this downloader and destroying the screen ends the map's; both threads must
		// die.
		AppRun.waitFor(() -> mine.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void shareInDetailsPostsToFacebookWall() {
		TabController tabs = openDetailed();
		int before = StandinServer.posts("Facebook").size();
		assertEquals("Posted.", share(tabs));
		List<String> posts = StandinServer.posts("Facebook");
		assertEquals(before + 1, posts.size());
		// The wall post's text ends with the link to the shared track.
		assertTrue(posts.get(before), posts.get(before).endsWith("?track=" + target));
	}

	@Test
	public void vkShareAnsweredWithCaptchaIsReportedAsFailure() throws Exception {
		// signed in with VK instead of the Facebook account the other cases share
		PepUpService.removeAuthorisations();
		AppRun.signInVk();
		TabController tabs = openDetailed();
		assertEquals(tabs.getString(R.string.goodPost), share(tabs));
		// VK asks for a captcha (error 14) for a second post so soon
		assertEquals(tabs.getString(R.string.badPost), share(tabs));
		assertEquals(1, StandinServer.posts("Vkontakte").size());
		// Signed out again so later tests do not start signed in with VK.
		PepUpService.removeAuthorisations();
	}

	// ---- helpers ----

	/** The threads now running code of the given class. */
	private static Set<Thread> threadsIn(Class<?> type) {
		// A thread counts when any of its frames has a class name starting with the type's name,
		// which also takes in its nested and anonymous classes.
		Set<Thread> found = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith(type.getName()))
					found.add(t.getKey());
		return found;
	}

	/** Clicks share and returns the message of the result dialog. */
	private static String share(TabController tabs) {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.click(tabs, R.id.shareButton);
		// Waits for a dialog newer than the one before the click that is also not a
		// ProgressDialog.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static TabController openDetailed() {
		final TabController tabs = openMap();
		MapDialog popup = tapTarget(tabs);
		// The popup's share button leads to the detailed view, which is ready once the owner's
		// name shows.
		popup.findViewById(R.id.shareButton).performClick();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean holds() {
				TextView name = (TextView) tabs.findViewById(R.id.userName);
				return name != null && name.isShown() && name.getText().length() > 0;
			}
		});
		return tabs;
	}

	private static TabController openMap() {
		// Other users' tracks are seeded before the screen opens. The own track needs the user id,
		// so it is posted once the tab screen exists.
		seedOthers();
		final TabController tabs = AppRun.openTabs();
		seedOwn(PepUpService.getShagomerUserId());
		// first run: the user skips the personal settings form
		AppRun.waitShown(tabs, R.id.skipButton);
		AppRun.click(tabs, R.id.skipButton);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT / 1e6);
		here.setLongitude(LON / 1e6);
		// A last known GPS fix at the user's position is set before the map tab opens.
		shadowOf((LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AppRun.click(tabs, R.id.MapTabBut);
		final CMapView map = find(tabs.getWindow().getDecorView(), CMapView.class);
		// The map is ready once a frame draws any bitmap.
		AppRun.waitFor(new AppRun.Condition() {
			public boolean holds() {
				return !draw(map).bitmaps.isEmpty();
			}
		});
		return tabs;
	}

	private static MapDialog tapTarget(TabController tabs) {
		CMapView map = find(tabs.getWindow().getDecorView(), CMapView.class);
		// The map is drawn first so it is laid out and its projection gives real pixels for the
		// tap.
		draw(map);
		tap(map, new GeoPoint(targetStart[0], targetStart[1]));
		// The tap opens the track popup as the latest dialog, and its owner name fills in after
		// loading.
		final MapDialog popup = (MapDialog) ShadowDialog.getLatestDialog();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean holds() {
				return text(popup, R.id.userName).equals("Ivan Other");
			}
		});
		return popup;
	}

	private static void tap(CMapView map, GeoPoint at) {
		Point p = map.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		// The touch lands 10 px above the point, inside pins that are drawn upward from it.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
		// Idling the main looper runs the handlers the tap posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Searches depth-first and returns the first match in child order, or null when there is
		// none.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Draws the map twice (it re-clusters after each frame) and records what the second frame drew. */
	private static Rec draw(CMapView map) {
		// Lays the map out once at 480x800 if it has no size yet, matching the size of Rec's
		// bitmap.
		if (map.getWidth() == 0) {
			map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			map.layout(0, 0, 480, 800);
		}
		// The first frame is thrown away, since clusters are rebuilt after it.
		map.draw(new Rec());
		Rec rec = new Rec();
		map.draw(rec);
		return rec;
	}

	/**
	 * A Canvas that records instead of painting. It keeps each bitmap as WxH@left,top, keeps each
	 * text and counts lines.
	 */
	private static class Rec extends Canvas {
		final Set<String> bitmaps = new HashSet<String>(), texts = new HashSet<String>();
		int lines;

		Rec() {
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
			bitmaps.add(b.getWidth() + "x" + b.getHeight() + "@" + left + "," + top);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
			lines++;
		}

		/**
		 * Counts the recorded bitmaps of one size. Because the set keeps one entry, equal sizes at
		 * equal positions count once.
		 */
		int pins(int w, int h) {
			int n = 0;
			for (String b : bitmaps)
				n += b.startsWith(w + "x" + h + "@") ? 1 : 0;
			return n;
		}
	}

	// ---- seeding through the backend's protocol ----

	private static synchronized void seedOthers() {
		// Seeding happens once per run, and synchronized keeps two callers from both posting.
		if (target != null)
			return;
		StandinServer.start();
		// Registers the owner through getUserInfo with social id 200 and name Ivan Other, and
		// reads back the server's user id.
		int other = Integer.parseInt(find(post("http://gm.example/api/gm/call/", "request=" + URLEncoder.encode(
				"{\"request\":{\"command\":\"getUserInfo\",\"parameters\":{\"socialUserId\":\"200\",\"socialUserName\":\"Ivan Other\",\"socialNetworkName\":\"Facebook\"}}}"),
				"application/x-www-form-urlencoded"), "\"userId\":(\\d+)"));
		// 13 single tracks on a 4x4 grid around the user, three close together at one more cell
		for (int i = 1; i < 15; i++) {
			// Row i / 4 steps 240 north and column i % 4 steps 320 east from LAT - 360, LON - 480.
			// For example, i = 1 is row 0, column 1, at LAT - 360, LON - 160.
			int lat = LAT - 360 + 240 * (i / 4), lon = LON - 480 + 320 * (i % 4);
			if (i == 1) {
				StringBuilder line = new StringBuilder();
				for (int k = 0; k < 600; k++)
					line.append(point(lat + (k < 300 ? k : 300) * 4, lon + (k < 300 ? 0 : k - 300) * 4));
				target = postTrack(other, line.toString());
				targetStart = new int[] { lat, lon };
				targetEnd = new int[] { lat + 1200, lon + 1196 };
				// Photos 1 and 2 lie 10 apart near the start, and photo 3 stands alone near the
				// end.
				photo(target, 1, lat + 400, lon);
				photo(target, 2, lat + 410, lon);
				photo(target, 3, lat + 1200, lon + 1000);
			} else if (i == 14) {
				// Puts three tracks 10 apart in the last cell, which the map clusters together.
				for (int k = 0; k < 3; k++)
					postTrack(other, point(lat + 10 * k, lon) + point(lat + 100, lon));
			} else {
				postTrack(other, point(lat, lon) + point(lat + 100, lon + 100));
			}
		}
	}

	private static synchronized void seedOwn(int me) {
		// 17 is the 16 tracks of seedOthers plus this one; when they are all there, the own track
		// is not posted again.
		if (StandinServer.tracks().size() == 17)
			return;
		// This is the grid cell i = 0, which seedOthers leaves empty.
		postTrack(me, point(LAT - 360, LON - 480) + point(LAT - 300, LON - 400));
	}

	private static String point(int lat, int lon) {
		return "(" + lat + ";" + lon + ")";
	}

	private static String postTrack(int user, String coords) {
		// The pattern allows a backslash before the closing quote, so the id is found whether or
		// not the reply escapes the key.
		return find(rpc("PostTrackShagomer", user + ",\"2345\",\"3168\"," + DATE + ",\"200\",\"\",\"3944000\",\"10\",\"" + coords
				+ "\",\"\",\"Ivan Other\",\"Facebook\",\"key\""), "trackId\\\\?\":(\\d+)");
	}

	private static void photo(String track, int number, int lat, int lon) {
		try {
			// Pixel (x, y) is (x * number) << 8 | y, so green grows with x times the photo number
			// and blue is y.
			BufferedImage im = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 480; y++)
				for (int x = 0; x < 640; x++)
					im.setRGB(x, y, (x * number) << 8 | y);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "jpg", out);
			String image = Base64.getEncoder().encodeToString(out.toByteArray());
			rpc("AddTrackPhotoShagomer", "\"" + point(lat, lon) + "\",\"" + image + "\",\"90\"," + track + "," + DATE + "," + number + ",\"key\"");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String rpc(String method, String params) {
		// Builds a JSON-RPC request with id 1, using the given text as the params array.
		return post("http://rpc.example/ws/Services/JSONService.ashx", "{\"id\":1,\"method\":\"" + method + "\",\"params\":[" + params + "]}",
				"application/json");
	}

	/**
	 * Posts the body with the given content type and returns the reply decoded as UTF-8. Any
	 * failure is rethrown unchecked so the calling test fails.
	 */
	private static String post(String url, String body, String type) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String find(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		// Fails with the whole reply as the message when there is no match; otherwise returns the
		// first group.
		assertTrue(s, m.find());
		return m.group(1);
	}
}
