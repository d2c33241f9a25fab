package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.standin.StandinServer;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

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
	}
}
