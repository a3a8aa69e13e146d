/*
 * Renders each home-screen widget as a page of three feed-item tiles and responds to its paging
 * buttons. onUpdate and the Back/Forward broadcasts caught in onReceive both lead to updateWidget,
 * which loads the items, moves and clamps the page, saves it, then builds RemoteViews wired with
 * intents from getOpenIntent and getMoveIntent. The page is saved in the widget's stored row or,
 * for a widget without a usable row, in the settings, so it persists between broadcasts. onDeleted
 * removes the stored rows of deleted widgets.
 */
package com.wellaren.mobile.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.Widget;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widget: shows three items of the feed picked in WidgetConfigureActivity as tiles.
 * Back and forward move one page of tiles, and a tap opens the app on the item's feed. A widget
 * with no stored row (configured while the source tab is hidden) shows the items of all feeds and
 * keeps its page in the settings.
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Set by getMoveIntent on the paging buttons' broadcasts and matched in onReceive.
	 */
	public static final String ACTION_BACK = "com.wellaren.mobile.widget.BACK";
	public static final String ACTION_FORWARD = "com.wellaren.mobile.widget.FORWARD";

	/**
	 * These arrays run in parallel: index i in all three names the parts of one tile, and their
	 * length is the page size.
	 */
	private static final int[] TILES = { R.id.widget_normal_tile1, R.id.widget_normal_tile2, R.id.widget_normal_tile3 };
	private static final int[] IMAGES = { R.id.widget_normal_image1, R.id.widget_normal_image2, R.id.widget_normal_image3 };
	private static final int[] TITLES = { R.id.widget_normal_title1, R.id.widget_normal_title2, R.id.widget_normal_title3 };

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A delta of 0 keeps each widget's stored page, clamped to the current item count.
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId, 0);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		ApplicationContext applicationContext = (ApplicationContext) context.getApplicationContext();
		// Ids are widened to long to match the stored widget rows.
		List<Long> widgetIds = new ArrayList<Long>();
		for (int appWidgetId : appWidgetIds) {
			widgetIds.add((long) appWidgetId);
		}
		applicationContext.DataManager.deleteWidgetsByIds(widgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The widget's own actions are handled here and not passed on; any other broadcast goes to
		// AppWidgetProvider, which dispatches to onUpdate and onDeleted.
		if (ACTION_BACK.equals(action) || ACTION_FORWARD.equals(action)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// A broadcast without the extra falls back to the invalid id and redraws nothing.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId,
						ACTION_BACK.equals(action) ? -1 : 1);
			}
			return;
		}
		super.onReceive(context, intent);
	}

	/**
	 * Draws the widget at its stored page moved by delta pages (0 redraws it in place) and stores
	 * the new page. The page is kept within the items there are.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int delta) {
		try {
			ApplicationContext applicationContext = (ApplicationContext) context.getApplicationContext();

			Widget widget = applicationContext.DataManager.getWidgetByWidgetId(appWidgetId);
			List<FeedItem> feedItems;
			String sourceName = context.getString(R.string.app_name);
			Long sourceFeedId = null;
			int position;
			if (widget != null && widget.getFeedId() != null) {
				sourceFeedId = widget.getFeedId();
				feedItems = applicationContext.DataManager.getWidgetFeedItemsByFeedId(sourceFeedId);
				Feed feed = applicationContext.DataManager.getFeedByFeedId(sourceFeedId);
				// A missing title falls back to the link; if the feed row is gone, the header
				// keeps the app name.
				if (feed != null)
					sourceName = feed.getTitle() != null ? feed.getTitle() : feed.getLink();
				position = (int) widget.getPosition();
			} else {
				feedItems = applicationContext.DataManager.getWidgetFeedItems();
				position = applicationContext.SettingManager.getWidgetPosition();
			}
			if (feedItems == null)
				feedItems = new ArrayList<FeedItem>();

			// Keep the first shown item on a page start within the list.
			int lastPage = feedItems.size() == 0 ? 0 : (feedItems.size() - 1) / TILES.length * TILES.length;
			// With 7 items, lastPage is 6 / 3 * 3 = 6, so Forward from 3 gives 6, and Forward
			// again gives 9, which is clamped back to 6; an empty list pins the page at 0.
			position = position + delta * TILES.length;
			if (position > lastPage)
				position = lastPage;
			if (position < 0)
				position = 0;

			// The page is saved before drawing so that the next Back or Forward starts from it.
			if (widget != null && widget.getFeedId() != null) {
				widget.setPosition(position);
				applicationContext.DataManager.updateWidget(widget);
			} else {
				applicationContext.SettingManager.setWidgetPosition(position);
			}

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_normal);
			views.setTextViewText(R.id.widget_normal_source_name, sourceName);
			views.setTextViewText(R.id.widget_normal_source_count, String.valueOf(feedItems.size()));
			// Slot 0 is the header; tiles use slots 1 to 3.
			views.setOnClickPendingIntent(R.id.widget_normal_source_name,
					getOpenIntent(context, appWidgetId, 0, sourceFeedId));

			for (int i = 0; i < TILES.length; i++) {
				if (position + i >= feedItems.size()) {
					// INVISIBLE rather than GONE keeps the empty tile's space, so the remaining
					// tiles stay in place.
					views.setViewVisibility(TILES[i], View.INVISIBLE);
					continue;
				}
				FeedItem feedItem = feedItems.get(position + i);
				views.setViewVisibility(TILES[i], View.VISIBLE);
				views.setTextViewText(TITLES[i], feedItem.getTitle());

				Bitmap thumbnail = null;
				String thumbnailName = feedItem.getThumbnailMD5();
				if (thumbnailName != null && applicationContext.FileManagerThumbnail.IsFileExist(thumbnailName))
					thumbnail = applicationContext.FileManagerThumbnail.getImageBitmap(thumbnailName);
				if (thumbnail != null) {
					views.setImageViewBitmap(IMAGES[i], thumbnail);
					views.setViewVisibility(IMAGES[i], View.VISIBLE);
				} else {
					// With no thumbnail file, the image is removed from the layout.
					views.setViewVisibility(IMAGES[i], View.GONE);
				}

				// The item's own feed is used, so in an all-feeds widget a tile opens that item's
				// feed.
				views.setOnClickPendingIntent(TILES[i],
						getOpenIntent(context, appWidgetId, i + 1, feedItem.getFeed().getFeedId()));
			}

			boolean canBack = position > 0;
			// With 7 items at page 6, Back shows and Forward does not, because 6 + 3 is not below
			// 7.
			boolean canForward = position + TILES.length < feedItems.size();
			// Each button is shown either live or gray; the gray views get no click intent here,
			// so pressing one does nothing.
			views.setViewVisibility(R.id.widget_normal_btn_back, canBack ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.widget_normal_btn_back_gray, canBack ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.widget_normal_btn_forward, canForward ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.widget_normal_btn_forward_gray, canForward ? View.GONE : View.VISIBLE);
			views.setOnClickPendingIntent(R.id.widget_normal_btn_back,
					getMoveIntent(context, appWidgetId, ACTION_BACK));
			views.setOnClickPendingIntent(R.id.widget_normal_btn_forward,
					getMoveIntent(context, appWidgetId, ACTION_FORWARD));

			// On any exception, the error is only logged and the widget keeps its last drawn
			// views.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Opens MainActivity, which goes on to the feed's items when it is given a feed id.
	 */
	private static PendingIntent getOpenIntent(Context context, int appWidgetId, int slot, Long feedId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (feedId != null)
			intent.putExtra("feed_id", feedId.longValue());
		// PendingIntents that differ only in extras are treated as the same, so each widget and
		// slot needs its own request code; for example, widget 5, slot 2 gives 22. Without it,
		// FLAG_UPDATE_CURRENT would overwrite another tile's feed id.
		return PendingIntent.getActivity(context, appWidgetId * 4 + slot, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getMoveIntent(Context context, int appWidgetId, String action) {
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Back and Forward share this request code but differ in action, so each keeps its own
		// PendingIntent.
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
