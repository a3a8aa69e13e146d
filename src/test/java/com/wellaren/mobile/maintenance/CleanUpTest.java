/*
 * Seeds one feed with groups of old, new, read, unread and starred articles. It then opens
 * CleanUpActivity from the main menu, picks the two ages on its spinners and confirms. Afterwards
 * it checks the toast count, the titles of the items not flagged deleted, and the two stored
 * settings. Items that are still returned but flagged deleted count as removed.
 */
package com.wellaren.mobile.maintenance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.CleanUpActivity;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.testutil.StoredFeeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Clean up from the main menu removes the unread and read articles older than the chosen ages,
 * keeps the starred ones, and reports how many went.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanUpTest {

	@Test
	public void cleanUpRemovesTheOldArticlesItShould() {
		MainActivity main = StartedApp.start();
		ApplicationContext app = AppDriver.app();
		Feed feed = StoredFeeds.addFeed(app, "News");
		StoredFeeds.addItems(app, feed, "Old unread", 3, 10, false);
		StoredFeeds.addItems(app, feed, "Old read", 2, 3, true);
		StoredFeeds.addItems(app, feed, "New", 2, 0, true);
		FeedItem starred = StoredFeeds.addItems(app, feed, "Old starred", 1, 10, true).get(0);
		// The star is set through DataManager after the item is stored. This makes this read, old
		// item the one kept only because of its star.
		app.DataManager.updateFeedItemIsStar(starred.getFeedItemId(), true);

		MainScreen.chooseOption(main, R.id.main_menu_clean_up);
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		CleanUpActivity cleanUp = Robolectric.buildActivity(CleanUpActivity.class, intent).setup().get();
		// Unread older than a week, read older than a day (positions in autocleanup_entries).
		((Spinner) cleanUp.findViewById(R.id.clean_up_unread_spinner)).setSelection(5);
		((Spinner) cleanUp.findViewById(R.id.clean_up_read_spinner)).setSelection(1);
		// Idling lets the main looper run whatever the two selections queued before OK is clicked.
		AppDriver.idle();
		cleanUp.findViewById(R.id.ok).performClick();
		AppDriver.waitUntil("the clean up", cleanUp::isFinishing, 20000);

		// Five items are removed: the three Old unread and the two Old read. The two New items and
		// the starred item remain.
		assertEquals(String.format(app.getString(R.string.clean_up_message), 5), ShadowToast.getTextOfLatestToast());
		List<String> left = new ArrayList<String>();
		for (FeedItem item : app.DataManager.getFeedItemsByFeedId(feed.getFeedId())) {
			if (!item.getIsDeleted()) {
				left.add(item.getTitle());
			}
		}
		// The titles are sorted so that the check does not depend on query order.
		java.util.Collections.sort(left);
		assertEquals("[New 1, New 2, Old starred 1]", left.toString());
		// The chosen ages are kept for the next time.
		assertEquals(5, app.SettingManager.getCleanUpUnreadDays());
		assertEquals(1, app.SettingManager.getCleanUpReadDays());
	}
}
