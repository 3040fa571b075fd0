/*
 * Checks the bridge calls behind sign-in and the settings pages: depositInfo through login(), then
 * jsGetUser and forgetUser, the redirect from checkLogin, the push flag, and the map flag. The map
 * flag starts or stops TrackService depending on whether the signed-in user is staff. Service
 * starts and stops are taken in order from Robolectric's queues through service().
 */
package com.rensanix.dt.h5.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rensanix.dt.baidu.trackshow.TrackService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Login and the settings pages read and write through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSettingsTest extends BridgeTestBase {

	@Test
	public void loginJsGetUserWithRegisteredTokenThenLogout() throws Exception {
		// jsGetUser answers 'fail' until someone signs in; after login("p1","0") it answers u1,
		// p1, 1 and the device token, comma separated.
		assertEquals("fail", js("jsGetUser", ""));
		String token = js("getDeviceToken", "");
		assertNotEquals("fail", token);

		login("p1", "0");
		assertEquals("u1,p1,1," + token, js("jsGetUser", ""));

		js("forgetUser", "");
		// forgetUser posts message 900 to the activity's handler; it is checked before any idle(),
		// so it is still queued.
		assertTrue(activity.handler.hasMessages(900));
		assertEquals("fail", js("jsGetUser", ""));
	}

	@Test
	public void checkLoginGoesOnOnlyWithACompleteLogin() throws Exception {
		String home = base + "/home";
		// An empty password counts as not signed in: checkLogin loads the server's login page
		// instead of the address given.
		login("", "0");
		js("checkLogin", "{data:'" + home + "'}");
		idle();
		assertEquals(base + "/front_system_loginAction_loginReal", lastUrl());

		login("p1", "0");
		js("checkLogin", "{data:'" + home + "'}");
		idle();
		assertEquals(home, lastUrl());
	}

	@Test
	public void pushSettingIsSavedAndHandedToThePage() throws Exception {
		js("setPush", "false");
		js("getPush", "");
		idle();
		assertEquals("javascript:appSetPush('false')", lastUrl());
	}

	@Test
	public void mapSettingRunsTrackServiceOnlyForStaff() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Start-up already stops TrackService once; that stop is taken off the queue first so it
		// is not mistaken for the one setMap causes.
		assertTrue(waitFor(() -> app.getNextStoppedService() != null));
		js("setMap", "true"); // no one signed in yet
		assertEquals(TrackService.class.getName(), service(app::getNextStoppedService));

		login("p1", "1");
		js("setMap", "true");
		assertEquals(TrackService.class.getName(), service(app::getNextStartedService));
		js("getMap", "");
		idle();
		assertEquals("javascript:appSetMap('true')", lastUrl());

		js("setMap", "false");
		assertEquals(TrackService.class.getName(), service(app::getNextStoppedService));

		// After a non-staff sign-in, setMap true stops the service and starts nothing.
		login("p1", "0");
		js("setMap", "true");
		assertEquals(TrackService.class.getName(), service(app::getNextStoppedService));
		assertNull(app.getNextStartedService());
	}

	/** setMap applies the setting on a worker thread: the next service it starts or stops. */
	private static String service(Callable<Intent> next) throws Exception {
		// The one-element array lets the lambda keep the intent it took from the queue.
		Intent[] got = new Intent[1];
		assertTrue(waitFor(() -> (got[0] = next.call()) != null));
		return got[0].getComponent().getClassName();
	}
}
