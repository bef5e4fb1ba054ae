/*
 * These tests fetch a video's links from a local site that TestApp.startSite starts for each test,
 * and check the dialogs that follow. The helpers drive the steps in order: fetch fakes a finished
 * watch page and presses the overlay download button, waitForActionDialog polls until the "Clip"
 * dialog shows, chooseAction opens a format menu, and chooseFormat or titles works on that menu.
 * The helpers share no fields. Each one acts on the most recent dialog that ShadowDialog holds, so
 * they must be called in this order.
 */
package me.quavato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Fetching a video's links from the stand-in sites, the format menu, play and a shared link. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {
	@After
	public void stop() {
		// The site is stopped after every test, so the next test can start its own site with a
		// different set of itags.
		TestApp.stopSite();
	}

	static X1 launch() {
		return TestApp.start(X1.class, new Intent(Intent.ACTION_MAIN)).get();
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A watch page finishes loading and the overlay download button is pressed. */
	static void fetch(X1 x, String vid) {
		WebView web = x.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.youtube.com/watch?v=" + vid);
		x.findViewById(R.id.button_overlay_download).performClick();
	}

	static void waitForActionDialog(X1 x) {
		// The title check keeps this from matching an earlier alert dialog that is still the
		// latest one; until keeps re-checking the condition until it holds.
		TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latest().isShowing()
				&& "Clip".equals(shadowOf(latest()).getTitle()));
	}

	/** Picks Play (0), Download (1) or Share (2) in the action dialog; the format menu shows. */
	static ListAdapter chooseAction(int which) {
		shadowOf(latest()).clickOnItem(which);
		TestApp.idle();
		// The adapter is read after idling, so it belongs to the menu the click opened and not to
		// the action dialog.
		return latest().getListView().getAdapter();
	}

	static void chooseFormat(ListAdapter formats, String title) {
		for (int i = 0; i < formats.getCount(); i++) {
			if (formats.getItem(i).toString().equals(title)) {
				shadowOf(latest()).clickOnItem(i);
				TestApp.idle();
				return;
			}
		}
		// Putting the title in the failure message shows at once which menu label was missing.
		fail("no format " + title);
	}

	static String[] titles(ListAdapter formats) {
		String[] t = new String[formats.getCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = formats.getItem(i).toString();
		return t;
	}

	@Test
	public void fetchShowsActionDialogAndUnknownIdFails() throws Exception {
		// vid2 gets a title but no links, so its fetch waits to retry and the test can cancel it
		// at that point.
		File vid2 = new File(TestApp.startSite(new int[] { 17, 18 }, new int[] { 10, 20 }).getParentFile(), "vid2");
		vid2.mkdirs();
		Files.write(new File(vid2, "title").toPath(), "No links yet".getBytes());
		X1 x = launch();
		fetch(x, "vid1");
		waitForActionDialog(x);
		// Three items match Play, Download and Share, the picks that chooseAction takes.
		assertEquals(3, latest().getListView().getAdapter().getCount());
		assertEquals("vid1", x.fmt_vid);
		latest().dismiss();

		// a fetch the user cancels while it waits to retry keeps none of vid1's links for vid2
		fetch(x, "vid2");
		TestApp.idle();
		// Cancelling the wait dialog during the retry must end in the failure toast and leave
		// fmt_vid null, so none of vid1's links carry over to vid2.
		x.waitDialog.cancel();
		TestApp.until(() -> x.getString(R.string.toast_fail_to_fetch).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(x.fmt_vid);
		// The toast is reset so the next until sees only the toast from the "nope" fetch, not the
		// one left over from vid2.
		ShadowToast.reset();

		fetch(x, "nope");
		TestApp.until(() -> x.getString(R.string.toast_fail_to_fetch).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(x.fmt_vid);

		// the video before the failure is fetched again, with its links
		fetch(x, "vid1");
		waitForActionDialog(x);
		assertEquals(4, chooseAction(1).getCount());
	}

	@Test
	public void formatMenuFollowsActionAndScreen() throws Exception {
		TestApp.startSite(new int[] { 17, 18, 22, 36, 52, 53 }, new int[] { 10, 20, 30, 40, 50, 60 });
		X1 x = launch();
		fetch(x, "vid1");
		waitForActionDialog(x);
		assertArrayEquals(new String[] { "Recommended (320x240)", "MP4 High Quality(1280x720)",
				"MP4 Mid Quality(640x360)", "MP4 Low Quality(320x240)", "3GP Low Quality(174x144)",
				x.getString(R.string.menu_download_mp3) }, titles(chooseAction(1)));
		latest().dismiss();
		// shown again while the thumbnail's host gives no answer for 5 s: the dialog does not wait
		ServerSocket silent = new ServerSocket(0);
		// The proxy port now points at a socket that never answers. The thread closes it after 5
		// s, so showing the dialog in under 3 s proves the dialog does not wait for the thumbnail.
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		new Thread(() -> {
			try {
				Thread.sleep(5000);
				silent.close();
			} catch (Exception e) {
			}
		}).start();
		long start = System.currentTimeMillis();
		fetch(x, "vid1");
		waitForActionDialog(x);
		assertTrue(System.currentTimeMillis() - start < 3000);
		// The Play menu offers fewer formats than the Download menu, and its Recommended entry
		// becomes 174x144.
		assertArrayEquals(new String[] { "Recommended (174x144)", "3GP Low Quality(174x144)",
				"MP4 Mid Quality(640x360)", x.getString(R.string.menu_download_mp3) }, titles(chooseAction(0)));
	}

	@Test
	public void playStartsPlayerWithStreamFallingBackTo53() throws Exception {
		TestApp.startSite(new int[] { 17, 53 }, new int[] { 10, 20 });
		X1 x = launch();
		fetch(x, "vid1");
		waitForActionDialog(x);
		chooseFormat(chooseAction(0), "3GP Low Quality(174x144)");
		Intent play = shadowOf(x).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		// Only the start of the URL is checked, so any parameters after itag=17 do not affect the
		// test.
		assertTrue(play.getStringExtra("media").startsWith("http://www.youtube.com/videoplayback?id=vid1&itag=17"));
		fetch(x, "vid1");
		waitForActionDialog(x);
		// Itag 22 is not offered for play, so picking it directly has to fall back to the URL with
		// itag 53, which the next assertion expects exactly.
		x.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(22)); // not offered for play
		assertEquals("http://www.youtube.com/videoplayback?id=vid1&itag=53",
				shadowOf(x).getNextStartedActivity().getStringExtra("media"));
	}

	@Test
	public void sharedLinkFetchesAndLoadsWatchPage() throws Exception {
		TestApp.startSite(new int[] { 18 }, new int[] { 10 });
		X1 x = launch();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?v=vid1&feature=share");
		x.setIntent(send);
		// onResume is called directly so the activity handles the ACTION_SEND intent given to
		// setIntent.
		x.onResume();
		waitForActionDialog(x);
		assertTrue(shadowOf((WebView) x.findViewById(R.id.webview)).getLastLoadedUrl()
				.startsWith("http://m.youtube.com/#/watch?v=vid1&client=mv-google"));
	}
}
