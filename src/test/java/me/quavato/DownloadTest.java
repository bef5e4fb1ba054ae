/*
 * Robolectric tests that run real downloads from a local HTTP site into the default download
 * folder and inspect the service's thread list, notifications, files and the progress dialog.
 * Tests that go through X1 must call launchAndFetch first: it waits for the download list, fetches
 * vid1 and waits for the action dialog. download then picks Download and a format and waits for
 * the first thread in mThreadArray to stop, so that array must be empty or cleared beforehand.
 * flakySite and runDownload bypass X1 to test retries against a server that follows a plan of
 * failures.
 */
package me.quavato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import me.quavato.download.DownloadData;
import me.quavato.download.DownloadDialog;
import me.quavato.download.DownloadService;
import me.quavato.common.HttpClient;

/** Downloading from the stand-in sites, resuming, the download limits and the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private SharedPreferences pref;
	private File site;
	private File folder;
	private X1 x;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// Each format number names a served file; assertSameBytes compares the downloads against
		// these files.
		site = TestApp.startSite(new int[] { 17, 18, 22 }, new int[] { 70001, 300007, 120003 });
		folder = new File(Environment.getExternalStorageDirectory(), "TubeX");
		pref.edit().putBoolean("no_again_fix_location", true).commit();
	}

	@After
	public void stop() {
		TestApp.stopSite();
	}

	private void launchAndFetch() {
		x = FetchTest.launch();
		// The list adapter must be set before a download is accepted;
		// refusesPastTheLimitAndBeforeTheList checks the toast shown otherwise.
		TestApp.until(() -> ((ListView) x.findViewById(R.id.listview)).getAdapter() != null);
		FetchTest.fetch(x, "vid1");
		FetchTest.waitForActionDialog(x);
	}

	/** Download, then the format; returns the download's thread once it has ended. */
	private DownloadService.DownloadThread download(String format) {
		// Action 1 is Download in the action dialog.
		FetchTest.chooseFormat(FetchTest.chooseAction(1), format);
		// Waits for the thread to end, not just to be added, so its results are final when it is
		// returned.
		TestApp.until(() -> TestApp.service.mThreadArray.size() > 0 && !TestApp.service.mThreadArray.get(0).isRunning());
		return TestApp.service.mThreadArray.get(0);
	}

	private String notificationText(int id) {
		Notification n = shadowOf(TestApp.service.nm).getNotification(id);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void assertSameBytes(String itag, File file) throws Exception {
		assertTrue(Arrays.equals(Files.readAllBytes(new File(site, itag).toPath()), Files.readAllBytes(file.toPath())));
	}

	@Test
	public void downloadsWithOneConnection() throws Exception {
		// With fast download off, a single connection is used.
		pref.edit().putBoolean("pref_fast_download", false).commit();
		launchAndFetch();
		DownloadService.DownloadThread t = download("MP4 Mid Quality(640x360)");
		File file = new File(folder, "Clip.mp4");
		assertTrue(t.isCompleted);
		assertSameBytes("18", file);
		// The thumbnail is saved under thumb/, named by the video id.
		assertTrue(new File(folder, "thumb/vid1").length() > 0);
		// 300007 bytes / 1024 = 292.98, shown as 292KB.
		assertEquals("Completed : 292KB", notificationText(t.mDownloadID));
		// Idle lets the list refresh before its first row is read.
		TestApp.idle();
		View row = x.mArrayAdapter.getView(0, null, (ListView) x.findViewById(R.id.listview));
		assertEquals(file.getAbsolutePath(), ((TextView) row.findViewById(R.id.filename)).getText().toString());
		assertEquals("Finished " + DownloadService.getSizeString(300007),
				((TextView) row.findViewById(R.id.desc)).getText().toString());
	}

	@Test
	public void downloadsWithSeveralConnectionsOnMobileAndWifi() throws Exception {
		launchAndFetch();
		// Fast download is on by default; the service uses 2 connections on a mobile network and 4
		// on Wi-Fi.
		assertEquals(2, TestApp.service.getConnectionNumCount());
		DownloadService.DownloadThread t = download("MP4 High Quality(1280x720)");
		assertTrue(t.isCompleted);
		assertSameBytes("22", new File(folder, "Clip_HD.mp4"));

		ConnectivityManager cm = (ConnectivityManager) x.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(4, TestApp.service.getConnectionNumCount());
		FetchTest.fetch(x, "vid1");
		FetchTest.waitForActionDialog(x);
		// Cleared so that download waits on the new thread at index 0, not on the finished one.
		TestApp.service.mThreadArray.clear();
		t = download("MP4 Mid Quality(640x360)");
		assertTrue(t.isCompleted);
		assertSameBytes("18", new File(folder, "Clip.mp4"));
		// No part file is left in tmp after a four-connection download.
		assertFalse(new File(folder, "tmp/Clip.mp4_4_1.tbx").exists());
	}

	@Test
	public void resumesFromThePartOnDisk() throws Exception {
		pref.edit().putBoolean("pref_fast_download", false).commit();
		folder.mkdirs();
		byte[] whole = Files.readAllBytes(new File(site, "18").toPath());
		// The first 100000 bytes already on disk make the download start at that offset and fetch
		// only the rest.
		Files.write(new File(folder, "Clip.mp4").toPath(), Arrays.copyOf(whole, 100000));
		launchAndFetch();
		DownloadService.DownloadThread t = download("MP4 Mid Quality(640x360)");
		assertEquals(100000, t.startByte);
		assertTrue(t.isCompleted);
		assertSameBytes("18", new File(folder, "Clip.mp4"));
	}

	/**
	 * Serves data on a local port, from a "Range: bytes=N-" offset when asked; request k follows
	 * plan[k]: "short" ends after half of its bytes, "drop" closes with no answer, later ones are whole.
	 */
	static String flakySite(byte[] data, String... plan) throws IOException {
		// Port 0 lets the system pick a free port, which goes into the returned URL.
		ServerSocket server = new ServerSocket(0);
		Thread serve = new Thread(() -> {
			for (int k = 0;; k++) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					int start = 0;
					// Headers end at the empty line; only the Range header is read.
					for (String line; (line = in.readLine()) != null && !line.isEmpty();)
						if (line.startsWith("Range: bytes="))
							start = Integer.parseInt(line.substring(13, line.length() - 1));
					String step = k < plan.length ? plan[k] : "";
					// Skipping closes the socket through try-with-resources, so the client gets a
					// connection with no answer.
					if (step.equals("drop"))
						continue;
					int n = data.length - start;
					OutputStream out = s.getOutputStream();
					// Content-Length always states the full remainder, so a short answer ends
					// before the promised length.
					out.write(((start > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + n
							+ "\r\nConnection: close\r\n\r\n").getBytes());
					// For "short", only n / 2 bytes are sent, e.g. 150003 of a 300007-byte file
					// from offset 0.
					out.write(data, start, step.equals("short") ? n / 2 : n);
				} catch (IOException e) {
					// Any socket failure ends the serving thread; as a daemon, it never keeps the
					// test run alive.
					return;
				}
			}
		});
		serve.setDaemon(true);
		serve.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/videoplayback";
	}

	/** Runs a download of the flaky site's data as the service does, and waits up to a minute. */
	private DownloadService.DownloadThread runDownload(String name, byte[] data, String... plan) throws Exception {
		// Built directly on the service, with the flaky URL and a target in the default folder, so
		// X1 is not involved.
		DownloadService.DownloadThread t = TestApp.service.new DownloadThread(HttpClient.getClient(1, null),
				flakySite(data, plan), new File(folder, name).getAbsolutePath(), "vid1", 18, null, "");
		Thread run = new Thread(t);
		run.start();
		// Join waits up to a minute, and isRun is then cleared either way.
		run.join(60000);
		t.isRun = false;
		return t;
	}

	@Test
	public void resumesAfterAStreamEndsEarly() throws Exception {
		// The service must be bound before its inner DownloadThread can be built.
		TestApp.bindService();
		byte[] data = Files.readAllBytes(new File(site, "18").toPath());
		// two connections: part 1's first answer ends early, its retry continues it
		assertTrue(runDownload("Multi.mp4", data, "", "short").isCompleted);
		assertSameBytes("18", new File(folder, "Multi.mp4"));
		// one connection: the answer ends early, the next connect fails, then the rest follows
		pref.edit().putBoolean("pref_fast_download", false).commit();
		// The plan: half an answer, two refused connects, then the whole remainder from the saved
		// offset.
		assertTrue(runDownload("Single.mp4", data, "short", "drop", "drop").isCompleted);
		assertSameBytes("18", new File(folder, "Single.mp4"));
	}

	@Test
	public void unknownMediaEndsIn404AndIsDropped() throws Exception {
		launchAndFetch();
		// Deleting the served file makes the request fail with the 404 that the notification
		// reports.
		new File(site, "18").delete();
		FetchTest.chooseFormat(FetchTest.chooseAction(1), "MP4 Mid Quality(640x360)");
		String path = new File(folder, "Clip.mp4").getAbsolutePath();
		// the download's own thread records it first
		TestApp.until(() -> TestApp.service.getVideoList().contains(new DownloadData(path)));
		// storeFileInfo returns the record the thread already stored, so its downloadID matches
		// the notification.
		int id = TestApp.service.storeFileInfo(path, "vid1", 18).downloadID;
		TestApp.until(() -> {
			Notification n = shadowOf(TestApp.service.nm).getNotification(id);
			return n != null && "ERROR : File Not Found(404)".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		});
		// The failed thread is removed from the array afterwards.
		TestApp.until(() -> TestApp.service.mThreadArray.isEmpty());
	}

	@Test
	public void targetThatCannotBeCreatedEndsInAnErrorAndIsDropped() throws Exception {
		TestApp.bindService();
		folder.mkdirs();
		// A plain file named blocked prevents the folder blocked/ from being created.
		Files.write(new File(folder, "blocked").toPath(), new byte[1]);
		String path = new File(folder, "blocked/Clip.mp4").getAbsolutePath();
		TestApp.service.download("http://www.youtube.com/videoplayback?id=vid1&itag=18", path, "vid1", 18, "", 1);
		TestApp.until(() -> TestApp.service.mThreadArray.isEmpty());
		int id = TestApp.service.storeFileInfo(path, "vid1", 18).downloadID;
		assertTrue(notificationText(id).startsWith("ERROR : "));
		// The error notification is no longer ongoing, so it can be dismissed.
		assertEquals(0, shadowOf(TestApp.service.nm).getNotification(id).flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void refusesPastTheLimitAndBeforeTheList() {
		pref.edit().putString("pref_max_down", "1").commit();
		launchAndFetch();
		DownloadService.DownloadThread running = TestApp.service.new DownloadThread(7);
		// A thread that reports running counts toward a pref_max_down of 1, so the chosen download
		// is refused.
		running.isRun = true;
		TestApp.service.mThreadArray.add(running);
		FetchTest.chooseFormat(FetchTest.chooseAction(1), "MP4 Mid Quality(640x360)");
		TestApp.idle();
		assertEquals(x.getString(R.string.toast_too_many_download), ShadowToast.getTextOfLatestToast());
		assertEquals(1, TestApp.service.mThreadArray.size());

		((ListView) x.findViewById(R.id.listview)).setAdapter(null);
		// With the adapter removed above, the list counts as not ready, and the same choice now
		// gives the wait toast.
		FetchTest.fetch(x, "vid1");
		FetchTest.waitForActionDialog(x);
		FetchTest.chooseFormat(FetchTest.chooseAction(1), "MP4 Mid Quality(640x360)");
		TestApp.idle();
		assertEquals(x.getString(R.string.toast_wait_initList), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressDialogEndsWithPlayAndGoToList() throws Exception {
		pref.edit().putBoolean("pref_fast_download", false).commit();
		launchAndFetch();
		DownloadService.DownloadThread t = download("MP4 Mid Quality(640x360)");
		// The notification's content intent opens DownloadDialog for this download.
		Intent open = shadowOf(shadowOf(TestApp.service.nm).getNotification(t.mDownloadID).contentIntent).getSavedIntent();
		DownloadDialog d = TestApp.start(DownloadDialog.class, open).get();
		assertEquals(t.path, ((TextView) d.findViewById(R.id.TextViewFileName)).getText().toString());
		assertTrue(d.findViewById(R.id.ButtonPlay).isEnabled());
		assertTrue(d.findViewById(R.id.ButtonSaveMP3).isEnabled());
		Button cancel = d.findViewById(R.id.ButtonCancel);
		assertEquals(d.getString(R.string.button_goToList), cancel.getText().toString());
		// For a finished download, the cancel button reads go to list; clicking it opens the list
		// and drops the thread.
		cancel.performClick();
		assertEquals("me.quavato.SHOW_LIST", shadowOf(d).getNextStartedActivity().getAction());
		assertFalse(TestApp.service.mThreadArray.contains(t));
	}

	@Test
	public void progressDialogCancelsARunningDownload() throws Exception {
		launchAndFetch();
		String path = new File(folder, "Other.mp4").getAbsolutePath();
		DownloadService.DownloadThread t = TestApp.service.new DownloadThread(
				me.quavato.common.HttpClient.getClient(1, null), "http://www.youtube.com/videoplayback?id=vid1&itag=18",
				path, "vid1", 18, null, "");
		// The fields are set by hand on a thread that was never started, so the dialog shows a
		// download halfway through.
		t.totalBytes = 300007;
		t.curByte = 150000;
		TestApp.service.mThreadArray.add(t);
		DownloadDialog d = TestApp.start(DownloadDialog.class,
				new Intent(x, DownloadDialog.class).putExtra("downloadID", t.mDownloadID)).get();
		assertEquals(path, ((TextView) d.findViewById(R.id.TextViewFileName)).getText().toString());
		assertEquals(150, ((android.widget.ProgressBar) d.findViewById(R.id.ProgressBarDownload)).getProgress());
		assertFalse(d.findViewById(R.id.ButtonPlay).isEnabled());
		// Cancel on a running download stops it, drops it from the array and closes the dialog.
		d.findViewById(R.id.ButtonCancel).performClick();
		assertFalse(t.isRunning());
		assertFalse(TestApp.service.mThreadArray.contains(t));
		assertTrue(d.isFinishing());
	}
}
