/*
 * Helpers the screen and rule tests share: binding one DownloadService for the activities,
 * starting and stopping the local HTTP server that the app reaches through the proxy port, and
 * driving the main looper. The service sits in a static field, so start rebuilds it whenever its
 * Application is no longer the current one. startSite and stopSite likewise keep at most one
 * server running.
 */
package me.quavato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import me.quavato.download.DownloadService;

/**
 * Joins the app's parts as the platform does: the DownloadService that X1, Setting and
 * DownloadDialog bind is created once and handed to their bindService.
 */
public class TestApp {
	public static DownloadService service;

	public static DownloadService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DownloadService.class).create().get();
		// onBind's binder is registered under the service's ComponentName, so a bindService call
		// naming DownloadService connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
		return service;
	}

	private static site.StandInServer site;

	/**
	 * Starts the stand-in sites on a free port, serving the folder, and points the JVM's HTTP
	 * proxy at them; a video "vid1" with the itags given, each file of the size given.
	 */
	public static File startSite(int[] itags, int[] sizes) throws IOException {
		File root = Files.createTempDirectory("site").toFile();
		File vid = new File(root, "vid1");
		vid.mkdirs();
		Files.write(new File(vid, "title").toPath(), "Clip".getBytes());
		// Seeded by the number of itags, so the same arguments give the same bytes on every run.
		// sizes must be at least as long as itags.
		Random random = new Random(itags.length);
		for (int i = 0; i < itags.length; i++) {
			byte[] data = new byte[sizes[i]];
			random.nextBytes(data);
			Files.write(new File(vid, String.valueOf(itags[i])).toPath(), data);
		}
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		Files.copy(new File("res/drawable/video.png").toPath(), new File(vid, "thumbnail").toPath());
		stopSite();
		// Port 0 lets the system pick a free port; start returns the port actually bound.
		site = new site.StandInServer(root, 0);
		System.setProperty("http.proxyPort", String.valueOf(site.start()));
		return vid;
	}

	public static void stopSite() {
		if (site != null)
			site.stop();
		site = null;
		// Overwritten so that no later request is sent to the stopped server's port.
		System.setProperty("http.proxyPort", "9");
	}

	public static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		if (service == null || service.getApplication() != RuntimeEnvironment.getApplication())
			bindService();
		// a device's WebView provider sets up the cookie sync manager that X1 uses
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		idle();
		return c;
	}

	/** Runs what is posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's threads finish their work. */
	public static void until(BooleanSupplier condition) {
		// Checks the condition after every idle, sleeps 20 ms between polls so other threads can
		// progress, and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
