package com.torvifen.shagomer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvifen.shagomer.AppRun;
import com.torvifen.shagomer.utils.PepUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void facebookSignInOpensTabs() {
		TabController tabs = AppRun.signInFacebook();
		assertNotNull(tabs);
		assertEquals("Facebook", PepUpService.getCurrentNetwork());
		assertNotNull(PepUpService.getUserInfo());
		System.out.println("user " + PepUpService.getUserName());
	}
}
