/*
 * Starts the app against a fresh local server and checks the tab's article list. The tests cover
 * switching between list and grid, long-press menu actions, swipe actions, the title colour of
 * read rows and cells, a menu action on a row that a refresh removed, and search with its
 * remembered query. The data from start gives five items, as the counts of 5 show. row() lays the
 * screen out and maps an adapter position to a child view; stored() looks the item up again in
 * DataManager by id, so checks read the stored state rather than the adapter's object.
 */
package com.wellaren.mobile.base.activity;

import static com.wellaren.mobile.testutil.AppDriver.*;
import static com.wellaren.mobile.testutil.MainScreen.*;
import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SearchActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.manager.SettingManager;
import com.wellaren.mobile.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The article lists of the tabs (BaseFeedItemActivity), on the All tab over the stored feeds. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListTest {
	private LocalServer mServer;
	private ApplicationContext mApp;
	private MainActivity mMain;

	@Before
	public void startApp() throws Exception {
		mServer = new LocalServer();
		mMain = start(mServer);
		mApp = app();
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	private ListView list() {
		return tabView(mMain, R.id.feeditem_list);
	}

	private View row(int position) {
		layout(mMain);
		// Children exist only for visible rows: position 3 with first visible position 1 is child
		// 2.
		return list().getChildAt(position - list().getFirstVisiblePosition());
	}

	private FeedItem stored(int position) {
		Long id = ((FeedItem) list().getItemAtPosition(position)).getFeedItemId();
		for (FeedItem item : mApp.DataManager.getTabFeedItems()) {
			// equals compares the Long values; == would compare the boxed objects.
			if (item.getFeedItemId().equals(id)) {
				return item;
			}
		}
		// Null once the item has left the tab's list, for example after a delete.
		return null;
	}

	@Test
	public void switchesBetweenListAndGrid() {
		View mode = tabView(mMain, R.id.title_button_mode);
		GridView grid = tabView(mMain, R.id.feeditem_grid);

		mode.performClick();
		// The grid fills asynchronously; it counts as shown once it is visible with all five
		// items.
		waitUntil("the grid", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null
				&& grid.getAdapter().getCount() == 5, 5000);
		assertEquals(View.GONE, list().getVisibility());
		// The chosen mode is stored as a setting.
		assertEquals(SettingManager.FeedItemDisplayModeEnum.Grid, mApp.SettingManager.getFeedItemDisplayMode());

		mode.performClick();
		waitUntil("the list", () -> list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() == 5, 5000);
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void longPressActions() {
		longPressAndChoose(row(0), R.id.feeditem_context_menu_toggle_star);
		waitUntil("starred", () -> stored(0).getIsStar(), 5000);
		// The row is redrawn with the star marker.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.feeditem_item_star).getVisibility());

		longPressAndChoose(row(0), R.id.feeditem_context_menu_toggle_read);
		waitUntil("read", () -> stored(0).getIsRead(), 5000);

		longPressAndChoose(row(0), R.id.feeditem_context_menu_download_article);
		waitUntil("article queued", () -> stored(0).getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending, 5000);

		int podcast = -1;
		// Finds the first of the five rows with an enclosure link. The loop stops once one is
		// found, and podcast stays -1 if none is.
		for (int i = 0; i < 5 && podcast < 0; i++) {
			podcast = ((FeedItem) list().getItemAtPosition(i)).getEnclosureLink() != null ? i : -1;
		}
		// A final copy for the lambda below.
		int enclosure = podcast;
		longPressAndChoose(row(enclosure), R.id.feeditem_context_menu_download_podcast);
		waitUntil("podcast queued", () -> stored(enclosure).getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadPending, 5000);

		longPressAndChoose(row(2), R.id.feeditem_context_menu_mark_readuntilhere);
		// Row 0 is read already; marking up to row 2 reads rows 1 and 2 and leaves row 3 unread.
		waitUntil("read up to row 2", () -> stored(1).getIsRead() && stored(2).getIsRead(), 5000);
		assertFalse(stored(3).getIsRead());
		longPressAndChoose(row(3), R.id.feeditem_context_menu_mark_readtobottom);
		waitUntil("read to the bottom", () -> stored(4).getIsRead(), 5000);
		// Marking from row 3 to the bottom reads rows 3 and 4, leaving nothing unread.
		assertTrue(mApp.DataManager.getTabUnreadFeedItems().isEmpty());

		Long deleted = ((FeedItem) list().getItemAtPosition(1)).getFeedItemId();
		longPressAndChoose(row(1), R.id.feeditem_context_menu_delete);
		waitUntil("deleted", () -> list().getAdapter().getCount() == 4, 5000);
		for (FeedItem item : mApp.DataManager.getTabFeedItems()) {
			assertNotEquals(deleted, item.getFeedItemId());
		}
	}

	@Test
	public void aMenuActionOnARowThatARefreshDroppedEndsItsProgress() {
		// The context menu stays open while the list under it is emptied.
		assertTrue(row(1).performLongClick());
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Marks every item deleted in the store, then broadcasts to the UI so the list reloads to
		// zero rows.
		mApp.DataManager.updateAllFeedItemIsDeleted(mApp.DataManager.getTabFeedItems());
		mApp.sendBroadcast(new Intent(mApp.CONST_SERVICE2UI_INTENT_FILTER));
		waitUntil("the emptied list", () -> list().getAdapter().getCount() == 0, 5000);

		for (int i = 0; i < menu.getCount(); i++) {
			// Picks download article from the menu whose row is gone; the title progress must
			// still hide afterwards.
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.feeditem_context_menu_download_article) {
				menu.performItemClick(null, i, 0);
			}
		}
		waitUntil("the action's end", () -> tabView(mMain, R.id.title_progress).getVisibility() != View.VISIBLE, 5000);
	}

	private static int titleColor(View row) {
		return ((TextView) row.findViewById(R.id.feeditem_item_title)).getCurrentTextColor();
	}

	@Test
	public void rowsKeepThePaintOfTheirReadState() {
		// With this setting on, starring a read item marks it unread.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("SETTINGS_DISPLAY_KEEPSTARREDUNREAD", true).commit();
		longPressAndChoose(row(0), R.id.feeditem_context_menu_toggle_read);
		waitUntil("read", () -> stored(0).getIsRead(), 5000);
		// Starring a read item makes it unread again; un-starring leaves it as it is.
		longPressAndChoose(row(0), R.id.feeditem_context_menu_toggle_star);
		waitUntil("starred and unread", () -> stored(0).getIsStar() && !stored(0).getIsRead(), 5000);
		longPressAndChoose(row(0), R.id.feeditem_context_menu_toggle_read);
		waitUntil("read", () -> stored(0).getIsRead(), 5000);
		longPressAndChoose(row(0), R.id.feeditem_context_menu_toggle_star);
		// Checked right after the choice, before the store changes: the row is repainted at once
		// in the secondary colour of read rows.
		assertEquals(mApp.SettingManager.getDisplayFontColorSecondary(), titleColor(list().getChildAt(0)));
		waitUntil("unstarred", () -> !stored(0).getIsStar(), 5000);
		assertTrue(stored(0).getIsRead());

		// A cell marked read in the grid takes the colour the grid gives read cells.
		tabView(mMain, R.id.title_button_mode).performClick();
		GridView grid = tabView(mMain, R.id.feeditem_grid);
		waitUntil("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5, 5000);
		layout(mMain);
		// Cell 0 was left read above, so its colour is the one the grid gives read cells.
		int readCell = titleColor(grid.getChildAt(0));
		longPressAndChoose(grid.getChildAt(2), R.id.feeditem_context_menu_mark_readuntilhere);
		assertEquals(readCell, titleColor(grid.getChildAt(2)));
		// Cells 0 to 2 are read, leaving 2 of the 5 unread.
		waitUntil("read up to cell 2", () -> mApp.DataManager.getTabUnreadFeedItems().size() == 2, 5000);
	}

	private void swipe(int position, int fromX, int toX) {
		// The row's vertical centre, kept for all three events.
		int y = row(position).getTop() + row(position).getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down at fromX, a move to the midpoint after 10 ms, and up at toX after 20 ms.
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	@Test
	public void swipeActions() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("SETTINGS_DISPLAY_SWIPERIGHTTOLEFT", "TOGGLE_STAR")
				.putString("SETTINGS_DISPLAY_SWIPELEFTTORIGHT", "DELETE").commit();

		// Right to left (400 to 100) is set to toggle the star; left to right is set to delete.
		swipe(0, 400, 100);
		waitUntil("starred", () -> stored(0).getIsStar(), 5000);

		Long swiped = ((FeedItem) list().getItemAtPosition(0)).getFeedItemId();
		swipe(0, 100, 400);
		waitUntil("deleted", () -> list().getAdapter().getCount() == 4, 5000);
		assertNotEquals(swiped, ((FeedItem) list().getItemAtPosition(0)).getFeedItemId());
	}

	@Test
	public void searchFindsArticlesAndRemembersTheQuery() {
		// A search intent carrying the query, as the search box sends it.
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(mApp, SearchActivity.class).putExtra(SearchManager.QUERY, "tides");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
		TextView title = search.findViewById(R.id.title_text);
		// The title shows the query with its counts.
		waitUntil("the results", () -> "tides (1/1)".equals(title.getText().toString()), 5000);
		ListView results = search.findViewById(R.id.feeditem_list);
		assertEquals("Harbour podcast, episode 1", ((FeedItem) results.getItemAtPosition(0)).getTitle());

		// The search box offers the query again as a suggestion.
		Uri suggestions = Uri.parse("content://" + mApp.getPackageName() + ".suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// Queries the suggestion provider with the prefix tid; the earlier search must have stored
		// tides. Try-with-resources closes the cursor.
		try (Cursor cursor = mApp.getContentResolver().query(suggestions, null, null, new String[] { "tid" }, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("tides", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
		}
	}
}
