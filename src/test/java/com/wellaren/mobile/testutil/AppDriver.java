package com.wellaren.mobile.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.wellaren.mobile.context.ApplicationContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What tests need from the host to drive the app as a user would: external storage mounted, the
 * launcher intent from the manifest, and the main looper idled while background work finishes.
 */
public final class AppDriver {
	private AppDriver() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends Application> T app() {
		// Unchecked: the caller's type must be the app's class, or a ClassCastException follows
		// where the result is assigned.
		return (T) RuntimeEnvironment.getApplication();
	}

	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The manifest's launcher intent, resolved to its activity. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
		// The first activity that answers the launcher intent is taken. If there is none, get(0)
		// throws.
		return launch.setClassName(app, launchers.get(0).activityInfo.name);
	}

	/** Runs what is queued on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, giving background threads time to post
	 * their results. Fails after the timeout.
	 */
	public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
		// Wall-clock time, because the update's background threads run in real time, not on the
		// paused looper clock.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The looper is idled before each check so that results the threads posted are
			// delivered first.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The pause lets the background threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is set again before failing, so the caller can still see it.
				Thread.currentThread().interrupt();
				fail("interrupted waiting for " + what);
			}
		}
	}

	/**
	 * Runs the action, then waits until the feed update it starts has delivered its last
	 * Service2Ui broadcast (the one without a feed id) and no update runs any more, so no late
	 * refresh of the lists follows.
	 */
	public static void update(ApplicationContext app, Runnable action) {
		// An array, so the anonymous receiver can count into it.
		final int[] ended = new int[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Per-feed broadcasts carry a feedid. Only the run's final broadcast lacks one.
				if (!intent.hasExtra("feedid")) {
					ended[0]++;
				}
			}
		};
		// Registered before the action runs, so a quickly finished update cannot send its last
		// broadcast unseen.
		app.registerReceiver(receiver, new IntentFilter(app.CONST_SERVICE2UI_INTENT_FILTER));
		try {
			action.run();
			// Both conditions must hold, because the final broadcast can come before the running
			// count drops to 0. The limit is 60 s.
			waitUntil("the update's end", () -> ended[0] > 0 && app.getRunningUpdateInstances() == 0, 60000);
		} finally {
			// Unregistered even when the wait fails, so no receiver outlives the test.
			app.unregisterReceiver(receiver);
		}
	}
}
