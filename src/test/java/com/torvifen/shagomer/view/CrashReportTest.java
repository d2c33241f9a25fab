/*
 * Exercises the crash handler that MainMenuActivity installs. An uncaught exception on another
 * thread after one launch leaves a report, and the next launch offers it in a dialog. The
 * throwable is also passed on to the handler that was installed before.
 */
package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.torvifen.shagomer.standin.StandinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** In a class of its own: the crash handler that MainMenuActivity installs is the process's. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashReportOfEarlierRunIsOfferedAtNextStart() throws Exception {
		StandinServer.start();
		// The first launch installs the handler before the crash happens.
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		crash();
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer starts a chooser, and the intent it wraps is the mail carrying the
		// report text.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("earlier crash"));
		// The kept report is removed after it is offered, whichever answer is given.
		assertEquals(0, activity.getFilesDir().list().length);

		crash();
		activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, activity.getFilesDir().list().length);
	}

	@Test
	public void crashIsPassedOnToPreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passed = new Throwable[1];
		// Installed before the activity starts, so the activity's handler finds it as the previous
		// one and must pass the crash on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
		try {
			StandinServer.start();
			Robolectric.buildActivity(MainMenuActivity.class).setup();
			crash();
			assertEquals("earlier crash", passed[0].getMessage());
		} finally {
			// Restored so later tests in this process do not see the recording handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	private static void crash() throws InterruptedException {
		Thread thread = new Thread() {
			public void run() {
				throw new IllegalStateException("earlier crash");
			}
		};
		thread.start();
		// join waits until the thread has died, and by then its uncaught exception has been
		// handled.
		thread.join();
	}

	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// The button's handler runs through the main looper, so the looper is idled before
		// checking that the dialog closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
