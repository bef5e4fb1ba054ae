/*
 * Robolectric tests of the config check that X1 runs when its first page finishes: the local test
 * site serves a config file, and the test inspects the dialogs and stored preferences that result.
 * firstPage counts the dialogs already shown before the page event and then waits for the new
 * ones, so each test must launch before calling it. handlerCommands posts X1's public message
 * codes and answers the dialogs they open.
 */
package me.quavato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The remote config check and X1's public handler commands. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private SharedPreferences pref;
	private File config;
	private X1 x;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		// The config file sits next to the served media file, so writing or deleting it controls
		// what the check reads.
		config = new File(TestApp.startSite(new int[] { 18 }, new int[] { 10 }).getParentFile(), "config");
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		pref.edit().putBoolean("no_again_fix_location", true).commit();
	}

	@After
	public void stop() {
		// Stopped after every test, since each setUp starts a new site.
		TestApp.stopSite();
	}

	private void launch() {
		x = FetchTest.launch();
		web = x.findViewById(R.id.webview);
	}

	/** The first page finishes loading, which starts the config check; its dialogs show. */
	private List<Dialog> firstPage(int dialogs) {
		// Dialogs from earlier launches stay in the shown list, so only those after this count are
		// returned.
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.youtube.com/index");
		TestApp.until(() -> ShadowDialog.getShownDialogs().size() >= shown + dialogs);
		List<Dialog> all = ShadowDialog.getShownDialogs();
		return all.subList(shown, all.size());
	}

	private static String text(Dialog d) {
		if (d instanceof AlertDialog)
			return String.valueOf(shadowOf((AlertDialog) d).getMessage());
		// Non-alert notices use a custom layout whose text is in tv_infrom.
		return ((TextView) d.findViewById(R.id.tv_infrom)).getText().toString();
	}

	private static Dialog find(List<Dialog> dialogs, String start) {
		for (Dialog d : dialogs)
			if (text(d).startsWith(start))
				return d;
		// A missing dialog fails the test and names the prefix that was searched for.
		throw new AssertionError("no dialog " + start);
	}

	private void install(String pkg, String activity) {
		// Registering an activity for the package makes it appear installed to X1's package
		// checks.
		shadowOf(x.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, activity));
	}

	@Test
	public void configIsStoredAndItsDialogsShow() throws Exception {
		// Entries are split on |, each as key=value; a ^ inside a value stands for =, as the x
		// entry, stored as a=b, shows.
		Files.write(config.toPath(), ("versionName=9.0|upgradeUrl=http://www.app-site.example/new|adsense.freq=5"
				+ "|na.name=Other App|na.activity=com.other.app.Main|na.desc=does more|x=a^b").getBytes());
		launch();
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/new"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "a.browser";
		info.activityInfo.name = "a.browser.Main";
		// Registers a browser for the upgrade link so that the intent started later can be
		// checked.
		shadowOf(x.getPackageManager()).addResolveInfoForIntent(browser, info);
		// Three dialogs: the fast-download notice, the product notice and the new-version offer.
		List<Dialog> dialogs = firstPage(3);
		assertEquals("a=b", pref.getString("x", null));
		// adsense.freq is stored as an int, and the ad view becomes visible.
		assertEquals(5, pref.getInt("adsense.freq", 0));
		assertEquals(View.VISIBLE, x.findViewById(R.id.ad).getVisibility());

		Dialog notice = find(dialogs, x.getString(R.string.dlg_inform_warn_fast_down2));
		((CheckBox) notice.findViewById(R.id.cb_no_again)).setChecked(true);
		notice.findViewById(R.id.btn_infrom_ok).performClick();
		// Ticking the box before OK stores a no_again_ flag for the notice.
		assertTrue(pref.getBoolean("no_again_fast_down_inform", false));

		Dialog product = find(dialogs, "Other App: does more");
		((CheckBox) product.findViewById(R.id.cb_no_again)).setChecked(true);
		product.findViewById(R.id.btn_infrom_ok).performClick();
		// The product notice's flag is keyed by the activity name from na.activity.
		assertTrue(pref.getBoolean("no_again_com.other.app.Main", false));

		AlertDialog version = (AlertDialog) find(dialogs, x.getString(R.string.dialog_new_version));
		assertTrue(text(version).contains("Version: 9.0"));
		version.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals("http://www.app-site.example/new", shadowOf(x).getNextStartedActivity().getDataString());
		// Accepting the upgrade opens its link and finishes X1.
		assertTrue(x.isFinishing());

		// a second launch: both notices stay away
		launch();
		// Only the version offer returns, since both notices were ticked away.
		List<Dialog> again = firstPage(1);
		assertEquals(1, again.size());
		assertTrue(text(again.get(0)).startsWith(x.getString(R.string.dialog_new_version)));
	}

	@Test
	public void oldAndFakePackagesAreOfferedForRemoval() throws Exception {
		Files.write(config.toPath(), "versionName=9.0".getBytes());
		// Turning pref.check.newversion off suppresses the version offer, and the notice flag
		// suppresses the fast-download notice.
		pref.edit().putBoolean("pref.check.newversion", false).putBoolean("no_again_fast_down_inform", true).commit();
		launch();
		// Installed after launch but before the first page, which is when the package check runs.
		install("me.tubex", "me.tubex.X");
		List<Dialog> dialogs = firstPage(1);
		assertTrue(dialogs.stream().noneMatch(d -> text(d).startsWith(x.getString(R.string.dialog_new_version))));
		AlertDialog old = (AlertDialog) find(dialogs, "An old version (me.tubex)");
		old.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent delete = shadowOf(x).getNextStartedActivity();
		// Removal starts the platform uninstaller for the package and broadcasts a shortcut
		// removal to the launcher.
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:me.tubex", delete.getDataString());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction())));

		// a reply that can't be read still runs the fake package check
		config.delete();
		launch();
		install("devian1.tubemate", "devian1.tubemate.TubeMate");
		find(firstPage(1), "devian1.tubemate is not a genuine copy");
	}

	@Test
	public void firstDifferingVersionPartDecides() throws Exception {
		pref.edit().putBoolean("no_again_fast_down_inform", true).commit();
		Files.write(config.toPath(), "versionName=0.9".getBytes()); // installed: 1.0
		launch();
		install("devian1.tubemate", "devian1.tubemate.TubeMate"); // its dialog comes last
		// 0.9 is lower in the first part, so there is no offer and only the package dialog
		// appears.
		assertTrue(firstPage(1).stream().noneMatch(d -> text(d).startsWith(x.getString(R.string.dialog_new_version))));

		Files.write(config.toPath(), "versionName=1.0.1".getBytes());
		launch();
		// 1.0.1 ties on 1 and 0 and is higher in the third part, so the offer joins the package
		// dialog.
		find(firstPage(2), x.getString(R.string.dialog_new_version));
	}

	@Test
	public void handlerCommands() {
		launch();
		// mVid must be set, because the stream choice builds its URI from it.
		x.mVid = "vid1";
		x.sendMessage(X1.H_CHOOSE_DOWN_STREAM);
		TestApp.idle();
		FetchTest.latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // stream
		TestApp.idle();
		// The stream answer starts a viewer on the video site's vnd scheme with the id.
		assertEquals("vnd.youtube:vid1", shadowOf(x).getNextStartedActivity().getDataString());
		x.sendMessage(X1.H_CHOOSE_DOWN_STREAM);
		TestApp.idle();
		FetchTest.latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download
		TestApp.idle();
		// The download answer leads to the same action dialog that a fetch opens.
		FetchTest.waitForActionDialog(x);

		x.sendMessage(X1.H_CHOOSE_DOWN_LOGIN);
		TestApp.idle();
		assertEquals(x.getString(R.string.dialog_text_choose_login), text(FetchTest.latest()));
		FetchTest.latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The warning needs two looper passes to appear.
		TestApp.idle();
		assertEquals(x.getString(R.string.warning_youtube_account), text(FetchTest.latest()));

		long sent = SystemClock.uptimeMillis(); // the host's clock, which its sleep moves on
		x.sendMessage(X1.H_SHOW_WATCH_DIRECTION);
		TestApp.until(() -> x.getString(R.string.toast_click_image).equals(ShadowToast.getTextOfLatestToast()));
		// The direction toast comes at least a second after the message.
		assertTrue(SystemClock.uptimeMillis() - sent >= 1000);
	}
}
