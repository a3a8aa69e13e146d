package com.wellaren.mobile.testutil;

import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started from its launcher entry, over whatever feeds the test stored first.
 */
public final class StartedApp {
	private StartedApp() {
	}

	/** Starts the app and waits for the update that a first start runs. */
	public static MainActivity start() {
		return launch().get();
	}

	/**
	 * The main screen's controller. A first start (no version stored yet) syncs the sources in the
	 * background and only then updates, so the wait is for that update's last broadcast; a later
	 * start runs no update.
	 */
	public static ActivityController<MainActivity> launch() {
		AppDriver.mountStorage();
		final ApplicationContext app = AppDriver.app();
		final List<ActivityController<MainActivity>> main = new ArrayList<ActivityController<MainActivity>>();
		// Wrapped so that the update can start the activity when it is ready; the list holds the
		// controller it builds.
		Runnable launch = () -> main.add(Robolectric.buildActivity(MainActivity.class, AppDriver.launcherIntent()).setup());
		// A stored version code of 0 means a first start.
		if (app.SettingManager.getApplicationLastVersionCode() == 0) {
			AppDriver.update(app, launch);
		} else {
			launch.run();
			AppDriver.idle();
		}
		// Throws when the launch never ran.
		return main.get(0);
	}
}
