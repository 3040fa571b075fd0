/*
 * Serves the pages map from a local HttpServer on a free port, points DantengApp.serviceUrl at it,
 * and builds MainActivity under Robolectric. That activity is wrapped in a MutualUtil whose
 * funcForJs is what js() calls. Subclasses add pages, call js() and login(), then idle() or
 * waitFor() before reading results. Each test gets a fresh server and activity.
 */
package com.rensanix.dt.h5.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.activity.MainActivity;
import com.rensanix.dt.util.MutualUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The app's main screen on a local server; js() calls the bridge as a page does. */
abstract class BridgeTestBase {
	/** Server answers by path; an unknown path gets 404. */
	final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	String base;
	MainActivity activity;
	MutualUtil contact;
	private HttpServer server;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = pages.get(ex.getRequestURI().getPath());
				byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
				// A length of -1 tells HttpServer there is no body; 0 would announce a chunked
				// one.
				ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before the activity is built, so server addresses the app forms from it reach this
		// server.
		DantengApp.serviceUrl = base;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// js() goes through this instance, built on the activity's handler and web view, so tests
		// see their messages and loaded URLs.
		contact = new MutualUtil(activity, activity.handler, activity.webView);
		idle();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String js(String name, String params) throws Exception {
		return contact.funcForJs(name, params);
	}

	void login(String password, String isstaff) throws Exception {
		js("depositInfo", "{username:'u1',password:'" + password + "',usernum:'n1',userid:'id1',isstaff:'" + isstaff + "'}");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String lastUrl() {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/** Runs posted work until the condition holds, for at most 10 s. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// idle() before each check lets main-thread work posted by other threads run before the
		// condition is read.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
