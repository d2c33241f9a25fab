/*
 * Robolectric tests of signing in with Facebook, Twitter, VK and Google+ from MainMenuActivity,
 * and of exiting from the profile. Facebook and VK go through AppRun helpers, Twitter through a
 * browser intent whose callback is handed back with newIntent, and Google+ through the
 * GooglePlusAgent activity. Each sign-in test then checks the network, user name and user info
 * that PepUpService holds. The exit test needs recording stopped before exit is allowed.
 */
package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.utils.PepUpService;
import com.torvifen.shagomer.utils.googleplus.GooglePlusAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** Each test is a run of its own: it ends signed out and without the service, as a process does. */
	@After
	public void endRun() {
		AppRun.endRun();
	}

	@Test
	public void facebookSignInOpensTabs() {
		assertNotNull(AppRun.signInFacebook());
		assertEquals("Facebook", PepUpService.getCurrentNetwork());
		assertEquals("Stand-in Facebook", PepUpService.getUserName());
		assertNotNull(PepUpService.getUserInfo());
		// what the next start reads
		assertEquals("Facebook", PepUpService.getAuthorisation());
	}

	@Test
	public void twitterSignInOpensTabs() throws Exception {
		ActivityController<MainMenuActivity> controller = AppRun.launchController();
		MainMenuActivity menu = controller.get();
		AppRun.click(menu, R.id.twLogButton);
		// The Twitter button leaves for the browser with an ACTION_VIEW intent, whose URL is
		// needed to build the callback.
		Intent browser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The activity is stopped first, as while the browser is in front, so the callback comes
		// as a new intent.
		controller.pause().stop();
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.redirect(browser.getDataString())));
		// The manifest has to route the callback URI back to MainMenuActivity, or the return from
		// the browser would not reach it.
		assertEquals(MainMenuActivity.class.getName(), menu.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		controller.newIntent(callback.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		// The callback leads the menu to start the tabs.
		AppRun.startNext(menu, TabController.class);
		assertEquals("Twitter", PepUpService.getCurrentNetwork());
		assertEquals("Stand-in Twitter", PepUpService.getUserName());
		assertNotNull(PepUpService.getUserInfo());
	}

	@Test
	public void vkSignInOpensTabs() throws Exception {
		AppRun.signInVk();
		assertEquals("Vkontakte", PepUpService.getCurrentNetwork());
		assertEquals("Stand-in VK", PepUpService.getUserName());
		assertNotNull(PepUpService.getUserInfo());
	}

	@Test
	public void googlePlusSignInOpensTabs() {
		signInGooglePlus();
		assertEquals("Google", PepUpService.getCurrentNetwork());
		assertEquals("standin.user@gmail.com", PepUpService.getUserName());
		assertNotNull(PepUpService.getUserInfo());
	}

	@Test
	public void exitIsRefusedWhileRecordingThenSignsOut() {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TabController tabs = AppRun.signInFacebook();
		// The first-run screen hides the tab bar, so it is skipped before the tab buttons are
		// clicked.
		AppRun.skipFirstRun(tabs);
		AppRun.click(tabs, R.id.MainTabBut);
		AppRun.click(tabs, R.id.StartRecordingButton);
		assertTrue(PepUpService.IsRecordingStarted());
		AppRun.click(tabs, R.id.AccelTabBut);
		AppRun.click(tabs, R.id.exitButton);
		// While a track records, exit is refused with an alert.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.errExitPepupActivityTrackIsRecording), shadowOf(refused).getMessage());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.click(tabs, R.id.MainTabBut);
		// The same button now stops recording; the stop is awaited because it does not finish at
		// once.
		AppRun.click(tabs, R.id.StartRecordingButton);
		AppRun.waitFor(() -> !PepUpService.IsRecordingStarted());
		AppRun.click(tabs, R.id.AccelTabBut);
		AppRun.click(tabs, R.id.exitButton);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.exit_acc), shadowOf(asked).getMessage());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the exit that the confirming click set off.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PepUpService.class.getName(), shadowOf(tabs).getNextStoppedService().getComponent().getClassName());
		((Service) PepUpService.getContext()).onDestroy();
		assertTrue(tabs.isFinishing());
		assertEquals("", PepUpService.getAuthorisation());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		// Signing in again after exit must work in the same run.
		signInGooglePlus();
		assertEquals("Google", PepUpService.getCurrentNetwork());
	}

	private static void signInGooglePlus() {
		// The Google+ button starts GooglePlusAgent, after which the tabs open.
		MainMenuActivity menu = AppRun.launch();
		AppRun.click(menu, R.id.gpLogButton);
		AppRun.startNext(menu, GooglePlusAgent.class);
		AppRun.tabsAfter(menu);
	}
}
