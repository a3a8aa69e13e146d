package com.wellaren.mobile.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.wellaren.mobile.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Moves between screens the way the app does: the app started from the launcher, the activity that
 * a screen started built from that very intent, and its result handed back before the screen
 * resumes; rows as a list lays them out, and a row dragged by its grab handle. Menus are
 * MainScreen's.
 */
public final class ScreenDriver {
	/**
	 * Keyed by activity identity, so that returnResult finds the controller of the screen that
	 * started another.
	 */
	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

	private ScreenDriver() {
	}

	public static MainActivity startMain() {
		CONTROLLERS.clear();
		ActivityController<MainActivity> controller = StartedApp.launch();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** The activity that the screen started last, built and shown from its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		return show(expected, startedBy(from, expected));
	}

	public static Intent startedBy(Activity from, Class<? extends Activity> expected) {
		// Takes the intent off the queue of started activities, so a second call sees the one
		// after.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("started activity", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		AppDriver.idle();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Hands a finished screen's result back to the screen that started it for a result, which then
	 * resumes.
	 */
	public static void returnResult(Activity from, Activity finished) {
		assertTrue("finished", finished.isFinishing());
		// Null, and so a failure below, unless from was built by startMain or show.
		ActivityController<?> controller = CONTROLLERS.get(from);
		// Paused before the result and resumed after it, the order in which the platform delivers
		// onActivityResult.
		controller.pause();
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		controller.resume();
		AppDriver.idle();
	}

	/** The row view of a list position, as the list shows it. */
	public static View row(ListView list, int position) {
		// The list is laid out only when the row is not yet among its children.
		if (list.getChildAt(position - list.getFirstVisiblePosition()) == null) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
		}
		// Children count from the first visible position; a row still off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Drags a row by its grab handle and drops it on another row's place. */
	public static void drag(ListView list, int from, int to, int grabberId) {
		View row = row(list, from);
		View grabber = row.findViewById(grabberId);
		// getLeft and getTop are relative to the parent, so the grab handle must be a direct child
		// of the row.
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		float y = row.getTop() + grabber.getTop() + grabber.getHeight() / 2f;
		float toY = row(list, to).getTop() + row(list, to).getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, toY, 0));
		AppDriver.idle();
	}
}
