/*
 * Tests the app's update check against a local server. version.xml carries the versioncode taken
 * from the field version and an apk url on the same server. Every other path returns the apk
 * bytes. start sets the served version, waits until DantengApp has read it and only then builds
 * the activity. A lower version offers nothing, declining a higher one dismisses the offer, and
 * accepting downloads the apk and starts the installer.
 */
package com.rensanix.dt.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	HttpServer server;
	/**
	 * Read on the server thread at request time, so start must set it before the version request
	 * is made.
	 */
	int version;
	byte[] apk = "apk-bytes".getBytes();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only this exact path serves the xml, so /dt.apk and any other path get the apk
			// bytes.
			byte[] b = ex.getRequestURI().getPath().equals("/app/system/version.xml")
					? ("<update><versioncode>" + version + "</versioncode><name>dt.apk</name><url>"
							+ DantengApp.serviceUrl + "/dt.apk</url></update>").getBytes() : apk;
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// Clears the parsed map left by an earlier test, so the url check below comes from this
		// test's xml.
		DantengApp.mHashMap = null;
	}

	@After
	public void tearDown() { server.stop(0); }

	// starts the app and waits until version.xml is read
	MainActivity start(int served) throws Exception {
		version = served;
		RuntimeEnvironment.getApplication();
		// The version is read off the test thread. The loop polls at most 200 times at 50 ms,
		// about 10 seconds, before the assert reports the last value seen.
		for (int i = 0; i < 200 && DantengApp.SERVER_VERSION != served; i++) Thread.sleep(50);
		assertEquals(served, DantengApp.SERVER_VERSION);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void olderServerVersionIsReadAndOffersNothing() throws Exception {
		start(0); // installed versionCode is 1
		// The url shows that the xml was actually parsed, including the port of this test's
		// server.
		assertEquals(DantengApp.serviceUrl + "/dt.apk", DantengApp.mHashMap.get("url"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionIsOffered_declineDoesNothing() throws Exception {
		MainActivity a = start(99);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offer.isShowing());
		// No new dialog was created after declining.
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void acceptedUpdateDownloadsApkForInstaller() throws Exception {
		MainActivity a = start(99);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting must replace the offer with a ProgressDialog, otherwise this cast throws
		// ClassCastException.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		Intent install = null;
		// The download runs off the main thread. Each round idles the main looper so its posted
		// result can start the installer, for about 10 seconds at most.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a file uri whose path is the saved apk.
		File file = new File(install.getData().getPath());
		assertEquals("dt.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertFalse(progress.isShowing());
	}
}
