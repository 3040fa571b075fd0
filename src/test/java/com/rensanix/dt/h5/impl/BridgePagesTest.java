/*
 * Drives bridge calls through js() the way a page would and checks what each one does on a fresh
 * MainActivity. Page changes are read from the web view's last loaded URL and screen starts from
 * Robolectric's queue of started activities. Toasts, dialogs, notifications and the sound are read
 * from Robolectric's shadows. A call whose effect is posted to the main looper is followed by
 * idle() before the check.
 */
package com.rensanix.dt.h5.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.rensanix.dt.activity.DownActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Page changes, screens, messages and sounds that the pages ask for. */
@RunWith(RobolectricTestRunner.class)
public class BridgePagesTest extends BridgeTestBase {

	/**
	 * Takes the oldest started intent off Robolectric's queue, so each call uses up one screen
	 * start and checks must follow the order of the calls.
	 */
	private Intent nextScreen() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void navigationLoadsPagesAndOpensScreens() throws Exception {
		js("toIndex", "");
		assertEquals("file:///android_asset/index.html", lastUrl());
		js("toPerson", "");
		assertEquals("file:///android_asset/mycenter.html", lastUrl());

		js("toChat", "");
		// The chat screen start is read only after posted main-thread work has run.
		idle();
		assertEquals(com.hyphenate.chatuidemo.ui.MainActivity.class.getName(), nextScreen().getComponent().getClassName());
		js("toDownload", "{userid:'id1'}");
		assertEquals(DownActivity.class.getName(), nextScreen().getComponent().getClassName());

		js("displayMap", "{entityName:'E1',tel:'138',displayName:'张三',isstaff:'1'}");
		Intent map = nextScreen();
		assertEquals(com.rensanix.dt.baidu.trackshow.MainActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("E1", map.getStringExtra("entityName"));
		assertEquals("138", map.getStringExtra("tel"));
		assertEquals("张三", map.getStringExtra("displayName"));
		// isstaff '1' arrives as a boolean true extra. The default of false makes a missing extra
		// fail here, and the default of true at the '0' call below does the same for false.
		assertTrue(map.getBooleanExtra("isstaff", false));
		js("displayMap", "{entityName:'E2',tel:'139',displayName:'李四',isstaff:'0'}");
		assertFalse(nextScreen().getBooleanExtra("isstaff", true));
	}

	@Test
	public void toastAndAlertShowTheMessage() throws Exception {
		js("showToast", "{msg:'保存成功',time:0}");
		idle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		js("showAlert", "{msg:'请先登录'}");
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请先登录", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void messagesBecomeNotificationsAndTheSoundPlays() throws Exception {
		js("pushMessage", "{msghead:'通知',msgcontent:'明天开会'}");
		js("getRadio", "{token:'广播',id:'全体放假'}");
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification becomes title:text in a set, so the order the manager keeps them in
		// does not matter; pushMessage supplies msghead and msgcontent, and getRadio supplies
		// token and id.
		Set<String> shown = new HashSet<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			shown.add(shadowOf(n).getContentTitle() + ":" + shadowOf(n).getContentText());
		}
		assertEquals(new HashSet<String>(Arrays.asList("通知:明天开会", "广播:全体放假")), shown);

		// Robolectric's MediaPlayer plays only data sources registered beforehand; this registers
		// the default notification sound with a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The one-element array lets the lambda hand out the shadow of the player that playAudio
		// creates.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		js("playAudio", "");
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}
}
