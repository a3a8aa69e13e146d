/*
 * Each test starts the app first, so that its first-start update is done, then stores feeds
 * directly and places the widget through Robolectric's AppWidgetManager shadow. placeFor finishes
 * the manifest's configure screen to bind the widget to one feed. The host's view is fetched again
 * after every click and idle, so the assertions see what the provider last sent to it.
 */
package com.wellaren.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.WidgetConfigureActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.provider.WidgetProvider;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.testutil.StoredFeeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/**
 * The home-screen widget: placed, configured for a feed, it shows that feed's items three at a
 * time, pages through them and opens the app on the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void aConfiguredWidgetShowsItsFeedAndPages() {
		StartedApp.start();
		ApplicationContext app = AppDriver.app();
		// A second feed, "Other", is stored first, so choosing "News" by title has to skip a row
		// rather than take the first one.
		StoredFeeds.addItems(app, StoredFeeds.addFeed(app, "Other"), "Other item", 2, 0, false);
		Feed news = StoredFeeds.addFeed(app, "News");
		StoredFeeds.addItems(app, news, "News item", 5, 0, false);

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager host = shadowOf(manager);
		int widgetId = placeFor(app, host, "News");

		// Item i is published i hours before now, so item 1 is the newest; the first page shows
		// items 1 to 3 and a grayed back button.
		View widget = host.getViewFor(widgetId);
		assertEquals("News", text(widget, R.id.widget_normal_source_name));
		assertEquals("News item 1", text(widget, R.id.widget_normal_title1));
		assertEquals("News item 3", text(widget, R.id.widget_normal_title3));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_normal_btn_back_gray).getVisibility());

		// The second page holds the remaining 5 − 3 = 2 items, so the third tile is hidden and
		// forward is grayed.
		widget.findViewById(R.id.widget_normal_btn_forward).performClick();
		AppDriver.idle();
		widget = host.getViewFor(widgetId);
		assertEquals("News item 4", text(widget, R.id.widget_normal_title1));
		assertEquals("News item 5", text(widget, R.id.widget_normal_title2));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_normal_tile3).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_normal_btn_forward_gray).getVisibility());

		widget.findViewById(R.id.widget_normal_btn_back).performClick();
		AppDriver.idle();
		widget = host.getViewFor(widgetId);
		assertEquals("News item 1", text(widget, R.id.widget_normal_title1));

		// A tap on an item opens the app on its feed.
		widget.findViewById(R.id.widget_normal_tile2).performClick();
		// Tapping an item tile starts MainActivity from the app context, with the feed's id in
		// "feed_id".
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(news.getFeedId().longValue(), open.getLongExtra("feed_id", -1));
	}

	@Test
	public void aRemovedWidgetForgetsItsFeed() {
		StartedApp.start();
		ApplicationContext app = AppDriver.app();
		StoredFeeds.addItems(app, StoredFeeds.addFeed(app, "News"), "News item", 1, 0, false);
		int widgetId = placeFor(app, shadowOf(AppWidgetManager.getInstance(app)), "News");
		assertEquals("News", (app.DataManager.getFeedByFeedId(app.DataManager.getWidgetByWidgetId(widgetId).getFeedId())).getTitle());

		// The delete broadcast is sent straight to the provider, the same broadcast that a host
		// sends when a widget is removed, and the stored widget record for that id must be gone
		// afterwards.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		AppDriver.idle();
		assertNull(app.DataManager.getWidgetByWidgetId(widgetId));
	}

	/**
	 * The host places the widget, then opens the configure screen the manifest names, where the
	 * feed is picked and confirmed.
	 */
	private static int placeFor(ApplicationContext app, ShadowAppWidgetManager host, String feedTitle) {
		int widgetId = host.createWidget(WidgetProvider.class, R.layout.widget_normal);
		// The configure activity is looked up by ACTION_APPWIDGET_CONFIGURE inside the app's
		// package, and the first match is used.
		List<ResolveInfo> configure = app.getPackageManager().queryIntentActivities(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName()), 0);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(app, configure.get(0).activityInfo.name)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
		ListView list = activity.getListView();
		// Every row whose title matches is clicked. With distinct titles, that is a single row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (feedTitle.equals(((Feed) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		activity.findViewById(R.id.ok).performClick();
		// OK must finish the screen with a result that carries the same widget id; the default of
		// 0 would fail this check.
		assertTrue(activity.isFinishing());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return widgetId;
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}
