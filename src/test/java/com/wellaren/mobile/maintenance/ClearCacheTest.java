/*
 * Sets up one deleted and one live article, FileCache rows for their images, and files in the
 * image, thumbnail and podcast folders, some in use and some not. It then runs Clear cache from
 * the main menu. Afterwards it checks the toast's file count and size, which files are left in
 * each folder, and which FileCache rows remain.
 */
package com.wellaren.mobile.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FileCache;
import com.wellaren.mobile.manager.FileManager;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.testutil.StoredFeeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
/**
 * Clear cache from the main menu deletes the cached images, thumbnails and podcasts that no live
 * article uses any more, and keeps the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {

	@Test
	public void clearCacheFreesUnusedFilesAndKeepsThoseInUse() {
		MainActivity main = StartedApp.start();
		final ApplicationContext app = AppDriver.app();
		Feed feed = StoredFeeds.addFeed(app, "News");
		FeedItem gone = StoredFeeds.addItems(app, feed, "Gone", 1, 0, false).get(0);
		FeedItem live = new FeedItem();
		live.setFeed(feed);
		live.setTitle("Live");
		live.setEnclosureLink("http://127.0.0.1/media/episode.mp3");
		// Live carries an enclosure link. Its podcast file is stored under getEnclosureLinkMD5,
		// the name checked as kept after the clear.
		app.DataManager.createFeedItem(live);
		cache(app, live, "live.png");
		cache(app, gone, "gone.png");
		// Gone is flagged deleted only after its cache row exists, so that row and gone.png belong
		// to a deleted article.
		app.DataManager.updateFeedItemIsDeleted(gone, true);

		put(app.FileManagerImage, "live.png");
		put(app.FileManagerImage, "gone.png");
		put(app.FileManagerImage, "orphan.png");
		put(app.FileManagerThumbnail, "live.png");
		put(app.FileManagerThumbnail, "orphan.png");
		put(app.FileManagerPodcast, live.getEnclosureLinkMD5());
		put(app.FileManagerPodcast, "old-episode.mp3");

		// The toast count taken before the action lets the wait below end at the first new toast.
		final int toasts = ShadowToast.shownToastCount();
		MainScreen.chooseOption(main, R.id.main_menu_clear_cache);
		AppDriver.waitUntil("the clear cache", () -> ShadowToast.shownToastCount() > toasts, 20000);

		// Four files go: gone.png and orphan.png from images, orphan.png from thumbnails, and
		// old-episode.mp3 from podcasts. At 262144 bytes each, that is 1048576 bytes, the 1.0 MiB
		// in the message.
		assertEquals(String.format(app.getString(R.string.clear_cache_message), 4, 1.0d), ShadowToast.getTextOfLatestToast());
		assertTrue(app.FileManagerImage.IsFileExist("live.png"));
		assertTrue(app.FileManagerThumbnail.IsFileExist("live.png"));
		assertFalse(app.FileManagerImage.IsFileExist("gone.png"));
		assertFalse(app.FileManagerImage.IsFileExist("orphan.png"));
		assertFalse(app.FileManagerThumbnail.IsFileExist("orphan.png"));
		assertTrue(app.FileManagerPodcast.IsFileExist(live.getEnclosureLinkMD5()));
		assertFalse(app.FileManagerPodcast.IsFileExist("old-episode.mp3"));
		// The live article's FileCache row stays, and the deleted article's row is removed along
		// with its file.
		assertEquals(1, app.DataManager.getFileCacheByCacheGuid(live.getCacheGuid()).size());
		assertEquals(0, app.DataManager.getFileCacheByCacheGuid(gone.getCacheGuid()).size());
	}

	private static void cache(ApplicationContext app, FeedItem item, String name) {
		FileCache fileCache = new FileCache();
		fileCache.setCacheGuid(item.getCacheGuid());
		fileCache.setFileCacheName(name);
		fileCache.setFileLink("http://127.0.0.1/images/" + name);
		fileCache.setFileType("image");
		fileCache.setDownloadStatus(FileCache.DownloadStatusEnum.Completed);
		app.DataManager.createFileCache(fileCache);
	}

	/** A quarter MiB file, so that four of them make one MiB. */
	private static void put(FileManager fileManager, String name) {
		fileManager.putFile(new ByteArrayInputStream(new byte[262144]), name);
	}
}
