package com.wellaren.mobile.testutil;

import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;

import org.robolectric.Robolectric;

/**
 * The app started from its launcher entry with no feeds yet.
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
}
