package com.wellaren.mobile.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.Html;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FileCache;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.feed.AtomFeedParser;
import com.wellaren.mobile.feed.FeedParser;
import com.wellaren.mobile.feed.FeedParserResponse;
import com.wellaren.mobile.feed.RdfFeedParser;
import com.wellaren.mobile.feed.RssFeedParser;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.ImageHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.helper.SecurityHelper;
import com.wellaren.mobile.util.HtmlEntities;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Updates feeds: fetches and parses each one, stores its new items once, then downloads what the
 * settings ask for (favicons, images, enclosures, articles). The UI calls return at once and the
 * work runs on a background thread; runs are taken one at a time, and each one is counted in
 * ApplicationContext's running update instances until it ends. The lists hear of it through the
 * Service2Ui broadcast.
 *
 * The three flags of updateAllFeeds and updateFeed: isSourceChanged (the feed list was edited, so
 * the lists refresh at once), isShowNotification (the progress and result notifications) and
 * isForced (a user's own command: it also updates the feeds set to skip automatic updates).
 */
public class SyncManager {
	/**
	 * Characters of plain text kept in a snippet, e.g. 350 characters are cut to the first 200.
	 */
	private static final int SNIPPET_LENGTH = 200;
	/**
	 * Attempts are counted across runs. The third failed download marks the image Failed.
	 */
	private static final int MAX_DOWNLOAD_ATTEMPT = 3;

	private ApplicationContext mApplicationContext;
	private final Object mUpdateLock = new Object();
	/**
	 * Volatile because it is set from the UI thread and read by the worker between feeds and
	 * downloads.
	 */
	private volatile boolean mIsStopRequested = false;
	/**
	 * Set in runUpdate's finally. An offline run, or one stopped before it began, stores 0.
	 */
	private volatile int mLatestCountNewArticle = 0;

	public SyncManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}

	/**
	 * The number of items the last finished run stored.
	 */
	public int getLatestCountNewArticle() {
		return mLatestCountNewArticle;
	}

	/**
	 * Stops the running update and the ones waiting for it, between two feeds or two downloads.
	 */
	public void stopUpdate() {
		mIsStopRequested = true;
	}

	public void updateAllFeeds(boolean isSourceChanged, boolean isShowNotification, boolean isForced) {
		startUpdate(null, isSourceChanged, isShowNotification, isForced);
	}

	public void updateFeed(Long feedId, boolean isSourceChanged, boolean isShowNotification,
			boolean isForced) {
		startUpdate(feedId, isSourceChanged, isShowNotification, isForced);
	}

	/**
	 * Runs an update on the calling thread (the alarm's task); a null feed id updates all feeds.
	 */
	public void updateFeedWorker(Long feedId, boolean isForced) {
		// Counted like a background run so the menus see it; runUpdate's endRun balances it.
		beginRun();
		runUpdate(feedId, false, true, isForced);
	}

	/**
	 * FileCache rows for the images of items that are already stored; nothing is downloaded here.
	 * Items without a CacheGuid cannot own a row and are passed over.
	 */
	public void extractFileCache(List<FeedItem> feedItems) {
		List<FileCache> fileCaches = new ArrayList<FileCache>();
		for (FeedItem feedItem : feedItems) {
			// Deleted items get no rows.
			if (feedItem.getCacheGuid() != null && !feedItem.getIsDeleted()) {
				fileCaches.addAll(createFileCaches(feedItem));
			}
		}
		mApplicationContext.DataManager.createFileCaches(fileCaches);
	}

	private void startUpdate(final Long feedId, final boolean isSourceChanged,
			final boolean isShowNotification, final boolean isForced) {
		// Counted on the caller's thread before the thread starts, so the count is never 0 while a
		// run waits for mUpdateLock.
		beginRun();
		new Thread(new Runnable() {
			@Override
			public void run() {
				runUpdate(feedId, isSourceChanged, isShowNotification, isForced);
			}
		}, "SyncManager").start();
	}

	/**
	 * Counted before the work starts, so the menus offer "stop" at once. A first run clears an old
	 * stop request.
	 */
	private void beginRun() {
		// Same monitor as endRun, so reading and writing the count is one step. Only a run
		// starting when none is counted clears a stop, so queued runs still see it.
		synchronized (mApplicationContext) {
			int running = mApplicationContext.getRunningUpdateInstances();
			if (running == 0) {
				mIsStopRequested = false;
			}
			mApplicationContext.setRunningUpdateInstances(running + 1);
		}
	}

	private void endRun() {
		synchronized (mApplicationContext) {
			int running = mApplicationContext.getRunningUpdateInstances();
			// Never drops below 0.
			mApplicationContext.setRunningUpdateInstances(running > 0 ? running - 1 : 0);
		}
	}

	private void runUpdate(Long feedId, boolean isSourceChanged, boolean isShowNotification,
			boolean isForced) {
		// If the wake lock cannot be made or acquired, the update still runs without it.
		PowerManager.WakeLock wakeLock = null;
		int newCount = 0;
		try {
			String tag = mApplicationContext.ConfigManager.getWakeLockTag();
			PowerManager powerManager = (PowerManager) mApplicationContext
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					tag == null ? ApplicationContext.APP_TAG : tag);
			wakeLock.acquire();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		try {
			if (isSourceChanged) {
				// Sent before waiting on mUpdateLock, so an edited feed list shows even while
				// another run holds the lock.
				sendBroadcast(-1L, isForced);
			}
			synchronized (mUpdateLock) {
				newCount = update(feedId, isShowNotification, isForced);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally {
			// In finally, so a run that threw still lowers the count and releases the wake lock.
			mLatestCountNewArticle = newCount;
			endRun();
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		if (isShowNotification) {
			notifyNewArticles(newCount);
		}
		// Sent last and without a feed id: the lists refresh and show the count
		sendBroadcast(null, isForced);
	}

	/**
	 * One run over the feeds (one or all); returns the number of items stored.
	 */
	private int update(Long feedId, boolean isShowNotification, boolean isForced) {
		// A run queued behind a stopped one ends here at once.
		if (mIsStopRequested) {
			return 0;
		}
		SettingManager settingManager = mApplicationContext.SettingManager;
		DataManager dataManager = mApplicationContext.DataManager;

		List<Feed> feeds = new ArrayList<Feed>();
		if (feedId == null) {
			List<Feed> allFeeds = dataManager.getFeeds();
			if (allFeeds != null) {
				for (Feed feed : allFeeds) {
					// Only the all-feeds path honours skip-auto-update. A single feed asked for by
					// id is updated regardless.
					if (isForced || !feed.getIsSkipAutoUpdate()) {
						feeds.add(feed);
					}
				}
			}
		} else {
			Feed feed = dataManager.getFeedByFeedId(feedId);
			if (feed != null) {
				feeds.add(feed);
			}
		}

		ProgressNotificationManager notification = null;
		if (isShowNotification && feeds.size() > 0) {
			notification = new ProgressNotificationManager(mApplicationContext,
					Constants.PROGRESS_NOTIFICATION_ID, feeds.size(),
					mApplicationContext.getString(R.string.app_name));
		}

		// Checked once per run, not per feed.
		NetworkManager.NetworkStatus networkStatus = mApplicationContext.NetworkManager.CheckNetwork();
		boolean isWifi = networkStatus == NetworkManager.NetworkStatus.Wifi;
		// Wi-Fi-only also blocks Roaming, since Roaming is not Wifi. Blocked runs fetch nothing
		// and stamp no last sync, but runUpdate still sends its final broadcast.
		if (networkStatus == NetworkManager.NetworkStatus.Offline
				|| (settingManager.getUpdatesWifiOnly() && !isWifi)
				|| (settingManager.getUpdatesNoDataInRoaming()
						&& networkStatus == NetworkManager.NetworkStatus.Roaming)) {
			if (notification != null) {
				notification.failed();
			}
			return 0;
		}

		List<FeedItem> newFeedItems = new ArrayList<FeedItem>();
		// Stop is checked between feeds; the feed being fetched is finished first.
		for (int i = 0; i < feeds.size() && !mIsStopRequested; i++) {
			Feed feed = feeds.get(i);
			if (notification != null) {
				notification.update(i, feed.getTitle() != null ? feed.getTitle() : feed.getLink());
			}
			try {
				List<FeedItem> feedItems = updateFeedItems(feed);
				if (feedItems != null && feedItems.size() > 0) {
					newFeedItems.addAll(feedItems);
					// A per-feed broadcast only when that feed stored items.
					sendBroadcast(feed.getFeedId(), isForced);
				}
			} catch (Exception ex) {
				// one feed's failure leaves the others to update
				LoggingHelper.logError(ex);
			}
		}

		if (!mIsStopRequested) {
			// Covers every feed of the run, also those that failed to update.
			downloadFavIcons(feeds);
		}
		if (!mIsStopRequested && (!settingManager.getUpdatesWifiOnlyImage() || isWifi)) {
			// Besides this run's new items, pending images from earlier runs in the same scope
			// (one feed or all) are retried.
			downloadImages(feedId, newFeedItems);
		}
		if (!mIsStopRequested && (!settingManager.getUpdatesWifiOnlyPodcast() || isWifi)) {
			downloadEnclosures(feedId);
		}
		if (!mIsStopRequested) {
			downloadArticles(feedId);
		}

		// A stopped run skips the last-sync stamp, cleanup, cache clearing and widget refresh, and
		// its notification is removed rather than finished.
		if (mIsStopRequested) {
			if (notification != null) {
				notification.remove();
			}
			return newFeedItems.size();
		}

		// End of run: the schedule counts from a full update
		if (feedId == null) {
			settingManager.setLastSync(new Date().getTime());
		}
		// After the downloads, so items stored in this run are already in place when cleanup runs.
		dataManager.cleanUp(settingManager.getMessageAutoCleanUpUnread(),
				settingManager.getMessageAutoCleanUpRead(),
				settingManager.getMessageAutoCleanUpKeepStar());
		if (mApplicationContext.IsAutomaticClearCacheReady()) {
			mApplicationContext.CacheManager.ClearCacheWorker();
		}
		mApplicationContext.WidgetManager.refreshWidget();

		if (notification != null) {
			notification.finished();
		}
		return newFeedItems.size();
	}

	/**
	 * Fetches one feed and stores the items whose key is not stored yet (soft-deleted rows keep
	 * theirs, so a deleted item does not come back). Returns the stored items, an empty list when
	 * the feed is unchanged, or null when no parser could read it.
	 */
	private List<FeedItem> updateFeedItems(Feed feed) {
		FeedParserResponse response = null;
		Feed.FeedTypeEnum feedType = null;
		for (Feed.FeedTypeEnum type : getParserOrder(feed.getFeedType())) {
			response = getParser(type).parse(feed);
			// Any status but Failed ends the search, as in CommentsActivity
			if (response != null && response.getStatus() != FeedParserResponse.FeedParserStatus.Failed) {
				feedType = type;
				break;
			}
		}
		// Null here means every parser threw or reported Failed.
		if (response == null || response.getStatus() == FeedParserResponse.FeedParserStatus.Failed) {
			return null;
		}
		List<FeedItem> newFeedItems = new ArrayList<FeedItem>();
		if (response.getStatus() == FeedParserResponse.FeedParserStatus.NoChange) {
			// Unchanged feed: nothing is stored and the feed row is not updated.
			return newFeedItems;
		}
		Feed parsedFeed = response.getFeed();
		DataManager dataManager = mApplicationContext.DataManager;

		HashSet<String> keys = new HashSet<String>();
		List<FeedItem> storedFeedItems = dataManager.getFeedItemsWithMinCols(feed);
		if (storedFeedItems != null) {
			for (FeedItem storedFeedItem : storedFeedItems) {
				keys.add(storedFeedItem.getKey());
			}
		}

		Date now = new Date();
		List<FeedItem> parsedFeedItems = parsedFeed.getFeedItems();
		// Oldest first, so the ids follow the feed's order
		for (int i = parsedFeedItems.size() - 1; i >= 0; i--) {
			FeedItem feedItem = parsedFeedItems.get(i);
			// A key already in the set is skipped, including one seen earlier in this document. A
			// duplicate guid is therefore stored once, as the copy nearest the document's end.
			if (feedItem.getKey() == null || !keys.add(feedItem.getKey())) {
				continue;
			}
			feedItem.setFeed(feed);
			// The CacheGuid links this item to its FileCache rows.
			feedItem.setCacheGuid(UUID.randomUUID().toString());
			feedItem.setSnippet(getSnippet(feedItem.getDescription()));
			feedItem.setArticleStatus(feed.getIsDownloadNewArticle()
					? FeedItem.ArticleStatusEnum.DownloadPending : FeedItem.ArticleStatusEnum.None);
			// Pending only when the item has an enclosure link and the feed asks for enclosures.
			feedItem.setEnclosureStatus(feedItem.getEnclosureLink() != null && feed.getIsDownloadNewEnclosure()
					? FeedItem.EnclosureStatusEnum.DownloadPending : FeedItem.EnclosureStatusEnum.None);
			newFeedItems.add(feedItem);
		}
		dataManager.createFeedItems(newFeedItems);
		// An item the database refused has no id
		for (int i = newFeedItems.size() - 1; i >= 0; i--) {
			if (newFeedItems.get(i).getFeedItemId() == null) {
				newFeedItems.remove(i);
			}
		}

		// Validators are saved only after the items are stored. If storing throws, the next run
		// fetches the whole feed again and the key check keeps out duplicates.
		feed.setStreamHash(parsedFeed.getStreamHash());
		feed.setHTTPETag(parsedFeed.getHTTPETag());
		feed.setHTTPLastModified(parsedFeed.getHTTPLastModified());
		feed.setEncoding(parsedFeed.getEncoding());
		// The parser that succeeded, so the next run tries it first.
		feed.setFeedType(feedType);
		if (parsedFeed.getWebLink() != null) {
			feed.setWebLink(parsedFeed.getWebLink());
		}
		// A title the feed row already has is kept; only an empty one takes the parsed title.
		if (feed.getTitle() == null || feed.getTitle().trim().equals("")) {
			feed.setTitle(parsedFeed.getTitle());
		}
		// Parsed date first; else now when items arrived or no date exists yet; otherwise
		// unchanged.
		if (parsedFeed.getPubDate() != null) {
			feed.setPubDate(parsedFeed.getPubDate());
		} else if (newFeedItems.size() > 0 || feed.getPubDate() == null) {
			feed.setPubDate(now);
		}
		if (feed.getFavIcon() == null) {
			// Set once, from the web link when there is one, else the feed link.
			feed.setFavIcon(ImageHelper.getFavIconUrl(feed.getWebLink() != null ? feed.getWebLink() : feed.getLink()));
		}
		dataManager.updateFeed(feed);

		// Applied after storing, so this run's items count toward the limit.
		applyMessageLimit(feed);
		dataManager.syncFeedCount(feed.getFeedId());

		return newFeedItems;
	}

	/**
	 * Keeps at most the message-limit newest items of a feed (0 = no limit). Starred items stay,
	 * and so do unread ones when the setting keeps them.
	 */
	private void applyMessageLimit(Feed feed) {
		int limit = mApplicationContext.SettingManager.getMessageLimit();
		if (limit <= 0) {
			return;
		}
		boolean isKeepUnread = mApplicationContext.SettingManager.getMessageKeepUnreadItems();
		List<FeedItem> feedItems = new ArrayList<FeedItem>();
		List<FeedItem> storedFeedItems = mApplicationContext.DataManager.getFeedItemsWithNoDescription(feed);
		if (storedFeedItems == null) {
			return;
		}
		for (FeedItem feedItem : storedFeedItems) {
			// Items already deleted do not count toward the limit.
			if (!feedItem.getIsDeleted()) {
				feedItems.add(feedItem);
			}
		}
		Collections.sort(feedItems, new Comparator<FeedItem>() {
			@Override
			public int compare(FeedItem lhs, FeedItem rhs) {
				return rhs.getPubDate().compareTo(lhs.getPubDate());
			}
		});
		List<FeedItem> deleteFeedItems = new ArrayList<FeedItem>();
		// With limit 50 and 60 live items, the 10 oldest are candidates.
		for (int i = limit; i < feedItems.size(); i++) {
			// Unread items spared here stay beyond the limit, so a feed can hold more than limit
			// items.
			if (!(isKeepUnread && !feedItems.get(i).getIsRead())) {
				deleteFeedItems.add(feedItems.get(i));
			}
		}
		mApplicationContext.DataManager.updateAllFeedItemIsDeleted(deleteFeedItems);
	}

	/**
	 * The feed's own format first, then RSS, Atom and RDF.
	 */
	private static List<Feed.FeedTypeEnum> getParserOrder(Feed.FeedTypeEnum feedType) {
		// ATOM gives ATOM, RSS, RDF; null gives RSS, ATOM, RDF. Each type is tried once.
		List<Feed.FeedTypeEnum> types = new ArrayList<Feed.FeedTypeEnum>();
		if (feedType != null) {
			types.add(feedType);
		}
		for (Feed.FeedTypeEnum type : new Feed.FeedTypeEnum[] { Feed.FeedTypeEnum.RSS,
				Feed.FeedTypeEnum.ATOM, Feed.FeedTypeEnum.RDF }) {
			if (type != feedType) {
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * A fresh parser for each attempt, because a parser keeps per-parse state in mFeed and
	 * mFeedItems.
	 */
	private FeedParser getParser(Feed.FeedTypeEnum feedType) {
		if (feedType == Feed.FeedTypeEnum.ATOM) {
			return new AtomFeedParser(mApplicationContext);
		} else if (feedType == Feed.FeedTypeEnum.RDF) {
			return new RdfFeedParser(mApplicationContext);
		}
		return new RssFeedParser(mApplicationContext);
	}

	/**
	 * The description's text without markup, cut to SNIPPET_LENGTH characters.
	 */
	private static String getSnippet(String description) {
		if (description == null) {
			return null;
		}
		// Html.fromHtml puts U+FFFC where an image was; it becomes a space before whitespace runs
		// collapse.
		String text = Html.fromHtml(description).toString().replace('\uFFFC', ' ')
				.replaceAll("\\s+", " ").trim();
		return text.length() > SNIPPET_LENGTH ? text.substring(0, SNIPPET_LENGTH) : text;
	}

	private void downloadFavIcons(List<Feed> feeds) {
		for (Feed feed : feeds) {
			if (mIsStopRequested) {
				return;
			}
			String fileName = feed.getFavIconUrlMD5();
			// No file is written when a download fails, so it is tried again next run.
			if (fileName != null && !mApplicationContext.FileManagerFavIcon.IsFileExist(fileName)) {
				mApplicationContext.FileManagerFavIcon.DownloadFromUrltoFile(feed.getFavIcon(), fileName);
			}
		}
	}

	/**
	 * The image links of an item: its media thumbnail, then each image of its description.
	 * Description images are named as FeedImageGetter looks them up (entities unescaped, then
	 * URL-decoded twice); the thumbnail is named as ImageLoader does, from the link as it is.
	 */
	private List<FileCache> createFileCaches(FeedItem feedItem) {
		List<FileCache> fileCaches = new ArrayList<FileCache>();
		HashSet<String> fileNames = new HashSet<String>();
		if (feedItem.getThumbnail() != null) {
			addFileCache(fileCaches, fileNames, feedItem, feedItem.getThumbnail(),
					SecurityHelper.MD5ImageLink(feedItem.getThumbnail()));
		}
		if (feedItem.getDescription() != null) {
			for (String link : ImageHelper.findImageLinks(feedItem.getDescription())) {
				try {
					link = HtmlEntities.HTML40.unescape(link);
					// Protocol-relative links are read as http; other links without a scheme are
					// skipped below.
					if (link.startsWith("//")) {
						link = "http:" + link;
					}
					if (link.startsWith("http://") || link.startsWith("https://")) {
						addFileCache(fileCaches, fileNames, feedItem, link,
								SecurityHelper.MD5ImageLink(URLDecoder.decode(URLDecoder.decode(link))));
					}
				} catch (Exception ex) {
					LoggingHelper.logError(ex);
				}
			}
		}
		return fileCaches;
	}

	private static void addFileCache(List<FileCache> fileCaches, HashSet<String> fileNames,
			FeedItem feedItem, String link, String fileName) {
		// Duplicates within one item are dropped: a thumbnail and a description image with the
		// same name give one row.
		if (fileName == null || !fileNames.add(fileName)) {
			return;
		}
		FileCache fileCache = new FileCache();
		fileCache.setCacheGuid(feedItem.getCacheGuid());
		fileCache.setFileLink(link);
		fileCache.setFileCacheName(fileName);
		fileCache.setFileType("Image");
		fileCache.setDownloadAttempt(0);
		fileCache.setDownloadStatus(FileCache.DownloadStatusEnum.Pending);
		fileCaches.add(fileCache);
	}

	/**
	 * Records the images of the new items, downloads every pending image of the run's feeds into
	 * the image cache with its fitted copy and thumbnail, and gives the new items without a
	 * thumbnail their first usable image.
	 */
	private void downloadImages(Long feedId, List<FeedItem> newFeedItems) {
		DataManager dataManager = mApplicationContext.DataManager;
		List<FileCache> newFileCaches = new ArrayList<FileCache>();
		for (FeedItem feedItem : newFeedItems) {
			newFileCaches.addAll(createFileCaches(feedItem));
		}
		// Stored first so the pending query below includes them.
		dataManager.createFileCaches(newFileCaches);

		List<FileCache> fileCaches = feedId == null ? dataManager.getFileCachePending()
				: dataManager.getPendingFileCacheByFeedId(feedId);
		if (fileCaches != null) {
			List<FileCache> doneFileCaches = new ArrayList<FileCache>();
			for (FileCache fileCache : fileCaches) {
				if (mIsStopRequested) {
					break;
				}
				// A stop breaks out, and the rows handled so far are still saved below.
				if (downloadImage(fileCache.getFileLink(), fileCache.getFileCacheName())) {
					fileCache.setDownloadStatus(FileCache.DownloadStatusEnum.Completed);
				} else {
					fileCache.setDownloadAttempt(fileCache.getDownloadAttempt() + 1);
					if (fileCache.getDownloadAttempt() >= MAX_DOWNLOAD_ATTEMPT) {
						fileCache.setDownloadStatus(FileCache.DownloadStatusEnum.Failed);
					}
				}
				doneFileCaches.add(fileCache);
			}
			// One update for the whole batch, also after a stop.
			dataManager.updateFileCaches(doneFileCaches);
		}

		List<FeedItem> thumbnailFeedItems = new ArrayList<FeedItem>();
		int skipDimension = mApplicationContext.SettingManager.getDisplaySkipImageDimension();
		for (FeedItem feedItem : newFeedItems) {
			if (feedItem.getThumbnail() != null) {
				continue;
			}
			// Thumbnail is null here, so only description images are tried, in document order; the
			// first valid one wins.
			for (FileCache fileCache : createFileCaches(feedItem)) {
				if (mApplicationContext.FileManagerImage.IsValidImage(fileCache.getFileCacheName(), skipDimension, 0)) {
					// The link as FeedImageGetter reads it, so that ImageLoader finds the file
					feedItem.setThumbnail(URLDecoder.decode(URLDecoder.decode(fileCache.getFileLink())));
					thumbnailFeedItems.add(feedItem);
					break;
				}
			}
		}
		dataManager.updateThumbnails(thumbnailFeedItems);
	}

	/**
	 * Takes a compact image (PNG, GIF, JPEG, icon) no larger than the skip-image-size setting, as
	 * ImageLoader does, and makes its fitted copy and thumbnail.
	 */
	private boolean downloadImage(String link, String fileName) {
		HttpExecuteResponse response = null;
		try {
			// A file already present counts as success, and its fitted copy and thumbnail are made
			// again.
			boolean isCached = mApplicationContext.FileManagerImage.IsFileExist(fileName);
			if (!isCached) {
				HttpExecuteRequest request = new HttpExecuteRequest();
				request.setLink(link);
				response = mApplicationContext.NetworkManager.HttpExecute(request);
				// A skip size of 100 allows 102400 bytes. An unknown length (-1) passes this check
				// and putFile decides.
				isCached = mApplicationContext.NetworkManager.IsValidHttpResponse(response)
						&& response.ContentType != null
						&& ImageHelper.isCompactImageMIMEType(response.ContentType)
						&& response.ContentLength <= mApplicationContext.SettingManager.getDisplaySkipImageSize() * 1024L
						&& mApplicationContext.FileManagerImage.putFile(response.InputStream, fileName);
				// Closed right after writing. The finally block calls shutdown again, which is
				// harmless.
				NetworkManager.shutdown(response);
			}
			if (isCached) {
				mApplicationContext.ImageLoader.processImageFit(fileName);
				mApplicationContext.ImageLoader.processThumbnail(fileName);
			}
			return isCached;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally {
			NetworkManager.shutdown(response);
		}
		return false;
	}

	private void downloadEnclosures(Long feedId) {
		List<FeedItem> feedItems = feedId == null ? mApplicationContext.DataManager.getEnclosurePendingDownload()
				: mApplicationContext.DataManager.getEnclosurePendingDownloadByFeedId(feedId);
		if (feedItems == null) {
			return;
		}
		FileManager fileManager = mApplicationContext.FileManagerPodcast;
		for (FeedItem feedItem : feedItems) {
			if (mIsStopRequested) {
				return;
			}
			String fileName = feedItem.getEnclosureLinkMD5();
			if (feedItem.getEnclosureLink() == null || fileName == null) {
				continue;
			}
			// An existing file counts as done. A failed download leaves the item pending for the
			// next run.
			if (fileManager.IsFileExist(fileName)
					|| fileManager.DownloadFromUrltoFile(feedItem.getEnclosureLink(), fileName)) {
				mApplicationContext.DataManager.updateFeedItemEnclosureStatus(feedItem.getFeedItemId(),
						FeedItem.EnclosureStatusEnum.DownloadCompleted);
			}
		}
	}

	/**
	 * Pending articles, through the mobilizer the settings choose (the URL forms of the reader
	 * and TranslateActivity). A failed one stays pending for the next update.
	 */
	private void downloadArticles(Long feedId) {
		List<FeedItem> feedItems = feedId == null ? mApplicationContext.DataManager.getArticlePendingDownload()
				: mApplicationContext.DataManager.getArticlePendingDownloadByFeedId(feedId);
		if (feedItems == null) {
			return;
		}
		for (FeedItem feedItem : feedItems) {
			if (mIsStopRequested) {
				return;
			}
			if (feedItem.getLink() == null) {
				continue;
			}
			HttpExecuteResponse response = null;
			try {
				HttpExecuteRequest request = new HttpExecuteRequest();
				if (mApplicationContext.SettingManager.getUpdatesArticleDownloadProvider() == Constants.ArticleDownloadProviderEnum.GoogleMobilizer) {
					// The item link goes as the u query value, form-encoded.
					request.setLink("http://www.google.com/gwt/x?u=" + URLEncoder.encode(feedItem.getLink()));
				} else {
					request.setLink("http://www.instapaper.com/m?u=" + URLEncoder.encode(feedItem.getLink()));
				}
				response = mApplicationContext.NetworkManager.HttpExecute(request);
				if (mApplicationContext.NetworkManager.IsValidHttpResponse(response)) {
					byte[] bytes = IOHelper.getStreamBytes(response.InputStream);
					String encoding = response.Charset;
					// The Content-Type charset first, then detection from the bytes, then utf-8.
					if (encoding == null || encoding.equals("")) {
						encoding = IOHelper.detectEncoding(bytes);
					}
					String article = IOHelper.convertStreamToString(bytes,
							encoding == null || encoding.equals("") ? "utf-8" : encoding);
					// A null result leaves the item pending.
					if (article != null) {
						mApplicationContext.DataManager.updateFeedItemArticle(feedItem, article);
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} finally {
				NetworkManager.shutdown(response);
			}
		}
	}

	/**
	 * The Service2Ui broadcast: a feed id (-1 = all) refreshes the lists; without one they refresh
	 * and show the new article count.
	 */
	private void sendBroadcast(Long feedId, boolean isForced) {
		try {
			Intent intent = new Intent(mApplicationContext.CONST_SERVICE2UI_INTENT_FILTER);
			// Limits delivery to this app's own receivers.
			intent.setPackage(mApplicationContext.getPackageName());
			if (feedId != null) {
				// Sent as a long, so receivers must read it with getLongExtra.
				intent.putExtra("feedid", feedId.longValue());
			}
			intent.putExtra("forced", isForced);
			mApplicationContext.sendBroadcast(intent);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * "N new articles" in the status bar while no screen of the app is showing (the screen shows a
	 * toast instead, and MainActivity cancels this on resume).
	 */
	private void notifyNewArticles(int count) {
		SettingManager settingManager = mApplicationContext.SettingManager;
		// Nothing is shown for zero new items, while a screen of the app is showing, or when
		// notifications are off.
		if (count <= 0 || mApplicationContext.IsUIActive || !settingManager.getNotificationsNotification()) {
			return;
		}
		try {
			String text = String.format(mApplicationContext.getString(R.string.new_article), count);
			Intent intent = new Intent(mApplicationContext, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Request code 0 and the same intent every time, so one PendingIntent is reused across
			// notifications.
			PendingIntent contentIntent = PendingIntent.getActivity(mApplicationContext, 0, intent, 0);

			Notification.Builder builder = new Notification.Builder(mApplicationContext)
					.setSmallIcon(R.drawable.app_icon).setTicker(text)
					.setContentTitle(mApplicationContext.getString(R.string.app_name))
					.setContentText(text).setContentIntent(contentIntent)
					.setAutoCancel(true).setWhen(new Date().getTime());
			if (settingManager.getNotificationsVibrate()) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			// An empty string means no sound.
			if (!settingManager.getNotificationsRingtone().equals("")) {
				builder.setSound(Uri.parse(settingManager.getNotificationsRingtone()));
			}
			if (settingManager.getNotificationsFlashLight()) {
				// Green light (ARGB), 300 ms on and 1000 ms off.
				builder.setLights(0xff00ff00, 300, 1000);
			}
			NotificationManager notificationManager = (NotificationManager) mApplicationContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Same id every time, so a newer count replaces the older notification.
			notificationManager.notify(Constants.NOTIFICATION_SERVICE_RESULT, builder.getNotification());
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}
}
