package com.wellaren.mobile.testutil;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Feeds and items written through the app's DataManager, as an update would leave them, for the
 * settings, maintenance and widget tests.
 */
public final class StoredFeeds {
	private StoredFeeds() {
	}

	public static Feed addFeed(ApplicationContext app, String title) {
		Feed feed = new Feed();
		feed.setTitle(title);
		feed.setLink("http://127.0.0.1/" + title.replace(' ', '-') + ".xml");
		app.DataManager.createFeed(feed);
		return feed;
	}

	/** Adds the items "prefix 1".."prefix n", item i published i hours before now minus daysOld. */
	public static List<FeedItem> addItems(ApplicationContext app, Feed feed, String prefix, int count, int daysOld, boolean read) {
		List<FeedItem> items = new ArrayList<FeedItem>();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= count; i++) {
			FeedItem item = new FeedItem();
			item.setFeed(feed);
			item.setTitle(prefix + " " + i);
			item.setLink(feed.getLink() + "#" + prefix.replace(' ', '-') + i);
			item.setKey(item.getUniqueKey());
			// E.g. daysOld 2, i 3: 51 hours before now, so item 1 is the newest. The L suffixes
			// keep the product in long.
			item.setPubDate(new Date(now - daysOld * 86400000L - i * 3600000L));
			item.setIsRead(read);
			items.add(item);
		}
		app.DataManager.createFeedItems(items);
		// Synced after the items are written.
		app.DataManager.syncFeedCount(feed.getFeedId());
		return items;
	}
}
