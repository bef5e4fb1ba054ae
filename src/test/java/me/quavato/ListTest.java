package me.quavato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import me.quavato.common.HttpClient;
import me.quavato.download.DownloadData;
import me.quavato.download.DownloadDataHelper;
import me.quavato.download.DownloadDialog;
import me.quavato.download.DownloadService;

/** Saving as MP3, the downloads list's actions and playlists. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
	private File site;
	private File folder;
	private SharedPreferences pref;
	private X1 x;
	private ListView list;

	/**
	 * Robolectric's fake media provider refuses the file path (_data) that newer platforms keep to
	 * themselves; the platform of the app's target SDK takes it, as this stand-in does.
	 */
	public static class MediaProvider extends ContentProvider {
		private long id;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++id);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		site = TestApp.startSite(new int[] { 17, 18 }, new int[] { 70001, 300007 });
		folder = new File(Environment.getExternalStorageDirectory(), "TubeX");
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		pref.edit().putBoolean("no_again_fix_location", true).commit();
	}

	@After
	public void stop() {
		TestApp.stopSite();
	}

	/** Files on disk with their download records, newest first in the list. */
	private void rows(Object[]... rows) throws Exception {
		folder.mkdirs();
		DownloadDataHelper db = new DownloadDataHelper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < rows.length; i++) {
			String name = (String) rows[i][0];
			Files.write(new File(folder, name).toPath(), (byte[]) rows[i][1]);
			db.insert(135100 - i, name, folder + "/" + name, (String) rows[i][2], 18);
			db.updateTotalSize(135100 - i, (Integer) rows[i][3]);
		}
		db.close();
		x = FetchTest.launch();
		list = x.findViewById(R.id.listview);
		TestApp.until(() -> list.getAdapter() != null);
	}

	private static Object[] row(String name, int size, String vid, int total) {
		return new Object[] { name, new byte[size], vid, total };
	}

	/** Waits for the download to end complete. */
	private static void downloaded() {
		TestApp.until(() -> TestApp.service.mThreadArray.size() > 0 && TestApp.service.mThreadArray.get(0).isCompleted
				&& !TestApp.service.mThreadArray.get(0).isRunning());
	}

	/** Downloads itag 18 of the fetched video, then opens its progress dialog from the notification. */
	private DownloadDialog downloadAndOpenProgress() {
		FetchTest.fetch(x, "vid1");
		FetchTest.waitForActionDialog(x);
		FetchTest.chooseFormat(FetchTest.chooseAction(1), "MP4 Mid Quality(640x360)");
		downloaded();
		int id = TestApp.service.mThreadArray.get(0).mDownloadID;
		Intent open = shadowOf(shadowOf(TestApp.service.nm).getNotification(id).contentIntent).getSavedIntent();
		return TestApp.start(DownloadDialog.class, open).get();
	}

	private ListAdapter menuFor(int position) {
		list.performItemClick(null, position, position);
		TestApp.idle();
		return FetchTest.latest().getListView().getAdapter();
	}

	private static String menu(ListAdapter items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			sb.append(item.getTitle()).append(item.isEnabled() ? "" : " (off)").append(i + 1 < items.getCount() ? ", " : "");
		}
		return sb.toString();
	}

	private Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private void clickYes() {
		FetchTest.latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Fills the MP3 form and saves; returns what the music library was given. */
	private void saveMp3Form(DownloadDialog d, String artist) {
		((EditText) d.findViewById(R.id.EditArtist)).setText(artist);
		((EditText) d.findViewById(R.id.EditAlbum)).setText("Album");
		d.findViewById(R.id.ButtonSaveMP3_2).performClick();
	}

	private void assertTagged(byte[] audio, File mp3, String artist) throws Exception {
		byte[] all = Files.readAllBytes(mp3.toPath());
		assertEquals(audio.length + 128, all.length);
		assertTrue(Arrays.equals(audio, Arrays.copyOf(all, audio.length)));
		String tag = new String(all, audio.length, 128, StandardCharsets.ISO_8859_1);
		assertTrue(tag.startsWith("TAGClip\0"));
		assertEquals(artist, tag.substring(33, 33 + artist.length()));
		List<ShadowContentResolver.InsertStatement> inserts =
				shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
		ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, last.getUri());
		assertEquals(mp3.getAbsolutePath(), last.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(artist, last.getContentValues().getAsString(MediaStore.Audio.AudioColumns.ARTIST));
		assertEquals(Integer.valueOf(1), last.getContentValues().getAsInteger(MediaStore.Audio.AudioColumns.IS_MUSIC));
	}

	private DownloadData listed(File file) {
		List<DownloadData> all = TestApp.service.getVideoList();
		int i = all.indexOf(new DownloadData(file.getAbsolutePath()));
		return i == -1 ? null : all.get(i);
	}

	@Test
	public void downloadAsMp3TakesTheSmallestSourceAndTagsIt() throws Exception {
		rows();
		FetchTest.fetch(x, "vid1");
		FetchTest.waitForActionDialog(x);
		FetchTest.chooseFormat(FetchTest.chooseAction(1), x.getString(R.string.menu_download_mp3));
		clickYes();
		Intent form = next(x);
		assertEquals("me.quavato.DownloadDialog.DOWNLOAD_MP3", form.getAction());
		DownloadDialog d = TestApp.start(DownloadDialog.class, form).get();
		assertEquals("Clip", ((EditText) d.findViewById(R.id.EditTitle)).getText().toString());
		saveMp3Form(d, "Band");
		// Robolectric, unlike the platform, disconnects the service when the closing dialog
		// unbinds it: the dialog's thread hands the download to the service before that runs
		while (TestApp.service.mThreadArray.isEmpty())
			Thread.sleep(10);
		File mp3 = new File(folder, "mp3/Clip.mp3");
		downloaded();
		assertTagged(Files.readAllBytes(new File(site, "17").toPath()), mp3, "Band");
		DownloadDataHelper db = new DownloadDataHelper(d);
		assertEquals(mp3.length(), db.query(mp3.getAbsolutePath()).totalSize);
		db.close();
		TestApp.service.updateVideoListStatus(); // a status refresh keeps it complete
		assertEquals(DownloadData.STATUS_COMPLETE, listed(mp3).status);
	}

	@Test
	public void saveMp3FromProgressDialogAndFromList() throws Exception {
		pref.edit().putBoolean("pref_fast_download", false).commit();
		rows(row("a.mp4", 5000, "v0", 5000));
		DownloadDialog d = downloadAndOpenProgress();
		d.findViewById(R.id.ButtonSaveMP3).performClick();
		TestApp.idle();
		assertEquals("Clip", ((EditText) d.findViewById(R.id.EditTitle)).getText().toString());
		saveMp3Form(d, "Singer");
		TestApp.until(d::isFinishing);
		File mp3 = new File(folder, "mp3/Clip.mp3");
		assertTagged(Files.readAllBytes(new File(site, "18").toPath()), mp3, "Singer");
		DownloadData row = listed(mp3);
		assertEquals(DownloadData.STATUS_COMPLETE, row.status);
		assertEquals(mp3.length(), row.totalSize);

		// from the list: the row of a.mp4, its menu, the warning, then the form
		int position = TestApp.service.getVideoList().indexOf(new DownloadData(folder + "/a.mp4"));
		FetchTest.chooseFormat(menuFor(position), x.getString(R.string.button_saveMP3));
		TestApp.idle();
		clickYes();
		Intent form = next(x);
		assertEquals(position, form.getIntExtra("item_index", -1));
		// into an MP3 folder two levels below any that exists
		File deep = new File(Environment.getExternalStorageDirectory(), "Music/Saved");
		pref.edit().putString("pref_mp3_folder", deep.getAbsolutePath()).commit();
		d = TestApp.start(DownloadDialog.class, form).get();
		((EditText) d.findViewById(R.id.EditTitle)).setText("Clip");
		saveMp3Form(d, "Other");
		TestApp.until(d::isFinishing);
		assertTagged(new byte[5000], new File(deep, "Clip.mp3"), "Other");

		d = TestApp.start(DownloadDialog.class, new Intent("me.quavato.DownloadDialog.SAVE_MP3_FROM_LIST")).get();
		assertEquals(d.getString(R.string.toast_fail_to_copy), next(d).getStringExtra("msg"));
	}

	@Test
	public void listMenuFollowsTheRow() throws Exception {
		rows(row("a.mp4", 10, "v0", 10), row("b.flv", 10, "v1", 10), row("c_HD.mp4", 10, "v2", 10),
				row("d.mp3", 10, "mp3", 10), row("e.mp4", 5, "v4", 10), row("f.mp4", 5, "mp3", 10));
		TestApp.service.storeFileInfo(folder + "/e.mp4", "v4", 18); // downloading
		assertEquals("Play video, Play audio, Resume download (off), Save as MP3, Delete", menu(menuFor(0)));
		assertEquals("Play video, Resume download (off), Save as MP3 (off), Delete", menu(menuFor(1)));
		assertEquals("Play video, Play audio, Resume download (off), Save as MP3 (off), Delete", menu(menuFor(2)));
		assertEquals("Play audio, Delete", menu(menuFor(3)));
		assertEquals("Play video, Play audio, Stop download, Save as MP3, Delete", menu(menuFor(4)));
		assertEquals("Play video, Play audio, Resume download (off), Save as MP3, Delete", menu(menuFor(5)));

		FetchTest.chooseFormat(menuFor(0), "Play video");
		Intent play = next(x);
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(folder + "/a.mp4", play.getStringExtra("media"));
		FetchTest.chooseFormat(menuFor(1), "Play video");
		assertEquals("application/flv", next(x).getType());
		FetchTest.chooseFormat(menuFor(3), "Play audio");
		play = next(x);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/mp3", play.getType());
		assertEquals("file://" + folder + "/d.mp3", play.getDataString());
	}

	@Test
	public void stopResumeAndDelete() throws Exception {
		pref.edit().putBoolean("pref_fast_download", false).commit();
		byte[] whole = Files.readAllBytes(new File(site, "18").toPath());
		rows(row("a.mp4", 10, "v0", 10), new Object[] { "e.mp4", Arrays.copyOf(whole, 100000), "vid1", 300007 });
		File e = new File(folder, "e.mp4");
		// stop: a running download of e.mp4 is asked to stop, and ends as canceled
		DownloadService.DownloadThread t = TestApp.service.new DownloadThread(HttpClient.getClient(1, null),
				"http://www.youtube.com/videoplayback?id=vid1&itag=18", e.getAbsolutePath(), "vid1", 18, null, "");
		TestApp.service.mThreadArray.add(t);
		FetchTest.chooseFormat(menuFor(1), x.getString(R.string.menu_stop_download));
		assertFalse(t.isRunning());
		t.run();
		assertEquals("Canceled", shadowOf(TestApp.service.nm).getNotification(t.mDownloadID).extras.getCharSequence("android.text").toString());
		assertTrue(TestApp.service.mThreadArray.isEmpty());

		// resume: the links are fetched again and the download goes on from the file on disk
		listed(e).status = DownloadData.STATUS_PAUSED;
		FetchTest.chooseFormat(menuFor(1), x.getString(R.string.menu_resume));
		downloaded();
		assertTrue(Arrays.equals(whole, Files.readAllBytes(e.toPath())));

		// delete: the file, its part files, its thumbnail and its record go, and so does the row
		File part = new File(folder, "tmp/a.mp4_1_1.tbx");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), new byte[3]);
		File thumb = new File(folder, "thumb/v0");
		thumb.getParentFile().mkdirs();
		Files.write(thumb.toPath(), new byte[3]);
		pref.edit().putBoolean("pref_fast_download", true).putString("pref_num_conn_mobile", "2").commit();
		part.renameTo(new File(folder, "tmp/a.mp4_2_1.tbx"));
		int position = TestApp.service.getVideoList().indexOf(new DownloadData(folder + "/a.mp4"));
		FetchTest.chooseFormat(menuFor(position), x.getString(R.string.menu_delete_file));
		assertFalse(new File(folder, "a.mp4").exists());
		assertFalse(new File(folder, "tmp/a.mp4_2_1.tbx").exists());
		assertFalse(thumb.exists());
		assertNull(listed(new File(folder, "a.mp4")));
		DownloadDataHelper db = new DownloadDataHelper(x);
		assertNull(db.query(folder + "/a.mp4"));
		db.close();
	}

	private void pick(int... positions) {
		for (int p : positions)
			list.performItemClick(null, p, p);
		TestApp.idle();
	}

	/** Whether row p is drawn as picked. */
	private boolean picked(int p) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame draws the list
		return list.getChildAt(p).getBackground() != null;
	}

	@Test
	public void playlistFromPickedRows() throws Exception {
		rows(row("a.mp4", 10, "v0", 10), row("d.mp3", 10, "mp3", 10));
		WebView web = x.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://tubex/downloads"); // the list shows
		TestApp.idle();
		View button = x.findViewById(R.id.button_playlist);
		button.performClick();
		button.performClick();
		TestApp.idle();
		assertEquals(x.getString(R.string.toast_playlist_empty), ShadowToast.getTextOfLatestToast());

		button.performClick();
		pick(0, 1);
		button.performClick();
		TestApp.idle();
		assertEquals(x.getString(R.string.dialog_text_player_install).replace("pname", "Meridian Player"),
				shadowOf(FetchTest.latest()).getMessage().toString());

		shadowOf(x.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("org.iii.romulus.meridian", "org.iii.romulus.meridian.StartupActivity"));
		File queues = new File(Environment.getExternalStorageDirectory(), "PlayQueues");
		queues.mkdirs(); // the player's own folder
		button.performClick();
		assertEquals(View.VISIBLE, x.findViewById(R.id.button_playlist_cancel).getVisibility());
		pick(1);
		assertTrue(picked(1));
		x.findViewById(R.id.button_playlist_cancel).performClick();
		assertFalse(picked(1));
		button.performClick();
		pick(0, 1, 1); // the second pick of a row takes it back
		assertTrue(picked(0) && !picked(1));
		button.performClick();
		TestApp.idle();
		assertFalse(picked(0));
		PlaylistDialog dialog = (PlaylistDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.playlist_button_cancel).performClick();
		assertEquals(0, queues.list().length);

		button.performClick();
		pick(0, 1);
		button.performClick();
		TestApp.idle();
		dialog = (PlaylistDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.playlist_file_name)).setText("mix");
		((RadioGroup) dialog.findViewById(R.id.rgPlaylistType)).check(R.id.playlist_radio_audio);
		dialog.findViewById(R.id.playlist_button_submit).performClick();
		assertEquals("\u0001\nLocalVideo<>file://" + folder + "/a.mp4\nLocalVideo<>file://" + folder + "/d.mp3\n",
				new String(Files.readAllBytes(new File(queues, "mix.mpq").toPath()), StandardCharsets.UTF_8));
		Intent player = next(x);
		assertEquals("org.iii.romulus.meridian.BrowserActivity", player.getComponent().getClassName());
		assertEquals("mix", player.getStringExtra("playq"));
		assertEquals(View.GONE, x.findViewById(R.id.button_playlist_cancel).getVisibility());
	}

	@Test
	public void playFromProgressDialogAndTheListActions() throws Exception {
		pref.edit().putBoolean("pref_fast_download", false).commit();
		rows();
		DownloadDialog d = downloadAndOpenProgress();
		d.findViewById(R.id.ButtonPlay).performClick();
		TestApp.idle();
		Intent playVideo = next(d);
		assertEquals("me.quavato.PlayVideo", playVideo.getAction());
		assertEquals(folder + "/Clip.mp4", playVideo.getStringExtra("media"));

		x.setIntent(playVideo);
		x.onResume();
		assertEquals(View.VISIBLE, x.findViewById(R.id.list_layout).getVisibility());
		assertEquals(folder + "/Clip.mp4", next(x).getStringExtra("media"));

		x.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, x.findViewById(R.id.list_layout).getVisibility());
		x.setIntent(new Intent("me.quavato.SHOW_LIST"));
		x.onResume();
		assertEquals(View.VISIBLE, x.findViewById(R.id.list_layout).getVisibility());
	}
}
