/*
 * Runs one cache-cleanup pass for the application and records how much it removed.
 * ClearCacheWorker has DataManager clear its file cache, stops early when settings ask for SD-card
 * storage and no card is mounted, then hands the image, fitted-image and thumbnail managers a map
 * of the file names DataManager still lists, and the podcast manager one keyed by enclosure-link
 * MD5. It then drops stored widget rows the system no longer reports, saves the time of the pass,
 * and sums the four managers' last-clear counts, which the two getters return until the next pass.
 */
package com.wellaren.mobile.manager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FileCache;
import com.wellaren.mobile.data.Widget;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.provider.WidgetProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CacheManager {

    // region Fields

    private ApplicationContext mApplicationContext;
    /**
     * Both totals are reset to 0 at the start of each pass and filled in only at its end, so they
     * read 0 after an early return or a failure.
     */
    private long mLastClearFileCount;
    private long mLastClearByteCount;

    // endregion

    // region Constructors

    public CacheManager(ApplicationContext applicationContext) {
        mApplicationContext = applicationContext;
    }

    // endregion

    // region Methods

    public void ClearCacheWorker() {

        try {
            mLastClearFileCount = 0;
            mLastClearByteCount = 0;

            // This runs before the SD-card check, so it happens even on a pass that returns early.
            mApplicationContext.DataManager.clearFileCache();

            // Clear not used file

            // SdCard Storage
            if (mApplicationContext.SettingManager
                    .getMessageSdCardForStorage()
                    && !mApplicationContext.IsSdCardMounted()) {
                // Returning here skips all file deletion, the widget cleanup and the timestamp, so
                // the saved last-clear time stays at its earlier value.
                return;
            }

            // List of file in use
            List<FileCache> fileCaches = mApplicationContext.DataManager
                    .getFileCacheForAll();

            // Used as a set: only the keys matter and every value is null, so duplicate names
            // collapse into one key. The same map goes to three file managers.
            HashMap<String, String> hmFiles = new HashMap<String, String>();

            for (FileCache fileCache : fileCaches) {
                hmFiles.put(fileCache.getFileCacheName(), null);
            }

            // Delete not used image
            mApplicationContext.FileManagerImage.ClearHistory(hmFiles);
            mApplicationContext.FileManagerImageFit.ClearHistory(hmFiles);
            // Delete not used thumbnail
            mApplicationContext.FileManagerThumbnail.ClearHistory(hmFiles);

            // Podcast
            // Tab Podcast
            List<FeedItem> feedItems = mApplicationContext.DataManager
                    .getTabPodcastFeedItems();

            // Keyed by the MD5 of each podcast-tab item's enclosure link, not by a file name, so
            // it goes only to the podcast manager.
            HashMap<String, String> hmPodcasts = new HashMap<String, String>();

            for (FeedItem feedItem : feedItems) {
                hmPodcasts.put(feedItem.getEnclosureLinkMD5(), null);
            }

            // Delete not used podcast
            mApplicationContext.FileManagerPodcast.ClearHistory(hmPodcasts);

            // Widget
            AppWidgetManager mAppWidgetManager = AppWidgetManager
                    .getInstance(this.mApplicationContext);
            ComponentName mComponentName = new ComponentName(
                    this.mApplicationContext, WidgetProvider.class);
            int[] mAppWidgetIds = mAppWidgetManager
                    .getAppWidgetIds(mComponentName);

            List<Widget> widgets = mApplicationContext.DataManager
                    .getWidgets();
            List<Widget> delWidgets = new ArrayList<Widget>();
            // Stored widgets whose id is among the ids the system lists for WidgetProvider are
            // kept; the rest are collected. E.g. stored ids 3 and 7 with system ids [7] marks only
            // widget 3. An empty id array marks every stored widget.
            for (Widget widget : widgets) {
                boolean isExist = false;
                for (int mAppWidgetId : mAppWidgetIds) {
                    if (widget.getWidgetId() == mAppWidgetId) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist)
                    delWidgets.add(widget);

            }
            mApplicationContext.DataManager.deleteWidgets(delWidgets);

            mApplicationContext.SettingManager
                    .setLastClearCache(new Date().getTime());

            // Read after all four ClearHistory calls so the sums cover this pass, e.g. 2048 + 0 +
            // 512 + 4096 bytes gives 6656.
            mLastClearByteCount = mApplicationContext.FileManagerImage
                    .getLastClearByteCount()
                    + mApplicationContext.FileManagerImageFit
                    .getLastClearByteCount()
                    + mApplicationContext.FileManagerThumbnail
                    .getLastClearByteCount()
                    + mApplicationContext.FileManagerPodcast
                    .getLastClearByteCount();

            mLastClearFileCount = mApplicationContext.FileManagerImage
                    .getLastClearFileCount()
                    + mApplicationContext.FileManagerImageFit
                    .getLastClearFileCount()
                    + mApplicationContext.FileManagerThumbnail
                    .getLastClearFileCount()
                    + mApplicationContext.FileManagerPodcast
                    .getLastClearFileCount();

        } catch (Exception ex) {
            // Errors are logged and swallowed, so a caller gets no exception and a failed pass
            // looks like one that removed nothing.
            LoggingHelper.logError(ex);
        }
    }

    // endregion

    // region Properties
    public long getLastClearByteCount() {
        return mLastClearByteCount;
    }

    public long getLastClearFileCount() {
        return mLastClearFileCount;
    }

    // endregion
}
