/*
 * Robolectric tests of refused Twitter and VK sign-ins on MainMenuActivity, each a fresh launch
 * ended by AppRun.endRun. The Twitter case sends the activity a callback intent that carries
 * "denied" and no token. The VK case passes an error redirect straight to the login WebView's
 * client. Both expect the login button still shown and no next activity started.
 */
package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sign-ins that are refused or fail leave the user on the login screen with no network chosen. */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {

	@After
	public void endRun() {
		// Signs out and drops the service, so the next test starts as a new process would.
		AppRun.endRun();
	}

	@Test
	public void twitterCallbackWithoutTokenClearsNetwork() {
		ActivityController<MainMenuActivity> controller = AppRun.launchController();
		MainMenuActivity menu = controller.get();
		AppRun.click(menu, R.id.twLogButton);
		assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
		assertEquals("Twitter", PepUpService.getCurrentNetwork());
		// Pause and stop come first, as when the activity left for the browser, so the callback
		// reaches a stopped activity.
		controller.pause().stop();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callback:///?denied=abc"))
				.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		// The refused callback clears the network at once, before the activity resumes.
		assertEquals("", PepUpService.getCurrentNetwork());
		controller.restart().resume();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(menu.findViewById(R.id.twLogButton).isShown());
	}

	@Test
	public void vkErrorRedirectStaysOnLogin() {
		MainMenuActivity menu = AppRun.launch();
		AppRun.click(menu, R.id.vkLogButton);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The error redirect goes straight to the WebViewClient, which must close the dialog
		// without opening the tabs.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"https://api.vkontakte.ru/blank.html#error=access_denied&error_description=User+denied");
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
		assertTrue(menu.findViewById(R.id.vkLogButton).isShown());
	}
}
