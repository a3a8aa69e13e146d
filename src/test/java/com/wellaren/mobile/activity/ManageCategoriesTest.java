/*
 * Robolectric tests for the category screens: adding, renaming and recolouring, deleting, the
 * fixed default categories, reordering by drag, and putting feeds in a category from the Source
 * tab. Categories and feeds are created straight in storage through the DataManager, and the
 * screens under test are reached by starting the main screen and choosing from its menu or context
 * menus. Child screens hand their answers back with returnResult. Each check reads the result from
 * storage and, where shown, from the list rows. No server is used, so nothing here depends on a
 * feed being fetched.
 */
package com.wellaren.mobile.activity;

import static com.wellaren.mobile.testutil.MainScreen.chooseOption;
import static com.wellaren.mobile.testutil.MainScreen.clickTab;
import static com.wellaren.mobile.testutil.MainScreen.confirm;
import static com.wellaren.mobile.testutil.MainScreen.longPressAndChoose;
import static com.wellaren.mobile.testutil.ScreenDriver.drag;
import static com.wellaren.mobile.testutil.ScreenDriver.next;
import static com.wellaren.mobile.testutil.ScreenDriver.returnResult;
import static com.wellaren.mobile.testutil.ScreenDriver.row;
import static com.wellaren.mobile.testutil.ScreenDriver.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.testutil.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Categories, managed from the main menu, and filled from the Source tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageCategoriesTest {
	/**
	 * The application context from AppDriver; every check reads categories and feeds back through
	 * its DataManager.
	 */
	private ApplicationContext mApp;

	@Before
	public void setUp() {
		mApp = AppDriver.app();
	}

	/**
	 * Creates the category straight in storage and fails the test if that is refused; the same
	 * object then carries the id that later lookups use.
	 */
	private Category category(String name) {
		Category category = new Category();
		category.setName(name);
		assertTrue(mApp.DataManager.createCategory(category));
		return category;
	}

	private ManageCategoryActivity openManageCategories() {
		// Opens the main screen, picks Manage categories from its menu and returns the screen that
		// this started.
		MainActivity main = startMain();
		chooseOption(main, R.id.main_menu_manage_category);
		return next(main, ManageCategoryActivity.class);
	}

	/** The list row that shows a category's name. */
	private static View rowOf(ListView list, String name) {
		// Scans the adapter items as categories and returns the row of the first one with the
		// name; no match fails the test right here rather than in a later assert.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Category) list.getAdapter().getItem(i)).getName())) {
				return row(list, i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void addsACategory() {
		// The new category is added through the add screen, and returnResult hands that screen's
		// answer back to the list.
		ManageCategoryActivity categories = openManageCategories();
		chooseOption(categories, R.id.managecategory_option_menu_add);
		ManageCategoryAddActivity add = next(categories, ManageCategoryAddActivity.class);
		((EditText) add.findViewById(R.id.group_name_text)).setText("Coast");
		add.findViewById(R.id.ok).performClick();
		returnResult(categories, add);

		// Exactly one category carries the name, so saving did not also add a copy.
		assertEquals(1, mApp.DataManager.getCategoryByName("Coast").size());
		// The list shows the new row once it has the add screen's result.
		assertNotNull(rowOf(categories.getListView(), "Coast"));
	}

	@Test
	public void renamesAndRecoloursACategory() {
		Category coast = category("Coast");
		ManageCategoryActivity categories = openManageCategories();
		longPressAndChoose(rowOf(categories.getListView(), "Coast"), R.id.managecategory_context_menu_update);
		ManageCategoryPropertyActivity property = next(categories, ManageCategoryPropertyActivity.class);
		((EditText) property.findViewById(R.id.group_name_text)).setText(" Shore ");

		property.findViewById(R.id.group_color).performClick();
		View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.colorpicker);
		// Measured with no limits so that its natural width gives the touch points: with a width
		// of 240, the ring tap lands at (220, 120) and the centre tap at (120, 120).
		wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int size = wheel.getMeasuredWidth();
		// The ring's red sits on the right; the centre then shows it, and a tap there picks it.
		touch(wheel, size - size / 12f, size / 2f);
		touch(wheel, size / 2f, size / 2f);
		property.findViewById(R.id.ok).performClick();
		returnResult(categories, property);

		Category saved = mApp.DataManager.getCategoryById(coast.getCategoryId());
		// " Shore " was typed, and "Shore" is saved: the name is trimmed.
		assertEquals("Shore", saved.getName());
		// The picked colour is stored as plain red.
		assertEquals(Color.RED, saved.getColor());
		assertNotNull(rowOf(categories.getListView(), "Shore"));
	}

	private static void touch(View view, float x, float y) {
		// Sends a down and an up at the same point, 50 ms apart and with one shared down time,
		// then calls idle before returning.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idle();
	}

	@Test
	public void deletesACategoryAndMovesItsFeedsToTheDefaultOne() {
		Category coast = category("Coast");
		Feed feed = new Feed();
		feed.setLink("http://127.0.0.1:9/feed.xml");
		// The feed belongs to Coast before the delete.
		feed.setCategoryId(coast.getCategoryId());
		mApp.DataManager.createFeed(feed);
		ManageCategoryActivity categories = openManageCategories();

		longPressAndChoose(rowOf(categories.getListView(), "Coast"), R.id.managecategory_context_menu_delete);
		// Deleting asks first; confirm answers the dialog.
		confirm();

		assertNull(mApp.DataManager.getCategoryById(coast.getCategoryId()));
		// The feed now holds category id 0, the id that the test name calls the default category.
		assertEquals(Long.valueOf(0), mApp.DataManager.getFeedByFeedId(feed.getFeedId()).getCategoryId());
	}

	@Test
	public void theDefaultCategoriesCannotBeDeleted() {
		ManageCategoryActivity categories = openManageCategories();
		// Others and Favorites, found by their localised names, each offer a single entry when
		// long-pressed, and that entry is update, not delete.
		for (String name : new String[] { mApp.getString(R.string.others), mApp.getString(R.string.favorites) }) {
			assertTrue(rowOf(categories.getListView(), name).performLongClick());
			ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
			assertEquals(1, items.getCount());
			assertEquals(R.id.managecategory_context_menu_update, ((MenuItem) items.getItemAtPosition(0)).getItemId());
			// Each dialog is closed before the next long press opens its own.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void reordersCategoriesByDraggingThem() {
		Category coast = category("Coast");
		Category inland = category("Inland");
		ManageCategoryActivity categories = openManageCategories();
		ListView list = categories.getListView();
		// Favorites come first and Others last.
		assertEquals(4, list.getAdapter().getCount());

		// Drags row 2 to row 1 by its grabber.
		drag(list, 2, 1, R.id.grabber);

		// Inland now sits at row 1, and the stored orders follow the new list positions.
		assertEquals("Inland", ((Category) list.getAdapter().getItem(1)).getName());
		assertEquals(1, mApp.DataManager.getCategoryById(inland.getCategoryId()).getOrder());
		assertEquals(2, mApp.DataManager.getCategoryById(coast.getCategoryId()).getOrder());
	}

	@Test
	public void putsFeedsInACategoryFromTheSourceTab() {
		Category coast = category("Coast");
		Feed feed = new Feed();
		feed.setTitle("Harbour News");
		feed.setLink("http://127.0.0.1:9/feed.xml");
		mApp.DataManager.createFeed(feed);
		MainActivity main = startMain();
		clickTab(main, 5);
		SourceActivity source = (SourceActivity) main.getCurrentActivity();
		ExpandableListView groups = (ExpandableListView) source.findViewById(R.id.feed_list_category);
		// Waits up to a minute until the Source tab lists its categories, more than one group.
		AppDriver.waitUntil("the categories", () -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 1, 60000);

		// Stays -1 unless a group named Coast is found.
		int coastGroup = -1;
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			if ("Coast".equals(((Category) groups.getExpandableListAdapter().getGroup(i)).getName())) {
				// A group's index and its row position differ once groups are expanded, so the
				// group index is turned into a flat list position, which row() takes.
				coastGroup = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
			}
		}
		longPressAndChoose(row(groups, coastGroup), R.id.source_group_context_menu_pickfeeds);
		ManageCategoryPickerActivity picker = next(source, ManageCategoryPickerActivity.class);
		ListView feeds = picker.getListView();
		// Clicking the first row selects that feed; OK then saves the choice and closes the
		// picker.
		feeds.performItemClick(row(feeds, 0), 0, 0);
		picker.findViewById(R.id.ok).performClick();

		assertTrue(picker.isFinishing());
		// The feed, which had no category, now belongs to Coast.
		assertEquals(coast.getCategoryId(), mApp.DataManager.getFeedByFeedId(feed.getFeedId()).getCategoryId());
	}
}
