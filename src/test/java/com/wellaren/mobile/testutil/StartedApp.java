package com.wellaren.mobile.testutil;

import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/**
 * The app started from its launcher entry, and its main menu used as a user does.
 */
public final class StartedApp {
	private StartedApp() {
	}

	/** Starts the app and waits for the update that a first start runs. */
	public static MainActivity start() {
		AppDriver.mountStorage();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, AppDriver.launcherIntent()).setup().get();
		final ApplicationContext app = AppDriver.app();
		AppDriver.waitUntil("the start-up update", () -> app.getRunningUpdateInstances() == 0, 20000);
		return main;
	}

	/** Picks an item of the activity's own option menu. */
	public static void select(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}
}
