/*
 * Checks the first screen. The four social login buttons show, the OK button is hidden and
 * PepUpService is started. No crash dialog appears when no report is kept, and swiping the intro
 * pager moves both the page and its dots.
 */
package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.standin.StandinServer;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Started once for the class, before any activity is built.
	 */
	@BeforeClass
	public static void server() {
		StandinServer.start();
	}

	@Test
	public void launcherShowsLoginButtonsAndStartsService() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		for (int id : new int[] { R.id.fbLogButton, R.id.twLogButton, R.id.vkLogButton, R.id.gpLogButton }) {
			View button = activity.findViewById(id);
			assertNotNull(button);
			assertEquals(View.VISIBLE, button.getVisibility());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.OKLogButton).getVisibility());
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(PepUpService.class.getName(), service.getComponent().getClassName());
		// no crash report kept, so no dialog
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// two pages on, one back: the second page, and its dot
		View pager = activity.findViewById(R.id.realWiewSwitcher);
		// Each drag covers 200 px. Right to left goes one page forward, and left to right goes one
		// page back.
		swipe(pager, 300, 100);
		swipe(pager, 300, 100);
		swipe(pager, 100, 300);
		// On the second page the pager is scrolled by exactly one page width.
		assertEquals(pager.getWidth(), pager.getScrollX());
		assertEquals(R.drawable.gid_im_unchecked, dot(activity, R.id.imBottom1));
		assertEquals(R.drawable.gid_im_checked, dot(activity, R.id.imBottom2));
		assertEquals(R.drawable.gid_im_unchecked, dot(activity, R.id.imBottom3));
	}

	/**
	 * Sends a down and an up 100 ms apart at y = 100, with no moves between them.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/**
	 * Returns the drawable resource the dot's image was created from, which tells checked from
	 * unchecked.
	 */
	private static int dot(MainMenuActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
