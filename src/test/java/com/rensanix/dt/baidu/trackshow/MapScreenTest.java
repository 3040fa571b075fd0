/*
 * Tests the map screen that shows the signed-in user and one other person. signIn stores a user,
 * phoneAt sets the last GPS fix, and report runs TrackService so that user's position is stored.
 * open builds MainActivity with the extras of the person to show. Assertions read MainActivity's
 * static map, update, client and listener, so each open replaces what earlier screens left there.
 * markers turns the overlays into "lat,lng,icon" strings, and await polls for one of them while
 * idling the main looper.
 */
package com.rensanix.dt.baidu.trackshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.rensanix.dt.R;
import com.rensanix.dt.activity.CrashHandler;
import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;
import com.rensanix.dt.util.DanTengUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map screen as displayMap opens it, with the trace store standing for the server. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	/**
	 * Icon suffixes appended to "lat,lng" in the markers() format. Which icon to expect depends on
	 * the roles, see markerIconsFollowTheRolesOfEachScreen.
	 */
	private static final String MY = "," + R.drawable.baidu_my, SONG = "," + R.drawable.baidu_song;
	private HttpServer server;
	private LocationManager locations;
	private ActivityController<MainActivity> screen;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is on by default. offersLocationSettingsWhenGpsIsOff turns it off.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void signIn(String userid, String isstaff) {
		// The last argument is the signed-in user's staff flag as a string, "0" or "1".
		new PublicAppServiceImpl(null, null, null).depositInfo("user", "pw", "001", userid, isstaff);
	}

	private void phoneAt(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** TrackService of the signed-in user reports the phone's location. */
	private void report(String userid, double lat, double lng) {
		signIn(userid, "0");
		phoneAt(lat, lng);
		// Flags 0 and start id 1. The following idle runs the work the service posted.
		Robolectric.buildService(TrackService.class).create().startCommand(0, 1);
		idle();
	}

	private MainActivity open(String other, boolean isstaff) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("entityName", other).putExtra("tel", "10086")
				.putExtra("displayName", "张三").putExtra("isstaff", isstaff);
		// setup runs create, start and resume. The controller is kept so that
		// closedScreenReleasesItsMapView can destroy the screen.
		screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return screen.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "lat,lng,icon" of each marker on the map */
	private static List<String> markers() {
		List<String> out = new ArrayList<String>();
		// Every overlay is cast to MarkerOptions, so any other overlay type throws
		// ClassCastException.
		for (OverlayOptions o : MainActivity.mBaiduMap.getOverlays()) {
			LatLng p = ((MarkerOptions) o).getPosition();
			out.add(p.latitude + "," + p.longitude + "," + ((MarkerOptions) o).getIcon().resourceId);
		}
		return out;
	}

	private static void await(String marker) throws InterruptedException {
		// At most 300 rounds of 10 ms, about 3 seconds. Each round idles so that callbacks posted
		// to the main looper can draw.
		for (int i = 0; i < 300 && !markers().contains(marker); i++) {
			idle();
			Thread.sleep(10);
		}
		// On failure the message lists the markers that were found.
		assertTrue(markers().toString(), markers().contains(marker));
	}

	/** Opens the map of user "O"+n while the signed-in "me"+n and O+n have both reported. */
	private MainActivity openBoth(int n) throws InterruptedException {
		report("o" + n, 30 + n, 120);
		report("me" + n, 31 + n, 121);
		MainActivity map = open("O" + n, false);
		// For n = 1 the markers expected are "31.0,120.0" and "32.0,121.0", each followed by MY.
		await((30.0 + n) + ",120.0" + MY);
		await((31.0 + n) + ",121.0" + MY);
		return map;
	}

	@Test
	public void showsBothMarkersAndTheBoundsOfBoth() throws Exception {
		openBoth(1);
		MapStatusUpdate view = MainActivity.mBaiduMap.getMapStatusUpdate();
		// With n = 1 the southwest corner takes the smaller coordinates (31, 120) and the
		// northeast corner the larger (32, 121).
		assertEquals(31.0, view.bounds.southwest.latitude, 0);
		assertEquals(120.0, view.bounds.southwest.longitude, 0);
		assertEquals(32.0, view.bounds.northeast.latitude, 0);
		assertEquals(121.0, view.bounds.northeast.longitude, 0);
	}

	@Test
	public void onePointOnlyIsShownAtZoom19() throws Exception {
		// n = 20 leaves markers at 50 and 51 from the earlier screen, and the next screen must
		// replace them, so only one marker is counted.
		openBoth(20); // another person's map was open before
		signIn("me2", "0");
		phoneAt(33, 122);
		// "nobody2" never reported, so only the own position can be drawn.
		open("nobody2", false);
		await("33.0,122.0" + MY);
		assertEquals(1, markers().size());
		MapStatusUpdate view = MainActivity.mBaiduMap.getMapStatusUpdate();
		assertEquals(19, view.status.zoom, 0);
		assertEquals(33.0, view.status.target.latitude, 0);
		assertEquals(122.0, view.status.target.longitude, 0);
	}

	@Test
	public void locateButtonAppliesTheViewAgain() throws Exception {
		MainActivity map = openBoth(3);
		// A null status makes a later equality mean that the button set the stored update again,
		// the same object.
		MainActivity.mBaiduMap.setMapStatus(null); // the user moved the map away
		map.findViewById(R.id.button_baidu).performClick();
		assertSame(MainActivity.msUpdate, MainActivity.mBaiduMap.getMapStatusUpdate());
		// With n = 3 the lower latitude is 30 + 3 = 33.
		assertEquals(33.0, MainActivity.msUpdate.bounds.southwest.latitude, 0);
	}

	@Test
	public void skipsZeroPointsAndDrawsNothingFromAFailedAnswer() throws Exception {
		// A position at 0,0 must be skipped.
		report("o4", 0, 0);
		signIn("me4", "0");
		open("o4", false);
		MainActivity.client.queryEntityList(1, "o4,me4", "", 0, 0, 10, 1, MainActivity.entityListener);
		idle();
		assertTrue(markers().isEmpty());
		// A non-zero status must draw nothing, even though the answer has a point.
		MainActivity.entityListener.onQueryEntityListCallback("{\"status\":2,\"message\":\"失败\",\"size\":1,"
				+ "\"entities\":[{\"entity_name\":\"o4\",\"realtime_point\":{\"location\":[120,30],"
				+ "\"radius\":1,\"speed\":0,\"direction\":0,\"loc_time\":1}}]}");
		assertTrue(markers().isEmpty());
	}

	@Test
	public void phoneButtonDials() {
		signIn("me5", "0");
		MainActivity map = open("o5", false);
		map.findViewById(R.id.re).performClick();
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
	}

	@Test
	public void backStopsTrackServiceOnlyForUsersWhoAreNotStaff() {
		signIn("me6", "0");
		MainActivity map = open("o6", false);
		// When the signed-in user is not staff, back both finishes the screen and stops
		// TrackService.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		assertEquals(TrackService.class.getName(), shadowOf(map).getNextStoppedService().getComponent().getClassName());

		signIn("staff6", "1");
		map = open("o6", false);
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		// With isstaff "1" the screen finishes but stops no service.
		assertNull(shadowOf(map).getNextStoppedService());
	}

	@Test
	public void closedScreenReleasesItsMapView() {
		signIn("me10", "0");
		open("o10", false);
		screen.pause().stop().destroy();
		// Destroying the screen clears the static map view.
		assertNull(MainActivity.bmapView);
	}

	@Test
	public void failedSaveOfTheOwnPositionIsNoCrash() throws Exception {
		// A directory with this name means a file of that name cannot be written there. The test
		// then waits about 0.5 seconds for a crash file that must not appear.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "location.properties").mkdirs();
		DanTengUtil.putlocation(new LatLng(1, 2));
		File crashes = new File(CrashHandler.localFileUrl);
		for (int i = 0; i < 50 && !crashes.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(crashes.exists());
	}

	@Test
	public void lastOwnPositionIsSavedAndDrawnFirstNextTime() throws Exception {
		signIn("me7", "0");
		phoneAt(37, 127);
		open("o7", false);
		await("37.0,127.0" + MY);
		LatLng saved = null;
		// The position is saved asynchronously, so this polls for about 3 seconds until latitude
		// 37 arrives.
		for (int i = 0; i < 300 && (saved == null || saved.latitude != 37); i++) {
			Thread.sleep(10);
			saved = DanTengUtil.getlocation();
		}
		assertEquals(127.0, saved.longitude, 0);
		// With no GPS fix, the reopened screen can take its own marker only from the saved
		// position. It is checked without await, so setup must draw it.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		open("o7", false);
		assertTrue(markers().toString(), markers().contains("37.0,127.0" + MY));
	}

	@Test
	public void offersLocationSettingsWhenGpsIsOff() {
		signIn("me8", "0");
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity map = open("o8", false);
		// With GPS off, the dialog is already showing once setup returns.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("打开GPS提升定位准确度,现在开启?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
	}

	/** Mend: each map screen chooses its own marker icons for the roles it shows. */
	@Test
	public void markerIconsFollowTheRolesOfEachScreen() throws Exception {
		signIn("staff9", "1");
		phoneAt(39, 129);
		open("o9", false);
		// A signed-in staff user viewing a non-staff person gets SONG for this point. Viewing a
		// staff person, the same point gets MY.
		await("39.0,129.0" + SONG);
		open("boss9", true);
		await("39.0,129.0" + MY);
	}
}
