/*
 * Drives the download manager end to end: rows stored with add appear in DownActivity on tab 0
 * (unfinished) and tab 1 (finished), and taps or buttons start DownloadService, which fetches from
 * a local server. Robolectric only records started and stopped services, so pump delivers them and
 * idles the main looper, and waitFor repeats pump until a condition holds. The server serves the
 * same seeded bytes for every file and can stall half way behind a gate, so tests can pause,
 * resume or switch at a known point.
 */
package com.rensanix.dt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chatuidemo.db.SourseDao;
import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.rensanix.dt.R;
import com.rensanix.dt.util.DanTengUtil;
import com.rensanix.dt.util.MutualUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The download manager end to end: DownActivity, DownloadService and the download against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
	private static final int SIZE = 40000, HALF = 16000;
	private static final byte[] DATA = new byte[SIZE];
	static {
		// A fixed seed gives the same 40000 bytes on every run, so downloaded files can be
		// compared with DATA.
		new Random(5).nextBytes(DATA);
	}
	/**
	 * Range headers in request order, e.g. bytes=20000- for a resume. Server threads append to it,
	 * so the list is synchronized.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set by the test and read by server threads; null means requests run straight through.
	 */
	private volatile CountDownLatch gate;
	private HttpServer server;
	private String base;
	private Application app;
	private String user;
	private DownActivity act;
	private ServiceController<DownloadService> svc;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets another request be served while one stalls at the gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DantengApp.serviceUrl = base;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		for (UserFile f : SourseDao.getInstance().getUserFile()) {
			SourseDao.getInstance().deleteSourse(f.getId());
		}
		// DownloadService keeps static state between tests, which is reset here along with the
		// stored files.
		DownloadService.downUserFile = DownloadService.stopUserFile = null;
		DownloadService.filehandle.clear();
		new File(DanTengUtil.DOWNLOAD_FILEPATH).mkdirs();
	}

	@After
	public void tearDown() {
		if (gate != null) {
			// Opening the gate releases any handler still stalled, so the server can stop.
			gate.countDown();
		}
		server.stop(0);
	}

	/**
	 * Serves DATA under /f/ from the Range start: "gone" is 404, "cut" ends after HALF bytes, and
	 * with a gate a request stalls half way until the gate opens.
	 */
	private void serve(HttpExchange ex) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith("/f/") || path.endsWith("gone")) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ranges.add(range);
		// Non-digits are stripped, so bytes=16000- gives 16000. The status is 206 for a ranged
		// request, and the declared length is always the rest of the full file.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		ex.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
		OutputStream out = ex.getResponseBody();
		// A cut file stops at HALF even though SIZE - from was declared, so the client gets a
		// short body.
		int end = path.endsWith("cut") ? HALF : SIZE;
		CountDownLatch g = gate;
		if (g != null) {
			// With a gate, a full file requested from 0 sends 20000 bytes, waits, then sends the
			// other 20000; a cut file sends 8000, waits, then 8000.
			out.write(DATA, from, (end - from) / 2);
			out.flush();
			try {
				g.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			from += (end - from) / 2;
		}
		out.write(DATA, from, end - from);
		ex.close();
	}

	private UserFile add(String name, long type, boolean over) {
		UserFile f = new UserFile();
		f.setId(name);
		f.setFileid(name);
		f.setName(name);
		f.setFiletitle("T" + name);
		f.setUserid(user);
		f.setRemark("r");
		f.setFileurl(base + "/f/" + name);
		// A finished row records full lengths; an unfinished one starts from zero.
		f.setFilelength(over ? SIZE : 0L);
		f.setDownlength(over ? SIZE : 0L);
		f.setIsover(over);
		f.setFiletype(type);
		DanTengHelper.getInstance().saveUserFile(f);
		return f;
	}

	private void open() {
		act = Robolectric.buildActivity(DownActivity.class).setup().get();
		pump();
	}

	/** Runs posted work and the services the app started or stopped, as the system would. */
	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (svc == null) {
				// The service controller is created once and reused for later start intents. A
				// stop destroys it and clears svc, so a null svc means the service is stopped.
				svc = Robolectric.buildService(DownloadService.class, i).create();
			}
			svc.withIntent(i).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (shadowOf(app).getNextStoppedService() != null) {
			if (svc != null) {
				svc.destroy();
				svc = null;
			}
		}
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of pump plus a 10 ms sleep, roughly ten seconds.
		for (int i = 0; i < 1000; i++) {
			pump();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private ListView list(int tab) {
		ViewGroup box = (ViewGroup) act.findViewById(R.id.fragment_container);
		// The fragment container's first child holds tab 0 and its second child holds tab 1.
		return (ListView) box.getChildAt(tab).findViewById(R.id.lvperson);
	}

	private View row(int tab, int pos) {
		// Children are only the rows on screen, so a row past the visible ones comes back null.
		return list(tab).getChildAt(pos);
	}

	private String text(int tab, int pos, int id) {
		return ((TextView) row(tab, pos).findViewById(id)).getText().toString();
	}

	private void tap(int tab, int pos) {
		list(tab).performItemClick(row(tab, pos), pos, pos);
		pump();
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		pump();
	}

	private File file(String name) {
		return new File(DanTengUtil.DOWNLOAD_FILEPATH, name);
	}

	private String note() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the status line from the download notification's custom view.
		View v = shadowOf(nm).getNotification(DownloadService.notificationId).contentView.apply(app, null);
		return ((TextView) v.findViewById(R.id.text2)).getText().toString();
	}

	@Test
	public void addedFileListsAsPreparingThenMovesToFinished() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// The download is added through the page's addDownload bridge call rather than add, and
		// the new row shows 准备中 before the service starts.
		new MutualUtil(main, null, null).funcForJs("addDownload", "{fileurl:'" + base + "/f/a.mp4',fileimage:'',"
				+ "filename:'a.mp4',fileremark:'r',userid:'u',filetitle:'Ta',fileid:'1',filetype:'2'}");
		act = Robolectric.buildActivity(DownActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ta", text(0, 0, R.id.list_name));
		assertEquals("准备中", text(0, 0, R.id.list_downleft_txt));

		waitFor(() -> list(1).getCount() == 1);
		assertEquals(0, list(0).getCount());
		click(R.id.rb1);
		assertEquals(DanTengUtil.bytes2kb(SIZE), text(1, 0, R.id.list_overtext));
		assertTrue(ShadowToast.showedToast("下载成功"));
		assertArrayEquals(DATA, Files.readAllBytes(file("a.mp4").toPath()));
	}

	@Test
	public void listsOnlyTheSignedInUsersFiles() throws Exception {
		user = "u8";
		// x1 belongs to u8 and is added before u7 signs in through depositInfo; only y1 should be
		// listed.
		add("x1.pdf", 3, true);
		user = "u7";
		new MutualUtil(Robolectric.buildActivity(MainActivity.class).get(), null, null).funcForJs("depositInfo",
				"{username:'a',password:'p',usernum:'n',userid:'u7',isstaff:'0'}");
		add("y1.pdf", 3, true);
		open();
		assertEquals(1, list(1).getCount());
		assertEquals("Ty1.pdf", ((UserFile) list(1).getItemAtPosition(0)).getFiletitle());
	}

	@Test
	public void tapStartsPausesAndResumes() throws Exception {
		gate = new CountDownLatch(1);
		add("b.pdf", 3, false);
		open();
		tap(0, 0);
		waitFor(() -> text(0, 0, R.id.list_downleft_txt).startsWith("已下载"));
		assertEquals("缓存中", text(0, 0, R.id.list_statustext));
		assertTrue(note().startsWith("已下载"));

		// The second tap pauses while the first half is held at the gate, so the saved file must
		// lie strictly between 0 and SIZE.
		tap(0, 0);
		gate.countDown();
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("暂停"));
		long part = file("b.pdf").length();
		assertTrue(part > 0 && part < SIZE);

		tap(0, 0);
		waitFor(() -> list(1).getCount() == 1);
		// The resume request must ask for exactly the bytes already saved, and the finished file
		// must equal DATA byte for byte.
		assertEquals("bytes=" + part + "-", ranges.get(1));
		assertArrayEquals(DATA, Files.readAllBytes(file("b.pdf").toPath()));
	}

	@Test
	public void startAllAndStopAll() throws Exception {
		gate = new CountDownLatch(1);
		add("c1", 2, false);
		add("c2", 2, false);
		open();
		click(R.id.allstartid);
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("缓存中"));
		click(R.id.allstopid);
		// Stopping all destroys the service right away.
		assertNull(svc);
		gate.countDown();
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("暂停"));
		for (UserFile f : SourseDao.getInstance().getUserFile()) {
			assertEquals(0L, (long) f.getSystemtime());
		}

		// With no gate, the restart runs both files through without stalling.
		gate = null;
		click(R.id.allstartid);
		waitFor(() -> list(1).getCount() == 2);
		assertArrayEquals(DATA, Files.readAllBytes(file("c1").toPath()));
		assertArrayEquals(DATA, Files.readAllBytes(file("c2").toPath()));
	}

	@Test
	public void startAllKeepsTheRunningDownloadAndStopAllPausesIt() throws Exception {
		gate = new CountDownLatch(1);
		add("d1", 2, false);
		add("d2", 2, false);
		open();
		// Row 1 is started and paused before row 0 starts, so both rows hold state when stop all
		// runs.
		tap(0, 1);
		tap(0, 1);
		tap(0, 0);
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("缓存中"));
		click(R.id.allstopid);
		gate.countDown();
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("暂停"));

		gate = new CountDownLatch(1);
		tap(0, 1);
		waitFor(() -> ranges.size() == 3);
		// Start all while row 1 is downloading must keep that download going, and d2 must still
		// end intact.
		click(R.id.allstartid);
		gate.countDown();
		waitFor(() -> list(1).getCount() == 2);
		assertArrayEquals(DATA, Files.readAllBytes(file("d2").toPath()));
	}

	@Test
	public void failureAfterASwitchKeepsTheOtherFilePending() throws Exception {
		gate = new CountDownLatch(1);
		add("k1", 2, false);
		add("cut", 2, false);
		open();
		tap(0, 0);
		tap(0, 0);
		gate.countDown();
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("暂停"));
		gate = new CountDownLatch(1);
		// The cut file fails at HALF after the switch. k1, paused earlier, is expected to finish
		// as the only completed row.
		tap(0, 1);
		waitFor(() -> ranges.size() == 2);
		click(R.id.allstartid);
		gate.countDown();
		waitFor(() -> list(1).getCount() == 1);
		assertArrayEquals(DATA, Files.readAllBytes(file("k1").toPath()));
	}

	@Test
	public void finishedDownloadOfARowOffScreenMovesToFinished() throws Exception {
		for (int i = 1; i <= 12; i++) {
			add("n" + i, 2, false);
		}
		open();
		assertNull(row(0, 11));
		// The click goes by position with no row view, as for a row off screen; finishing should
		// still move it out of tab 0.
		list(0).performItemClick(null, 11, 11);
		pump();
		waitFor(() -> list(1).getCount() == 1);
		assertEquals(11, list(0).getCount());
	}

	@Test
	public void recreatedScreenHasOneListOfEachKind() throws Exception {
		add("m", 2, false);
		act = Robolectric.buildActivity(DownActivity.class).setup().recreate().get();
		// After recreate, the container must still hold exactly two lists, one per tab.
		assertEquals(2, ((ViewGroup) act.findViewById(R.id.fragment_container)).getChildCount());
		tap(0, 0);
		waitFor(() -> list(1).getCount() == 1);
	}

	@Test
	public void missingOrCutDownloadShowsFailure() throws Exception {
		add("gone", 2, false);
		add("cut", 2, false);
		open();
		for (int i = 0; i < 2; i++) {
			final int row = i;
			tap(0, row);
			// Each row is tapped in turn and must show 下载失败; after both, the service must be
			// stopped.
			waitFor(() -> text(0, row, R.id.list_downleft_txt).equals("下载失败"));
		}
		assertTrue(ShadowToast.showedToast("下载失败"));
		assertNull(svc);
	}

	@Test
	public void finishedFileOpensInViewerOrIsReportedDeleted() throws Exception {
		add("e.mp4", 2, true);
		add("e.pdf", 3, true);
		add("gone.mp4", 2, true);
		Files.write(file("e.mp4").toPath(), DATA);
		Files.write(file("e.pdf").toPath(), DATA);
		open();
		click(R.id.rb1);
		// Finished rows open a viewer typed by file extension. gone.mp4 has no file on disk, so
		// tapping it reports the resource deleted.
		tap(1, 0);
		assertEquals("video/mp4", shadowOf(act).getNextStartedActivity().getType());
		tap(1, 1);
		Intent pdf = shadowOf(act).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertEquals(file("e.pdf").getPath(), pdf.getData().getPath());
		tap(1, 2);
		assertTrue(ShadowToast.showedToast("该资源已经被删除"));
		assertFalse(file("gone.mp4").exists());
	}

	@Test
	public void deleteModeDeletesSelectedRowsAndFiles() throws Exception {
		for (int i = 1; i <= 12; i++) {
			for (String n : new String[] {"g" + i, "g" + i + ".done"}) {
				add(n, 2, n.endsWith("done"));
				Files.write(file(n).toPath(), DATA);
			}
		}
		open();
		click(R.id.deltetSourse);
		// Selecting one row in delete mode shows 删除(1). Confirming with relativeLayout_cancle
		// removes g2 and its file but keeps g1.
		row(0, 1).findViewById(R.id.list_select).performClick();
		pump();
		assertEquals("删除(1)", ((TextView) act.findViewById(R.id.relativeLayout_delete_text)).getText());
		click(R.id.relativeLayout_cancle);
		assertTrue(ShadowToast.showedToast("删除成功"));
		assertEquals(11, list(0).getCount());
		assertFalse(file("g2").exists());
		assertTrue(file("g1").exists());

		for (int tab = 0; tab < 2; tab++) {
			click(tab == 0 ? R.id.rb0 : R.id.rb1);
			click(R.id.deltetSourse);
			// Each tab is then emptied through relativeLayout_delete and the confirm, leaving no
			// files and no stored records.
			click(R.id.relativeLayout_delete);
			click(R.id.relativeLayout_cancle);
			assertEquals(0, list(tab).getCount());
		}
		assertFalse(file("g1").exists() || file("g12.done").exists());
		assertTrue(SourseDao.getInstance().getUserFile().isEmpty());
	}

	@Test
	public void backLeavesRunningDownloadAndStopsWhenNoneRuns() throws Exception {
		gate = new CountDownLatch(1);
		add("h", 2, false);
		open();
		tap(0, 0);
		waitFor(() -> ranges.size() == 1);
		tap(0, 0);
		gate.countDown();
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("暂停"));
		gate = new CountDownLatch(1);
		tap(0, 0);
		waitFor(() -> text(0, 0, R.id.list_statustext).equals("缓存中"));
		// Back while h downloads finishes the activity but leaves the service and its handler
		// running until the file completes.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
		assertTrue(svc != null && !DownloadService.filehandle.get("h").getHandler().isStop());
		assertNull(shadowOf(app).getNextStoppedService());
		gate.countDown();
		waitFor(() -> SourseDao.getInstance().getUserFile().get(0).getIsover());

		open();
		// With nothing running, back also stops the service.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}
}
