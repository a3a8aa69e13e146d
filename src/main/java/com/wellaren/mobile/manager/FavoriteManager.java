/*
 * Maintains four virtual feeds (last 24 hours, all unreads, all stars, all podcasts) that are
 * shown alongside real feeds as a favorites list. InitFavorite builds them with zero counts, and
 * refresh later copies counters from the shared FeedSummary into them. The list returned by
 * getFavoriteItems holds the same Feed objects that refresh mutates, so callers see updated counts
 * without fetching the list again.
 */
package com.wellaren.mobile.manager;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.entity.FeedSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoriteManager {
	private ApplicationContext mApplicationContext;
	/**
	 * Holds the four virtual feeds in the order InitFavorite adds them; the named fields below
	 * point at the same objects.
	 */
	private List<Feed> mFavoriteItems;
	private Feed mUnreadsFeed;
	private Feed mAllStarsFeed;
	private Feed mLast24HoursFeed;
	private Feed mAllPodcastsFeed;
	/**
	 * Created here and handed out by getFeedSummary; refresh only reads it, so its counters are
	 * whatever it holds when refreshFeedSummary returns.
	 */
	private FeedSummary mFeedSummary;

	/**
	 * Marker links stored as each virtual feed's link, letting other code recognise a virtual feed
	 * by comparing links.
	 */
	public static String FAVORITE_CODE_LAST24HOURS = "http://com.meecal.feedreader.LAST24HOURS";
	public static String FAVORITE_CODE_ALLUNREADS = "http://com.meecal.feedreader.ALLUNREADS";
	public static String FAVORITE_CODE_ALLSTARS = "http://com.meecal.feedreader.ALLSTARS";
	public static String FAVORITE_CODE_PODCASTS = "http://com.meecal.feedreader.PODCASTS";

	public FavoriteManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
		mFeedSummary = new FeedSummary();
		// mApplicationContext must be assigned before this call, because every title is looked up
		// through it.
		InitFavorite();
	}

	public List<Feed> getFavoriteItems() {
		return mFavoriteItems;
	}

	public FeedSummary getFeedSummary() {
		return mFeedSummary;
	}

	/**
	 * Calling this again creates a new list and new Feed objects, so a list obtained earlier from
	 * getFavoriteItems no longer receives refresh updates.
	 */
	public void InitFavorite() {
		Date now = new Date();
		mFavoriteItems = new ArrayList<Feed>();

		mLast24HoursFeed = new Feed();
		// Each virtual feed gets a distinct negative id, -1 through -4, in list order.
		mLast24HoursFeed.setFeedId(-1L);
		mLast24HoursFeed.setLink(FAVORITE_CODE_LAST24HOURS);
		mLast24HoursFeed.setTitle(mApplicationContext
				.getString(R.string.last_24hours));
		mLast24HoursFeed.setPubDate(now);
		mLast24HoursFeed.setTotalCount(0L);
		mLast24HoursFeed.setUnreadCount(0L);
		mFavoriteItems.add(mLast24HoursFeed);

		mUnreadsFeed = new Feed();
		mUnreadsFeed.setFeedId(-2L);
		mUnreadsFeed.setLink(FAVORITE_CODE_ALLUNREADS);
		mUnreadsFeed.setTitle(mApplicationContext
				.getString(R.string.all_unreads));
		mUnreadsFeed.setPubDate(now);
		mUnreadsFeed.setTotalCount(0L);
		mUnreadsFeed.setUnreadCount(0L);
		mFavoriteItems.add(mUnreadsFeed);

		mAllStarsFeed = new Feed();
		mAllStarsFeed.setFeedId(-3L);
		mAllStarsFeed.setLink(FAVORITE_CODE_ALLSTARS);
		mAllStarsFeed
				.setTitle(mApplicationContext.getString(R.string.all_stars));
		mAllStarsFeed.setPubDate(now);
		mAllStarsFeed.setTotalCount(0L);
		mAllStarsFeed.setUnreadCount(0L);
		mFavoriteItems.add(mAllStarsFeed);

		mAllPodcastsFeed = new Feed();
		mAllPodcastsFeed.setFeedId(-4L);
		mAllPodcastsFeed.setLink(FAVORITE_CODE_PODCASTS);
		mAllPodcastsFeed.setTitle(mApplicationContext
				.getString(R.string.all_podcasts));
		mAllPodcastsFeed.setPubDate(now);
		mAllPodcastsFeed.setTotalCount(0L);
		mAllPodcastsFeed.setUnreadCount(0L);
		mFavoriteItems.add(mAllPodcastsFeed);
	}

	/**
	 * Titles are fetched again on every refresh, so a change of display language shows up in the
	 * favorites list without rebuilding it.
	 */
	public void refresh() {
		mApplicationContext.DataManager.refreshFeedSummary();
		mLast24HoursFeed.setTotalCount(mFeedSummary.Last24HourCountTotal);
		mLast24HoursFeed.setUnreadCount(mFeedSummary.Last24HourCountUnread);
		mLast24HoursFeed.setTitle(mApplicationContext
				.getString(R.string.last_24hours));

		mAllStarsFeed.setTotalCount(mFeedSummary.StarCountTotal);
		mAllStarsFeed.setUnreadCount(mFeedSummary.StarCountUnread);
		mAllStarsFeed
				.setTitle(mApplicationContext.getString(R.string.all_stars));

		mAllPodcastsFeed.setTotalCount(mFeedSummary.PodcastCountTotal);
		mAllPodcastsFeed.setUnreadCount(mFeedSummary.PodcastCountUnread);
		mAllPodcastsFeed.setTitle(mApplicationContext
				.getString(R.string.all_podcasts));

		// Both the total and the unread count of the unreads feed take the unread total, so the
		// two always match, e.g. 12 unread items give 12/12.
		mUnreadsFeed.setTotalCount(mFeedSummary.UnreadCountUnread);
		mUnreadsFeed.setUnreadCount(mFeedSummary.UnreadCountUnread);
		mUnreadsFeed.setTitle(mApplicationContext
				.getString(R.string.all_unreads));
	}
}
