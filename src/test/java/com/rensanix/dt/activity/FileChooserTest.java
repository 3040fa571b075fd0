/*
 * Tests the web page's file chooser in MainActivity. setUp points the app at a local server,
 * registers Media under the authority "media" and calls ask, so every test starts with the options
 * dialog showing. A test picks an option with choose, feeds a result back through receiveResult
 * and then reads handed, which the chooser callback filled. ask must run before choose, because
 * the dialog exists only after onShowFileChooser.
 */
package com.rensanix.dt.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.rensanix.dt.util.ImageUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	// stands in for the media store: the camera's file becomes a content uri whose _data is the file
	public static class Media extends ContentProvider {
		/**
		 * Static and shared across tests: call sets it from its argument, query returns its path,
		 * and the photo test writes the picture into it.
		 */
		static File file;
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			file = new File(arg);
			Bundle b = new Bundle();
			// Whatever uri is asked for, query later resolves it to the file recorded here.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/1"));
			return b;
		}
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Columns come from the projection and the row has one value, so addRow needs exactly
			// one requested column, otherwise it throws IllegalArgumentException.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { file.getPath() });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	HttpServer server;
	MainActivity a;
	/**
	 * Null means the callback never ran. After it runs, handed[0] holds whatever Uri[] the
	 * activity passed, so null there means it handed null.
	 */
	Uri[][] handed;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers 404
		server.start();
		DantengApp.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		Robolectric.setupContentProvider(Media.class, "media");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ask();
	}

	// the page asks for a file; the options dialog opens
	void ask() {
		handed = null;
		// The lambda wraps the array so that a null result still leaves handed non-null.
		assertTrue(shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, v -> handed = new Uri[][] { v }, null));
	}

	@After
	public void tearDown() { server.stop(0); }

	ShadowActivity.IntentForResult choose(int option) {
		// Item 0 picks an image and item 1 takes a photo, as the tests below use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	void assertCopyHanded(byte[] image) throws Exception {
		File copy = new File(handed[0][0].getPath());
		// The handed file must sit directly in the files dir, so the original file in the cache
		// dir does not pass.
		assertEquals(a.getFilesDir(), copy.getParentFile());
		assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void pickedImageCopyIsHandedToPage() throws Exception {
		ShadowActivity.IntentForResult pick = choose(0);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File image = new File(a.getCacheDir(), "picked.png");
		Files.write(image.toPath(), "png-bytes".getBytes());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertCopyHanded("png-bytes".getBytes());
	}

	@Test
	public void takenPhotoCopyIsHanded_cancelHandsNull() throws Exception {
		ShadowActivity.IntentForResult take = choose(1);
		// No camera runs, so the photo is written after the activity has passed its target path to
		// the provider.
		assertEquals(ImageUtil.getDirPath(), Media.file.getParent());
		Files.write(Media.file.toPath(), "photo".getBytes());
		// With null data, the activity can only find the photo through the content uri it got from
		// Media.
		shadowOf(a).receiveResult(take.intent, Activity.RESULT_OK, null);
		assertCopyHanded("photo".getBytes());

		// Resets handed and reopens the dialog for a second round.
		ask();
		shadowOf(a).receiveResult(choose(0).intent, Activity.RESULT_CANCELED, null);
		assertNull(handed[0]);
	}

	@Test
	public void pickThatGivesNoFileHandsNull() throws Exception {
		File missing = new File(a.getCacheDir(), "missing.png");
		shadowOf(a).receiveResult(choose(0).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
		assertNotNull(handed);
		assertNull(handed[0]);
	}
}
