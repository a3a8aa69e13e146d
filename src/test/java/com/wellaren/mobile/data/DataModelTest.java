/*
 * Writes one feed and three items through the started app's DataManager, then reads them back
 * through its feed, tab and summary queries. The static helper item builds each item, deriving its
 * link and key from its title. Publication dates are set relative to the current time, so that
 * exactly two items fall inside a 24 hour window. The counts are read only after syncFeedCount and
 * refreshFeedSummary have run.
 */
package com.wellaren.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.FeedSummary;
import com.wellaren.mobile.manager.DataManager;
import com.wellaren.mobile.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The data model through DataManager, on the database the app itself opened at start.
 */
@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

	/**
	 * One hour in milliseconds. 72 * HOUR puts "Old read" three days back, outside the 24 hour
	 * tab, while the other two items are one and two hours old.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void feedAndItemsComeBackThroughDataManagerQueries() {
		ApplicationContext app = AppDriver.app();
		// The start ran to its end: the analytics session is its last step.
		assertNotNull(app.AnalyticsTracker);
		DataManager dm = app.DataManager;

		Feed feed = new Feed();
		feed.setLink("http://127.0.0.1/feed.xml");
		feed.setTitle("Local feed");
		assertTrue(dm.createFeed(feed));
		// The database file is checked on disk only after the first write has gone through
		// DataManager.
		assertTrue(app.getDatabasePath(DatabaseHelper.DATABASE_NAME).isFile());

		// A single base time serves all three dates, so the exact pubDate check below can compare
		// against now - HOUR.
		long now = System.currentTimeMillis();
		List<FeedItem> items = new ArrayList<FeedItem>();
		items.add(item(feed, "Fresh", new Date(now - HOUR), false, true));
		items.add(item(feed, "Old read", new Date(now - 72 * HOUR), true, false));
		FeedItem podcast = item(feed, "Episode", new Date(now - 2 * HOUR), false, false);
		podcast.setEnclosureLink("http://127.0.0.1/episode.mp3");
		podcast.setEnclosureLength(1234);
		items.add(podcast);
		assertTrue(dm.createFeedItems(items));
		// The total of 3 and unread count of 2 asserted below are read after this sync. Fresh and
		// Episode are unread; Old read is not.
		assertTrue(dm.syncFeedCount(feed.getFeedId()));

		// A new feed lands in the default category, which the first start created.
		Feed stored = dm.getFeedByLink("http://127.0.0.1/feed.xml");
		assertEquals(0L, stored.getCategoryId().longValue());
		assertEquals("Others", dm.getCategoryById(0).getName());
		assertEquals(3, stored.getTotalCount());
		assertEquals(2, stored.getUnreadCount());

		assertEquals(3, dm.getFeedItemsByFeedId(feed.getFeedId()).size());
		assertEquals(3, dm.getTabFeedItems(null, 0L).size());
		// Fresh is one hour old and Episode two, so newest first puts Fresh at index 0 and the
		// podcast at index 1. That is why the enclosure length is read from index 1.
		List<FeedItem> latest = dm.getTabLatestFeedItems(24);
		assertEquals(2, latest.size());
		// Newest first, with the feed, dates, statuses and enclosure as written.
		assertEquals("Fresh", latest.get(0).getTitle());
		assertEquals(feed.getFeedId(), latest.get(0).getFeed().getFeedId());
		assertEquals(now - HOUR, latest.get(0).getPubDate().getTime());
		assertEquals(FeedItem.ArticleStatusEnum.None, latest.get(0).getArticleStatus());
		assertEquals(1234, latest.get(1).getEnclosureLength().intValue());
		assertEquals(2, dm.getTabUnreadFeedItems().size());
		assertEquals("Fresh", dm.getTabStarFeedItems().get(0).getTitle());
		assertEquals(1, dm.getTabStarFeedItems().size());
		assertEquals("Episode", dm.getTabPodcastFeedItems().get(0).getTitle());

		// The summary figures match the tab queries above: 2 unread, 3 in total, 2 in the last 24
		// hours, 1 starred (Fresh) and 1 podcast (Episode).
		dm.refreshFeedSummary();
		FeedSummary summary = app.FavoriteManager.getFeedSummary();
		assertEquals(2, summary.UnreadCountUnread);
		assertEquals(3, summary.UnreadCountTotal);
		assertEquals(2, summary.Last24HourCountTotal);
		assertEquals(1, summary.StarCountTotal);
		assertEquals(1, summary.PodcastCountTotal);
	}

	private static FeedItem item(Feed feed, String title, Date pubDate, boolean read, boolean star) {
		FeedItem feedItem = new FeedItem();
		feedItem.setFeed(feed);
		feedItem.setTitle(title);
		feedItem.setLink("http://127.0.0.1/" + title.replace(' ', '-'));
		feedItem.setKey(feedItem.getUniqueKey());
		feedItem.setPubDate(pubDate);
		feedItem.setIsRead(read);
		feedItem.setIsStar(star);
		return feedItem;
	}
}
