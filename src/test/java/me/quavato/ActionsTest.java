/*
 * Robolectric tests that drive Setting and X1 through shared preferences and intents: a preference
 * change in Setting starts X1 with an intent, and deliver hands that intent to the running X1.
 * Page events are fired straight at the WebView's client, and their effects are read from the
 * WebView's shadow. Every test starts with the location fix marked done and the suggestions
 * provider registered. launch must run before any helper that reads x, web or client.
 */
package me.quavato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.quavato.download.DownloadDataHelper;

/** Preferences, search, X1's other actions and its page events. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	private SharedPreferences pref;
	private String root;
	private X1 x;
	private WebView web;
	private ShadowWebView shadowWeb;
	private WebViewClient client;

	@Before
	public void setUp() {
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Marked done so that launches skip the location fix path; clearCacheFixSearchToastAndView
		// clears it to test that path.
		pref.edit().putBoolean("no_again_fix_location", true).commit();
		root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The authority must match the one in SearchSuggestionProvider, or savedQueries would find
		// no provider.
		Robolectric.setupContentProvider(SearchSuggestionProvider.class, "me.quavato.keywords");
	}

	private void launch() {
		x = FetchTest.launch();
		web = x.findViewById(R.id.webview);
		shadowWeb = shadowOf(web);
		// Taken from the shadow so tests can call onPageFinished, onReceivedError and
		// shouldOverrideUrlLoading directly.
		client = shadowWeb.getWebViewClient();
	}

	/** Delivers an intent to the running X1, as its launch mode does. */
	private void deliver(Intent intent) {
		// X1 reads its intent in onResume, so the intent is set first; idle then runs whatever the
		// handling posted.
		x.setIntent(intent);
		x.onResume();
		TestApp.idle();
	}

	private Intent toX1(Setting s) {
		// Each call takes the next started activity in turn, so the calls must follow the order of
		// the changes that start X1.
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(X1.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void foldersAreKeptUnderTheStorageRoot() {
		Setting s = TestApp.start(Setting.class, new Intent()).get();
		pref.edit().putString("pref_folder", "/sdcard/Movies").commit();
		// Setting's change listener has already run when commit returns: the /sdcard prefix is
		// replaced by the storage root.
		assertEquals(root + "/Movies", pref.getString("pref_folder", null));
		assertEquals("Videos are saved in " + root + "/Movies", s.findPreference("pref_folder").getSummary());

		pref.edit().putString("pref_folder", "/elsewhere").commit();
		// A folder outside the storage root is reset to the default folder, and a toast message is
		// sent to X1.
		assertEquals(root + "/TubeX", pref.getString("pref_folder", null));
		Intent toast = toX1(s);
		assertEquals("me.quavato.TOAST_MESSAGE", toast.getAction());
		assertEquals(s.getString(R.string.toast_set_default_folder), toast.getStringExtra("msg"));

		// The change message names the old and new folders; the old one here is the default that
		// was just restored.
		pref.edit().putString("pref_folder", root + "/Films").commit();
		assertEquals("Download folder changed from " + root + "/TubeX to " + root + "/Films.",
				toX1(s).getStringExtra("msg"));

		pref.edit().putString("pref_mp3_folder", "/elsewhere").commit();
		assertEquals(root + "/TubeX/mp3", pref.getString("pref_mp3_folder", null));
		assertEquals(s.getString(R.string.toast_set_default_folder), toX1(s).getStringExtra("msg"));
		pref.edit().putString("pref_mp3_folder", root + "/Music").commit();
		assertEquals("Download folder changed from " + root + "/TubeX/mp3 to " + root + "/Music.",
				toX1(s).getStringExtra("msg"));
		assertEquals("MP3 files are saved in " + root + "/Music", s.findPreference("pref_mp3_folder").getSummary());
	}

	@Test
	public void connectionCountEmptiesTmpAndRefreshesTheList() throws Exception {
		File tmp = new File(root, "TubeX/tmp");
		tmp.mkdirs();
		// A leftover part file in tmp and a database row for a file that doesn't exist; both must
		// be gone after the change.
		Files.write(new File(tmp, "a.mp4_4_1.tbx").toPath(), new byte[3]);
		DownloadDataHelper db = new DownloadDataHelper(RuntimeEnvironment.getApplication());
		db.insert(135001, "gone.mp4", root + "/TubeX/gone.mp4", "v", 18);
		Setting s = TestApp.start(Setting.class, new Intent()).get();
		// The service's list has loaded the row, so emptying it below can be observed.
		assertEquals(1, TestApp.service.getVideoList().size());
		// Changing the connection count empties tmp, clears the list and deletes the database
		// rows.
		pref.edit().putString("pref_num_conn_wifi", "3").commit();
		assertEquals("3 connections a download on Wi-Fi", s.findPreference("pref_num_conn_wifi").getSummary());
		assertEquals(0, tmp.list().length);
		assertTrue(TestApp.service.getVideoList().isEmpty());
		assertNull(db.query(root + "/TubeX/gone.mp4"));
		db.close();
		// once the service has disconnected, the screen takes the change as well
		for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
			c.onServiceDisconnected(null);
		pref.edit().putString("pref_num_conn_mobile", "3").commit();
		assertEquals("3 connections a download on mobile", s.findPreference("pref_num_conn_mobile").getSummary());
	}

	@Test
	public void browserSettingsReachX1() {
		pref.edit().putBoolean("pref_alt_browser_mode", true).commit();
		launch(); // desktop mode from the first page on
		// The alternate mode's agent carries a desktop browser token.
		assertTrue(web.getSettings().getUserAgentString().contains("Firefox"));
		Setting s = TestApp.start(Setting.class, new Intent()).get();
		pref.edit().putBoolean("pref_alt_browser_mode", false).commit();
		Intent change = toX1(s);
		assertEquals("me.quavato.CHANGE_CONFIG", change.getAction());
		// CHANGE_CONFIG makes X1 reread the browser settings; with the mode off, the agent equals
		// a fresh WebView's default.
		deliver(change);
		assertEquals(new WebView(x).getSettings().getUserAgentString(), web.getSettings().getUserAgentString());
		pref.edit().putBoolean("pref_alt_browser_mode", true).commit();
		deliver(toX1(s));
		assertTrue(web.getSettings().getUserAgentString().contains("Firefox"));

		pref.edit().putBoolean("pref_overlay_menu", false).commit();
		deliver(toX1(s));
		assertEquals(View.GONE, x.findViewById(R.id.button_overlay_home).getVisibility());
		pref.edit().putBoolean("pref_overlay_menu", true).commit();
		deliver(toX1(s));
		assertEquals(View.VISIBLE, x.findViewById(R.id.button_overlay_home).getVisibility());

		// Another page is loaded first, so the reload caused by the language change shows in the
		// last loaded URL.
		web.loadUrl("http://m.youtube.com/other");
		pref.edit().putString("pref_language", "ko-kr").commit();
		deliver(toX1(s));
		// A language change reloads the site's index page with query parameters.
		assertTrue(shadowWeb.getLastLoadedUrl().startsWith("http://m.youtube.com/index?"));
		web.loadUrl("http://m.youtube.com/other");
		pref.edit().putString("pref_location", "JP").commit();
		deliver(toX1(s));
		// A location change appends the gl and persist_gl parameters with the new code.
		assertTrue(shadowWeb.getLastLoadedUrl().endsWith("&gl=JP&persist_gl=1"));
	}

	/** The queries the suggestions provider holds. */
	private List<String> savedQueries() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://me.quavato.keywords/suggestions"), null, null, null, null);
		List<String> queries = new ArrayList<>();
		while (c.moveToNext())
			queries.add(c.getString(c.getColumnIndexOrThrow("query")));
		c.close();
		return queries;
	}

	@Test
	public void searchLoadsResultsAndKeepsHistory() throws Exception {
		launch();
		Setting s = TestApp.start(Setting.class, new Intent()).get();
		deliver(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Rock & Roll 1955"));
		// Form encoding turns spaces into + and & into %26, so the query stays a single parameter.
		assertEquals("http://m.youtube.com/#/results?q=Rock+%26+Roll+1955", shadowWeb.getLastLoadedUrl());
		TestApp.until(() -> savedQueries().size() == 1); // saved on a thread of the platform's
		assertEquals(List.of("Rock & Roll 1955"), savedQueries());
		pref.edit().putBoolean("pref_save_search_history", false).commit();
		// Turning history off empties the provider at once, and later searches are not saved.
		assertTrue(savedQueries().isEmpty());
		deliver(new Intent(Intent.ACTION_SEARCH).putExtra("query", "dogs"));
		assertTrue(savedQueries().isEmpty());

		// the menu's Search and the overlay button open the search dialog
		assertNull(searchDialog());
		// Item 9 is the menu's Search entry; onOptionsItemSelected returns true when it handles
		// the item.
		assertTrue(x.onOptionsItemSelected(new RoboMenuItem(9)));
		assertNotNull(searchDialog());
		// The field is reset so that the overlay button's check sees a newly created dialog, not
		// the one the menu made.
		searchDialogField().set(x.getSystemService(Context.SEARCH_SERVICE), null);
		assertTrue(x.findViewById(R.id.button_overlay_search).performClick());
		assertNotNull(searchDialog());
	}

	/** The platform's search dialog, which SearchManager creates when a search starts. */
	private Object searchDialog() throws Exception {
		return searchDialogField().get(x.getSystemService(Context.SEARCH_SERVICE));
	}

	private static Field searchDialogField() throws Exception {
		// SearchManager has no public accessor for its dialog, so the private field is read by
		// reflection.
		Field dialog = SearchManager.class.getDeclaredField("mSearchDialog");
		dialog.setAccessible(true);
		return dialog;
	}

	@Test
	public void clearCacheFixSearchToastAndView() throws Exception {
		launch();
		// A file in the cache folder shows that CLEAR_CACHE also empties it on disk, besides
		// clearing the WebView's cache, form data and history.
		File cached = new File(x.getCacheDir(), "page");
		Files.write(cached.toPath(), new byte[3]);
		int reloads = shadowWeb.getReloadInvocations();
		deliver(new Intent("me.quavato.CLEAR_CACHE"));
		assertFalse(cached.exists());
		assertTrue(shadowWeb.wasClearCacheCalled() && shadowWeb.wasClearFormDataCalled() && shadowWeb.wasClearHistoryCalled());
		// Exactly one reload follows the clearing.
		assertEquals(reloads + 1, shadowWeb.getReloadInvocations());
		assertEquals(x.getString(R.string.toast_clear_cache), ShadowToast.getTextOfLatestToast());

		// With the flag cleared, FIX_SEARCH loads the page with a country code and sets both
		// pref_location and the flag.
		pref.edit().putBoolean("no_again_fix_location", false).commit();
		deliver(new Intent("me.quavato.FIX_SEARCH"));
		assertEquals("http://m.youtube.com/select_site?gl=CA", shadowWeb.getLastLoadedUrl());
		assertEquals("CA", pref.getString("pref_location", null));
		assertTrue(pref.getBoolean("no_again_fix_location", false));
		// Once the select_site page finishes, X1 moves on to the home page.
		client.onPageFinished(web, "http://m.youtube.com/#/select_site?gl=CA");
		assertTrue(shadowWeb.getLastLoadedUrl().startsWith("http://m.youtube.com/#/home"));

		deliver(new Intent("me.quavato.TOAST_MESSAGE").putExtra("msg", "hello"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=abc")));
		assertEquals("http://www.youtube.com/watch?v=abc", shadowWeb.getLastLoadedUrl());
		// A javascript: URI is not loaded, so the last URL stays the watch page.
		deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript:alert(1)")));
		assertEquals("http://www.youtube.com/watch?v=abc", shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void pageEvents() {
		launch();
		// The v parameter, cut at the next &, becomes mVid and the download button shows; any
		// other page clears both.
		client.onPageFinished(web, "http://m.youtube.com/watch?v=abc&feature=x");
		assertEquals("abc", x.mVid);
		assertEquals(View.VISIBLE, x.findViewById(R.id.button_overlay_download).getVisibility());
		client.onPageFinished(web, "http://m.youtube.com/index");
		assertNull(x.mVid);
		assertEquals(View.GONE, x.findViewById(R.id.button_overlay_download).getVisibility());

		// A select_site page with another gl code is reloaded with gl=CA, and a toast follows once
		// the looper runs.
		client.onPageFinished(web, "http://m.youtube.com/select_site?gl=US");
		assertEquals("http://m.youtube.com/select_site?gl=CA", shadowWeb.getLastLoadedUrl());
		TestApp.idle();
		assertEquals(x.getString(R.string.toast_autochange_country), ShadowToast.getTextOfLatestToast());

		int reloads = shadowWeb.getReloadInvocations();
		// A load error opens a dialog; its positive button reloads, and its negative one loads the
		// local index page.
		client.onReceivedError(web, -2, "offline", "http://m.youtube.com/");
		TestApp.idle();
		AlertDialog error = FetchTest.latest();
		assertEquals(x.getString(R.string.dialog_web_error), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(reloads + 1, shadowWeb.getReloadInvocations());
		client.onReceivedError(web, -2, "offline", "http://m.youtube.com/");
		TestApp.idle();
		FetchTest.latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertEquals("file:///android_asset/index.html", shadowWeb.getLastLoadedUrl());

		// X1 loads both handled URLs itself, as the true return value and the last loaded URL
		// show.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://accounts.google.com/ServiceLogin?continue=x"));
		assertEquals("https://accounts.google.com/ServiceLogin?continue=x", shadowWeb.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.youtube.com/results?q=x"));
		assertEquals("http://m.youtube.com/results?q=x", shadowWeb.getLastLoadedUrl());

		shadowWeb.setCanGoBack(true);
		// With history to go back to, the back key goes back in the WebView.
		x.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWeb.getGoBackInvocations());
		// This internal URL opens the downloads list; pressing back there returns to the web
		// layout without going back or finishing.
		client.shouldOverrideUrlLoading(web, "http://tubex/downloads");
		x.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		x.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, x.findViewById(R.id.webview_layout).getVisibility());
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertFalse(x.isFinishing()); // back on the list shows the videos tab and stays
	}
}
