/*
 * Starts the app the way the launcher would: reads the launch intent for com.rensanix.dt from the
 * manifest and checks that it names MainActivity and that the application class is DantengApp. It
 * then runs that activity, expects the web view to load loding.html, and prints the app class,
 * launcher and page source.
 */
package com.rensanix.dt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.rensanix.dt.activity.DantengApp;
import com.rensanix.dt.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest, as Android starts it; README's start command runs this and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private HttpServer server;

	@Before
	public void pointAtLocalServer() throws Exception {
		// The server has no contexts, so any request made at start gets a 404 from this local port
		// instead of reaching a real host.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void launcherShowsTheLoadingPage() throws Exception {
		assertSame(DantengApp.class, RuntimeEnvironment.getApplication().getClass());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rensanix.dt");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		assertSame(MainActivity.class, launcher);

		MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling the main looper lets the page load posted at start run before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(main.webView).getLastLoadedUrl();
		assertEquals("file:///android_asset/loding.html", url);

		InputStream page = main.getAssets().open("loding.html");
		// The \A delimiter makes Scanner return the whole stream as one token.
		String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
		System.out.println("App: " + DantengApp.getInstance().getClass().getName()
				+ "\nLauncher: " + launcher.getName() + "\nWeb view shows: " + url + "\n" + html);
	}
}
