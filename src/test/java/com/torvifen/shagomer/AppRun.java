package com.torvifen.shagomer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvifen.shagomer.standin.StandinServer;
import com.torvifen.shagomer.utils.PepUpService;
import com.torvifen.shagomer.view.MainMenuActivity;
import com.torvifen.shagomer.view.TabController;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: does the host's part of a run (server, service start, waiting for the app's threads). */
public class AppRun {

	/**
	 * A single-method interface, so waitFor can take a lambda.
	 */
	public interface Condition {
		boolean holds();
	}

	/** Idles the main looper until the condition holds, letting the app's threads and AsyncTasks run. */
	public static void waitFor(Condition condition) {
		// A 20-second wall-clock budget. When it runs out, the assert fails the test instead of
		// letting it loop forever.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is idled before each check, so results that background threads post to
			// the main thread land before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The short sleep gives the app's own threads time to post work before the next
				// idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the stand-in server and the launcher activity, and creates the service it starts, as Android does. */
	public static MainMenuActivity launch() {
		return launchController().get();
	}

	/**
	 * Returns the controller rather than the activity, so a test can drive later lifecycle steps
	 * itself.
	 */
	public static ActivityController<MainMenuActivity> launchController() {
		StandinServer.start();
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class);
		controller.create().start();
		// The service is created only when none is alive, so a second launch in the same process
		// reuses the existing service. Create and start run first, and resume and visible run only
		// once the service exists.
		if (!PepUpService.isAlive()) Robolectric.buildService(PepUpService.class).create();
		return controller.resume().visible();
	}

	/** Ends a run as a process does: signed out and without the service. */
	public static void endRun() {
		// Sign-in is cleared before the service goes, so the next run in this JVM starts signed
		// out.
		PepUpService.removeAuthorisations();
		if (PepUpService.isAlive())
			((Service) PepUpService.getContext()).onDestroy();
	}

	/** Clicks a view of the activity and lets the main looper run. */
	public static void click(Activity activity, int id) {
		// Checked first, so a missing or hidden view fails with its id instead of a
		// NullPointerException.
		assertTrue("no view " + id, shown(activity, id));
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the app asked for last, as Android would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails both when nothing was started and when a different activity was started.
		assertTrue("no activity started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Signs in with Facebook from the login screen and opens the tabs. */
	public static TabController signInFacebook() {
		MainMenuActivity menu = launch();
		click(menu, R.id.fbLogButton);
		return tabsAfter(menu);
	}

	/** Signs in with VK from the login screen, doing the WebView's part, and opens the tabs. */
	public static TabController signInVk() throws Exception {
		MainMenuActivity menu = launch();
		click(menu, R.id.vkLogButton);
		// The WebView is taken as the first child of the latest dialog's content view.
		WebView webView = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Hands the redirect target to the app's client as if the WebView had navigated there.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect(shadowOf(webView).getLastLoadedUrl()));
		return tabsAfter(menu);
	}

	/** Does the browser's part: asks the sign-in page and returns where it redirects. */
	public static String redirect(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header of the first reply is what comes
		// back. It is null when that reply has none.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	/** Opens the tabs: signs in with Facebook, or, when this process has signed in already, starts the app again. */
	public static TabController openTabs() {
		// Depends on sign-in state held in static fields, which outlive a single activity.
		return PepUpService.IsUserAuthorized() ? tabsAfter(launch()) : signInFacebook();
	}

	/** Waits until the login screen hands on to the tabs, and starts them. */
	public static TabController tabsAfter(final MainMenuActivity menu) {
		// The login screen finishing is the sign that it has started the tabs.
		waitFor(() -> menu.isFinishing());
		return startNext(menu, TabController.class);
	}

	/** Lets the tabs open and skips the first-run settings screen where it appears. */
	public static void skipFirstRun(TabController tabs) {
		// Waits for either screen, since the first-run settings screen appears only on some runs.
		waitFor(() -> shown(tabs, R.id.skipButton) || shown(tabs, R.id.MainTabBut));
		if (shown(tabs, R.id.skipButton))
			click(tabs, R.id.skipButton);
	}

	public static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown also requires every ancestor to be visible, not just the view itself.
		return view != null && view.isShown();
	}

	public static void waitShown(Activity activity, int id) {
		waitFor(() -> shown(activity, id));
	}

}
