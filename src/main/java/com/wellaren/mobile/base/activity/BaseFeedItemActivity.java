/*
 * Base screen that shows feed items in a ListView or a GridView, picked by the feed-item display
 * mode setting, and lets the user open, star, mark read, queue downloads for and delete them.
 * RefreshTask loads the items for the current display type in doInBackground. getRefreshTaskResult
 * then either builds a new FeedItemListAdapter or merges the changes into the existing one, and
 * the adapter contents are copied into the shared mApplicationContext.FeedItems list. Actions from
 * the long-press menu or a list swipe run as small AsyncTasks: each restyles the on-screen row in
 * onPreExecute, writes through DataManager in doInBackground, and updates the title counts in
 * onPostExecute. A counter keeps the title progress bar visible while any task runs. Service
 * broadcasts and returns from other screens trigger a reload, or an in-place comparison against
 * the shared list.
 */
package com.wellaren.mobile.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.FeedItemDetailActivity;
import com.wellaren.mobile.activity.IService2UiReceiverActivity;
import com.wellaren.mobile.activity.ITabActivity;
import com.wellaren.mobile.activity.PlayListActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.FeedItemListAdapter;
import com.wellaren.mobile.listadaptor.FeedItemListAdapterViewHolder;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.manager.SettingManager;
import com.wellaren.mobile.receiver.Service2UiReceiver;
import com.wellaren.mobile.util.AsyncTask;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The protected fields mDisplayType, mFeedId, mCategoryId and mSearchTerm are read but never
 * assigned in this class. They decide which DataManager query RefreshTask runs, which title and
 * icon refreshTitle shows, and which broadcasts cause a reload. mCategory is the only one of them
 * that this class fills in, and it does so lazily.
 */
public class BaseFeedItemActivity extends Activity implements IService2UiReceiverActivity, ITabActivity {

    /**
     * Adapter shared by both views. It is null before the first RefreshTask completes and again
     * after switchViewMode or nullAdapter. getRefreshTaskResult creates it, or replaces it
     * whenever a loaded item is missing from it.
     */
    private FeedItemListAdapter mAdapter;
    private TextView mEmptyTextView;
    protected ApplicationContext mApplicationContext;
    /**
     * Number of tasks that have called showProgress without a matching hideProgress yet; the title
     * progress bar stays visible while it is above zero.
     */
    private int mProgress = 0;
    /**
     * Refresh currently pending or running. refresh starts a new one only when this is null or
     * FINISHED, and onPostExecute sets it back to null when done.
     */
    private RefreshTask mRefreshTask;
    /**
     * Non-null when a single feed is shown. It feeds the Source query, the title text and favicon,
     * the last FeedItemListAdapter argument (mFeedId == null), and the feed-id filter in
     * onService2UiBroadcastReceived.
     */
    protected Long mFeedId = null;
    protected Long mCategoryId = null;
    /**
     * Looked up once from mCategoryId inside RefreshTask and then reused; refreshTitle reads only
     * its name.
     */
    protected Category mCategory = null;
    protected String mSearchTerm = null;
    /**
     * Chooses the DataManager query, the default title and icon, and whether the bulk delete tasks
     * finish the screen or reload it.
     */
    protected Constants.DisplayTypeEnum mDisplayType;
    /**
     * Replaced by a new receiver on every onResume and unregistered in onPause, so the two calls
     * must stay paired.
     */
    private Service2UiReceiver mService2UiBroadcastReceiver;
    private ListView mListView;
    private GridView mGridView;
    /**
     * Size of the list the last RefreshTask loaded. checkDataSetChanged compares the shared list
     * against it to detect items added or removed on another screen.
     */
    private int mFeedItemCount = 0;
    /**
     * Fling limits in pixels, and in pixels per second for velocity. A fling counts as a
     * horizontal swipe only if its vertical drift is at most 250, its horizontal travel exceeds
     * 120, and its horizontal speed exceeds 200.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Created only in list mode by switchViewMode; onTouchEvent forwards activity-level touches to
     * its detector when it exists.
     */
    protected BaseFeedItemGestureListener mBaseFeedItemGestureListener;

    /**
     * Reloads the items for mDisplayType and rebinds the shared feed table in doInBackground.
     * onPostExecute then merges the items into the adapter, sets view visibility, rebuilds the
     * shared list, scrolls and updates the title. It is started only through refresh, which
     * prevents two from overlapping.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {

        private List<FeedItem> mFeedItems;

        /**
         * Every DataManager read below sits in one try, so a failure at any step skips the
         * remaining steps and is only logged; onPostExecute still runs with whatever mFeedItems
         * holds.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Lay danh sach bai viet
                switch (mDisplayType) {
                    case Latest: {
                        mFeedItems = mApplicationContext.DataManager.getTabLatestFeedItems(24);
                        break;
                    }
                    case Unread: {
                        mFeedItems = mApplicationContext.DataManager.getTabUnreadFeedItems();
                        break;
                    }
                    case Star: {
                        mFeedItems = mApplicationContext.DataManager.getTabStarFeedItems();
                        break;
                    }
                    case Podcast: {
                        mFeedItems = mApplicationContext.DataManager.getTabPodcastFeedItems();
                        break;
                    }
                    case Source: {
                        mFeedItems = mApplicationContext.DataManager.getTabFeedItems(mFeedId, mCategoryId);
                        break;
                    }
                    case All: {
                        mFeedItems = mApplicationContext.DataManager.getTabFeedItems();
                        break;
                    }
                    case Search: {
                        mFeedItems = mApplicationContext.DataManager.getTabSearchFeedItems(mSearchTerm);
                        break;
                    }
                    // With no matching case mFeedItems stays null, so the size call below throws,
                    // the catch logs it, and the feed table is not rebound.
                    default:
                        break;
                }
                // Recorded for checkDataSetChanged; it counts what was loaded, before any merge
                // into the adapter.
                mFeedItemCount = mFeedItems.size();
                // Category loaded only once per activity, the first time a category filter is
                // present.
                if (mCategoryId != null && mCategory == null) {
                    mCategory = mApplicationContext.DataManager.getCategoryById(mCategoryId);
                }
                List<Feed> feeds = mApplicationContext.DataManager.getFeeds();

                // Shared feed table created on first use; refreshVisibleItem and refreshTitle look
                // feeds up in it by id.
                if (mApplicationContext.Feeds == null) {
                    mApplicationContext.Feeds = new Hashtable<Long, Feed>();
                }
                // Binding
                if (feeds != null) {
                    // Each returned feed is stored under its id, replacing any entry already
                    // there; feeds that are no longer returned are not removed by this loop.
                    for (Feed feed : feeds) {
                        if (mApplicationContext.Feeds.containsKey(feed.getFeedId())) {
                            mApplicationContext.Feeds.put(feed.getFeedId(), feed);
                        } else {
                            mApplicationContext.Feeds.put(feed.getFeedId(), feed);
                        }
                    }
                } else {
                    // A null feed list empties the shared table, so later lookups by id return
                    // null.
                    mApplicationContext.Feeds.clear();
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }

            return null;
        }

        /**
         * Applies the result of getRefreshTaskResult. Code 2 means a new adapter was built and
         * must be attached to the view for the current mode. Code 1 means the existing adapter
         * gets the add and remove lists applied. Code 0 means only fields of items already in the
         * adapter changed, so the redraw below is enough.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Validate Adapter
                RefreshTaskResult refreshTaskResult = getRefreshTaskResult(mFeedItems);

                // A null result means getRefreshTaskResult threw; the adapter is then left as it
                // was.
                if (refreshTaskResult != null && mAdapter != null) {
                    if (refreshTaskResult.ResultCode == 2) {
                        // Set Adapter

                        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                            mGridView.setAdapter(mAdapter);
                        } else {
                            mListView.setAdapter(mAdapter);
                        }

                    } else if (refreshTaskResult.ResultCode == 1) {
                        for (FeedItem feeditem : refreshTaskResult.AddList) {
                            mAdapter.add(feeditem);
                        }
                        for (FeedItem feeditem : refreshTaskResult.RemoveList) {
                            mAdapter.remove(feeditem);
                        }
                    }
                }

                // With nothing to show, both views are hidden behind the no-items text; otherwise
                // only the view for the current mode is shown.
                if (mAdapter == null || mAdapter.isEmpty()) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mEmptyTextView.setText(getString(R.string.no_items));
                    mListView.setVisibility(View.GONE);
                    mGridView.setVisibility(View.GONE);
                } else {
                    mEmptyTextView.setVisibility(View.GONE);
                    if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                        mListView.setVisibility(View.GONE);
                        mGridView.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mGridView.setVisibility(View.GONE);
                    }
                }

                // Rebuilds the shared list in adapter order and resets every item's flag to None.
                // checkDataSetChanged, refreshVisibleItem and the bulk tasks read this list, and
                // onResume treats a non-null list as meaning a full reload is not needed.
                if (mApplicationContext.FeedItems == null) {
                    mApplicationContext.FeedItems = new ArrayList<FeedItem>();
                } else {
                    mApplicationContext.FeedItems.clear();
                }

                for (int i = 0; i < mAdapter.getCount(); i++) {
                    FeedItem feedItem = mAdapter.getItem(i);
                    feedItem.setFlag(FeedItem.FlagEnum.None);
                    mApplicationContext.FeedItems.add(feedItem);
                }

                // These steps must follow the merge: scrolling needs the attached adapter, and
                // refreshTitle counts read and unread items from the adapter.
                moveToCurrentReadArticle();
                refreshTitle();
                notifyDataSetChanged();
                hideProgress();

            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            // Cleared after the catch, so a failure above still lets the next refresh start a new
            // task.
            mRefreshTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the empty text while loading; onPostExecute decides whether to show it again.
            mEmptyTextView.setVisibility(View.GONE);
            showProgress();
        }
    }

    /**
     * Outcome of getRefreshTaskResult. ResultCode 2 means a new adapter must be attached, 1 means
     * RemoveList must be applied to the existing adapter, and 0 means nothing structural changed.
     * The two lists are set only for codes 0 and 1; code 2 leaves them null.
     */
    class RefreshTaskResult {

        public int ResultCode;
        public List<FeedItem> AddList;
        public List<FeedItem> RemoveList;

    }

    /**
     * Marks every unread item from mPosition to the end of the adapter as read. onPreExecute
     * collects the items and restyles only the rows on screen, and doInBackground writes the whole
     * batch with one updateAllFeedItemIsRead call. mPosition is a view position from the context
     * menu.
     */
    class MarkReadToBottomTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private List<FeedItem> mChangedFeedItems;

        public MarkReadToBottomTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Skips the database call when no unread item was found at or after the position.
                if (mChangedFeedItems != null && mChangedFeedItems.size() > 0) {
                    mApplicationContext.DataManager.updateAllFeedItemIsRead(mChangedFeedItems);
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Title counts change only if something was marked, so the refresh is skipped
            // otherwise.
            if (mChangedFeedItems != null && mChangedFeedItems.size() > 0) {
                refreshTitle();
            }
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mChangedFeedItems = new ArrayList<FeedItem>();

                // Each i is mapped through getAdapterFeedItembyPosition, the same mapping the
                // context menu uses, so a header row maps to null and is skipped.
                int count = mAdapter.getCount();
                for (int i = mPosition; i < count; i++) {
                    FeedItem feeditem = getAdapterFeedItembyPosition(i);
                    if (feeditem != null && !feeditem.getIsRead()) {
                        mChangedFeedItems.add(feeditem);

                        // Chi update khi can
                        View view = getVisibleItemView(i);
                        if (view != null) {
                            TextView feeditem_item_title = (TextView) view.findViewById(R.id.feeditem_item_title);
                            // The title goes in the list-title slot or the grid-title slot of
                            // applyFeedItemTheme, depending on mode. The first argument is the
                            // read state to show, which is true here.
                            boolean grid = mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid;
                            mApplicationContext.ThemeManager.applyFeedItemTheme(true, grid ? null : feeditem_item_title, null, null, null, null, grid ? feeditem_item_title : null, null, null);
                        }
                    }
                }

            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }

        }

    }

    /**
     * Mirror of MarkReadToBottomTask: it walks from mPosition back to position 0, collecting
     * unread items and restyling visible rows, then writes the batch in doInBackground.
     */
    class MarkReadUntilHereTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private List<FeedItem> mChangedFeedItems;

        public MarkReadUntilHereTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mChangedFeedItems != null && mChangedFeedItems.size() > 0) {
                    mApplicationContext.DataManager.updateAllFeedItemIsRead(mChangedFeedItems);
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mChangedFeedItems != null && mChangedFeedItems.size() > 0) {
                refreshTitle();
            }
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mChangedFeedItems = new ArrayList<FeedItem>();
                // Counting down to 0 includes the tapped row itself. In list mode with a header,
                // position 0 maps to no item and is skipped.
                for (int i = mPosition; i >= 0; i--) {
                    FeedItem feeditem = getAdapterFeedItembyPosition(i);
                    if (feeditem != null && !feeditem.getIsRead()) {
                        mChangedFeedItems.add(feeditem);

                        // Chi update khi can
                        View view = getVisibleItemView(i);
                        if (view != null) {
                            TextView feeditem_item_title = (TextView) view.findViewById(R.id.feeditem_item_title);
                            boolean grid = mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid;
                            mApplicationContext.ThemeManager.applyFeedItemTheme(true, grid ? null : feeditem_item_title, null, null, null, null, grid ? feeditem_item_title : null, null, null);
                        }
                    }
                }

            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Flips the star on one item. onPreExecute shows the star icon for the new state, and it
     * restyles the title as unread when a read item is being starred while the keep-starred-unread
     * setting is on. doInBackground writes the star and, in that same setting, also clears IsRead
     * on the item and in the database.
     */
    class ToggleStarTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private FeedItem mFeedItem;

        public ToggleStarTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A position that maps to no item leaves both the model and the database
                // untouched.
                if (mFeedItem != null) {
                    if (mFeedItem.getIsStar()) {
                        mFeedItem.setIsStar(false);
                        mApplicationContext.DataManager.updateFeedItemIsStar(mFeedItem.getFeedItemId(), false);
                    } else {
                        mFeedItem.setIsStar(true);
                        mApplicationContext.DataManager.updateFeedItemIsStar(mFeedItem.getFeedItemId(), true);

                        // Update IsRead
                        if (mApplicationContext.SettingManager.getDisplayKeepStarredUnread()) {
                            mFeedItem.setIsRead(false);
                            mApplicationContext.DataManager.updateFeedItemIsRead(mFeedItem, false);
                        }
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshTitle();
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mFeedItem = getAdapterFeedItembyPosition(mPosition);
                if (mFeedItem != null) {
                    // Chi update khi can
                    View view = getVisibleItemView(mPosition);
                    ImageView feeditem_item_star = (ImageView) view.findViewById(R.id.feeditem_item_star);
                    // The icon reflects the state after the toggle: an item that is starred now
                    // loses its icon, and an unstarred one gains it.
                    if (mFeedItem.getIsStar()) {
                        feeditem_item_star.setVisibility(View.GONE);
                    } else {
                        feeditem_item_star.setVisibility(View.VISIBLE);
                    }

                    // Update unread style
                    if (!mFeedItem.getIsStar() && mFeedItem.getIsRead() && mApplicationContext.SettingManager.getDisplayKeepStarredUnread()) {
                        TextView feeditem_item_title = (TextView) view.findViewById(R.id.feeditem_item_title);
                        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                            mApplicationContext.ThemeManager.applyFeedItemTheme(false, null, null, null, null, null, feeditem_item_title, null, null);
                        } else {
                            mApplicationContext.ThemeManager.applyFeedItemTheme(false, feeditem_item_title, null, null, null, null, null, null, null);
                        }
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }

    }

    /**
     * Flips IsRead on one item. onPreExecute restyles the title with the state it is about to
     * have, and doInBackground updates the in-memory item and the database together.
     */
    class ToggleReadTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private FeedItem mFeedItem;

        public ToggleReadTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mFeedItem.getIsRead()) {
                    mFeedItem.setIsRead(false);
                    mApplicationContext.DataManager.updateFeedItemIsRead(mFeedItem, false);
                } else {
                    mFeedItem.setIsRead(true);
                    mApplicationContext.DataManager.updateFeedItemIsRead(mFeedItem, true);
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            refreshTitle();
            hideProgress();
        }

        /**
         * Reads the item here rather than in doInBackground, so the row's view and the item are
         * looked up before any later adapter change.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mFeedItem = getAdapterFeedItembyPosition(mPosition);
                if (mFeedItem != null) {

                    // Chi update khi can
                    View view = getVisibleItemView(mPosition);
                    TextView feeditem_item_title = (TextView) view.findViewById(R.id.feeditem_item_title);
                    if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                        mApplicationContext.ThemeManager.applyFeedItemTheme(!mFeedItem.getIsRead(), null, null, null, null, null, feeditem_item_title, null, null);
                    } else {
                        mApplicationContext.ThemeManager.applyFeedItemTheme(!mFeedItem.getIsRead(), feeditem_item_title, null, null, null, null, null, null, null);
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }

    }

    /**
     * Toggles an item's article between None and DownloadPending, leaving DownloadCompleted
     * unchanged. onPreExecute sets the row's article icon, hiding it when the item was pending and
     * showing it red otherwise. doInBackground writes the new status, and onPostExecute shows a
     * hint toast when the item ended up pending.
     */
    class ToggleArticleTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private FeedItem mFeedItem;

        public ToggleArticleTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Pending becomes None, and any other non-completed status becomes Pending.
                // Because completed articles pass through unchanged, the context menu hides both
                // article entries for them.
                if (mFeedItem != null
                        && mFeedItem.getArticleStatus() != com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadCompleted) {
                    if (mFeedItem.getArticleStatus() == com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadPending) {
                        mFeedItem.setArticleStatus(com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.None);
                        mApplicationContext.DataManager.updateFeedItemArticleStatus(mFeedItem.getFeedItemId(),
                                com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.None);
                    } else {
                        mFeedItem.setArticleStatus(com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadPending);
                        mApplicationContext.DataManager.updateFeedItemArticleStatus(mFeedItem.getFeedItemId(),
                                com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadPending);
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshTitle();

            // The toast is shown only when the item was just queued, not when a pending download
            // was withdrawn.
            if (mFeedItem != null && mFeedItem.getArticleStatus() == com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadPending) {
                Toast.makeText(mApplicationContext, R.string.download_article_hint, Toast.LENGTH_LONG).show();
            }

            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mFeedItem = getAdapterFeedItembyPosition(mPosition);
                if (mFeedItem != null) {
                    // Chi update khi can
                    View view = getVisibleItemView(mPosition);
                    ImageView feeditem_item_article = (ImageView) view.findViewById(R.id.feeditem_item_article);
                    if (mFeedItem.getArticleStatus() == com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadPending) {
                        feeditem_item_article.setVisibility(View.GONE);
                    } else {
                        feeditem_item_article.setImageResource(R.drawable.article_red);
                        feeditem_item_article.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }

    }

    /**
     * Same None/DownloadPending toggle as ToggleArticleTask, applied to the enclosure status, with
     * its own hint toast. The row icon is touched only when the item has an enclosure link.
     */
    class TogglePodcastTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private FeedItem mFeedItem;

        public TogglePodcastTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mFeedItem != null
                        && mFeedItem.getEnclosureStatus() != com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadCompleted) {
                    if (mFeedItem.getEnclosureStatus() == com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending) {
                        mFeedItem.setEnclosureStatus(com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.None);
                        mApplicationContext.DataManager.updateFeedItemEnclosureStatus(mFeedItem.getFeedItemId(),
                                com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.None);
                    } else {
                        mFeedItem.setEnclosureStatus(com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending);
                        mApplicationContext.DataManager.updateFeedItemEnclosureStatus(mFeedItem.getFeedItemId(),
                                com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending);
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshTitle();

            if (mFeedItem != null && mFeedItem.getEnclosureStatus() == com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending) {
                Toast.makeText(mApplicationContext, R.string.download_podcast_hint, Toast.LENGTH_LONG).show();
            }
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mFeedItem = getAdapterFeedItembyPosition(mPosition);
                if (mFeedItem != null) {
                    // Chi update khi can
                    View view = getVisibleItemView(mPosition);
                    ImageView feeditem_item_podcast = (ImageView) view.findViewById(R.id.feeditem_item_podcast);
                    // The icon is made visible first, then hidden again if a pending download is
                    // being withdrawn; otherwise it turns red for the newly pending state.
                    if (mFeedItem.getEnclosureLink() != null) {
                        feeditem_item_podcast.setVisibility(View.VISIBLE);
                        if (mFeedItem.getEnclosureStatus() == com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending) {
                            feeditem_item_podcast.setVisibility(View.GONE);
                        } else {
                            feeditem_item_podcast.setImageResource(R.drawable.podcast_red);
                        }
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Puts the enclosure back to DownloadPending from any state. The context menu offers this only
     * for completed podcasts, since togglePodcast leaves those unchanged.
     */
    class RedownloadPodcastTask extends AsyncTask<Void, Void, Void> {

        private int mPosition;
        private FeedItem mFeedItem;

        public RedownloadPodcastTask(int position) {
            this.mPosition = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A position that maps to no item does nothing here, though onPostExecute still
                // refreshes the title.
                if (mFeedItem != null) {
                    mFeedItem.setEnclosureStatus(com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending);
                    mApplicationContext.DataManager.updateFeedItemEnclosureStatus(mFeedItem.getFeedItemId(),
                            com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending);
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshTitle();
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                mFeedItem = getAdapterFeedItembyPosition(mPosition);
                if (mFeedItem != null) {
                    // Chi update khi can
                    View view = getVisibleItemView(mPosition);
                    ImageView feeditem_item_podcast = (ImageView) view.findViewById(R.id.feeditem_item_podcast);
                    if (mFeedItem.getEnclosureLink() != null) {
                        feeditem_item_podcast.setVisibility(View.VISIBLE);
                        feeditem_item_podcast.setImageResource(R.drawable.podcast_red);
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Soft-deletes one item. deleteArticle sets IsDeleted before execute, doInBackground writes
     * the flag, and onPostExecute takes the row out of the adapter.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {

        private FeedItem mFeedItem;

        public DeleteTask(FeedItem feeditem) {
            this.mFeedItem = feeditem;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mApplicationContext.DataManager.updateFeedItemIsDeleted(mFeedItem, true);
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The row is removed even if the write above failed, because that exception is
                // only logged.
                mAdapter.remove(mFeedItem);
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            refreshTitle();
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

    }

    /**
     * Soft-deletes every item in the shared list, which matches the adapter as of the last
     * refresh. Search and Source screens then finish; every other display type reloads.
     */
    class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Xoa tat ca
                mApplicationContext.DataManager.updateAllFeedItemIsDeleted(mApplicationContext.FeedItems);
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Neu Search hoac Source thi bi finish, back ve tab cu
                if (mDisplayType == Constants.DisplayTypeEnum.Search || mDisplayType == Constants.DisplayTypeEnum.Source) {
                    finish();
                } else {
                    refresh();
                }
                hideProgress();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgress();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Soft-deletes the read items in the shared list. Search and Source screens then reload if any
     * shared item still has IsDeleted false, and finish otherwise; every other display type always
     * reloads.
     */
    class DeleteAllReadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Xoa tat ca bai da doc
                mApplicationContext.DataManager.updateAllReadFeedItemIsDeleted(mApplicationContext.FeedItems);
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Neu Search hoac Source thi kiem tra back hoac cap nhat
                boolean hasItems = false;

                if (mDisplayType == Constants.DisplayTypeEnum.Search || mDisplayType == Constants.DisplayTypeEnum.Source) {
                    // With no shared list, a Search or Source screen neither reloads nor finishes;
                    // only the progress bar is hidden.
                    if (mApplicationContext.FeedItems != null) {
                        for (FeedItem feedItem : mApplicationContext.FeedItems) {
                            if (!feedItem.getIsDeleted()) {
                                hasItems = true;
                                break;
                            }
                        }
                        if (hasItems) {
                            refresh();
                        } else {
                            // Back ve tab cu
                            finish();
                        }
                    }
                } else {
                    refresh();
                }

                hideProgress();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgress();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Restores deleted items through DataManager.undeleteAll for mFeedId and shows a hint toast.
     * It does not reload the list, so restored items appear only after a later refresh.
     */
    class UndeleteAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Unxoa tat ca
                mApplicationContext.DataManager.undeleteAll(mFeedId);
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                Toast toast = Toast.makeText(mApplicationContext, R.string.undelete_hint, Toast.LENGTH_LONG);
                toast.show();
                hideProgress();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgress();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Marks every item in the shared list as read, then finishes this screen whatever the display
     * type is.
     */
    class MarkAllReadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // update isread tat ca
                mApplicationContext.DataManager.updateAllFeedItemIsRead(mApplicationContext.FeedItems);
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // finish comes before hideProgress, so the counter is still balanced while the
            // activity closes.
            finish();
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Wires taps on either view to openArticle and registers both views for the long-press menu.
     * It also sets up the three title buttons: the mode toggle, the podcast playlist and search.
     * It must run after the views are found in onCreate.
     */
    private void initEvent() {
        // Click item
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adaptor, View v, int position, long rowId) {
                openArticle(position);
            }
        });

        // Click item
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adaptor, View v, int position, long rowId) {
                openArticle(position);
            }
        });

        // Register Context Menu
        this.registerForContextMenu(mListView);
        // Both views are registered because only one is visible at a time and the mode can change
        // while the screen is open.
        this.registerForContextMenu(mGridView);

        ImageView title_button_mode = (ImageView) findViewById(R.id.title_button_mode);
        title_button_mode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Toggle
                if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                    // switchViewMode drops the adapter, so the following refresh builds a new one
                    // with the row layout for the new mode (ResultCode 2) instead of merging.
                    mApplicationContext.SettingManager.setFeedItemDisplayMode(SettingManager.FeedItemDisplayModeEnum.List);
                } else {
                    mApplicationContext.SettingManager.setFeedItemDisplayMode(SettingManager.FeedItemDisplayModeEnum.Grid);
                }

                // Update view
                switchViewMode();

                // Refresh
                refresh();
            }
        });

        // Podcast
        ImageView title_button_podcast = (ImageView) findViewById(R.id.title_button_podcast);
        title_button_podcast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Opens the playlist screen; initConfig hides this button when podcasts are not
                // supported.
                Intent intent = new Intent(BaseFeedItemActivity.this, PlayListActivity.class);
                startActivity(intent);
            }
        });

        // Search
        ImageView title_button_search = (ImageView) findViewById(R.id.title_button_search);
        title_button_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onSearchRequested();
            }
        });

    }

    /**
     * The podcast button and its divider are shown or hidden together, based only on the
     * podcast-support config.
     */
    private void initConfig() {
        ImageView title_button_podcast = (ImageView) findViewById(R.id.title_button_podcast);
        View title_divider_podcast = findViewById(R.id.title_divider_podcast);

        if (mApplicationContext.ConfigManager.getIsSupportPodcast()) {
            title_button_podcast.setVisibility(View.VISIBLE);
            title_divider_podcast.setVisibility(View.VISIBLE);
        } else {
            title_button_podcast.setVisibility(View.GONE);
            title_divider_podcast.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the detail screen for the tapped item, passing the item id under "feeditemid". Request
     * code VIEW_FEEDITEM_DETAIL identifies this launch.
     */
    private void openArticle(int position) {
        // Mo bai viet
        try {
            FeedItem feeditem = getAdapterFeedItembyPosition(position);
            if (feeditem != null) {
                Intent intent = new Intent(BaseFeedItemActivity.this, FeedItemDetailActivity.class);
                intent.putExtra("feeditemid", feeditem.getFeedItemId());
                startActivityForResult(intent, Constants.VIEW_FEEDITEM_DETAIL);
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * Maps a view position to an adapter item. In list mode, a HeaderViewListAdapter means header
     * or footer views were added to the ListView, and position 0 is then taken as the header. For
     * example, position 3 maps to item 2 and position 0 to null. Without the wrapper, positions
     * map one to one and negative ones give null. Grid positions are used as they are.
     */
    private FeedItem getAdapterFeedItembyPosition(int position) {
        FeedItem feeditem = null;

        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.List) {
            // A swipe that starts off any row reaches this with -1 from pointToPosition, and both
            // list branches then return null.
            if (mListView.getAdapter().getClass() == HeaderViewListAdapter.class) {
                if ((position - 1) >= 0) {
                    feeditem = mAdapter.getItem((position - 1));
                }
            } else {
                if (position >= 0) {
                    feeditem = mAdapter.getItem(position);
                }
            }
        } else {
            feeditem = mAdapter.getItem(position);
        }

        return feeditem;
    }

    /**
     * Thin launchers used by the context menu and the swipe handler; any exception raised while
     * starting a task is logged instead of propagated.
     */
    private void toggleArticle(int position) {
        try {
            new ToggleArticleTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void togglePodcast(int position) {
        try {
            new TogglePodcastTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void redownloadPodcast(int position) {
        try {
            new RedownloadPodcastTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void markReadUntilHere(int position) {
        try {
            new MarkReadUntilHereTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void markReadToBottom(int position) {
        try {
            new MarkReadToBottomTask(position).execute();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * Called with either a context-menu position or a swipe position; both go through the same
     * position-to-item mapping.
     */
    public void deleteArticle(int position) {
        FeedItem feeditem = getAdapterFeedItembyPosition(position);
        if (feeditem != null && !feeditem.getIsDeleted()) {
            // The flag is set before the task starts, so a second delete on the same item while
            // the task runs fails the check above and is ignored.
            feeditem.setIsDeleted(true);
            new DeleteTask(feeditem).execute();
        }
    }

    /**
     * Runs DeleteAllTask right away, or only after a positive answer when the confirm-bulk-actions
     * setting is on; the negative button does nothing. deleteAllRead, undeleteAll and markAllRead
     * follow the same pattern with their own tasks.
     */
    protected void deleteAll() {
        try {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            new DeleteAllTask().execute();
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // Every bulk action checks this setting, so turning it off also removes the
            // confirmation for undelete and mark-all-read.
            if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_message)
                        .setIcon(R.drawable.exclamation)
                        .setTitle(R.string.confirm_title)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new DeleteAllTask().execute();
            }
        } catch (Exception e) {
            LoggingHelper.logError(e);
        }
    }

    /**
     * Confirms when the setting asks for it, then starts DeleteAllReadTask.
     */
    protected void deleteAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            new DeleteAllReadTask().execute();
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_message)
                        .setIcon(R.drawable.exclamation)
                        .setTitle(R.string.confirm_title)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new DeleteAllReadTask().execute();
            }
        } catch (Exception e) {
            LoggingHelper.logError(e);
        }
    }

    /**
     * Confirms when the setting asks for it, then starts UndeleteAllTask for the current feed
     * filter.
     */
    protected void undeleteAll() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            new UndeleteAllTask().execute();
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_message)
                        .setIcon(R.drawable.exclamation)
                        .setTitle(R.string.confirm_title)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new UndeleteAllTask().execute();
            }
        } catch (Exception e) {
            LoggingHelper.logError(e);
        }
    }

    /**
     * Confirms when the setting asks for it, then starts MarkAllReadTask, which closes the screen
     * when done.
     */
    protected void markAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            new MarkAllReadTask().execute();
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_message)
                        .setIcon(R.drawable.exclamation)
                        .setTitle(R.string.confirm_title)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }

        } catch (Exception e) {
            LoggingHelper.logError(e);
        }
    }

    /**
     * Builds the long-press menu for one item and removes the entries that do not apply to its
     * article and podcast states. info.position is mapped to the item as the actions map it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A position that maps to no item, such as a header row, makes getTitle throw; the
            // catch logs it before anything is inflated.
            FeedItem feedItem = getAdapterFeedItembyPosition(info.position);

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            // Article
            if (feedItem.getArticleStatus() == com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadCompleted) {
                menu.removeItem(R.id.feeditem_context_menu_download_article);
                menu.removeItem(R.id.feeditem_context_menu_undownload_article);
            } else if (feedItem.getArticleStatus() == com.wellaren.mobile.data.FeedItem.ArticleStatusEnum.DownloadPending) {
                menu.removeItem(R.id.feeditem_context_menu_download_article);
            } else {
                menu.removeItem(R.id.feeditem_context_menu_undownload_article);
            }

            // Podcast
            if (feedItem.getEnclosureLink() != null && mApplicationContext.ConfigManager.getIsSupportPodcast()) {
                if (feedItem.getEnclosureStatus() == com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadCompleted) {
                    menu.removeItem(R.id.feeditem_context_menu_download_podcast);
                    menu.removeItem(R.id.feeditem_context_menu_undownload_podcast);
                } else {
                    menu.removeItem(R.id.feeditem_context_menu_redownload_podcast);
                    if (feedItem.getEnclosureStatus() == com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum.DownloadPending) {
                        menu.removeItem(R.id.feeditem_context_menu_download_podcast);
                    } else {
                        menu.removeItem(R.id.feeditem_context_menu_undownload_podcast);
                    }
                }
            } else {
                menu.removeItem(R.id.feeditem_context_menu_download_podcast);
                menu.removeItem(R.id.feeditem_context_menu_undownload_podcast);
                menu.removeItem(R.id.feeditem_context_menu_redownload_podcast);
            }

            // Ko cho phep tai bai viet
            if (!mApplicationContext.ConfigManager.getIsAllowDownloadArticle()) {
                menu.removeItem(R.id.feeditem_context_menu_download_article);
                menu.removeItem(R.id.feeditem_context_menu_undownload_article);
            }

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * Routes each menu id to its action using info.position, which is the view position and is
     * mapped to an item inside each task. Ids that are not recognised, and any exception, fall
     * back to the superclass handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_download_article) {
                // Download and undownload share toggleArticle because the task flips between None
                // and DownloadPending; the podcast pair below shares togglePodcast for the same
                // reason.
                toggleArticle(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_undownload_article) {
                toggleArticle(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_download_podcast) {
                togglePodcast(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_redownload_podcast) {
                redownloadPodcast(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_undownload_podcast) {
                togglePodcast(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_mark_readuntilhere) {
                markReadUntilHere(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_mark_readtobottom) {
                markReadToBottom(info.position);
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteArticle(info.position);
            } else {
                // Any id not matched above is passed to the superclass, which decides the returned
                // value.
                handled = super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Detaches the adapter from both views once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mListView != null) {
                mListView.setAdapter(null);
            }
            if (mGridView != null) {
                mGridView.setAdapter(null);
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * The views are found before switchViewMode, initConfig and initEvent, because all three use
     * them. The shared FeedItems list is discarded and CurrentFeedItemId is cleared so that
     * onResume sees a null list. onResume then runs a full refresh instead of comparing against
     * items left by another screen.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        mApplicationContext = (ApplicationContext) getApplicationContext();
        mApplicationContext.ThemeManager.setActivityTheme(this);
        setContentView(R.layout.feeditem);

        // Anh xa view
        mEmptyTextView = (TextView) findViewById(R.id.feeditem_empty);
        mListView = (ListView) findViewById(R.id.feeditem_list);
        mGridView = (GridView) findViewById(R.id.feeditem_grid);

        // Dispose bo nho
        if (mApplicationContext.FeedItems != null) {
            mApplicationContext.FeedItems.clear();
            mApplicationContext.FeedItems = null;
        }

        mApplicationContext.CurrentFeedItemId = null;

        switchViewMode();
        initConfig();
        initEvent();

        super.onCreate(bundle);
    }

    /**
     * Pairs with onResume: the receiver registered there is removed here, and IsUIActive is set
     * false until the next resume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterBroadcastReceiver();
        mApplicationContext.ImageLoader.clearImageViews();
        mApplicationContext.IsUIActive = false;
    }

    /**
     * Applies the fullscreen setting and display language before super.onResume. A null shared
     * list means a full refresh. Otherwise checkDataSetChanged compares that list with the adapter
     * to pick up changes made while another screen was in front.
     */
    @Override
    protected void onResume() {

        if (mApplicationContext.SettingManager.getFullscreen()) {
            hideStatusBar();
        } else {
            showStatusBar();
        }

        LocalizationManager.SetDisplayLanguage(this);

        super.onResume();
        mApplicationContext.IsUIActive = true;

        // Registered only while the screen is resumed; broadcasts arrive through
        // onService2UiBroadcastReceived.
        registerBroadcastReceiver();

        if (mApplicationContext.FeedItems == null) {
            refresh();
        } else {
            checkDataSetChanged();
            refreshTitle();
        }

    }

    /**
     * Scrolls so that the item whose id equals CurrentFeedItemId ends up one row below the top of
     * the view. For example, a match at position 5 selects 4, and a match at 0 selects 0. The
     * finally block clears the id, so each value causes at most one jump, even when nothing
     * matched.
     */
    private void moveToCurrentReadArticle() {
        try {
            if (mApplicationContext.CurrentFeedItemId == null) {
                return;
            }

            if (mAdapter == null || mAdapter.isEmpty()) {
                return;
            }

            // Scroll den vi tri hien tai
            for (int position = 0; position < mAdapter.getCount(); position++) {
                FeedItem feedItem = mAdapter.getItem(position);

                // Compares the long values because == on two Long objects compares references, not
                // numbers.
                if (feedItem.getFeedItemId().longValue() == mApplicationContext.CurrentFeedItemId.longValue()) {
                    // Scroll len
                    if ((position - 1) >= 0) {
                        // Selecting the previous row leaves the matched item one row below the
                        // top; position 0 has no previous row and is kept.
                        position = position - 1;
                    }
                    if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                        mGridView.setSelection(position);
                    } else {
                        mListView.setSelection(position);
                    }
                    break;
                }
            }

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        } finally {
            mApplicationContext.CurrentFeedItemId = null;
        }
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes, then clears the two layout flags that
     * hideStatusBar adds.
     */
    protected void showStatusBar() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

    }

    /**
     * Inverse of showStatusBar: sets FLAG_FULLSCREEN through the window attributes and adds the
     * no-limits and in-screen layout flags.
     */
    protected void hideStatusBar() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    /**
     * Does nothing before the first adapter exists.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cap nhat du lieu khi thay doi
     */
    private void checkDataSetChanged() {
        try {

            // An empty or missing shared list shows the no-items text and empties the adapter,
            // without loading again.
            if (mApplicationContext.FeedItems == null || mApplicationContext.FeedItems.size() == 0) {
                mEmptyTextView.setVisibility(View.VISIBLE);
                mEmptyTextView.setText(getString(R.string.no_items));
                mListView.setVisibility(View.GONE);
                mGridView.setVisibility(View.GONE);

                if (mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                if (mAdapter != null) {
                    // Kiem tra thay doi du lieu
                    if (mApplicationContext.FeedItems.size() != mFeedItemCount) {
                        // A shared-list size different from the size of the last load means items
                        // were added or removed elsewhere, so the whole list is reloaded.
                        refresh();
                    } else {

                        // When the sizes also match the adapter, the items are compared by object
                        // identity, position by position. For example, ten shared items that are
                        // the same instances as the ten adapter items lead only to a scroll and a
                        // rebind of the visible rows.
                        if (mApplicationContext.FeedItems.size() == mAdapter.getCount()) {

                            for (int i = 0; i < mApplicationContext.FeedItems.size(); i++) {
                                FeedItem adapterFeedItem = mAdapter.getItem(i);
                                FeedItem feedItem = mApplicationContext.FeedItems.get(i);

                                // Reference comparison: one replaced object anywhere is enough to
                                // trigger a full reload.
                                if (adapterFeedItem != feedItem) {
                                    refresh();
                                    return;
                                }
                            }

                            moveToCurrentReadArticle();
                            refreshVisibleItem();
                        } else {
                            // The adapter count differs from the shared list, for example after
                            // DeleteTask removed a row, so the list is reloaded.
                            refresh();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * Rebinds each row currently on screen through FeedItemListAdapter.updateView, so state
     * changed on another screen shows without a reload. Index i serves both as the shared-list
     * index and as the view position given to getVisibleItemView. An empty shared list triggers a
     * refresh instead.
     */
    private void refreshVisibleItem() {
        try {
            if (mApplicationContext.FeedItems != null && mApplicationContext.FeedItems.size() > 0) {
                for (int i = 0; i < mApplicationContext.FeedItems.size(); i++) {
                    View v = getVisibleItemView(i);
                    if (v != null) {
                        FeedItem feedItem = mApplicationContext.FeedItems.get(i);
                        // The feed comes from the shared table, keyed by the item's feed id, so it
                        // reflects the last RefreshTask rebind.
                        Feed feed = mApplicationContext.Feeds.get(feedItem.getFeed().getFeedId());
                        // Update
                        FeedItemListAdapterViewHolder feedItemListAdapterViewHolder = new FeedItemListAdapterViewHolder();
                        // Grid rows carry only a thumbnail and a title, so only those two holder
                        // fields are filled; list rows fill the full set below.
                        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                            feedItemListAdapterViewHolder.feeditem_grid_item_thumb = (ImageView) v.findViewById(R.id.feeditem_item_thumb);
                            feedItemListAdapterViewHolder.feeditem_grid_item_title = (TextView) v.findViewById(R.id.feeditem_item_title);
                            FeedItemListAdapter.updateView(mApplicationContext, R.layout.feeditem_grid_item, feedItemListAdapterViewHolder, feedItem, mFeedId == null, feed);
                        } else {
                            feedItemListAdapterViewHolder.feeditem_item_snippet = (TextView) v.findViewById(R.id.feeditem_item_snippet);
                            feedItemListAdapterViewHolder.feeditem_item_title = (TextView) v.findViewById(R.id.feeditem_item_title);
                            feedItemListAdapterViewHolder.feeditem_item_subtitle = (TextView) v.findViewById(R.id.feeditem_item_subtitle);
                            feedItemListAdapterViewHolder.feeditem_item_pubdate = (TextView) v.findViewById(R.id.feeditem_item_pubdate);
                            feedItemListAdapterViewHolder.feeditem_item_podcasttxt = (TextView) v.findViewById(R.id.feeditem_item_podcasttxt);

                            feedItemListAdapterViewHolder.feeditem_item_star = (ImageView) v.findViewById(R.id.feeditem_item_star);
                            feedItemListAdapterViewHolder.feeditem_item_podcast = (ImageView) v.findViewById(R.id.feeditem_item_podcast);
                            feedItemListAdapterViewHolder.feeditem_item_playlist = (ImageView) v.findViewById(R.id.feeditem_item_playlist);
                            feedItemListAdapterViewHolder.feeditem_item_article = (ImageView) v.findViewById(R.id.feeditem_item_article);
                            feedItemListAdapterViewHolder.feeditem_item_progressbar = (ProgressBar) v.findViewById(R.id.feeditem_item_progressbar);
                            feedItemListAdapterViewHolder.feeditem_item_thumb = (ImageView) v.findViewById(R.id.feeditem_item_thumb);

                            feedItemListAdapterViewHolder.feeditem_item_content = (LinearLayout) v.findViewById(R.id.feeditem_item_content);
                            feedItemListAdapterViewHolder.feeditem_item_podcast_layout = (LinearLayout) v.findViewById(R.id.feeditem_item_podcast_layout);

                            // The layout id must match the one getRefreshTaskResult used to build
                            // the adapter, so the same setting picks simple or rich here.
                            if (mApplicationContext.SettingManager.getDisplayArticleListItemLayout() == Constants.ArticleListItemLayout.ClassicSimple) {
                                FeedItemListAdapter.updateView(mApplicationContext, R.layout.feeditem_list_item_classic_simple, feedItemListAdapterViewHolder, feedItem, mFeedId == null, feed);
                            } else {
                                FeedItemListAdapter.updateView(mApplicationContext, R.layout.feeditem_list_item_classic_rich, feedItemListAdapterViewHolder, feedItem, mFeedId == null, feed);
                            }
                        }
                    }
                }
            } else {
                refresh();
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * Sets the title icon and the title text. With a feed shown, the icon is its favicon, found in
     * FileManagerFavIcon by its MD5 key, and rss_yellow is used when there is none. Without a
     * feed, a per-tab icon is shown. A failure in the icon part falls back to rss_yellow without
     * stopping the text update.
     */
    public void refreshTitle() {
        try {
            ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
            try {
                // A missing feed in the shared table makes the call below throw, and the inner
                // catch sets the fallback icon.
                if (mFeedId != null) {
                    Feed feed = mApplicationContext.Feeds.get(mFeedId);
                    if (mApplicationContext.FileManagerFavIcon != null && feed.getFavIconUrlMD5() != null
                            && mApplicationContext.FileManagerFavIcon.IsFileExist(feed.getFavIconUrlMD5())) {
                        Drawable d = mApplicationContext.FileManagerFavIcon.getImageDrawable(feed.getFavIconUrlMD5());
                        if (d != null) {
                            title_icon.setImageDrawable(d);
                        } else {
                            title_icon.setImageResource(R.drawable.rss_yellow);
                        }
                    } else {
                        title_icon.setImageResource(R.drawable.rss_yellow);
                    }
                } else {
                    showDefaultTitleIcon(title_icon);
                }
            } catch (Exception ex) {
                title_icon.setImageResource(R.drawable.rss_yellow);
            }

            // The text is the feed title, the category name or the tab label, followed by "
            // (unread/total)" counted over the adapter. For example, 3 unread out of 10 gives
            // "Latest (3/10)".
            TextView title_text = (TextView) findViewById(R.id.title_text);
            String title = "";
            int totalFeedItems = 0;
            int totalUnread = 0;

            if (mFeedId != null) {
                Feed feed = mApplicationContext.Feeds.get(mFeedId);
                title = feed.getTitle();
            } else if (mCategoryId != null) {
                title = mCategory.getName();
            } else {
                switch (mDisplayType) {
                    case Latest: {
                        title = getString(R.string.tab_latest);
                        break;
                    }
                    case Unread: {
                        title = getString(R.string.tab_unread);
                        break;
                    }
                    case Star: {
                        title = getString(R.string.tab_star);
                        break;
                    }
                    case Podcast: {
                        title = getString(R.string.tab_podcast);
                        break;
                    }
                    case Source: {
                        title = getString(R.string.tab_source);
                        break;
                    }
                    case All: {
                        title = getString(R.string.tab_all);
                        break;
                    }
                    case Search: {
                        title = getString(R.string.search);
                        break;
                    }
                    default:
                        title = getString(R.string.app_name);
                        break;
                }
            }

            // For search screens the search term replaces any title chosen above.
            if (mDisplayType == Constants.DisplayTypeEnum.Search) {
                title = mSearchTerm;
            }

            // Counting runs only once the shared list exists; before the first load both counts
            // stay 0 and the suffix reads " (0/0)".
            if (mApplicationContext.FeedItems != null) {
                totalFeedItems = mAdapter.getCount();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    FeedItem adapterFeedItem = mAdapter.getItem(i);
                    if (!adapterFeedItem.getIsRead()) {
                        totalUnread++;
                    }
                }
            }

            title_text.setText(title + String.format(" (%d/%d)", totalUnread, totalFeedItems));
        } catch (Exception ex) {
            // Exceptions with no message are not logged.
            if (ex.getMessage() != null) {
                LoggingHelper.logError(ex);
            }
        }
    }

    /**
     * Picks the tab icon for mDisplayType when no single feed is shown; any other type gets
     * rss_yellow.
     */
    private void showDefaultTitleIcon(ImageView title_icon) {
        switch (mDisplayType) {
            case Latest: {
                title_icon.setImageResource(R.drawable.tab_latest);
                break;
            }
            case Unread: {
                title_icon.setImageResource(R.drawable.tab_unread);
                break;
            }
            case Star: {
                title_icon.setImageResource(R.drawable.tab_star);
                break;
            }
            case Podcast: {
                title_icon.setImageResource(R.drawable.tab_podcast);
                break;
            }
            case Source: {
                title_icon.setImageResource(R.drawable.tab_source);
                break;
            }
            case All: {
                title_icon.setImageResource(R.drawable.tab_all);
                break;
            }
            case Search: {
                title_icon.setImageResource(R.drawable.search);
                break;
            }
            default: {
                title_icon.setImageResource(R.drawable.rss_yellow);
                break;
            }
        }
    }

    /**
     * Starts a RefreshTask unless one is still pending or running. Calls made during a run are
     * dropped rather than queued, so changes made meanwhile show only on a later refresh.
     */
    public void refresh() {
        try {
            if (mRefreshTask == null || mRefreshTask.getStatus() == AsyncTask.Status.FINISHED) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.execute();
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * hien thanh tien trinh
     */
    private void showProgress() {
        // Tasks call this in onPreExecute and hideProgress in onPostExecute. For example, with two
        // tasks running the count is 2, and the bar disappears only after both finish.
        mProgress++;
        ProgressBar titleProgressBar = (ProgressBar) findViewById(R.id.title_progress);
        titleProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * an thanh tien trinh
     */
    private void hideProgress() {
        // The count is reset to 0 once it reaches zero or below, so an extra hide cannot leave it
        // negative and hide the bar for the next task's show.
        mProgress--;
        if (mProgress <= 0) {
            ProgressBar titleProgressBar = (ProgressBar) findViewById(R.id.title_progress);
            titleProgressBar.setVisibility(View.GONE);
            mProgress = 0;
        }
    }

    /**
     * update view khi mode List/Grid
     */
    private void switchViewMode() {
        ImageView title_button_mode = (ImageView) findViewById(R.id.title_button_mode);
        // Shows the view for the current mode. The button icon shows the mode it will switch to:
        // the list icon in grid mode and the grid icon in list mode.
        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            title_button_mode.setImageResource(R.drawable.ic_bar_list);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            title_button_mode.setImageResource(R.drawable.ic_bar_grid);

            // Swipe gestures are wired to the ListView only; the grid has no swipe actions.
            mBaseFeedItemGestureListener = new BaseFeedItemGestureListener(this);
            mListView.setOnTouchListener(mBaseFeedItemGestureListener);
        }

        // Drops the adapter so the next RefreshTask builds one with the row layout for the new
        // mode. Callers must refresh afterwards, as the mode button does.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
    }

    /**
     * With no adapter, builds one over the loaded list and returns code 2. Otherwise every adapter
     * flag is reset to None, each loaded item is matched by id, its flags are copied onto the
     * adapter's object, and that object is marked Update. Unmatched adapter items go to RemoveList
     * (code 1); no removals gives code 0. A loaded item that the adapter lacks rebuilds it (code
     * 2). For example, adapter {1,2,3} with load {2,3} removes 1, while load {2,3,4} rebuilds.
     * Returns null if anything throws.
     */
    private RefreshTaskResult getRefreshTaskResult(List<FeedItem> feedItems) {
        RefreshTaskResult result;
        try {
            boolean IsChanged = false;
            if (mAdapter != null) {
                result = new RefreshTaskResult();
                result.AddList = new ArrayList<FeedItem>();
                result.RemoveList = new ArrayList<FeedItem>();
                // Flags are reset first, so only items matched in this pass end up marked Update.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    FeedItem adapterFeedItem = mAdapter.getItem(i);
                    adapterFeedItem.setFlag(FeedItem.FlagEnum.None);
                }
                // Matching scans the whole adapter once for each loaded item and stops at the
                // first item with an equal id.
                for (FeedItem feeditem : feedItems) {
                    boolean isExist = false;
                    for (int i = 0, count = mAdapter.getCount(); i < count; i++) {
                        FeedItem adapterFeedItem = mAdapter.getItem(i);
                        if (adapterFeedItem.getFeedItemId().equals(feeditem.getFeedItemId())) {
                            // Update
                            adapterFeedItem.setIsDeleted(feeditem.getIsDeleted());
                            // State is copied onto the existing objects, so the adapter keeps its
                            // rows, and the identity checks in checkDataSetChanged still see the
                            // same instances.
                            adapterFeedItem.setIsRead(feeditem.getIsRead());
                            adapterFeedItem.setIsStar(feeditem.getIsStar());
                            adapterFeedItem.setArticleStatus(feeditem.getArticleStatus());
                            adapterFeedItem.setEnclosureStatus(feeditem.getEnclosureStatus());
                            isExist = true;
                            adapterFeedItem.setFlag(FeedItem.FlagEnum.Update);
                            break;
                        }
                    }
                    // On the first loaded item with no match the merge stops, and a new adapter is
                    // built over the full loaded list; flags already copied onto the old adapter's
                    // items go with it.
                    if (!isExist) {
                        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                            mAdapter = new FeedItemListAdapter(this, R.layout.feeditem, feedItems, R.layout.feeditem_grid_item, mFeedId == null);
                        } else {
                            if (mApplicationContext.SettingManager.getDisplayArticleListItemLayout() == Constants.ArticleListItemLayout.ClassicSimple) {
                                mAdapter = new FeedItemListAdapter(this, R.layout.feeditem, feedItems, R.layout.feeditem_list_item_classic_simple, mFeedId == null);
                            } else {
                                mAdapter = new FeedItemListAdapter(this, R.layout.feeditem, feedItems, R.layout.feeditem_list_item_classic_rich, mFeedId == null);
                            }
                        }
                        result = new RefreshTaskResult();
                        result.ResultCode = 2;
                        return result;
                    }
                }
                // Whatever is still None was not in the load, so it is queued for removal.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    FeedItem adapterFeedItem = mAdapter.getItem(i);
                    if (adapterFeedItem.getFlag() == FeedItem.FlagEnum.None) {
                        result.RemoveList.add(adapterFeedItem);
                        IsChanged = true;
                    }
                }
                result.ResultCode = IsChanged ? 1 : 0;
                return result;
            } else {
                // First load, or after switchViewMode or nullAdapter: the row layout follows the
                // display mode and, in list mode, the simple or rich layout setting.
                if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
                    mAdapter = new FeedItemListAdapter(this, R.layout.feeditem, feedItems, R.layout.feeditem_grid_item, mFeedId == null);
                } else {
                    if (mApplicationContext.SettingManager.getDisplayArticleListItemLayout() == Constants.ArticleListItemLayout.ClassicSimple) {
                        mAdapter = new FeedItemListAdapter(this, R.layout.feeditem, feedItems, R.layout.feeditem_list_item_classic_simple, mFeedId == null);
                    } else {
                        mAdapter = new FeedItemListAdapter(this, R.layout.feeditem, feedItems, R.layout.feeditem_list_item_classic_rich, mFeedId == null);
                    }
                }
                result = new RefreshTaskResult();
                result.ResultCode = 2;
                return result;
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
        return null;
    }

    /**
     * unregister service listen broadcast
     */
    private void unregisterBroadcastReceiver() {
        // Must pair with the registration in onResume; Android throws IllegalArgumentException
        // when a receiver that is not registered is unregistered.
        unregisterReceiver(mService2UiBroadcastReceiver);
    }

    /**
     * register service listen broadcast
     */
    private void registerBroadcastReceiver() {
        // A new receiver holding this activity is created on each resume; the service's broadcasts
        // reach onService2UiBroadcastReceived through it.
        mService2UiBroadcastReceiver = new Service2UiReceiver(this);
        IntentFilter intentFilter = new IntentFilter(mApplicationContext.CONST_SERVICE2UI_INTENT_FILTER);
        registerReceiver(mService2UiBroadcastReceiver, intentFilter);
    }

    /**
     * lay view cua item dang hien thi theo vi tri trong adapter, null neu khong hien thi
     */
    private View getVisibleItemView(int index) {
        if (mApplicationContext.SettingManager.getFeedItemDisplayMode() == SettingManager.FeedItemDisplayModeEnum.Grid) {
            // Child views exist only for on-screen positions, so the child index is the position
            // minus the first visible position. For example, with first visible 12, position 15 is
            // child 3.
            if (index >= mGridView.getFirstVisiblePosition() && index <= mGridView.getLastVisiblePosition()) {
                return mGridView.getChildAt(index - mGridView.getFirstVisiblePosition());
            }
        } else {
            if (index >= mListView.getFirstVisiblePosition() && index <= mListView.getLastVisiblePosition()) {
                return mListView.getChildAt(index - mListView.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /**
     * Touches not taken by child views reach the activity and go to the gesture detector when one
     * exists, which is only in list mode; otherwise the superclass handles them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (mBaseFeedItemGestureListener != null && mBaseFeedItemGestureListener.getDetector() != null) {
                return mBaseFeedItemGestureListener.getDetector().onTouchEvent(event);
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Set as the ListView's touch listener. Its detector calls onFling, which maps the fling's
     * start point to a list position and runs the action chosen in settings for that swipe
     * direction.
     */
    class BaseFeedItemGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        Context mContext;
        GestureDetector mGestureDetector;

        /**
         * Leaves mGestureDetector null, so getDetector returns null and onTouchEvent skips it.
         */
        public BaseFeedItemGestureListener() {
        }

        public BaseFeedItemGestureListener(Context context) {
            this(context, null);
        }

        /**
         * Builds a detector that reports to this listener when none is passed in, which is what
         * the one-argument constructor relies on.
         */
        public BaseFeedItemGestureListener(Context context, GestureDetector gestureDetector) {

            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(context, this);
            }

            this.mContext = context;
            this.mGestureDetector = gestureDetector;
        }

        public GestureDetector getDetector() {
            return mGestureDetector;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            try {
                // A vertical drift over 250 px is treated as scrolling and ignored. For example,
                // start (300,400), end (150,430) and velocityX -900 give a drift of 30, a leftward
                // travel of 150 (over 120) and a speed of 900 (over 200), so this is a
                // right-to-left swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return handled;
                // Leftward travel, start x minus end x, must exceed the distance limit; the speed
                // test uses the absolute value, so direction comes only from the positions.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right to left swipe
                    switch (mApplicationContext.SettingManager.getDisplaySwipeRightToLeft()) {
                        case ToggleRead: {
                            if (mListView != null) {
                                // The row is taken from where the fling started. Off any row
                                // pointToPosition returns -1, which getAdapterFeedItembyPosition
                                // maps to no item.
                                int position = mListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                                toggleRead(position);
                                handled = true;
                            }
                            break;
                        }
                        case ToggleStar: {
                            if (mListView != null) {
                                int position = mListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                                toggleStar(position);
                                handled = true;
                            }
                            break;
                        }
                        case Delete: {
                            if (mListView != null) {
                                int position = mListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                                deleteArticle(position);
                                handled = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // Rightward travel, end x minus start x, with the same distance and speed
                    // limits, selects the left-to-right setting instead.
                    if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // left to right swipe
                        switch (mApplicationContext.SettingManager.getDisplaySwipeLeftToRight()) {
                            case ToggleRead: {
                                if (mListView != null) {
                                    int position = mListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                                    toggleRead(position);
                                    handled = true;
                                }
                                break;
                            }
                            case ToggleStar: {
                                if (mListView != null) {
                                    int position = mListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                                    toggleStar(position);
                                    handled = true;
                                }
                                break;
                            }
                            case Delete: {
                                if (mListView != null) {
                                    int position = mListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                                    deleteArticle(position);
                                    handled = true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            return handled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        /**
         * Passes every list touch to the detector first.
         */
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            try {
                boolean result = this.mGestureDetector.onTouchEvent(e);

                // When the detector recognised a gesture, the event becomes ACTION_CANCEL, so the
                // list does not also treat the swipe as a tap or press.
                if (result) {
                    e.setAction(MotionEvent.ACTION_CANCEL);
                }
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            // Returning false lets the ListView still receive the event, possibly cancelled, so
            // normal scrolling keeps working.
            return false;
        }
    }

    /**
     * Decides whether a service broadcast concerns this screen. With no extras it always reloads.
     * With extras, it reloads when there is no "feedid" extra, when the value is -1, when this
     * screen shows all feeds, or when the id equals mFeedId. For example, a screen showing feed 7
     * ignores a broadcast for feed 9.
     */
    @Override
    public void onService2UiBroadcastReceived(Intent intent) {
        Long feedId = null;
        try {
            if (intent.getExtras() == null) {
                refresh();
            } else {
                if (intent.getExtras().containsKey("feedid")) {
                    // The -1 default is never used here, because the key was checked first; a -1
                    // reaching this point was sent with the broadcast.
                    feedId = intent.getLongExtra("feedid", -1);
                }

                // 1. Neu ko feedId, or
                // 2. Neu feedId = -1, or
                // 3. Neu dang hien thi 1 feed, <=> feedId != null => *
                // 4. Neu dang hien thi all feed, <=> feedId == null => *
                // * va feedId bang nhau
                if (mFeedId == null || feedId == null || feedId == -1 || (mFeedId != null && feedId.equals(mFeedId))) {
                    // The mFeedId != null test is always true once mFeedId == null has failed, so
                    // the last clause is effectively just the id comparison.
                    refresh();
                }

            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    /**
     * Dropping the adapter makes the next RefreshTask build a new one (ResultCode 2) instead of
     * merging.
     */
    @Override
    public void nullAdapter() {
        mAdapter = null;
    }

    /**
     * Lets the application context release its memory-heavy state before the superclass handles
     * the low-memory call.
     */
    @Override
    public void onLowMemory() {
        mApplicationContext.handleOutOfMemory();
        super.onLowMemory();
    }

    /**
     * Re-applies the chosen display language after a configuration change, matching what onResume
     * does.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocalizationManager.SetDisplayLanguage(this);
    }
}
