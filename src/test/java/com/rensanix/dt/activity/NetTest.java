/*
 * Checks MainActivity's reaction to connectivity broadcasts and the string that HttpUtil.sendHttp
 * returns. The local server answers only /hello, with a UTF-8 body. Every other path returns 404,
 * and stopping the server makes the connection fail.
 */
package com.rensanix.dt.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.rensanix.dt.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", ex -> {
			// The length given to sendResponseHeaders is the byte count, not the character count.
			// sendHttp must decode the body as UTF-8 for the equality to hold.
			byte[] b = "你好".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() { server.stop(0); }

	@Test
	public void connectivityChangeReachesMainActivity() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can restore the same network after going offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Makes goBack possible, so its invocation count shows whether the activity reacted to a
		// broadcast.
		shadowOf(a.webView).setCanGoBack(true);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the broadcast delivery queued on the main looper before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(a.webView).getGoBackInvocations()); // no load error: the page stays
		// Hiding the view first shows that going offline does not make it visible, and that coming
		// back online does.
		a.webView.setVisibility(View.GONE);
		shadowOf(cm).setActiveNetworkInfo(null);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.checkNet);
		assertEquals(View.GONE, a.webView.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.checkNet);
		assertEquals(View.VISIBLE, a.webView.getVisibility());
		// Three broadcasts cause one goBack in total, and only on the offline-to-online change.
		assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
	}

	@Test
	public void sendHttpReturnsBodyOrFail() throws Exception {
		HttpUtil http = new HttpUtil();
		assertEquals("你好", http.sendHttp(DantengApp.serviceUrl + "/hello"));
		assertEquals("fail", http.sendHttp(DantengApp.serviceUrl + "/missing"));
		server.stop(0);
		// A refused connection gives "fail" as well, just as the 404 did.
		assertEquals("fail", http.sendHttp(DantengApp.serviceUrl + "/hello"));
	}
}
