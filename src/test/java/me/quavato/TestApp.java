package me.quavato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
		return service;
	}

	public static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		if (service == null)
			bindService();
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
