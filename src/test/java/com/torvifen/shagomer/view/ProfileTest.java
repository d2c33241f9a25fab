/*
 * Robolectric tests of the statistics and profile tabs: the personal-settings form and its
 * validation, the training schedule with its consent step, and the about text. Each test signs in
 * afresh through openTabs, which drops the saved authorisation and writes the first-run key so
 * that the tabs open at once. Tests set the user's data on the server through JSONAgent and
 * PepUpService, drive the views, then read the result back on screen or through JSONAgent.
 * alertMessage reads and dismisses the latest alert so that the next validation raises a fresh
 * one. fillSettings and edit fill the form, leaving the sex buttons to the caller.
 */
package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.model.PhysiqueTestData;
import com.torvifen.shagomer.model.TrainingScheduleDataAdapter;
import com.torvifen.shagomer.utils.JSONAgent;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void statisticsShowUserInfoWorkoutsLeftAndSendingStatus() {
		openTabs();
		// Two runs a week from the personal settings; the count comes with the next sign-in.
		JSONAgent.SendPhysique(new PhysiqueTestData(PepUpService.getShagomerUserId(), 0, 175, 70, 30, 1, 1));
		final TabController tabs = openTabs();
		AppRun.waitShown(tabs, R.id.twWorkouts);
		assertEquals("2", text(tabs, R.id.twWorkouts));
		// Steps and tracks on screen are the totals held in the signed-in user's info.
		assertEquals(String.valueOf(PepUpService.getUserInfo().getTotalSteps()), text(tabs, R.id.yourSteps));
		assertEquals(String.valueOf(PepUpService.getUserInfo().getTotalTracks()), text(tabs, R.id.yourTracks));
		// Nothing is waiting to be sent.
		assertTrue(tabs.findViewById(R.id.allSendedLayout).isShown());
		assertFalse(tabs.findViewById(R.id.sendToServerProgressBar).isShown());
	}

	@Test
	public void personalSettingsValidateOnBackAndShowStoredValues() {
		final TabController tabs = openTabs();
		AppRun.click(tabs, R.id.AccelTabBut);
		// Name and photo arrive after the tab opens, so both are awaited before the steps text is
		// read.
		AppRun.waitFor(() -> text(tabs, R.id.userName).length() > 0 && ((ImageView) tabs.findViewById(R.id.userPhoto)).getDrawable() != null);
		assertEquals(String.valueOf(PepUpService.getUserInfo().getTotalSteps()), text(tabs, R.id.stepsText));
		AppRun.click(tabs, R.id.personalSettings);
		AppRun.waitShown(tabs, R.id.personalSettingsEtHeight);
		((RadioGroup) tabs.findViewById(R.id.rgSex)).clearCheck();
		// With the sex cleared and the height empty, back must refuse to leave the form.
		fillSettings(tabs, "", "70", "30", R.id.rbNormal, 50);
		AppRun.click(tabs, R.id.backButton);
		// Missing fields are listed in form order, each in angle brackets and joined by a comma
		// and a space.
		assertEquals(tabs.getString(R.string.personalSettingsNullValError,
				"<" + tabs.getString(R.string.sex) + ">, <" + tabs.getString(R.string.height) + ">"), alertMessage());
		((RadioButton) tabs.findViewById(R.id.rbFemale)).setChecked(true);
		// 250 lies outside the 100 to 220 range named in the height error.
		edit(tabs, R.id.personalSettingsEtHeight, "250");
		AppRun.click(tabs, R.id.backButton);
		assertEquals(tabs.getString(R.string.personalSettingsHeightValError, 100, 220), alertMessage());
		edit(tabs, R.id.personalSettingsEtHeight, "175");
		// With valid values, back leaves the form; the profile's personalSettings button is
		// awaited as proof.
		AppRun.click(tabs, R.id.backButton);
		AppRun.waitShown(tabs, R.id.personalSettings);
		PhysiqueTestData stored = JSONAgent.GetPhysique(PepUpService.getShagomerUserId());
		assertEquals(175, stored.getHeight());
		// Female is stored as sex 1.
		assertEquals(1, stored.getSex());
		// Seek-bar progress 50 is stored as 1 workout a week.
		assertEquals(1, stored.getWorkOutsPerWeek());
		AppRun.click(tabs, R.id.personalSettings);
		AppRun.waitShown(tabs, R.id.personalSettingsEtHeight);
		// The stored height 175 comes back formatted as "1'75".
		assertEquals("1'75", text(tabs, R.id.personalSettingsEtHeight));
		assertEquals("70", text(tabs, R.id.personalSettingsEtWeight));
		assertEquals("30", text(tabs, R.id.personalSettingsEtAge));
		assertTrue(((RadioButton) tabs.findViewById(R.id.rbFemale)).isChecked());
		assertTrue(((RadioButton) tabs.findViewById(R.id.rbNormal)).isChecked());
		// The stored 1 maps back to progress 50, the position it was set from.
		assertEquals(50, ((SeekBar) tabs.findViewById(R.id.personalSettingsSbSportTimes)).getProgress());
	}

	@Test
	public void trainingScheduleAsksConsentThenShowsScheduleOrOffersSettings() {
		final TabController tabs = openTabs();
		// As the profile's disagree and clear-settings buttons do: no consent, no personal settings.
		JSONAgent.postUserSettings(PepUpService.getShagomerUserId(), false);
		PepUpService.getUserInfo().setAgree(false);
		// All -1 values leave the user with no personal settings, which makes the schedule come
		// out empty below.
		JSONAgent.SendPhysique(new PhysiqueTestData(PepUpService.getShagomerUserId(), -1, -1, -1, -1, -1, -1));
		AppRun.click(tabs, R.id.AccelTabBut);
		AppRun.click(tabs, R.id.trainingSchedule);
		View confirm = tabs.findViewById(R.id.buttonConfirm);
		CheckBox box = (CheckBox) tabs.findViewById(R.id.cbConfirm);
		// The confirm button follows the consent box; three clicks leave the box checked and the
		// button enabled.
		assertFalse(confirm.isEnabled());
		box.performClick();
		assertTrue(confirm.isEnabled());
		box.performClick();
		assertFalse(confirm.isEnabled());
		box.performClick();
		AppRun.click(tabs, R.id.buttonConfirm);
		// Empty schedule: the dialog offers the personal settings.
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActivitiesHandler.CustomDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(tabs.getString(R.string.trainingSchedulePassTest), ((TextView) offer.findViewById(R.id.textViewMessage)).getText().toString());
		// Confirming stored the consent, as a fresh user-info read from the server shows.
		assertTrue(JSONAgent.GetUserInfo(PepUpService.getSocialUserId(), "", "Facebook").isAgree());
		offer.findViewById(R.id.buttonOk).performClick();
		AppRun.waitShown(tabs, R.id.personalSettingsEtHeight);
		((RadioButton) tabs.findViewById(R.id.rbMale)).setChecked(true);
		// Valid values this time, so after back the schedule has rows to show.
		fillSettings(tabs, "180", "80", "40", R.id.rbFat, 100);
		AppRun.click(tabs, R.id.backButton);
		AppRun.waitShown(tabs, R.id.trainingSchedule);
		AppRun.click(tabs, R.id.trainingSchedule);
		AppRun.waitShown(tabs, R.id.trainingScheduleLvWeeks);
		ListView weeks = (ListView) tabs.findViewById(R.id.trainingScheduleLvWeeks);
		AppRun.waitFor(() -> weeks.getAdapter() != null);
		TrainingScheduleDataAdapter adapter = (TrainingScheduleDataAdapter) weeks.getAdapter();
		// Rows run last week first, so the current week is at count - 1 - currentWeekNumber.
		assertEquals(adapter.getCount() - 1 - adapter.getCurrentWeekNumber(), weeks.getSelectedItemPosition());
		// The advice title shows the first entry of the advices array.
		assertEquals(tabs.getResources().getStringArray(R.array.trenerAdvicesArray)[0], text(tabs, R.id.textViewAdviceTitle));
	}

	@Test
	public void aboutShowsLinksAndBackReturnsToProfile() {
		TabController tabs = openTabs();
		AppRun.click(tabs, R.id.AccelTabBut);
		AppRun.click(tabs, R.id.aboutButton);
		TextView about = (TextView) tabs.findViewById(R.id.aboutText);
		assertTrue(about.isShown());
		// LinkMovementMethod is what makes the URLSpans in the text respond to taps.
		assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
		assertTrue(links.length > 0);
		// Back from the about text returns to the profile, whose personalSettings button is shown
		// again.
		AppRun.click(tabs, R.id.backButton);
		assertTrue(tabs.findViewById(R.id.personalSettings).isShown());
	}

	/** Signs in afresh (as after the profile's log-out) with the first-run screen already seen. */
	private static TabController openTabs() {
		// An empty saved authorisation leaves no network to resume, so the launch starts from the
		// login screen.
		PepUpService.removeAuthorisations();
		PepUpService.saveAuthorization("");
		// With this key present the first-run screen is not shown, so the tabs can be reached at
		// once.
		RuntimeEnvironment.getApplication().getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE).edit()
				.putInt("secondReleaseMessageShown", -1).commit();
		return AppRun.signInFacebook();
	}

	/** Fills the personal settings form but for the sex. */
	private static void fillSettings(Activity activity, String height, String weight, String age, int bodyType, int sportTimes) {
		edit(activity, R.id.personalSettingsEtHeight, height);
		edit(activity, R.id.personalSettingsEtWeight, weight);
		edit(activity, R.id.personalSettingsEtAge, age);
		((RadioButton) activity.findViewById(bodyType)).setChecked(true);
		((SeekBar) activity.findViewById(R.id.personalSettingsSbSportTimes)).setProgress(sportTimes);
	}

	private static void edit(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the positive click dismisses the alert.
		String message = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dismissal and any work it posts run before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
