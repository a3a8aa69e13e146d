/*
 * Starts the app, shows the Source tab at index 5 and checks what opens from it. categories()
 * waits for the grouped list and lays it out, and othersRow() finds the group whose category id is
 * 0 and returns its row. openedItems() checks that the last click started SourceItemActivity and
 * builds it from that intent, since Robolectric only records it. One test opens a category's items
 * and, in flat mode, a feed's items; the other marks a category read, deletes a feed's items and
 * restores them from the feed's own list.
 */
package com.wellaren.mobile.base.activity;

import static com.wellaren.mobile.testutil.AppDriver.*;
import static com.wellaren.mobile.testutil.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SourceItemActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Source tab (BaseFeedActivity): feeds by category or flat, and what opens from them. */
@RunWith(RobolectricTestRunner.class)
public class SourceTabTest {
	private LocalServer mServer;
	private ApplicationContext mApp;
	private MainActivity mMain;

	@Before
	public void showSources() throws Exception {
		mServer = new LocalServer();
		mMain = start(mServer);
		mApp = app();
		clickTab(mMain, 5);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	private ExpandableListView categories() {
		ExpandableListView list = tabView(mMain, R.id.feed_list_category);
		// Ready once visible with an adapter; layout then creates the child rows.
		waitUntil("the categories", () -> list.getVisibility() == View.VISIBLE && list.getExpandableListAdapter() != null, 5000);
		layout(mMain);
		return list;
	}

	/** The row of the "others" category, where feeds without a category are. */
	private View othersRow() {
		ExpandableListView list = categories();
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
			if (((Category) list.getExpandableListAdapter().getGroup(group)).getCategoryId() == 0) {
				// Turns the group index into a flat position, then into a child index among the
				// visible rows.
				int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
				return list.getChildAt(flat - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no others category");
	}

	private SourceItemActivity openedItems() {
		Intent opened = shadowOf(mMain).getNextStartedActivity();
		assertEquals(SourceItemActivity.class.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(SourceItemActivity.class, opened).setup().get();
	}

	private static void waitForTitle(SourceItemActivity items, String title) {
		TextView text = items.findViewById(R.id.title_text);
		waitUntil(title, () -> title.equals(text.getText().toString()), 5000);
	}

	@Test
	public void opensACategorysAndAFeedsItems() {
		View others = othersRow();
		ExpandableListView list = categories();
		list.performItemClick(others, list.getPositionForView(others), 0);
		// The title is the name followed by (unread/total).
		waitForTitle(openedItems(), mApp.getString(R.string.others) + " (5/5)");

		// Leaving the tab and coming back rebuilds it in flat mode.
		mApp.SettingManager.setDisplayGroupFeeds(false);
		clickTab(mMain, 0);
		clickTab(mMain, 5);
		ListView feeds = tabView(mMain, R.id.feed_list_flat);
		waitUntil("the feeds", () -> feeds.getAdapter() != null && feeds.getAdapter().getCount() > 2, 5000);
		assertEquals(View.GONE, list.getVisibility());
		layout(mMain);
		for (int i = 0; i < feeds.getAdapter().getCount(); i++) {
			// Clicks the feed whose link is the server's URL for the RSS fixture.
			if (mServer.url(FeedFixtures.RSS).equals(((Feed) feeds.getItemAtPosition(i)).getLink())) {
				feeds.performItemClick(feeds.getChildAt(i - feeds.getFirstVisiblePosition()), i, 0);
			}
		}
		waitForTitle(openedItems(), "Harbour News (3/3)");
	}

	@Test
	public void bulkActionsFromTheCategoryAndFeedMenus() {
		longPressAndChoose(othersRow(), R.id.source_group_context_menu_mark_all_read);
		// Accepts the confirmation dialog that the action opens.
		confirm();
		waitUntil("the category read", () -> ((TextView) othersRow().findViewById(R.id.feed_group_item_title)).getText()
				.toString().endsWith("(0/5)"), 5000);

		// The category is expanded: its feeds follow it.
		ExpandableListView list = categories();
		// The expanded category's first feed sits right after the category's row in flat
		// positions.
		waitUntil("the category's feeds", () -> list.getItemAtPosition(list.getPositionForView(othersRow()) + 1) instanceof Feed, 5000);
		int feedRow = list.getPositionForView(othersRow()) + 1;
		Feed feed = (Feed) list.getItemAtPosition(feedRow);
		longPressAndChoose(list.getChildAt(feedRow - list.getFirstVisiblePosition()), R.id.source_flat_context_menu_delete_all);
		confirm();
		waitUntil("the feed's items deleted", () -> mApp.DataManager.getTabFeedItems(feed.getFeedId(), null).isEmpty(), 5000);

		// The feed's own list brings its items back: undelete, then update.
		list.performItemClick(list.getChildAt(feedRow - list.getFirstVisiblePosition()), feedRow, 0);
		SourceItemActivity items = openedItems();
		// Undeleting ends with the hint toast; the update then runs from the item list's menu.
		chooseOption(items, R.id.feeditem_option_menu_undeleteall);
		confirm();
		waitForToast(mApp, R.string.undelete_hint);
		update(mApp, () -> chooseOption(items, R.id.feeditem_option_menu_update));
		// The feed has items again after the update.
		assertFalse(mApp.DataManager.getTabFeedItems(feed.getFeedId(), null).isEmpty());
	}
}
