/*
 * Shows a podcast playlist screen with two modes: a reorderable list of queued feed items that can
 * be played, downloaded, starred, deleted or dequeued, and a second list from which items can be
 * added to the queue. Item changes run in small AsyncTask subclasses. Each shows the title-bar
 * progress spinner in onPreExecute, writes through ApplicationContext.DataManager in the
 * background, and hides the spinner in onPostExecute; most also redraw the adapter and title
 * there. RefreshTask rebuilds the adapter whenever the static mDisplayMode changes, and the mode
 * decides which query fills the list. Horizontal drags over a gesture overlay seek the playing
 * media by a number of seconds, and a double tap on the title bar toggles fullscreen.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.context.Constants.PlaylistRepeatEnum;
import com.wellaren.mobile.context.Constants.PlaylistShuffleEnum;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.PlayListAdaptor;
import com.wellaren.mobile.util.AsyncTask;
import com.wellaren.mobile.view.TouchListView;

import java.util.Hashtable;
import java.util.List;

/**
 * User actions on rows go through position-based helpers, which look the item up in mAdapter and
 * hand it to one of the inner tasks; the media controller view is bound on resume and unbound on
 * pause.
 */
public class PlayListActivity extends Activity {
	public enum DisplayModeEnum {
		PlayList, Podcast
	}

	/**
	 * Static, so it is shared by every instance of this activity; onCreate resets it to PlayList,
	 * and the add button and back key switch it, each followed by refresh() to reload the list for
	 * the new mode.
	 */
	public static DisplayModeEnum mDisplayMode;
	private ApplicationContext mApplicationContext;
	public PlayListAdaptor mAdapter;
	/**
	 * List returned by the last RefreshTask query and passed to the adapter constructor; DropTask
	 * persists the queue order from this list.
	 */
	private List<FeedItem> mFeedItems;
	/**
	 * Number of tasks currently between onPreExecute and onPostExecute; the title progress bar is
	 * hidden only when it drops back to zero.
	 */
	private int mProgress = 0;
	private TouchListView mTouchListView;
	private TextView mEmptyTextView;
	/**
	 * Detects double taps on the title bar only; the list overlay uses the separate detector owned
	 * by mGestureListener.
	 */
	private GestureDetector mGestureDetector;
	protected PlaylistGestureListener mGestureListener;
	/**
	 * Set by onScroll and cleared when the overlay sees the finger lift, so a seek is applied once
	 * per drag.
	 */
	private boolean mIsScrolling = false;
	/**
	 * Seconds to seek once the current drag ends; it holds the offset from the start of the drag,
	 * not a running sum of scroll steps.
	 */
	private int mSeekDeltaSeconds = 0;

	private View.OnTouchListener mTitleBarOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Double tap is disabled on large and extra large screens
				if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
						|| mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
					return false;
				}

				// GestureListener.onDown returns true, so the detector claims the down event and
				// the title bar keeps receiving the rest of the gesture until a double tap is
				// recognised.
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return false;
		}
	};

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				FeedItem item = mAdapter.getItem(from);

				// Moves the row, then renumbers every row so queue order matches adapter position;
				// e.g. dragging row 3 to 0 in a four-item list gives the old row 3 order 0 and
				// shifts rows 0 to 2 to orders 1 to 3.
				mAdapter.remove(item);
				mAdapter.insert(item, to);

				int c = mAdapter.getCount();
				for (int i = 0; i < c; i++) {
					FeedItem feedItem = mAdapter.getItem(i);
					feedItem.setQueueOrder(i);
				}

				// The new order is written to storage off the UI thread.
				new DropTask().execute();

			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	};

	public void clearPlaylist() {
		new ClearPlaylistTask().execute();
	}

	public void deleteArticle(int position) {
		try {
			FeedItem feeditem = mAdapter.getItem(position);
			if (feeditem != null) {
				// The in-memory deleted flag is set before the task starts, so a second delete of
				// the same row while the task is running does not start another task.
				if (!feeditem.getIsDeleted()) {
					feeditem.setIsDeleted(true);
					new DeleteTask(feeditem).execute();
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Download and undownload both call togglePodcast, because TogglePodcastTask picks the
		// direction from the enclosure status; playlist add and remove likewise share
		// togglePlaylist. Any failure falls back to the default handling.
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		try {
			if (item.getItemId() == R.id.playlist_context_menu_toggle_star) {
				toggleStar(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_download_podcast) {
				togglePodcast(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_redownload_podcast) {
				redownloadPodcast(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_undownload_podcast) {
				togglePodcast(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_delete) {
				deleteArticle(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_play) {
				play(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_playonline) {
				playOnline(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_playwith) {
				playWith(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_playlistadd) {
				togglePlaylist(info.position);
			} else if (item.getItemId() == R.id.playlist_context_menu_playlistremove) {
				togglePlaylist(info.position);
			} else {
				handled = super.onContextItemSelected(item);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	private void play(FeedItem feedItem) {
		try {
			// when browsing podcasts, add the item to the playlist first unless it is queued
			if (mDisplayMode != DisplayModeEnum.PlayList && !feedItem.getIsQueued()) {
				// togglePlaylist only starts an asynchronous task, so playback below begins before
				// the queued flag is saved.
				togglePlaylist(feedItem);
			}

			// Selecting the item already loaded in MediaManager works as a play/stop switch; any
			// other item replaces it and starts playing.
			if (mApplicationContext.MediaManager.getFeedItem() != null
					&& mApplicationContext.MediaManager.getFeedItem()
							.getFeedItemId().equals(feedItem.getFeedItemId())) {
				// play/stop current feed item
				if (mApplicationContext.MediaManager.getIsPlaying()) {
					mApplicationContext.MediaManager.Stop();
					mApplicationContext.MediaManager.Close();
				} else {
					mApplicationContext.MediaManager.Open(feedItem);
					mApplicationContext.MediaManager.Play();
				}
			} else {
				mApplicationContext.MediaManager.Open(feedItem);
				mApplicationContext.MediaManager.Play();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void play(int position) {
		try {
			FeedItem feedItem = mAdapter.getItem(position);

			// Video enclosures go to another app: the local file when the download finished and
			// the file for its MD5 name exists, else the remote link. All other enclosures play in
			// MediaManager. A null enclosure type throws here and is only logged.
			if (feedItem.getEnclosureType().toLowerCase().contains("video")) {
				if (feedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted
						&& mApplicationContext.FileManagerPodcast.IsFileExist(feedItem
								.getEnclosureLinkMD5())) {
					playWith(position);
				} else {
					playOnline(position);
				}
			} else {
				play(feedItem);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void playOnline(int position) {
		FeedItem feedItem = mAdapter.getItem(position);
		// Lets the system choose an app for the enclosure's remote link and type; if none can
		// handle it, startActivity throws to the caller's catch block.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(feedItem.getEnclosureLink().toString()),
				feedItem.getEnclosureType());
		startActivity(i);
	}

	private void playWith(int position) {
		FeedItem feedItem = mAdapter.getItem(position);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Builds a file URI from the path FileManagerPodcast gives for the enclosure's MD5 name,
		// keeping the enclosure's MIME type so a matching player is chosen.
		i.setDataAndType(
				Uri.parse("file://"
						+ mApplicationContext.FileManagerPodcast
								.getFilePath(feedItem.getEnclosureLinkMD5())),
				feedItem.getEnclosureType());
		startActivity(i);
	}

	private void togglePlaylist(int position) {
		FeedItem feedItem = mAdapter.getItem(position);
		togglePlaylist(feedItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// info.position indexes the adapter, so the menu reflects the long-pressed row.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			FeedItem feedItem = mAdapter.getItem(info.position);

			if (feedItem.getTitle() != null) {
				menu.setHeaderTitle(feedItem.getTitle());
			}
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.playlist_context_menu, menu);

			// Prunes the inflated menu by download state. No enclosure drops all download actions
			// and play; completed keeps redownload and play; pending keeps only undownload; any
			// other status keeps only download.
			if (feedItem.getEnclosureLink() == null) {
				menu.removeItem(R.id.playlist_context_menu_download_podcast);
				menu.removeItem(R.id.playlist_context_menu_undownload_podcast);
				menu.removeItem(R.id.playlist_context_menu_redownload_podcast);
				menu.removeItem(R.id.playlist_context_menu_play);
			} else {
				if (feedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
					menu.removeItem(R.id.playlist_context_menu_download_podcast);
					menu.removeItem(R.id.playlist_context_menu_undownload_podcast);
				} else {
					menu.removeItem(R.id.playlist_context_menu_redownload_podcast);
					if (feedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending) {
						menu.removeItem(R.id.playlist_context_menu_download_podcast);
						menu.removeItem(R.id.playlist_context_menu_play);
					} else {
						menu.removeItem(R.id.playlist_context_menu_undownload_podcast);
						menu.removeItem(R.id.playlist_context_menu_play);
					}
				}
			}

			// Only the queue action that changes the current queued state is left.
			if (feedItem.getIsQueued()) {
				menu.removeItem(R.id.playlist_context_menu_playlistadd);
			} else {
				menu.removeItem(R.id.playlist_context_menu_playlistremove);
			}

			// The item loaded in MediaManager can be neither added to nor removed from the queue
			// from here.
			if (mApplicationContext.MediaManager.getFeedItem() != null
					&& mApplicationContext.MediaManager.getFeedItem()
							.getFeedItemId().equals(feedItem.getFeedItemId())) {
				menu.removeItem(R.id.playlist_context_menu_playlistremove);
				menu.removeItem(R.id.playlist_context_menu_playlistadd);
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.playlist_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Always reports the item as handled, even for ids it does not recognise or after an
			// exception.
			if (item.getItemId() == R.id.playlist_option_menu_clear_playlist) {
				clearPlaylist();
			} else if (item.getItemId() == R.id.playlist_option_menu_update_all) {
				Toast.makeText(mApplicationContext, R.string.update_started,
						Toast.LENGTH_LONG).show();
				mApplicationContext.SyncManager.updateAllFeeds(false, true, true);
			} else if (item.getItemId() == R.id.playlist_option_menu_stop_update) {
				mApplicationContext.SyncManager.stopUpdate();
				Toast.makeText(this, getString(R.string.request_stop_update),
						Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.playlist_option_menu_shuffle) {
				openShuffle();
			} else if (item.getItemId() == R.id.playlist_option_menu_repeat) {
				openRepeat();
			}else if (item.getItemId() == R.id.playlist_option_menu_sleep) {
				openSleepTimer();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return true;
	}

	private void openShuffle() {
		try {
			final CharSequence[] items = this.getResources().getTextArray(
					R.array.playlist_shuffle_entries);
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					this);
			builder.setTitle(this.getString(R.string.shuffle));
			// The checked row is the stored setting used as an index, and the chosen row index is
			// stored directly, so the order of playlist_shuffle_entries must match the values the
			// setting uses.
			builder.setSingleChoiceItems(items,
					mApplicationContext.SettingManager.getPlaylistShuffle(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mApplicationContext.SettingManager.setPlaylistShuffle(item);
							dialog.dismiss();
						}
					});
			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void openRepeat() {
		try {

			final CharSequence[] items = this.getResources().getTextArray(
					R.array.playlist_repeat_entries);
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					this);
			builder.setTitle(this.getString(R.string.repeat));
			// Same index rule as openShuffle: playlist_repeat_entries must be ordered like the
			// repeat setting values.
			builder.setSingleChoiceItems(items,
					mApplicationContext.SettingManager.getPlaylistRepeat(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mApplicationContext.SettingManager.setPlaylistRepeat(item);
							dialog.dismiss();
						}
					});
			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Works as a toggle. A running timer is cancelled at once; otherwise SleepTimerActivity is
	 * opened to pick a duration. Request code VIEW_SLEEP_TIMER has no handler in this class.
	 */
	private void openSleepTimer() {
		if(mApplicationContext.MediaManager.getIsSleepTimerEnabled() == true){
			mApplicationContext.MediaManager.setSleepTimer(false, 0);
			Toast.makeText(mApplicationContext, R.string.sleep_timer_stop, Toast.LENGTH_LONG).show();
			
		} else {
			Intent intent = new Intent(this, SleepTimerActivity.class);
			startActivityForResult(intent, Constants.VIEW_SLEEP_TIMER);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem update_all = menu.findItem(R.id.playlist_option_menu_update_all);
		MenuItem stop_update = menu.findItem(R.id.playlist_option_menu_stop_update);

		// Only one of update all and stop update is visible, depending on whether any update
		// instance is running; this runs each time the menu is prepared, so labels track the
		// current state.
		if (mApplicationContext.getRunningUpdateInstances() > 0) {
			update_all.setVisible(false);
			stop_update.setVisible(true);
		} else {
			update_all.setVisible(true);
			stop_update.setVisible(false);
		}

		MenuItem repeat = menu.findItem(R.id.playlist_option_menu_repeat);
		// Titles carry the current mode in parentheses; e.g. RepeatPodcast gives the repeat string
		// followed by the podcast string in parentheses.
		if (mApplicationContext.SettingManager.getPlaylistRepeatEnum() == PlaylistRepeatEnum.RepeatPlaylist) {
			repeat.setTitle(getString(R.string.repeat) + " (" + getString(R.string.playlist)
					+ ")");
		} else if (mApplicationContext.SettingManager.getPlaylistRepeatEnum() == PlaylistRepeatEnum.RepeatPodcast) {
			repeat.setTitle(getString(R.string.repeat) + " (" + getString(R.string.podcast)
					+ ")");
		} else {
			repeat.setTitle(getString(R.string.repeat) + " (" + getString(R.string.off) + ")");
		}

		MenuItem shuffle = menu.findItem(R.id.playlist_option_menu_shuffle);
		if (mApplicationContext.SettingManager.getPlaylistShuffleEnum() == PlaylistShuffleEnum.On) {
			shuffle.setTitle(getString(R.string.shuffle) + " (" + getString(R.string.on) + ")");
		} else {
			shuffle.setTitle(getString(R.string.shuffle) + " (" + getString(R.string.off) + ")");
		}
		
		MenuItem sleep_timer = menu.findItem(R.id.playlist_option_menu_sleep);
		if (mApplicationContext.MediaManager.getIsSleepTimerEnabled() == true) {
			sleep_timer.setTitle(getString(R.string.sleep_timer) + " (" + getString(R.string.on) + ")");
		} else {
			sleep_timer.setTitle(getString(R.string.sleep_timer) + " (" + getString(R.string.off) + ")");
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void refresh() {
		try {
			new RefreshTask().execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void refreshTitle() {
		try {
			TextView title_text = (TextView) findViewById(R.id.title_text);
			String title = "";
			// PlayList mode names what MediaManager has loaded, falling back to its link when it
			// has no title and to the playlist label when nothing is loaded; Podcast mode always
			// shows the podcast label.
			switch (mDisplayMode) {
			case PlayList:
				if (mApplicationContext.MediaManager.getFeedItem() != null) {
					if (mApplicationContext.MediaManager.getFeedItem().getTitle() != null) {
						title = mApplicationContext.MediaManager.getFeedItem().getTitle();
					} else {
						// use link as title
						title = mApplicationContext.MediaManager.getFeedItem().getLink();
					}
				} else {
					title = this.getString(R.string.playlist);
				}
				break;
			case Podcast:
				title = this.getString(R.string.podcast);
				break;
			default:
				break;
			}
			title_text.setText(title);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void togglePlaylist(FeedItem feedItem) {
		try {
			new TogglePlaylistTask(feedItem).execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void handleTitleBarDoubleTap() {
		try {
			// onCreate calls this after mGestureDetector is created, which the listener uses on
			// the first touch.
			RelativeLayout title_bar = (RelativeLayout) this.findViewById(R.id.title_bar);
			title_bar.setOnTouchListener(mTitleBarOnTouchListener);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

	}

	private void hideProgress() {
		try {
			// Counts down one finished task. With two tasks running, the first call leaves the bar
			// visible and the second hides it; the reset to zero keeps extra calls from driving
			// the count negative.
			mProgress--;
			if (mProgress <= 0) {
				ProgressBar titleProgressBar = (ProgressBar) this.findViewById(R.id.title_progress);
				titleProgressBar.setVisibility(ProgressBar.GONE);
				mProgress = 0;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void hideStatusBar() {
		try {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Fullscreen combines the window's fullscreen flag with layout flags that let content
			// extend into the status bar area; showStatusBar clears the same three flags.
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void initEvent() {
		try {
			final ImageView title_button_add = (ImageView) this.findViewById(R.id.title_button_add);

			title_button_add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						// The add button switches mode and icon: on icon in PlayList mode, off
						// icon in Podcast mode; refresh reloads the list for the new mode.
						if (mDisplayMode == DisplayModeEnum.PlayList) {
							mDisplayMode = DisplayModeEnum.Podcast;
							title_button_add.setImageResource(R.drawable.ic_bar_add_off);
							refresh();
						} else {
							mDisplayMode = DisplayModeEnum.PlayList;
							title_button_add.setImageResource(R.drawable.ic_bar_add_on);
							refresh();
						}
					} catch (Exception ex) {
						LoggingHelper.logError(ex);
					}
				}
			});

			mTouchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adaptor, View v, int position, long rowId) {
					try {
						// A tap plays the row in PlayList mode and queues or dequeues it in
						// Podcast mode. List and title are redrawn at once, before any task
						// started here finishes, and the tasks redraw again when done.
						if (mDisplayMode == DisplayModeEnum.PlayList) {
							play(position);
						} else {
							FeedItem feedItem = mAdapter.getItem(position);
							togglePlaylist(feedItem);
						}

						mAdapter.notifyDataSetChanged();
						refreshTitle();

					} catch (Exception ex) {
						LoggingHelper.logError(ex);
					}
				}
			});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void showProgress() {
		try {
			// Each call counts one started task and must be matched by one hideProgress call,
			// which each task's onPostExecute makes.
			mProgress++;
			ProgressBar titleProgressBar = (ProgressBar) this.findViewById(R.id.title_progress);
			titleProgressBar.setVisibility(ProgressBar.VISIBLE);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void showStatusBar() {
		try {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void togglePodcast(int position) {
		try {
			FeedItem feedItem = mAdapter.getItem(position);
			new TogglePodcastTask(feedItem).execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void redownloadPodcast(int position) {
		try {
			FeedItem feedItem = mAdapter.getItem(position);
			new RedownloadPodcastTask(feedItem).execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void toggleStar(int position) {
		try {
			FeedItem feedItem = mAdapter.getItem(position);
			new ToggleStarTask(feedItem).execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application context and theme are set up before super.onCreate so the theme applies
		// to the views inflated below.
		mApplicationContext = (ApplicationContext) this.getApplicationContext();
		// Load theme
		mApplicationContext.ThemeManager.setActivityTheme(this);

		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.playlist);
			getWindow().setFormat(PixelFormat.RGBA_8888);
			mEmptyTextView = (TextView) this.findViewById(R.id.feeditem_empty);

			TextView playlist_overlay_text = (TextView) this
					.findViewById(R.id.playlist_overlay_text);
			// The seek overlay label starts hidden and is shown only during a drag while media is
			// playing.
			playlist_overlay_text.setVisibility(View.GONE);

			FrameLayout playlist_gesture_overlay = (FrameLayout) this
					.findViewById(R.id.playlist_gesture_overlay);
			playlist_gesture_overlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean returnValue = true;
					// Touches the overlay detector does not consume return false. The end of a
					// drag is caught here, because a scroll ends on an ACTION_UP that the detector
					// leaves unhandled.
					if (!mGestureListener.getDetector().onTouchEvent(event)) {
						if (event.getAction() == MotionEvent.ACTION_UP && mIsScrolling) {
							mIsScrolling = false;
							handleScrollFinished();
						}
						returnValue = false;
					}
					return returnValue;
				}

				private void handleScrollFinished() {
					

					// The seek is applied only if playback is still running when the finger lifts;
					// otherwise mSeekDeltaSeconds keeps its value.
					if (mApplicationContext.MediaManager.getIsPlaying()) {
						mApplicationContext.MediaManager.SeekDelta(mSeekDeltaSeconds);
						mSeekDeltaSeconds = 0;
					}

					TextView playlist_overlay_text = (TextView) findViewById(R.id.playlist_overlay_text);
					if (playlist_overlay_text.getVisibility() == View.VISIBLE) {
						Animation a = AnimationUtils.loadAnimation(mApplicationContext,
								R.anim.fade_out_fast);
						playlist_overlay_text.startAnimation(a);
						playlist_overlay_text.setVisibility(View.GONE);
					}
				}
			});
			// Must exist before the first touch on the overlay, since its listener reads
			// mGestureListener on every event.
			mGestureListener = new PlaylistGestureListener(this);
			
			// Each new screen starts in PlayList mode, overriding the static value left by an
			// earlier instance.
			mDisplayMode = DisplayModeEnum.PlayList;
			ImageView title_button_add = (ImageView) findViewById(R.id.title_button_add);
			ImageView title_divider_add = (ImageView) findViewById(R.id.title_divider_add);
			title_button_add.setVisibility(View.VISIBLE);
			title_divider_add.setVisibility(View.VISIBLE);

			mTouchListView = (TouchListView) findViewById(R.id.nowplaying_list);
			// Drag-and-drop reordering goes to onDrop, and long presses open the menu built in
			// onCreateContextMenu.
			mTouchListView.setDropListener(onDrop);
			registerForContextMenu(mTouchListView);
			initEvent();
			mApplicationContext.MediaManager.loadLastPlayed();
			mGestureDetector = new GestureDetector(this, new GestureListener());
			handleTitleBarDoubleTap();
			refresh();
			showPlaylistHint();

			mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(),
					mApplicationContext.ConfigManager.getSourceVersionName(),
					"PlayListActivity", 0);
		} catch (Exception ex) {
			// Any setup failure closes the activity instead of leaving a partly built screen.
			LoggingHelper.logError(ex);
			this.finish();
		}
	}

	private void showPlaylistHint() {
		// The hint flag is saved only when OK is pressed, so a dialog closed any other way is
		// shown again on the next create.
		if (mApplicationContext.SettingManager.getHasPlaylistHintShown() == false) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.playlist_hint_title);
			alertDialog.setMessage(this.getString(R.string.playlist_hint));
			alertDialog.setButton(this.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mApplicationContext.SettingManager.setHasPlaylistHintShown(true);
							dialog.dismiss();
						}
					});
			// Showing Alert Message
			alertDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// unbind media controller
		try {
			// Paired with bindMediaControllerView in onResume, so each resume binds and each pause
			// unbinds the controller view.
			mApplicationContext.MediaManager.unbindMediaControllerView();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	protected void onResume() {

		// Window flags follow the saved fullscreen setting before super.onResume, so a choice made
		// by double tap is reapplied on every resume.
		if (mApplicationContext.SettingManager.getFullscreen()) {
			hideStatusBar();
		} else {
			showStatusBar();
		}

		super.onResume();

		try {
			// bind media controller
			mApplicationContext.MediaManager.bindMediaControllerView(this);

			// mAdapter is null until the first RefreshTask finishes.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back returns from podcast mode to the playlist
		if (keyCode == KeyEvent.KEYCODE_BACK && mDisplayMode == DisplayModeEnum.Podcast) {
			ImageView title_button_add = (ImageView) findViewById(R.id.title_button_add);
			mDisplayMode = DisplayModeEnum.PlayList;
			title_button_add.setImageResource(R.drawable.ic_bar_add_on);
			refresh();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ClearPlaylistTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Clears the queued flag on stored items in the background; the adapter is emptied
				// only afterwards, on the UI thread.
				mApplicationContext.DataManager.clearFeedItemIsQueued();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			try {
				mAdapter.clear();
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

	class DropTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Persists the order from mFeedItems, the list RefreshTask built the adapter from.
				mApplicationContext.DataManager.updateFeedItemQueueOrder(mFeedItems);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Title-bar gestures: a double tap flips the stored fullscreen setting and the window flags
	 * together.
	 */
	class GestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean returnValue = false;
			try {
				if (mApplicationContext.SettingManager.getFullscreen()) {
					showStatusBar();
					mApplicationContext.SettingManager.setFullscreen(false);
				} else {
					hideStatusBar();
					mApplicationContext.SettingManager.setFullscreen(true);
				}
				returnValue = true;
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return returnValue;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Overlay gestures: a horizontal scroll becomes a seek offset shown on the overlay, applied by
	 * the overlay's touch listener in onCreate when the drag ends.
	 */
	class PlaylistGestureListener extends SimpleOnGestureListener implements View.OnTouchListener {

		private GestureDetector mGestureDetector;
		private Context mContext;
		int SWIPE_MIN_VELOCITY = 100;
		int SWIPE_MIN_DISTANCE = 300;

		public PlaylistGestureListener() {
			mIsScrolling = false;
		}

		public PlaylistGestureListener(Context context) {
			mGestureDetector = new GestureDetector(context, this);
			mContext = context;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			mIsScrolling = true;
			// Turns horizontal distance since the drag started into seconds at ten pixels per
			// second; e.g. a 255 px drag right gives round(25.5) = 26 s, and a 104 px drag left
			// gives -10 s.
			handleScroll(Math.round((e2.getX() - e1.getX()) / 10f));
			return true;
		}

		private void handleScroll(int delta) {
			
			if (mApplicationContext.MediaManager == null) {
				return;
			}

			// Only while media is playing is the offset stored and shown; the overlay fades in on
			// the first scroll event and then shows the offset converted to milliseconds for
			// DateHelper.
			if (mApplicationContext.MediaManager.getIsPlaying()) {
				mSeekDeltaSeconds = delta;
				TextView playlist_overlay_text = (TextView) findViewById(R.id.playlist_overlay_text);
				if (playlist_overlay_text.getVisibility() != View.VISIBLE) {
					Animation a = AnimationUtils
							.loadAnimation(mApplicationContext, R.anim.fade_in_fast);
					playlist_overlay_text.startAnimation(a);
					playlist_overlay_text.setVisibility(View.VISIBLE);
				}
				playlist_overlay_text.setText(DateHelper.convertMediaTimeShort(delta * 1000));
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// Lets this listener also serve as a View.OnTouchListener; the overlay in onCreate
			// calls getDetector() directly instead.
			return mGestureDetector.onTouchEvent(arg1);
		}

		public GestureDetector getDetector() {
			return mGestureDetector;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// must return true so the detector keeps receiving the gesture
			return true;
		}
	}

	class RedownloadPodcastTask extends AsyncTask<Void, Void, Void> {

		FeedItem mFeedItem;

		public RedownloadPodcastTask(FeedItem feedItem) {
			mFeedItem = feedItem;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				if (mFeedItem != null) {
					// Sets the item back to DownloadPending in memory and in storage, including
					// when its download is already complete.
					mFeedItem.setEnclosureStatus(EnclosureStatusEnum.DownloadPending);
					mApplicationContext.DataManager.updateFeedItemEnclosureStatus(
							mFeedItem.getFeedItemId(), EnclosureStatusEnum.DownloadPending);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			mAdapter.notifyDataSetChanged();
			refreshTitle();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

	class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// PlayList mode loads getPlaylistPodcasts and Podcast mode loads
				// getPlaylistFeedItems; the result replaces mFeedItems, which onPostExecute wraps
				// in a fresh adapter.
				switch (mDisplayMode) {
				case PlayList:
					mFeedItems = mApplicationContext.DataManager.getPlaylistPodcasts();
					break;
				case Podcast:
					mFeedItems = mApplicationContext.DataManager.getPlaylistFeedItems();
					break;
				default:
					break;
				}

				// reload the feed cache
				List<Feed> feeds = mApplicationContext.DataManager.getFeeds();
				// The shared Feeds table is created on first use. Each loaded feed is put under
				// its id, replacing any entry with that id, and a null feed list empties the
				// table.
				if (mApplicationContext.Feeds == null) {
					mApplicationContext.Feeds = new Hashtable<>();
				}
				if (feeds != null) {
					for (Feed feed : feeds) {
						mApplicationContext.Feeds.put(feed.getFeedId(), feed);
					}
				} else
					mApplicationContext.Feeds.clear();

			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			try {
				// A new adapter is built on every refresh; onDrop, the menus and the tasks read
				// mAdapter when they run, so they use the newest one.
				mAdapter = new PlayListAdaptor(PlayListActivity.this,
						R.layout.playlist_list_item, mFeedItems);
				mTouchListView.setAdapter(mAdapter);

				// The empty label was hidden in onPreExecute and is shown again only when the new
				// list has no rows.
				if (mAdapter == null || mAdapter.isEmpty()) {
					mEmptyTextView.setVisibility(View.VISIBLE);
					mEmptyTextView.setText(getString(R.string.no_items));
				}

				refreshTitle();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				mApplicationContext.MediaManager.getFeedItem();
				hideProgress();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyTextView.setVisibility(View.GONE);
			showProgress();
		}
	}

	class DeleteTask extends AsyncTask<Void, Void, Void> {
		private FeedItem mFeedItem;

		public DeleteTask(FeedItem feeditem) {
			mFeedItem = feeditem;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// mFeedItem.getFeed() must be non-null; otherwise the count sync throws and is
				// only logged, after the deleted flag is already stored.
				mApplicationContext.DataManager.updateFeedItemIsDeleted(mFeedItem, true);
				mApplicationContext.DataManager.syncFeedCount(mFeedItem.getFeed().getFeedId());
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			try {
				// The row leaves the list only after storage has been updated.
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

	class TogglePlaylistTask extends AsyncTask<Void, Void, Void> {

		public FeedItem mFeedItem;

		public TogglePlaylistTask(FeedItem feedItem) {
			mFeedItem = feedItem;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Flips the queued flag in memory and stores the new value, so the same task
				// either adds or removes the item.
				mFeedItem.setIsQueued(!mFeedItem.getIsQueued());
				mApplicationContext.DataManager.updateFeedItemIsQueued(mFeedItem,
						mFeedItem.getIsQueued());
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			try {
				// In PlayList mode a dequeued item leaves the list; in Podcast mode it stays and
				// is redrawn with its new state.
				if (mDisplayMode == DisplayModeEnum.PlayList && !mFeedItem.getIsQueued()) {
					mAdapter.remove(mFeedItem);
				}
				mAdapter.notifyDataSetChanged();
				hideProgress();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	class TogglePodcastTask extends AsyncTask<Void, Void, Void> {

		FeedItem mFeedItem;

		public TogglePodcastTask(FeedItem feedItem) {
			mFeedItem = feedItem;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				if (mFeedItem != null) {
					// DownloadCompleted is left unchanged, DownloadPending goes back to None, and
					// any other status becomes DownloadPending, both in memory and in storage. The
					// undownload menu entry therefore cancels a pending download rather than
					// removing a finished one.
					if (mFeedItem.getEnclosureStatus() != EnclosureStatusEnum.DownloadCompleted) {
						if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending) {
							mFeedItem.setEnclosureStatus(EnclosureStatusEnum.None);
							mApplicationContext.DataManager.updateFeedItemEnclosureStatus(
									mFeedItem.getFeedItemId(), EnclosureStatusEnum.None);
						} else {
							mFeedItem.setEnclosureStatus(EnclosureStatusEnum.DownloadPending);
							mApplicationContext.DataManager.updateFeedItemEnclosureStatus(
									mFeedItem.getFeedItemId(),
									EnclosureStatusEnum.DownloadPending);
						}
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			mAdapter.notifyDataSetChanged();
			refreshTitle();
			// The hint toast appears only when this run moved the item to pending.
			if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending) {
				Toast.makeText(mApplicationContext, R.string.download_podcast_hint,
						Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

	class ToggleStarTask extends AsyncTask<Void, Void, Void> {

		FeedItem mFeedItem;

		public ToggleStarTask(FeedItem feedItem) {
			mFeedItem = feedItem;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				if (mFeedItem != null) {
					// Starring an item also marks it unread when the keep-starred-unread setting
					// is on; unstarring never changes read state.
					if (mFeedItem.getIsStar()) {
						mFeedItem.setIsStar(false);
						mApplicationContext.DataManager.updateFeedItemIsStar(
								mFeedItem.getFeedItemId(), false);
					} else {
						mFeedItem.setIsStar(true);
						mApplicationContext.DataManager.updateFeedItemIsStar(
								mFeedItem.getFeedItemId(), true);

						if (mApplicationContext.SettingManager.getDisplayKeepStarredUnread()) {
							mFeedItem.setIsRead(false);
							mApplicationContext.DataManager.updateFeedItemIsRead(mFeedItem, false);
						}
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			mAdapter.notifyDataSetChanged();
			refreshTitle();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

}
