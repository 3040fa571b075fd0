/*
 * Checks the crash log round trip. An uncaught exception writes a log file under
 * CrashHandler.localFileUrl and still reaches the previous default handler. The next MainActivity
 * start uploads the log to a local server and deletes it, while a log the server refuses stays on
 * disk.
 */
package com.rensanix.dt.activity;

import static org.junit.Assert.*;

import com.rensanix.dt.util.UploadLogUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
	HttpServer server;
	int status = 200;
	/**
	 * Written by server threads and read by the test thread, hence volatile; each request appends
	 * its whole body.
	 */
	volatile String received = "";

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/system/uploadErrorLog", ex -> {
			received += new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() { server.stop(0); }

	@Test
	public void crashLeavesLogThatNextStartUploads() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// This handler is installed before the application is fetched, and the assertion below
		// expects the crash to reach it after the app has logged it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		RuntimeEnvironment.getApplication();
		Thread crashing = new Thread(() -> { throw new IllegalStateException("boom-crash"); });
		crashing.start();
		crashing.join();
		assertEquals("boom-crash", handedOn[0].getMessage());
		File[] logs = new File(CrashHandler.localFileUrl).listFiles();
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(log.contains("versionCode=1") && log.contains("IllegalStateException: boom-crash"));

		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits up to ten seconds (200 × 50 ms) for the upload to delete the log.
		for (int i = 0; i < 200 && logs[0].exists(); i++) Thread.sleep(50);
		assertTrue(received.contains("boom-crash"));
		assertFalse(logs[0].exists());
	}

	@Test
	public void logRefusedByServerIsKept() throws Exception {
		status = 500;
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
		Files.write(log.toPath(), "trace".getBytes());
		UploadLogUtil.uploadFile(log, CrashHandler.uploadUrl);
		assertTrue(received.contains("trace"));
		assertTrue(log.exists());
	}
}
