package com.wellaren.mobile.testutil;

import static com.wellaren.mobile.testutil.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen over feeds that a local server gave it: the RSS and Atom fixture feeds are
 * subscribed, the app is started from its launcher intent, and its first-start update stores
 * their items (3 and 2), which the first tab then lists.
 */
public final class MainScreen {
	/**
	 * Three RSS items plus two Atom items; start waits until the first tab lists exactly this
	 * many.
	 */
	public static final int ITEMS = 5;

	private MainScreen() {
	}

	public static MainActivity start(LocalServer server) {
		mountStorage();
		// The fixtures are served before the feeds are stored, since the first-start update
		// fetches them.
		FeedFixtures.serve(server);
		ApplicationContext app = app();
		for (String path : new String[] { FeedFixtures.RSS, FeedFixtures.ATOM }) {
			Feed feed = new Feed();
			feed.setLink(server.url(path));
			// Stored before the launch so that the first start's update fetches them.
			app.DataManager.createFeed(feed);
		}
		MainActivity main = StartedApp.start();
		// The update's last broadcast refreshes the first tab; its spinner goes once that is done.
		waitUntil("the first tab's list", () -> {
			ListView list = tabView(main, R.id.feeditem_list);
			return tabView(main, R.id.title_progress).getVisibility() != View.VISIBLE && list.getAdapter() != null
					&& list.getAdapter().getCount() == ITEMS;
		}, 30000);
		// Laid out only after the wait, so that the listed rows have places.
		layout(main);
		return main;
	}

	/** Lays the window out on a phone-sized screen, so that rows and tabs have their places. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** Clicks a tab of the tab bar. */
	public static void clickTab(MainActivity main, int index) {
		ViewGroup bar = main.findViewById(R.id.bottomBar);
		bar.getChildAt(index).performClick();
		idle();
		// idle lets the tab switch run; the tab then shown is laid out anew.
		layout(main);
	}

	/** A view of the current tab's screen. */
	public static <T extends View> T tabView(MainActivity main, int id) {
		// Looks in the current tab's own activity window, not in main's.
		return main.getCurrentActivity().getWindow().getDecorView().findViewById(id);
	}

	/** The activity's options menu, built and prepared by the activity from its menu resource. */
	public static Menu optionsMenu(Activity activity) {
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Long-presses a row and chooses an item of the context menu that the app builds for it. The
	 * main looper is not idled, so the row shows what the action painted before the list redraws.
	 */
	public static void longPressAndChoose(View row, int itemId) {
		if (!row.performLongClick()) {
			throw new AssertionError("no context menu");
		}
		// The context menu shows as the latest alert dialog, whose list entries are the MenuItems.
		ListView items = (ShadowAlertDialog.getLatestAlertDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				// Only the position is given; the view and row id are left null and 0.
				items.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("context menu item not shown: " + row.getResources().getResourceEntryName(itemId));
	}

	/** Waits for a toast, the end of a task that shows one when done. */
	public static void waitForToast(Context context, int text) {
		waitUntil(context.getString(text), () -> ShadowToast.showedToast(context.getString(text)), 10000);
	}

	/** Answers OK to the confirmation that a bulk action asks for. */
	public static void confirm() {
		(ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Chooses a visible item of the activity's options menu. */
	public static void chooseOption(Activity activity, int itemId) {
		MenuItem item = optionsMenu(activity).findItem(itemId);
		// Null when the menu lacks the item; invisible when onPrepareOptionsMenu hid it.
		if (item == null || !item.isVisible()) {
			throw new AssertionError("menu item not shown: " + activity.getResources().getResourceEntryName(itemId));
		}
		activity.onOptionsItemSelected(item);
	}
}
