/*
 * Shows the articles of one feed list one page at a time, letting the user read, star, delete,
 * share and download items and play their podcasts. Pages come from the shared list
 * mApplicationContext.FeedItems through a ViewFlow, and its switch listener makes each newly shown
 * item the current one in mFeedItem and mPosition, which the menu, toolbar, title bar and volume
 * keys then act on. Changes that touch storage run as AsyncTask subclasses: each bumps a shared
 * progress counter before it starts, does its data manager write off the UI thread, then redraws
 * the selected page's icons and drops the counter. Read marks are set only in memory while paging
 * and are written in one batch from onPause.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.context.Constants.QuickActionBarEnum;
import com.wellaren.mobile.context.Constants.VolumeKeyActionEnum;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FeedItem.ArticleStatusEnum;
import com.wellaren.mobile.data.FeedItem.DisplayModeEnum;
import com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum;
import com.wellaren.mobile.data.FeedItem.FlagEnum;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.image.FeedImageGetter;
import com.wellaren.mobile.listadaptor.FeedItemDetailGalleryAdapter;
import com.wellaren.mobile.listadaptor.FeedItemDetailListAdapter;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.manager.NetworkManager;
import com.wellaren.mobile.util.AsyncTask;
import com.wellaren.mobile.view.TextViewEx;
import com.wellaren.mobile.view.scrollview.ObservableScrollView;
import com.wellaren.mobile.view.scrollview.OnScrollViewListener;
import com.wellaren.mobile.view.viewflow.LineFlowIndicator;
import com.wellaren.mobile.view.viewflow.ViewFlow;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnScrollViewListener so that the scroll view on every page, wired up in
 * mViewAddListener, reports scrolls back here to show or hide the quick action bar.
 */
public class FeedItemDetailActivity extends Activity implements OnScrollViewListener
{
	/**
	 * Deletes one item: the in-memory removal and reselection run on the UI thread in
	 * onPreExecute, and only the database write runs in the background.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Void> {
		private FeedItem mFeedItem;

		public DeleteTask(FeedItem feeditem) {
			mFeedItem = feeditem;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				// set delete
				mApplicationContext.DataManager.updateFeedItemIsDeleted(mFeedItem, true);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();

			// Removing from the shared list first keeps the view flow and the data manager write
			// from disagreeing about which item is gone, because the reselect below reads the
			// shortened list.
			try {
				// remove from cache
				mApplicationContext.FeedItems.remove(mFeedItem);

				// An empty list leaves nothing to show, so the screen closes; the background write
				// has already been started by execute and still runs.
				if (mApplicationContext.FeedItems.size() == 0) {
					finish();
				} else {
					// Clamps the index after the removal. Example: 5 items with the last one
					// (position 4) deleted leaves 4 items, so 4 >= 4 and mPosition becomes 3;
					// deleting position 2 keeps mPosition at 2, which now holds the item that used
					// to be at 3.
					if (mPosition >= mApplicationContext.FeedItems.size()) {
						mPosition = mApplicationContext.FeedItems.size() - 1;
					}

					if (mPosition < 0) {
						mPosition = 0;
					}

					// Reselects so the flow shows whatever item now sits at the clamped index.
					mViewFlow.setSelection(mPosition);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	}

	/**
	 * Gesture callbacks for mGestureDetector, which only receives touches from the title bar
	 * through mTitleBarOnTouchListener.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Toggles full screen and stores the new state, so onResume reapplies it the next time the
		 * screen comes back. Returns true only when the toggle ran without error.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			try {
				if (mApplicationContext.SettingManager.getFullscreen()) {
					showStatusBar();
					mApplicationContext.SettingManager.setFullscreen(false);
				} else {
					hideStatusBar();
					mApplicationContext.SettingManager.setFullscreen(true);
				}

				return true;
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return false;
		}

		// claim the touch so later events reach the detector
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Persists the read state set in memory by onSwitched; started from onPause through
	 * markUpdatedRead.
	 */
	class MarkUpdatedReadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mApplicationContext.FeedItems == null) {
					return null;
				}

				// Collects the items flagged Update and clears their flag, so the next pause does
				// not send them again. Deleted items are left out and keep their Update flag.
				List<FeedItem> changedFeedItems = new ArrayList<FeedItem>();
				for (int i = 0; i < mApplicationContext.FeedItems.size(); i++) {
					FeedItem feedItem = mApplicationContext.FeedItems.get(i);
					if (feedItem.getFlag() == FlagEnum.Update && !feedItem.getIsDeleted()) {
						changedFeedItems.add(feedItem);
						feedItem.setFlag(FlagEnum.None);
					}
				}

				if (changedFeedItems != null && changedFeedItems.size() > 0) {
					// Sends all changed items to the data manager in one call instead of one write
					// per item.
					mApplicationContext.DataManager.updateAllFeedItemIsRead(changedFeedItems);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Plays an item's enclosure: the background step queues a downloaded file in the playlist, and
	 * onPostExecute picks a video viewer, the in-app media player or an external streamer.
	 */
	class PlayPodcastTask extends AsyncTask<Void, Void, Void> {
		public FeedItem mFeedItem;
		public View mView;

		public PlayPodcastTask(View v, FeedItem feedItem) {
			mFeedItem = feedItem;
			mView = v;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Only a fully downloaded enclosure that is not yet queued is added, so streaming
				// an undownloaded item never puts it in the playlist.
				if (mFeedItem.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted && !mFeedItem.getIsQueued()) {
					mFeedItem.setIsQueued(true);
					mApplicationContext.DataManager.updateFeedItemIsQueued(mFeedItem, mFeedItem.getIsQueued());
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// Local playback needs both the DownloadCompleted status and the file actually
				// present under its link MD5 name; if either is missing it falls through to
				// streaming the remote link.
				if (mFeedItem.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted
						&& mApplicationContext.FileManagerPodcast.IsFileExist(mFeedItem.getEnclosureLinkMD5())) {
					// The enclosure type must not be null here, or toLowerCase throws and the
					// catch skips the playlist icon update.
					if (mFeedItem.getEnclosureType().toLowerCase().contains("video")) {
						// Video files are handed to an external viewer as a file URI with the
						// enclosure's own MIME type.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + mApplicationContext.FileManagerPodcast.getFilePath(mFeedItem.getEnclosureLinkMD5())),
								mFeedItem.getEnclosureType());
						startActivity(intent);

					} else {
						// If this item is already loaded in the media manager it is reopened only
						// when not playing, so tapping play during playback just opens the
						// playlist screen without restarting the track.
						if (mApplicationContext.MediaManager.getFeedItem() != null
								&& mFeedItem.getFeedItemId() != null
								&& mFeedItem.getFeedItemId().equals(mApplicationContext.MediaManager.getFeedItem().getFeedItemId())) {
							if (!mApplicationContext.MediaManager.getIsPlaying()) {
								mApplicationContext.MediaManager.Open(mFeedItem);
								mApplicationContext.MediaManager.Play();
							}
						} else {
							mApplicationContext.MediaManager.Open(mFeedItem);
							mApplicationContext.MediaManager.Play();
						}

						Intent intent = new Intent(FeedItemDetailActivity.this, PlayListActivity.class);
						startActivity(intent);
					}
				} else {
					// Streams the remote enclosure through whatever app handles its link and type,
					// after showing the playback hint.
					Toast.makeText(mApplicationContext, R.string.playback_hint, Toast.LENGTH_LONG).show();
					Intent playIntent = new Intent(Intent.ACTION_VIEW);
					playIntent.setDataAndType(Uri.parse(mFeedItem.getEnclosureLink().toString()), mFeedItem.getEnclosureType());
					startActivity(playIntent);
				}

				// The net result for the selected page's playlist icon is visible only when the
				// item has an enclosure link and is queued.
				ImageView feeditem_detail_playlist = ((ImageView) mViewFlow.getSelectedView().findViewById(R.id.feeditem_detail_playlist));
				if (mFeedItem.getEnclosureLink() != null) {
					feeditem_detail_playlist.setVisibility(View.VISIBLE);
					if (mFeedItem.getIsQueued()) {
						feeditem_detail_playlist.setVisibility(View.VISIBLE);
					} else {
						feeditem_detail_playlist.setVisibility(View.GONE);
					}
				} else {
					feeditem_detail_playlist.setVisibility(View.GONE);
				}

				hideProgress();

			} catch (Exception e) {
				// Hides progress in the error path as well, so the counter started in onPreExecute
				// is still balanced.
				LoggingHelper.logError(e);
				hideProgress();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Cycles the current item's article download request: DownloadPending goes back to None, any
	 * other status that is not DownloadCompleted becomes DownloadPending, and a completed article
	 * is left alone. It reads the activity's mFeedItem at each step rather than capturing an item.
	 */
	class ToggleArticleTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mFeedItem != null && mFeedItem.getArticleStatus() != ArticleStatusEnum.DownloadCompleted) {
					if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadPending) {
						mFeedItem.setArticleStatus(ArticleStatusEnum.None);
						mApplicationContext.DataManager.updateFeedItemArticleStatus(mFeedItem.getFeedItemId(), ArticleStatusEnum.None);
					} else {
						mFeedItem.setArticleStatus(ArticleStatusEnum.DownloadPending);
						mApplicationContext.DataManager.updateFeedItemArticleStatus(mFeedItem.getFeedItemId(), ArticleStatusEnum.DownloadPending);
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Redraws the article status icon on the selected page: green when downloaded, red
			// with a hint toast when pending, hidden otherwise.
			ImageView feeditem_status_article = ((ImageView) mViewFlow.getSelectedView().findViewById(R.id.feeditem_status_article));
			if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadCompleted) {
				feeditem_status_article.setImageResource(R.drawable.article_green);
				feeditem_status_article.setVisibility(View.VISIBLE);
			} else if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadPending) {
				feeditem_status_article.setImageResource(R.drawable.article_red);
				feeditem_status_article.setVisibility(View.VISIBLE);

				Toast.makeText(mApplicationContext, R.string.download_article_hint, Toast.LENGTH_LONG).show();

			} else {
				feeditem_status_article.setVisibility(View.GONE);
			}

			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Flips the enclosure download request between None and DownloadPending; every other status,
	 * including DownloadCompleted, is left unchanged. Like ToggleArticleTask, it works on the
	 * activity's current mFeedItem.
	 */
	class TogglePodcastDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending) {
					mFeedItem.setEnclosureStatus(EnclosureStatusEnum.None);
					mApplicationContext.DataManager.updateFeedItemEnclosureStatus(mFeedItem.getFeedItemId(), EnclosureStatusEnum.None);
				} else if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.None) {
					mFeedItem.setEnclosureStatus(EnclosureStatusEnum.DownloadPending);
					mApplicationContext.DataManager.updateFeedItemEnclosureStatus(mFeedItem.getFeedItemId(), EnclosureStatusEnum.DownloadPending);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// Icon rules: cyan when the enclosure is downloaded, red with a hint toast when
				// pending, hidden when there is no enclosure link or no download state.
				ImageView feeditem_detail_podcast = ((ImageView) mViewFlow.getSelectedView().findViewById(R.id.feeditem_detail_podcast));
				if (mFeedItem.getEnclosureLink() != null) {
					if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
						feeditem_detail_podcast.setImageResource(R.drawable.podcast_cyan);
						feeditem_detail_podcast.setVisibility(View.VISIBLE);
					} else if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending) {
						Toast.makeText(mApplicationContext, R.string.download_podcast_hint, Toast.LENGTH_LONG).show();

						feeditem_detail_podcast.setImageResource(R.drawable.podcast_red);
						feeditem_detail_podcast.setVisibility(View.VISIBLE);
					} else {
						feeditem_detail_podcast.setVisibility(View.GONE);
					}
				} else {
					feeditem_detail_podcast.setVisibility(View.GONE);
				}
				hideProgress();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Toggles whether the current item is queued in the podcast playlist and stores the new value,
	 * whatever the download state.
	 */
	class TogglePodcastPlaylistTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mFeedItem.setIsQueued(!mFeedItem.getIsQueued());
				mApplicationContext.DataManager.updateFeedItemIsQueued(mFeedItem, mFeedItem.getIsQueued());
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				ImageView feeditem_detail_playlist = ((ImageView) mViewFlow.getSelectedView().findViewById(R.id.feeditem_detail_playlist));
				// The toast reports the new queue state, and the playlist icon shows only for a
				// queued item that has an enclosure link.
				if (mFeedItem.getEnclosureLink() != null) {
					if (mFeedItem.getIsQueued()) {
						Toast.makeText(mApplicationContext, R.string.playlist_added, Toast.LENGTH_LONG).show();
						feeditem_detail_playlist.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(mApplicationContext, R.string.playlist_removed, Toast.LENGTH_LONG).show();
						feeditem_detail_playlist.setVisibility(View.GONE);
					}
				} else {
					feeditem_detail_playlist.setVisibility(View.GONE);
				}

				hideProgress();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Star toggle that captures its item when constructed, so switching pages while it runs does
	 * not change which item it acts on.
	 */
	class ToggleStarTask extends AsyncTask<Void, Void, Void> {
		FeedItem mFeedItem;

		public ToggleStarTask(FeedItem feedItem) {
			mFeedItem = feedItem;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mFeedItem != null) {
					// Unstarring also marks an unread item read. Starring forces the item unread
					// when the keep starred unread setting is on; for example, a read item starred
					// with that setting on ends up starred and unread in storage.
					if (mFeedItem.getIsStar()) {
						mFeedItem.setIsStar(false);
						mApplicationContext.DataManager.updateFeedItemIsStar(mFeedItem.getFeedItemId(), false);

						if (!mFeedItem.getIsRead()) {
							mFeedItem.setIsRead(true);
							mApplicationContext.DataManager.updateFeedItemIsRead(mFeedItem, true);
						}

					} else {
						mFeedItem.setIsStar(true);
						mApplicationContext.DataManager.updateFeedItemIsStar(mFeedItem.getFeedItemId(), true);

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

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();
			// Sets the final star icons in the title bar and on the selected page from the stored
			// state, which also corrects the icon the title bar click already flipped.
			ImageButton title_button_star = (ImageButton) findViewById(R.id.title_button_star);
			if (mFeedItem.getIsStar()) {
				title_button_star.setImageResource(R.drawable.ic_bar_star_on);
			} else {
				title_button_star.setImageResource(R.drawable.ic_bar_star_off);
			}

			ImageView feeditem_status_star = ((ImageView) mViewFlow.getSelectedView().findViewById(R.id.feeditem_status_star));
			if (mFeedItem.getIsStar()) {
				feeditem_status_star.setVisibility(View.VISIBLE);
			} else {
				feeditem_status_star.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Application-wide object holding the shared FeedItems list, the Feeds map and the managers
	 * for settings, config, data, media and files.
	 */
	protected ApplicationContext mApplicationContext;
	private FeedItemDetailListAdapter mFeedItemDetailListAdapter;
	private FeedItemDetailGalleryAdapter mGalleryImageAdapter;
	private ViewFlow mViewFlow;
	private ProgressBar mProgressBar;
	/**
	 * Scroll view of the page currently shown, replaced on every switch; the volume keys scroll it
	 * in ScrollUpDown mode.
	 */
	private ObservableScrollView mScrollView;
	/**
	 * Item id read from the "feeditemid" intent extra; used only in onCreate to find the starting
	 * item.
	 */
	private long mFeedItemId;
	/**
	 * Item on the current page, set by onSwitched; most actions and the tasks without their own
	 * item act on it.
	 */
	private FeedItem mFeedItem;
	/**
	 * Index of the shown item in mApplicationContext.FeedItems.
	 */
	private int mPosition;
	/**
	 * Number of tasks in flight; the title progress bar stays visible while it is above zero.
	 */
	private int mProgress = 0;
	private GestureDetector mGestureDetector;
	/**
	 * Wanted visibility of the thumbnail gallery or the toolbar, toggled by taps on the text and
	 * by scrolling to or away from the page bottom.
	 */
	private boolean mIsGalleryVisible = true;
	private boolean mIsToolbarVisible = true;
	/**
	 * Last position the gallery was moved to or clicked; -1 means none yet, so the first
	 * moveGalleryToPosition always scrolls the gallery.
	 */
	private int mGallerySelectPosition = -1;

	public void playPodcast(View v, FeedItem feeditem) {
		try {
			new PlayPodcastTask(v, feeditem).execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * A null item is ignored. The deleted flag is set in memory before the task starts, so a
	 * second tap while the delete is still pending does not start another task.
	 */
	public void delete(FeedItem feeditem) {
		if (feeditem == null) {
			return;
		}

		if (!feeditem.getIsDeleted()) {
			feeditem.setIsDeleted(true);
			new DeleteTask(feeditem).execute();
		}
	}

	/**
	 * Volume key handling chosen by setting. Both key down and key up are consumed, so the system
	 * volume does not change, but only the key up acts, so one press moves or scrolls once. Other
	 * keys, and every key when neither mode is set, go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mApplicationContext.SettingManager.getDisplayVolumeKeyAction() == VolumeKeyActionEnum.PreviousNextArticle) {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_UP) {
					previousArticle();
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_UP) {

					nextArticle();
				}
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		} else if (mApplicationContext.SettingManager.getDisplayVolumeKeyAction() == VolumeKeyActionEnum.ScrollUpDown) {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_UP) {

					if (mScrollView != null) {
						mScrollView.pageScroll(View.FOCUS_UP);
					}
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_UP) {

					if (mScrollView != null) {
						mScrollView.pageScroll(View.FOCUS_DOWN);
					}
				}
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the chosen display language before the framework handles the new
		// configuration.
		LocalizationManager.SetDisplayLanguage(this);
		super.onConfigurationChanged(newConfig);

		// let the view flow adjust to the new configuration
		mViewFlow.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.article_option_menu, menu);
		return true;
	}

	@Override
	public void onLowMemory() {
		// Lets the application context free memory before the default handling.
		mApplicationContext.handleOutOfMemory();
		super.onLowMemory();
	}

	/**
	 * Runs the chosen menu action on the current item. Download and undownload items share one
	 * toggle, since the toggle tasks decide the direction from the item's status. Always reports
	 * the event as handled, even when the action failed and was logged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.article_option_menu_togglestar) {
				toggleStar(mFeedItem);
			} else if (item.getItemId() == R.id.article_option_menu_delete) {
				delete(mFeedItem);
			} else if (item.getItemId() == R.id.article_option_menu_open) {
				openInBrowser(mFeedItem);
			} else if (item.getItemId() == R.id.article_option_menu_mobilize) {
				openMobilize(mFeedItem);
			} else if (item.getItemId() == R.id.article_option_menu_sharearticle) {
				shareArticle(mFeedItem);
			} else if (item.getItemId() == R.id.article_option_menu_sharelink) {
				shareLink(mFeedItem);
			} else if (item.getItemId() == R.id.article_option_menu_fullscreen_on) {
				// show fullscreen
				hideStatusBar();
				mApplicationContext.SettingManager.setFullscreen(true);
				Toast.makeText(this, R.string.fullscreen_hint, Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.article_option_menu_fullscreen_off) {
				// hide fullscreen
				showStatusBar();
				mApplicationContext.SettingManager.setFullscreen(false);
				Toast.makeText(this, R.string.fullscreen_hint, Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.article_option_menu_fontsize) {
				showFontSize();
			} else if (item.getItemId() == R.id.article_option_menu_viewcomments) {
				viewComments();
			} else if (item.getItemId() == R.id.article_option_menu_copylink) {
				copyLink();
			} else if (item.getItemId() == R.id.article_option_menu_download_article) {
				toggleArticle();
			} else if (item.getItemId() == R.id.article_option_menu_undownload_article) {
				toggleArticle();
			} else if (item.getItemId() == R.id.article_option_menu_download_podcast) {
				togglePodcastDownload();
			} else if (item.getItemId() == R.id.article_option_menu_undownload_podcast) {
				togglePodcastDownload();
			} else if (item.getItemId() == R.id.article_option_menu_translate) {
				Intent intent = new Intent(this, TranslateActivity.class);
				intent.putExtra("URL", mFeedItem.getLink());
				// Opens the translate screen with the article link under the "URL" extra and the
				// VIEW_TRANSLATE request code.
				startActivityForResult(intent, Constants.VIEW_TRANSLATE);
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}

		return true;
	}

	private void toggleArticle() {
		try {
			new ToggleArticleTask().execute();
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Runs each time the menu opens, so the items shown follow the current item's state and the
	 * config flags.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			MenuItem article_option_menu_fullscreen_on = menu.findItem(R.id.article_option_menu_fullscreen_on);
			MenuItem article_option_menu_fullscreen_off = menu.findItem(R.id.article_option_menu_fullscreen_off);
			if (article_option_menu_fullscreen_on != null && article_option_menu_fullscreen_off != null) {
				// Sizes LARGE and XLARGE never get the full-screen toggle. The title bar double tap
				// is ignored for the same sizes.
				if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					article_option_menu_fullscreen_on.setVisible(false);
					article_option_menu_fullscreen_off.setVisible(false);
				} else {
					if (mApplicationContext.SettingManager.getFullscreen()) {
						article_option_menu_fullscreen_on.setVisible(false);
						article_option_menu_fullscreen_off.setVisible(true);
					} else {
						article_option_menu_fullscreen_on.setVisible(true);
						article_option_menu_fullscreen_off.setVisible(false);
					}
				}
			}

			MenuItem article_option_menu_download_article = menu.findItem(R.id.article_option_menu_download_article);
			MenuItem article_option_menu_undownload_article = menu.findItem(R.id.article_option_menu_undownload_article);
			// A completed article hides both article items, a pending one offers only undownload,
			// and any other status offers only download.
			if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadCompleted) {
				article_option_menu_download_article.setVisible(false);
				article_option_menu_undownload_article.setVisible(false);
			} else if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadPending) {
				article_option_menu_download_article.setVisible(false);
				article_option_menu_undownload_article.setVisible(true);
			} else {
				article_option_menu_download_article.setVisible(true);
				article_option_menu_undownload_article.setVisible(false);
			}

			MenuItem article_option_menu_download_podcast = menu.findItem(R.id.article_option_menu_download_podcast);
			MenuItem article_option_menu_undownload_podcast = menu.findItem(R.id.article_option_menu_undownload_podcast);
			// Podcast items show only for an item with an enclosure that is not yet downloaded,
			// and only when podcasts are supported.
			if (mFeedItem.getEnclosureLink() != null && (mFeedItem.getEnclosureStatus() != EnclosureStatusEnum.DownloadCompleted) && mApplicationContext.ConfigManager.getIsSupportPodcast()) {
				if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending) {
					article_option_menu_download_podcast.setVisible(false);
					article_option_menu_undownload_podcast.setVisible(true);
				} else {
					article_option_menu_download_podcast.setVisible(true);
					article_option_menu_undownload_podcast.setVisible(false);
				}
			} else {
				article_option_menu_download_podcast.setVisible(false);
				article_option_menu_undownload_podcast.setVisible(false);
			}

			MenuItem article_option_menu_viewcomments = menu.findItem(R.id.article_option_menu_viewcomments);
			article_option_menu_viewcomments.setVisible(mFeedItem.getCommentsLink() != null);

			MenuItem article_option_menu_mobilize = menu.findItem(R.id.article_option_menu_mobilize);
			// These config checks come after the status logic on purpose, so a disabled feature
			// hides its items whatever the item's state.
			if (!mApplicationContext.ConfigManager.getIsAllowMobilize()) {
				article_option_menu_mobilize.setVisible(false);
			}

			if (!mApplicationContext.ConfigManager.getIsAllowDownloadArticle()) {
				article_option_menu_download_article.setVisible(false);
				article_option_menu_undownload_article.setVisible(false);
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles only downward scrolls (y growing); scrolling up never changes the bar. diff is how
	 * far the content bottom lies below the visible bottom. Example: last child bottom 2000, view
	 * height 800, scrollY 1200 gives 0, so the bar is shown; scrollY 1000 gives 200, so it is
	 * hidden.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		if ((oldy - y) < 0) {
			try {
				View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
				int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());

				if (diff <= 0) {
					if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Thumbnail) {
						if (!mIsGalleryVisible) {
							mIsGalleryVisible = true;
							displayGallery();
						}
					} else if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Toolbar) {
						if (!mIsToolbarVisible) {
							mIsToolbarVisible = true;
							displayToolbar();
						}
					}
				} else {
					if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Thumbnail) {
						if (mIsGalleryVisible) {
							mIsGalleryVisible = false;
							displayGallery();
						}
					} else if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Toolbar) {
						if (mIsToolbarVisible) {
							mIsToolbarVisible = false;
							displayToolbar();
						}
					}
				}

			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	}

	/**
	 * Hands the remote enclosure link and its MIME type to an external viewer.
	 */
	public void openPodcast(FeedItem feeditem) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(feeditem.getEnclosureLink().toString()), feeditem.getEnclosureType());
			startActivity(intent);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void togglePodcastPlaylist() {
		try {
			new TogglePodcastPlaylistTask().execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void togglePodcastDownload() {
		try {
			new TogglePodcastDownloadTask().execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void toggleStar(FeedItem feeditem) {
		try {
			new ToggleStarTask(feeditem).execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Called when the user swipes past either end of the list. With continue on limit set, swiping
	 * past the first item jumps to the last and past the last jumps back to the first. With haptic
	 * on limit set, it also vibrates for 30 ms.
	 */
	private ViewFlow.ViewOutOfBoundListener mViewOutOfBoundListener = new ViewFlow.ViewOutOfBoundListener() {
		@Override
		public void onOutOfBound() {
			try {
				if (mApplicationContext.SettingManager.getDisplayContinueOnLimit()) {
					if (mViewFlow.getSelectedItemPosition() == 0) {
						mViewFlow.setSelection(mViewFlow.getAdapter().getCount() - 1);
					} else {
						mViewFlow.setSelection(0);
					}
				}

				if (mApplicationContext.SettingManager.getDisplayHapticOnLimit()) {
					Vibrator v = (Vibrator) mApplicationContext.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(30);
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	/**
	 * Makes the page that has just become visible the current one; the title bar, gallery and read
	 * marks all follow from here.
	 */
	private ViewFlow.ViewSwitchListener mViewSwitchListener = new ViewFlow.ViewSwitchListener() {

		public void onSwitched(View view, int position) {
			try {
				mPosition = position;
				// Reads the item from the shared list at the new position, so the list and the
				// flow's adapter must stay in the same order.
				mFeedItem = mApplicationContext.FeedItems.get(position);
				mApplicationContext.CurrentFeedItemId = mFeedItem.getFeedItemId();

				// mark feed is read
				if (!mFeedItem.getIsRead()) {
					// update read status and flag to update
					if (!mApplicationContext.SettingManager.getDisplayKeepStarredUnread() || !mFeedItem.getIsStar()) {
						mFeedItem.setIsRead(true);
					}

					mFeedItem.setFlag(FlagEnum.Update);
					if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Thumbnail) {
						if (mIsGalleryVisible) {
							// Redraws the thumbnails so the gallery shows the new read state.
							mGalleryImageAdapter.notifyDataSetChanged();
						}
					}
				}

				// keep the current scroll view for volume key scrolling
				mScrollView = (ObservableScrollView) view.findViewById(R.id.feeditem_detail_scrollview);

				ImageButton title_button_article = (ImageButton) findViewById(R.id.title_button_article);
				ImageView title_divider_article = (ImageView) findViewById(R.id.title_divider_article);
				// The article button appears only when a full article is downloaded. A display
				// mode of None defaults to Article, and the icon shows the mode a tap would switch
				// to.
				if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadCompleted) {
					title_button_article.setVisibility(View.VISIBLE);
					title_divider_article.setVisibility(View.VISIBLE);

					if (mFeedItem.getDisplayMode() == DisplayModeEnum.None) {
						mFeedItem.setDisplayMode(DisplayModeEnum.Article);
					}

					if (mFeedItem.getDisplayMode() == DisplayModeEnum.Article) {
						title_button_article.setImageResource(R.drawable.ic_bar_feed);
					} else {
						title_button_article.setImageResource(R.drawable.ic_bar_article);
					}
				} else {
					title_button_article.setVisibility(View.GONE);
					title_divider_article.setVisibility(View.GONE);
				}

				ImageButton title_button_star = (ImageButton) findViewById(R.id.title_button_star);
				if (mFeedItem.getIsStar()) {
					title_button_star.setImageResource(R.drawable.ic_bar_star_on);
				} else {
					title_button_star.setImageResource(R.drawable.ic_bar_star_off);
				}

				// Refreshes the title, scrolls the gallery to match, and counts this view for the
				// rating reminder; each switch counts, including revisits.
				refresh();

				if (mIsGalleryVisible) {
					moveGalleryToPosition();
				}

				showRattingReminder();

				// Start tracking
				mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "FeedItemDetailActivity", 0);
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	/**
	 * Runs for each page view the flow adds, so every page gets its own scroll listener, text tap
	 * handlers and podcast button handlers.
	 */
	private ViewFlow.ViewAddListener mViewAddListener = new ViewFlow.ViewAddListener() {
		public void onAdded(View view) {
			try {
				ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.feeditem_detail_scrollview);
				scrollView.setScrollViewListener(FeedItemDetailActivity.this);

				handleScreenOnClick(view);

				ImageButton feeditem_detail_podcast_playlist = (ImageButton) view.findViewById(R.id.feeditem_detail_podcast_playlist);
				feeditem_detail_podcast_playlist.setOnClickListener(mOnPodcastPlaylistClickListener);

				ImageButton feeditem_detail_podcast_play = (ImageButton) view.findViewById(R.id.feeditem_detail_podcast_play);
				feeditem_detail_podcast_play.setOnClickListener(mOnPodcastPlayClickListener);

				ImageButton feeditem_detail_podcast_download = (ImageButton) view.findViewById(R.id.feeditem_detail_podcast_download);
				feeditem_detail_podcast_download.setOnClickListener(mOnPodcastDownloadClickListener);

			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	/**
	 * Shows which end was hit: a positive position means there is no next article, and zero or
	 * below means there is no previous one.
	 */
	private ViewFlow.OutOfBoundListener mOutOfBoundListener = new ViewFlow.OutOfBoundListener() {

		@Override
		public void onOutOfBound(int position) {
			try {
				if (position > 0) {
					Toast.makeText(mApplicationContext, getString(R.string.no_next_article), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mApplicationContext, getString(R.string.no_previous_article), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private View.OnClickListener mOnPodcastPlaylistClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				togglePodcastPlaylist();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private View.OnClickListener mOnPodcastPlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				playPodcast(v, mFeedItem);
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private View.OnClickListener mOnPodcastDownloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				togglePodcastDownload();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	/**
	 * Sends title bar touches to the double tap detector except on large and extra large screens.
	 * It returns false whenever the detector does not consume the event, so other title bar
	 * handling still runs.
	 */
	private View.OnTouchListener mTitleBarOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// ignore double tap on large screens
				if (mApplicationContext.ScreenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE && mApplicationContext.ScreenSize != Configuration.SCREENLAYOUT_SIZE_LARGE) {
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return false;
		}
	};

	/**
	 * A tap on the description, time or subtitle flips the wanted visibility of whichever quick
	 * action bar is configured, then applies it.
	 */
	private OnClickListener mOnScreenClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Thumbnail) {
					mIsGalleryVisible = !mIsGalleryVisible ? true : false;
					displayGallery();
				} else if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Toolbar) {
					mIsToolbarVisible = !mIsToolbarVisible ? true : false;
					displayToolbar();
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	/**
	 * A tap on the page title opens the article link.
	 */
	private OnClickListener mOnTitleClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			openArticle();
		}
	};

	private OnClickListener mToolbarShareOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				shareLink(mFeedItem);
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarStarOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				toggleStar(mFeedItem);
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarUpOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				previousArticle();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarOpenOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				openArticle();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarMobilizeInstapaperOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				mobilizeInstapaperArticle();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarMobilizeGoogleOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				mobilizeGoogleArticle();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarDownOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				nextArticle();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarDeleteOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				delete(mFeedItem);
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarShareFacebookOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				shareFacebook();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	private OnClickListener mToolbarShareTwitterOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				shareTwitter();
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	};

	/**
	 * Shows the title bar podcast button and its divider only when the config supports podcasts.
	 */
	private void initConfig() {
		// show the podcast button only when podcasts are supported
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
	 * Copies the current item's link to the clipboard and shows it in a toast. A null link does
	 * nothing, and both Exception and Error are caught so a failed copy cannot close the screen.
	 */
	private void copyLink() {
		try {
			if (mFeedItem.getLink() == null) {
				return;
			}

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mFeedItem.getLink().toString());

			Toast.makeText(this, String.format(getString(R.string.link_copied_message), mFeedItem.getLink().toString()), Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} catch (Error ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Applies the gallery's visibility. The config value "HIDDEN" or "VISIBLE" overrides the
	 * wanted state; any other value follows mIsGalleryVisible and returns early when the gallery
	 * already matches, which also skips the reposition below. Outside Thumbnail mode the gallery
	 * is always hidden.
	 */
	private void displayGallery() {
		try {
			Gallery feeditem_detail_gallery = (Gallery) findViewById(R.id.feeditem_detail_gallery);

			if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Thumbnail) {
				// gallery always hidden by config
				if (mApplicationContext.ConfigManager.getGalleryNavigator().equals("HIDDEN")) {
					feeditem_detail_gallery.setVisibility(View.GONE);
				}// gallery always visible by config
				else if (mApplicationContext.ConfigManager.getGalleryNavigator().equals("VISIBLE")) {
					feeditem_detail_gallery.setVisibility(View.VISIBLE);
				}// gallery only display according to scroll bottom (set by
					// onScrollChanged)
				else {
					if ((feeditem_detail_gallery.getVisibility() == View.VISIBLE && mIsGalleryVisible)
							|| (feeditem_detail_gallery.getVisibility() == View.GONE && !mIsGalleryVisible)) {
						return;
					}

					if (mIsGalleryVisible) {
						feeditem_detail_gallery.setVisibility(View.VISIBLE);
					} else {
						feeditem_detail_gallery.setVisibility(View.GONE);
					}
				}

				// When shown, the gallery scrolls to the current item and redraws so its read
				// marks are up to date.
				if (mIsGalleryVisible) {
					moveGalleryToPosition();
					mGalleryImageAdapter.notifyDataSetChanged();
				}
			} else {
				feeditem_detail_gallery.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Applies mIsToolbarVisible to the toolbar in Toolbar mode, returning early if it already
	 * matches; in any other mode the toolbar is hidden.
	 */
	private void displayToolbar() {
		try {
			LinearLayout feeditem_toolbar = (LinearLayout) findViewById(R.id.feeditem_toolbar);

			if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Toolbar) {
				if ((feeditem_toolbar.getVisibility() == View.VISIBLE && mIsToolbarVisible) || (feeditem_toolbar.getVisibility() == View.GONE && !mIsToolbarVisible)) {
					// already matches the toolbar visible status, no change
					return;
				}

				if (mIsToolbarVisible) {
					feeditem_toolbar.setVisibility(View.VISIBLE);
				} else {
					feeditem_toolbar.setVisibility(View.GONE);
				}
			} else {
				feeditem_toolbar.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Wires one page's text views: the title opens the link and the other three toggle the quick
	 * action bar.
	 */
	private void handleScreenOnClick(View v) {
		try {
			TextView feeditem_detail_title = (TextView) v.findViewById(R.id.feeditem_detail_title);
			TextView feeditem_detail_subtitle = (TextView) v.findViewById(R.id.feeditem_detail_subtitle);
			TextView feeditem_detail_description_txt = (TextView) v.findViewById(R.id.feeditem_detail_description_txt);
			TextView feeditem_detail_time = (TextView) v.findViewById(R.id.feeditem_detail_time);

			feeditem_detail_title.setOnClickListener(mOnTitleClickListener);
			feeditem_detail_description_txt.setOnClickListener(mOnScreenClickListener);
			feeditem_detail_time.setOnClickListener(mOnScreenClickListener);
			feeditem_detail_subtitle.setOnClickListener(mOnScreenClickListener);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Attaches the title bar star and article handlers once; they act on whichever item is current
	 * when clicked.
	 */
	private void handleTitleBarButtonEvent() {
		try {
			ImageView title_button_star = (ImageView) findViewById(R.id.title_button_star);
			title_button_star.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						ImageButton title_button_star = (ImageButton) findViewById(R.id.title_button_star);

						// Flips the icon at once for quick feedback; ToggleStarTask later sets the
						// icon again from the stored state.
						if (mFeedItem.getIsStar()) {
							title_button_star.setImageResource(R.drawable.ic_bar_star_off);
						} else {
							title_button_star.setImageResource(R.drawable.ic_bar_star_on);
						}

						toggleStar(mFeedItem);
					} catch (Exception e) {
						LoggingHelper.logError(e);
					}
				}
			});

			final ImageView title_button_article = (ImageView) findViewById(R.id.title_button_article);
			title_button_article.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						// Switches between the feed description and the downloaded article,
						// clearing the text first. The new text is built with an image getter
						// sized to the screen width, and an OutOfMemoryError while building it
						// frees memory and leaves the text empty.
						if (mFeedItem.getDisplayMode() == DisplayModeEnum.Article) {
							mFeedItem.setDisplayMode(DisplayModeEnum.Feed);
							title_button_article.setImageResource(R.drawable.ic_bar_article);

							TextViewEx feeditem_detail_description_txt = (TextViewEx) mViewFlow.getSelectedView().findViewById(R.id.feeditem_detail_description_txt);
							feeditem_detail_description_txt.setText(null);
							try {
								Display display = (getWindowManager()).getDefaultDisplay();
								int screenWidth = display.getWidth();
								Spanned spannedDescription = mFeedItem.getDescriptionSpanned(mApplicationContext, new FeedImageGetter(mApplicationContext, screenWidth, mApplicationContext.SettingManager.getDisplaySkipImageDimension(), mApplicationContext.SettingManager.getDisplaySmartResizeImage()));
								feeditem_detail_description_txt.setText(spannedDescription);

							} catch (OutOfMemoryError e) {
								mApplicationContext.handleOutOfMemory();
								LoggingHelper.logError(e);
							}
						} else {
							mFeedItem.setDisplayMode(DisplayModeEnum.Article);
							title_button_article.setImageResource(R.drawable.ic_bar_feed);

							TextViewEx feeditem_detail_description_txt = (TextViewEx) mViewFlow.getSelectedView().findViewById(R.id.feeditem_detail_description_txt);
							feeditem_detail_description_txt.setText(null);

							try {
								Display display = (getWindowManager()).getDefaultDisplay();
								int screenWidth = display.getWidth();
								Spanned spannedDescription = mFeedItem.getArticleSpanned(mApplicationContext, new FeedImageGetter(mApplicationContext, screenWidth, mApplicationContext.SettingManager.getDisplaySkipImageDimension(), mApplicationContext.SettingManager.getDisplaySmartResizeImage()));
								feeditem_detail_description_txt.setText(spannedDescription);

							} catch (OutOfMemoryError e) {
								mApplicationContext.handleOutOfMemory();
								LoggingHelper.logError(e);
							}
						}
					} catch (Exception e) {
						LoggingHelper.logError(e);
					}
				}
			});

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Routes title bar touches to the double tap handler.
	 */
	private void handleTitleBarDoubleTap() {
		try {
			RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
			title_bar.setOnTouchListener(mTitleBarOnTouchListener);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Counts one task as finished and hides the bar only when none remain. Example: two running
	 * tasks give 2; the first finish leaves 1 with the bar still shown, the second gives 0 and
	 * hides it. A count that drops below zero is reset to 0.
	 */
	private void hideProgress() {
		try {
			mProgress--;
			if (mProgress <= 0) {
				mProgressBar.setVisibility(View.GONE);
				mProgress = 0;
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Enters full screen by setting FLAG_FULLSCREEN and letting the layout extend over the screen
	 * edges; showStatusBar clears the same three flags.
	 */
	private void hideStatusBar() {
		try {
			// hide status bar
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Reads the starting item id. If extras exist without "feeditemid" the activity finishes; with
	 * no extras at all mFeedItemId stays 0. finish only schedules the close, so onCreate keeps
	 * running either way.
	 */
	private void InitExtra() {
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("feeditemid")) {
					mFeedItemId = extras.getLong("feeditemid");
				} else {
					finish();
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Sets up the thumbnail gallery only in Thumbnail mode, otherwise hides it.
	 */
	private void initGallery() {
		try {
			Gallery gallery = (Gallery) findViewById(R.id.feeditem_detail_gallery);
			if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Thumbnail) {
				gallery.setVisibility(View.VISIBLE);
				mGalleryImageAdapter = new FeedItemDetailGalleryAdapter(mApplicationContext);
				gallery.setAdapter(mGalleryImageAdapter);
				gallery.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Clamps the tapped index into the list; example: 10 items and position 12
						// gives 9. The position is stored before selecting so
						// moveGalleryToPosition in onSwitched does not scroll the gallery again.
						if (position >= mApplicationContext.FeedItems.size()) {
							position = mApplicationContext.FeedItems.size() - 1;
						}
						if (position < 0) {
							position = 0;
						}

						mGallerySelectPosition = position;
						mViewFlow.setSelection(position);
					}
				});
			} else {
				gallery.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * In Toolbar mode attaches every button's listener and shows each button only if its own
	 * setting is on; otherwise the whole toolbar is hidden.
	 */
	public void initToolbar() {
		LinearLayout feeditem_toolbar = (LinearLayout) findViewById(R.id.feeditem_toolbar);
		if (mApplicationContext.SettingManager.getDisplayQuickActionBar() == QuickActionBarEnum.Toolbar) {
			feeditem_toolbar.setVisibility(View.VISIBLE);

			ImageButton feeditem_toolbar_up = (ImageButton) findViewById(R.id.feeditem_toolbar_up);
			ImageButton feeditem_toolbar_star = (ImageButton) findViewById(R.id.feeditem_toolbar_star);
			ImageButton feeditem_toolbar_open = (ImageButton) findViewById(R.id.feeditem_toolbar_open);
			ImageButton feeditem_toolbar_mobilize_instapaper = (ImageButton) findViewById(R.id.feeditem_toolbar_mobilize_instapaper);
			ImageButton feeditem_toolbar_mobilize_google = (ImageButton) findViewById(R.id.feeditem_toolbar_mobilize_google);
			ImageButton feeditem_toolbar_delete = (ImageButton) findViewById(R.id.feeditem_toolbar_delete);
			ImageButton feeditem_toolbar_share_link = (ImageButton) findViewById(R.id.feeditem_toolbar_share_link);
			ImageButton feeditem_toolbar_share_facebook = (ImageButton) findViewById(R.id.feeditem_toolbar_share_facebook);
			ImageButton feeditem_toolbar_share_twitter = (ImageButton) findViewById(R.id.feeditem_toolbar_share_twitter);
			ImageButton feeditem_toolbar_down = (ImageButton) findViewById(R.id.feeditem_toolbar_down);

			feeditem_toolbar_up.setOnClickListener(mToolbarUpOnClickListener);
			feeditem_toolbar_share_link.setOnClickListener(mToolbarShareOnClickListener);
			feeditem_toolbar_star.setOnClickListener(mToolbarStarOnClickListener);
			feeditem_toolbar_open.setOnClickListener(mToolbarOpenOnClickListener);
			feeditem_toolbar_mobilize_instapaper.setOnClickListener(mToolbarMobilizeInstapaperOnClickListener);
			feeditem_toolbar_mobilize_google.setOnClickListener(mToolbarMobilizeGoogleOnClickListener);
			feeditem_toolbar_down.setOnClickListener(mToolbarDownOnClickListener);
			feeditem_toolbar_delete.setOnClickListener(mToolbarDeleteOnClickListener);
			feeditem_toolbar_share_facebook.setOnClickListener(mToolbarShareFacebookOnClickListener);
			feeditem_toolbar_share_twitter.setOnClickListener(mToolbarShareTwitterOnClickListener);

			if (mApplicationContext.SettingManager.getDisplayToolbarPrevious()) {
				feeditem_toolbar_up.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_up.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarStar()) {
				feeditem_toolbar_star.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_star.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarOpen()) {
				feeditem_toolbar_open.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_open.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarMobilizeInstapaper()) {
				feeditem_toolbar_mobilize_instapaper.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_mobilize_instapaper.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarMobilizeGoogle()) {
				feeditem_toolbar_mobilize_google.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_mobilize_google.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarDelete()) {
				feeditem_toolbar_delete.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_delete.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarShareLink()) {
				feeditem_toolbar_share_link.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_share_link.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarShareFacebook()) {
				feeditem_toolbar_share_facebook.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_share_facebook.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarShareTwitter()) {
				feeditem_toolbar_share_twitter.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_share_twitter.setVisibility(View.GONE);
			}

			if (mApplicationContext.SettingManager.getDisplayToolbarNext()) {
				feeditem_toolbar_down.setVisibility(View.VISIBLE);
			} else {
				feeditem_toolbar_down.setVisibility(View.GONE);
			}
		} else {
			feeditem_toolbar.setVisibility(View.GONE);
		}
	}

	private void shareFacebook() {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// Sends the URL-encoded article link as the query of a share page opened through
			// ACTION_VIEW.
			String shareUrl = "http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(mFeedItem.getLink().toString());
			intent.setData(Uri.parse(shareUrl));
			startActivity(intent);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	private void shareTwitter() {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// Same pattern as shareFacebook, with a different share page.
			String shareUrl = "http://twitter.com/share?url=" + URLEncoder.encode(mFeedItem.getLink().toString());
			intent.setData(Uri.parse(shareUrl));
			startActivity(intent);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Starts the batch write of read marks gathered while paging.
	 */
	private void markUpdatedRead() {
		try {
			new MarkUpdatedReadTask().execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Scrolls the gallery only when it is not already at the current item. Example: a gallery tap
	 * on 5 stores 5, and when the switch to 5 arrives no second scroll happens.
	 */
	private void moveGalleryToPosition() {
		try {
			Gallery feeditem_detail_gallery = (Gallery) findViewById(R.id.feeditem_detail_gallery);
			if (mGallerySelectPosition != mPosition) {
				feeditem_detail_gallery.setSelection(mPosition, false);
			}

			// remember the gallery position
			mGallerySelectPosition = mPosition;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Asks the flow for the page after mPosition; onSwitched updates mPosition once the switch
	 * happens.
	 */
	private void nextArticle() {
		try {
			int position = mPosition + 1;
			mViewFlow.setSelection(position);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Opens the current article's link in whatever app handles it.
	 */
	private void openArticle() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mFeedItem.getLink().toString()));
			startActivity(intent);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Opens the URL-encoded article link through a mobilizer page so it is reformatted for small
	 * screens.
	 */
	private void mobilizeInstapaperArticle() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.instapaper.com/m?u=" + URLEncoder.encode(mFeedItem.getLink().toString())));
			startActivity(i);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	private void mobilizeGoogleArticle() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.google.com/gwt/x?u=" + URLEncoder.encode(mFeedItem.getLink().toString())));
			startActivity(i);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Same as openArticle but takes the item, ignores null and shows a toast when the item has no
	 * link.
	 */
	private void openInBrowser(FeedItem feedItem) {
		if (feedItem == null) {
			return;
		}

		try {
			// Open url in browser
			if (feedItem.getLink() != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(feedItem.getLink().toString()));
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.link_unavailable), Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same mobilizer request as mobilizeInstapaperArticle, made for the given item.
	 */
	private void openMobilize(FeedItem feedItem) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.instapaper.com/m?u=" + URLEncoder.encode(feedItem.getLink().toString()).toString()));
			startActivity(intent);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Asks the flow for the page before mPosition.
	 */
	private void previousArticle() {
		try {
			int position = mPosition - 1;
			mViewFlow.setSelection(position);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Updates the title bar from the feed found in the Feeds map by the item's feed id.
	 */
	private void refresh() {
		try {
			// update title icon
			ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
			Feed feed = mApplicationContext.Feeds.get(mFeedItem.getFeed().getFeedId());

			// set feed image
			try {
				// Uses the cached favicon when its file exists and decodes; every other case,
				// including an error, falls back to the default feed icon.
				if (mApplicationContext.FileManagerFavIcon != null && feed.getFavIconUrlMD5() != null && mApplicationContext.FileManagerFavIcon.IsFileExist(feed.getFavIconUrlMD5())) {
					Drawable drawable = mApplicationContext.FileManagerFavIcon.getImageDrawable(feed.getFavIconUrlMD5());
					if (drawable != null) {
						title_icon.setImageDrawable(drawable);
					} else {
						title_icon.setImageResource(R.drawable.rss_yellow);
					}
				} else {
					title_icon.setImageResource(R.drawable.rss_yellow);
				}
			} catch (Exception e) {
				title_icon.setImageResource(R.drawable.rss_yellow);
			}

			// update title text
			TextView title_text = (TextView) findViewById(R.id.title_text);
			// Counts unread items from the in-memory flags, so marks not yet persisted are
			// included. Example: 3 unread of 10 gives "Title (3/10)".
			int totalFeedItems = 0;
			int totalUnread = 0;
			if (mApplicationContext.FeedItems != null) {
				totalFeedItems = mApplicationContext.FeedItems.size();
				for (int i = 0; i < totalFeedItems; i++) {
					FeedItem feedItem = mApplicationContext.FeedItems.get(i);
					if (!feedItem.getIsRead()) {
						totalUnread++;
					}
				}
			}

			title_text.setText(feed.getTitle() + String.format(" (%d/%d)", totalUnread, totalFeedItems));
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Clears the ad container before adding a new banner so repeated calls do not stack ads. Large
	 * and extra large screens get the IAB banner size, all others the standard banner.
	 */
	private void showAdmobAd() {
		try {
			if (mApplicationContext.IsShowAd) {
				mApplicationContext.CurrentAdNetwork = Constants.AdNetwork.AdMob;
				ViewGroup viewGroup = (ViewGroup) findViewById(R.id.feeditem_detail_admob);
				viewGroup.removeAllViews();
				AdView vAdView;
				// Sizes LARGE and XLARGE get the larger IAB banner, and all other sizes get the
				// standard banner.
				if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					vAdView = new AdView(this, AdSize.IAB_BANNER, mApplicationContext.ConfigManager.getAdmobPublisherId());
				} else if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
					vAdView = new AdView(this, AdSize.IAB_BANNER, mApplicationContext.ConfigManager.getAdmobPublisherId());
				} else {
					vAdView = new AdView(this, AdSize.BANNER, mApplicationContext.ConfigManager.getAdmobPublisherId());
				}
				viewGroup.addView(vAdView);
				AdRequest adRequest = new AdRequest();
				vAdView.loadAd(adRequest);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Shares the title as subject and the description with its HTML converted by Html.fromHtml as
	 * plain text, through a chooser.
	 */
	private void shareArticle(FeedItem feeditem) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, feeditem.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml((feeditem.getDescription())));
			startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Shares the title and the link as plain text through a chooser.
	 */
	private void shareLink(FeedItem feeditem) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, feeditem.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, feeditem.getLink().toString());
			startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * The dialog preselects the stored font size index; choosing one stores it and has the page
	 * adapter redraw its views.
	 */
	private void showFontSize() {
		try {
			final CharSequence[] items = getResources().getTextArray(R.array.font_size_entries);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.font_size));
			builder.setSingleChoiceItems(items, mApplicationContext.SettingManager.getDisplayArticleFontSize(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mApplicationContext.SettingManager.setDisplayArticleFontSize(item);
					mFeedItemDetailListAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Counts one more running task and shows the bar.
	 */
	private void showProgress() {
		try {
			mProgress += 1;
			mProgressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	private void showStatusBar() {
		try {
			// show status bar
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Opens the comments screen with the comments feed URL; does nothing when the item has no
	 * comments link.
	 */
	private void viewComments() {
		try {
			if (mFeedItem.getCommentsLink() == null) {
				return;
			}

			Intent intent = new Intent(this, CommentsActivity.class);
			intent.putExtra("feedurl", mFeedItem.getCommentsLink().toString());
			startActivity(intent);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * The theme is set before super.onCreate so it applies to the window that is created there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApplicationContext = (ApplicationContext) getApplicationContext();
		mApplicationContext.ThemeManager.setActivityTheme(this);
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.feeditem_detail);

			InitExtra();

			// Finds the starting item by id and its index. If no item matches, mFeedItem stays
			// null and mPosition 0, and onResume then finishes. A null list closes the screen at
			// once.
			if (mApplicationContext.FeedItems != null) {
				for (FeedItem feeditem : mApplicationContext.FeedItems) {
					if (feeditem.getFeedItemId() == mFeedItemId) {
						mFeedItem = feeditem;
						mPosition = mApplicationContext.FeedItems.indexOf(feeditem);
						break;
					}
				}
			} else {
				finish();
				return;
			}

			// The init steps only look up views, so they must follow setContentView. The progress
			// bar is looked up before the first selection, and the flow's listeners are registered
			// before it so they are in place when it happens.
			mGestureDetector = new GestureDetector(this, new GestureListener());
			initConfig();
			initGallery();
			initToolbar();
			initEvent();

			mProgressBar = (ProgressBar) findViewById(R.id.title_progress);

			// Setup ViewFlow
			mFeedItemDetailListAdapter = new FeedItemDetailListAdapter(mApplicationContext);
			mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
			mViewFlow.setAdapter(mFeedItemDetailListAdapter);
			mViewFlow.setOnViewSwitchListener(mViewSwitchListener);
			mViewFlow.setOnViewSwitchOutOfBoundListener(mViewOutOfBoundListener);
			mViewFlow.setOnViewAddListener(mViewAddListener);
			mViewFlow.setOnOutOfBoundListener(mOutOfBoundListener);

			// Setup Indicator
			LineFlowIndicator indicator = (LineFlowIndicator) findViewById(R.id.viewflow_indicator);
			mViewFlow.setFlowIndicator(indicator);

			handleTitleBarDoubleTap();
			handleTitleBarButtonEvent();

			mViewFlow.setSelection(mPosition);
			showAdmobAd();
		} catch (Exception ex) {
			// Any setup failure closes the screen instead of showing a half-built one.
			finish();
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * The title bar podcast button opens the playlist screen.
	 */
	private void initEvent() {
		ImageView title_button_podcast = (ImageView) findViewById(R.id.title_button_podcast);
		title_button_podcast.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedItemDetailActivity.this, PlayListActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the read marks every time the screen leaves the foreground.
		markUpdatedRead();
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		// Closes the screen when there is nothing to show, but still applies the full screen
		// setting and calls super, because finish does not stop this method.
		if (mFeedItem == null || mApplicationContext.FeedItems == null || mApplicationContext.FeedItems.size() == 0) {
			finish();
		}

		// Reapplies the stored full screen choice on every resume, including a change made by
		// double tap.
		if (mApplicationContext.SettingManager.getFullscreen()) {
			hideStatusBar();
		} else {
			showStatusBar();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Counts every page view before any check, so views are counted even while the reminder is
	 * disabled.
	 */
	private void showRattingReminder() {
		mApplicationContext.SettingManager.setStatisticReadArticleCount(mApplicationContext.SettingManager.getStatisticReadArticleCount() + 1);

		if (!mApplicationContext.ConfigManager.getIsAllowRattingReminder()) {
			return;
		}

		if (mApplicationContext.SettingManager.getHasRattingReminderShown()) {
			return;
		}

		// The dialog needs the feature allowed, no earlier answer, more than 800 counted views and
		// a network connection.
		if (mApplicationContext.SettingManager.getStatisticReadArticleCount() <= 800) {
			return;
		}

		if (mApplicationContext.NetworkManager.CheckNetwork() == NetworkManager.NetworkStatus.Offline) {
			return;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(FeedItemDetailActivity.this).create();
		alertDialog.setTitle(R.string.help_us);
		alertDialog.setMessage(getString(R.string.rating_reminder));
		// Either button records that the reminder was answered, so it is not shown again; closing
		// it any other way records nothing and it can reappear on the next switch.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.rate_us), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					mApplicationContext.SettingManager.setHasRattingReminderShown(true);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mApplicationContext.getPackageName()));
					startActivity(intent);
				} catch (Exception e) {
					LoggingHelper.logError(e);
				}
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mApplicationContext.SettingManager.setHasRattingReminderShown(true);
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}
}
