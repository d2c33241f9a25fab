package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: a next start is a new process, whose statics are clean and whose prefs are kept. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

	@Test
	public void nextStartResumesSavedNetworkWithoutClick() {
		// what the tabs of the earlier run's sign-in stored
		PepUpService.saveAuthorization(PepUpService.FACEBOOK);
		// No sign-in button is clicked here, so the asserts below rest on the authorization saved
		// above.
		AppRun.tabsAfter(AppRun.launch());
		assertEquals(PepUpService.FACEBOOK, PepUpService.getCurrentNetwork());
		assertEquals("Stand-in Facebook", PepUpService.getUserName());
	}
}
