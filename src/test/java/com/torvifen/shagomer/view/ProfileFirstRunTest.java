/*
 * Checks, under Robolectric, the personal-settings screen that a first Facebook sign-in shows in
 * place of the tab bar. The screen is skipped once, then brought back by removing the
 * "secondReleaseMessageShown" preference, and filled in on a new start. firstRunShown asserts that
 * the form is up with Skip and OK but no back button. tabsBack waits for the statistics tab,
 * checks that the key was written and, for a nonzero string id, checks the header of the latest
 * dialog. The physique read back through JSONAgent tells whether the form stored anything.
 */
package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.model.PhysiqueTestData;
import com.torvifen.shagomer.utils.JSONAgent;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** In its own process: the first run needs a user whom the server knows no weekly workouts for. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFirstRunTest {

	@Test
	public void firstRunAsksPersonalSettingsOnceSkipOrOk() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE);
		TabController tabs = AppRun.signInFacebook();
		int userId = PepUpService.getShagomerUserId();
		firstRunShown(tabs);
		AppRun.click(tabs, R.id.skipButton);
		tabsBack(tabs, R.string.you_can_fill_test);
		// After Skip the height read back is -1, not a filled value.
		assertEquals(-1, JSONAgent.GetPhysique(userId).getHeight());

		// The next start skips the screen; without the key (as after clear-settings) it is asked again.
		tabsBack(Robolectric.buildActivity(TabController.class).setup().get(), 0);
		prefs.edit().remove("secondReleaseMessageShown").commit();
		// A new TabController over the same preferences plays the part of the next start.
		tabs = Robolectric.buildActivity(TabController.class).setup().get();
		firstRunShown(tabs);
		((RadioButton) tabs.findViewById(R.id.rbMale)).setChecked(true);
		((EditText) tabs.findViewById(R.id.personalSettingsEtHeight)).setText("175");
		((EditText) tabs.findViewById(R.id.personalSettingsEtWeight)).setText("70");
		((EditText) tabs.findViewById(R.id.personalSettingsEtAge)).setText("30");
		((RadioButton) tabs.findViewById(R.id.rbNormal)).setChecked(true);
		AppRun.click(tabs, R.id.okButton);
		// OK answers with a CustomDialog; waiting for it keeps tabsBack from taking the earlier
		// skip dialog as the latest one.
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActivitiesHandler.CustomDialog);
		tabsBack(tabs, R.string.personalSettingsTwTitle);
		PhysiqueTestData stored = JSONAgent.GetPhysique(userId);
		assertEquals(175, stored.getHeight());
		// The sport-times seek bar was never moved, so the stored weekly workouts are 0.
		assertEquals(0, stored.getWorkOutsPerWeek());
		// With the key written again, a further start shows the tabs with no dialog.
		tabsBack(Robolectric.buildActivity(TabController.class).setup().get(), 0);
	}

	private static void firstRunShown(final TabController tabs) {
		AppRun.waitShown(tabs, R.id.okButton);
		assertTrue(tabs.findViewById(R.id.skipButton).isShown());
		assertFalse(tabs.findViewById(R.id.backInclude).isShown());
		assertEquals(View.GONE, tabs.findViewById(R.id.TabsLinearLayout).getVisibility());
	}

	/** The tabs and the statistics screen are back, after a dialog with the given header (0: none). */
	private static void tabsBack(final TabController tabs, int header) {
		// findViewById gives null until the statistics layout is in place, so this wait has to
		// come before the isShown checks.
		AppRun.waitFor(() -> tabs.findViewById(R.id.yourSteps) != null);
		assertTrue(tabs.findViewById(R.id.TabsLinearLayout).isShown());
		assertTrue(tabs.findViewById(R.id.yourSteps).isShown());
		// The key has to be present after a skip, after OK and on a start that never showed the
		// screen.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE)
				.contains("secondReleaseMessageShown"));
		// A header of 0 skips the dialog check, as on a start without the screen.
		if (header != 0) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(tabs.getString(header), ((TextView) dialog.findViewById(R.id.textViewHeader)).getText().toString());
		}
	}
}
