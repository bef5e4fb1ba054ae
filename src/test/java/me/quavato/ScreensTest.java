/*
 * Drives X1, Setting and VideoPlayer under Robolectric. Each screen is started through TestApp so
 * that DownloadService is bound as on a device. Outcomes are read from shadows: the WebView's last
 * loaded URL, started intents, dialogs and toasts. Preferences are written before a launch because
 * X1 reads them as it starts, so a test that changes one relaunches to see its effect.
 */
package me.quavato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.quavato.download.DownloadDataHelper;

/** X1's start, its menu and offline home, Setting and VideoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Context app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * TestApp.start binds the service, creates the cookie sync manager and runs posted work before
	 * returning the set-up X1.
	 */
	private X1 launch() {
		return TestApp.start(X1.class, new Intent(Intent.ACTION_MAIN)).get();
	}

	/**
	 * The WebView's shadow records each URL loaded, so this is the page X1 last asked for.
	 */
	private static String url(X1 x) {
		return shadowOf((WebView) x.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void launchShowsTabsTitleListAndPrompts() {
		X1 x = launch();
		assertNotNull(shadowOf(x.getTabHost()).getSpecByTag(x.getString(R.string.tab_download)));
		assertEquals("1.0", ((TextView) x.findViewById(R.id.titleTvRight)).getText().toString());
		assertEquals(View.VISIBLE, x.findViewById(R.id.button_overlay_search).getVisibility());
		assertEquals(View.GONE, x.findViewById(R.id.button_overlay_download).getVisibility());
		// The launch is expected to broadcast the launcher's INSTALL_SHORTCUT action, which the
		// application's shadow records.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
		assertTrue(url(x).startsWith("http://m.youtube.com/index?client=mv-google&xl=xl_tsp&hl=en"));
		assertTrue(url(x).contains("&gl=US&"));
		// The adapter is expected only after work off the main looper, so until keeps idling the
		// looper for up to 20 seconds before the latest dialog is read.
		TestApp.until(() -> ((ListView) x.findViewById(R.id.listview)).getAdapter() != null);
		Dialog fix = ShadowDialog.getLatestDialog();
		assertEquals(x.getString(R.string.dialog_fix_search_summary),
				((TextView) fix.findViewById(R.id.tv_infrom)).getText().toString());
	}

	@Test
	public void startPageFollowsOfflineSettingNetworkAndLastUrl() {
		// commit writes synchronously, so launch sees both values. The overlay switched off hides
		// the search button, and the saved lastUrl replaces the start URL.
		pref.edit().putBoolean("pref_overlay_menu", false).putString("lastUrl", "http://m.youtube.com/last").commit();
		X1 x = launch();
		assertEquals("http://m.youtube.com/last", url(x));
		assertEquals(View.GONE, x.findViewById(R.id.button_overlay_search).getVisibility());
		pref.edit().putBoolean("pref_offline_home", true).commit();
		assertEquals("file:///android_asset/index.html", url(launch()));
		pref.edit().putBoolean("pref_offline_home", false).commit();
		// With offline home off but no active network, X1 also falls back to the bundled asset
		// page.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("file:///android_asset/index.html", url(launch()));
	}

	@Test
	public void menuItems() {
		X1 x = launch();
		Menu menu = new RoboMenu(x);
		// onPrepareOptionsMenu fills the empty RoboMenu, here with six items.
		x.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(0).isEnabled()); // download without a video
		assertEquals(6, menu.size());

		// RoboMenuItem carries only an ID, which X1 dispatches on: 4 opens Setting, 1 reloads the
		// start page, 10 shows the locale list, and 8 shows a dialog of choices.
		x.onOptionsItemSelected(new RoboMenuItem(4));
		assertEquals(Setting.class.getName(), shadowOf(x).getNextStartedActivity().getComponent().getClassName());

		x.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(url(x).startsWith("http://m.youtube.com/index?"));

		x.onOptionsItemSelected(new RoboMenuItem(10));
		// Clicking the first locale is expected to store CA under pref_location and start an
		// activity with the action me.quavato.CHANGE_CONFIG, naming the changed key.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.locale_list);
		list.performItemClick(null, 0, 0);
		assertEquals("CA", pref.getString("pref_location", ""));
		Intent change = shadowOf(x).getNextStartedActivity();
		assertEquals("me.quavato.CHANGE_CONFIG", change.getAction());
		assertEquals("pref_location", change.getStringExtra("key"));

		x.onOptionsItemSelected(new RoboMenuItem(8));
		// The first choice, with no video ID known, posts a toast; idle runs it before its text is
		// read.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		TestApp.idle();
		assertEquals(x.getString(R.string.toast_vid_invalid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineHomeLinks() {
		pref.edit().putBoolean("pref_offline_home", true).commit();
		X1 x = launch();
		WebView web = x.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// downloads swaps the list in for the web view; home swaps back and loads the start page;
		// preferences opens Setting.
		client.shouldOverrideUrlLoading(web, "http://tubex/downloads");
		assertEquals(View.VISIBLE, x.findViewById(R.id.list_layout).getVisibility());
		assertEquals(View.GONE, x.findViewById(R.id.webview_layout).getVisibility());
		client.shouldOverrideUrlLoading(web, "http://tubex/home");
		assertEquals(View.VISIBLE, x.findViewById(R.id.webview_layout).getVisibility());
		assertTrue(url(x).startsWith("http://m.youtube.com/index?"));
		client.shouldOverrideUrlLoading(web, "http://tubex/preferences");
		assertEquals(Setting.class.getName(), shadowOf(x).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stateSurvivesRecreationAndLastUrlIsSaved() {
		// Acts as a saved state: video ID, title, a format bundle keyed 18, and last URL under
		// X1's me.quavato keys.
		Bundle in = new Bundle();
		in.putString("me.quavato.vid", "abc");
		in.putString("me.quavato.title", "Clip");
		Bundle links = new Bundle();
		links.putString("18", "http://media/18");
		in.putBundle("me.quavato.fmtlist", links);
		in.putString("me.quavato.lasturl", "http://m.youtube.com/watch?v=abc");
		// Bound by hand, since buildActivity does not go through TestApp.start.
		TestApp.bindService();
		// setup(in) hands the bundle to creation and restore. recreate then saves and restores it
		// through a new instance, so the values asserted below have survived two rounds.
		ActivityController<X1> c = org.robolectric.Robolectric.buildActivity(X1.class, new Intent(Intent.ACTION_MAIN)).setup(in);
		c.recreate();
		Bundle out = new Bundle();
		c.saveInstanceState(out);
		assertEquals("abc", out.getString("me.quavato.vid"));
		assertEquals("Clip", out.getString("me.quavato.title"));
		assertEquals("http://media/18", out.getBundle("me.quavato.fmtlist").getString("18"));
		assertEquals("http://m.youtube.com/watch?v=abc", out.getString("me.quavato.lasturl"));
		// Pausing stores the current WebView URL under lastUrl, the key that launch reads back in
		// startPageFollowsOfflineSettingNetworkAndLastUrl.
		c.pause();
		assertEquals(url(c.get()), pref.getString("lastUrl", null));
	}

	@Test
	public void settingShowsSummariesAndEnablesTweaks() {
		String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		// Started through TestApp because Setting also binds the service.
		Setting s = TestApp.start(Setting.class, new Intent()).get();
		assertEquals("Videos are saved in " + root + "/TubeX", s.findPreference("pref_folder").getSummary());
		assertEquals("MP3 files are saved in " + root + "/TubeX/mp3", s.findPreference("pref_mp3_folder").getSummary());
		assertEquals("4 connections a download on Wi-Fi", s.findPreference("pref_num_conn_wifi").getSummary());
		assertEquals("2 connections a download on mobile", s.findPreference("pref_num_conn_mobile").getSummary());
		// The tweak starts enabled with fast download at its default, then follows the preference
		// as it changes on the open screen, without a relaunch.
		assertTrue(s.findPreference("pref_fast_download_tweak").isEnabled());
		pref.edit().putBoolean("pref_fast_download", false).commit();
		assertFalse(s.findPreference("pref_fast_download_tweak").isEnabled());
	}

	@Test
	public void videoPlayerAd() {
		// Gives the player a record for /s/a.mp4. Clicking the ad must hide its layout and store
		// AD_CLICKED for that path.
		DownloadDataHelper db = new DownloadDataHelper(app);
		db.insert(135001, "a.mp4", "/s/a.mp4", "va", 18);
		VideoPlayer p = TestApp.start(VideoPlayer.class, new Intent().putExtra("media", "/s/a.mp4")).get();
		assertTrue(p.findViewById(R.id.ad).performClick());
		assertEquals(View.GONE, p.findViewById(R.id.ad_layout).getVisibility());
		assertEquals(DownloadDataHelper.AD_CLICKED, db.query("/s/a.mp4").props);

		// A path with no record hides both the ad and its click text.
		p = TestApp.start(VideoPlayer.class, new Intent().putExtra("media", "/s/none.mp4")).get();
		assertEquals(View.GONE, p.findViewById(R.id.ad_layout).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.ad_click_text).getVisibility());

		// An http media URL is expected to open a progress dialog that is still showing once
		// posted work has run.
		p = TestApp.start(VideoPlayer.class, new Intent().putExtra("media", "http://media/18")).get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		db.close();
	}
}
