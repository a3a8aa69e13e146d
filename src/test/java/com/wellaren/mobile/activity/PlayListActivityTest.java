/*
 * Serves a podcast feed and three small MP3 bodies from a local server, registers the feed,
 * updates it from the playlist menu so the enclosures download, gives each downloaded file a
 * three-minute length in Robolectric's MediaPlayer shadow, and queues all three from the add list.
 * Each test then drives the playlist screen with clicks, menus, context menus, broadcasts and
 * touch events. It checks the adapter, the stored playlist in DataManager and the playing state in
 * MediaManager. setUp ends with the playlist showing again, which every test expects, and
 * switchList moves between the two lists by waiting for a new adapter object.
 */
package com.wellaren.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.listadaptor.PlayListAdaptor;
import com.wellaren.mobile.manager.MediaProgressNotification;
import com.wellaren.mobile.service.MediaService;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.LocalServer;
import com.wellaren.mobile.testutil.StartedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Podcasts from a local feed, downloaded by the app's own update, played with Robolectric's
 * MediaPlayer from the playlist screen that the podcast tab opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlayListActivityTest {
	/** Every episode plays three minutes. */
	private static final int DURATION = 180000;

	/**
	 * A new server for each test, closed in tearDown.
	 */
	private LocalServer mServer;
	private ApplicationContext mApp;
	private PlayListActivity mPlayList;
	/**
	 * The same ListView shows the playlist and the add list: switchList swaps only the activity's
	 * adapter, so rows here belong to whichever list is current.
	 */
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		AppDriver.mountStorage();
		mServer = new LocalServer();
		// The feed resource's {{BASE}} placeholders become this server's root URL, so its links
		// resolve to the /media paths registered below.
		String feed = new String(getClass().getResourceAsStream("/podcast/podcasts.xml").readAllBytes(),
				StandardCharsets.UTF_8).replace("{{BASE}}", mServer.url(""));
		mServer.put("/podcasts.xml", "application/rss+xml", feed);
		for (String name : new String[] { "one", "two", "three" }) {
			// A thousand zero bytes each: the playback length comes from the media info added for
			// each file further down, not from the content.
			mServer.put("/media/" + name + ".mp3", "audio/mpeg", new byte[1000]);
		}
		mApp = AppDriver.app();
		Feed tideTalk = new Feed();
		tideTalk.setLink(mServer.url("/podcasts.xml"));
		// Enclosure download must be on for the update to leave all three items DownloadCompleted,
		// as asserted after it.
		tideTalk.setIsDownloadNewEnclosure(true);
		mApp.DataManager.createFeed(tideTalk);
		// Ids past 127, as in a database in use for a while: equal Long ids are then distinct objects.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("data.db").getPath(), null, 0);
		// SQLite's AUTOINCREMENT takes the next id from sqlite_sequence, so FeedItem rows inserted
		// afterwards start at 1001, and boxed Long values above 127 fall outside Long.valueOf's
		// cache. The direct connection is closed before the app writes.
		db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('FeedItem', 1000)");
		db.close();

		// The podcast tab's title button opens the playlist.
		MainActivity main = StartedApp.start();
		Activity podcasts = null;
		// Selecting a tab before asking for its activity matters, since a tab's content activity
		// is created when the tab is shown; the podcast tab's index is found, not assumed.
		for (int tab = 0; !(podcasts instanceof PodcastActivity); tab++) {
			main.setCurrentTab(tab);
			podcasts = main.getLocalActivityManager().getActivity("tab" + tab);
		}
		podcasts.findViewById(R.id.title_button_podcast).performClick();
		// Robolectric only records the intent that the click started, so the playlist activity is
		// built from it and taken through setup by hand.
		mPlayList = Robolectric.buildActivity(PlayListActivity.class, shadowOf(podcasts).getNextStartedActivity())
				.setup().get();
		mList = (ListView) mPlayList.findViewById(R.id.nowplaying_list);

		// Update from the playlist's menu: the feed downloads its enclosures.
		AppDriver.update(mApp, () -> shadowOf(mPlayList).clickMenuItem(R.id.playlist_option_menu_update_all));
		List<FeedItem> downloaded = mApp.DataManager.getPlaylistFeedItems();
		// The feed yields three items, one for each MP3 registered above.
		assertEquals(3, downloaded.size());
		assertTrue(downloaded.stream().allMatch(i -> i.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted));
		for (FeedItem item : mApp.DataManager.getPlaylistFeedItems()) {
			String file = mApp.FileManagerPodcast.getFilePath(item.getEnclosureLinkMD5());
			// Registers each downloaded path with a duration of DURATION (180000 ms) and no
			// preparation delay, so the shadow player can play it and report completion after
			// three minutes.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}

		// Add all three: the add button lists the podcasts, a tap queues one.
		switchList();
		for (int i = 0; i < 3; i++) {
			// Each tap on the add list queues one podcast; the writes finish asynchronously, hence
			// the wait that follows.
			shadowOf(mList).performItemClick(i);
		}
		AppDriver.waitUntil("the queue", () -> mApp.DataManager.getPlaylistPodcasts().size() == 3, 5000);
		// Back to the playlist, where every test starts.
		switchList();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	@Test
	public void addedPodcastsMakeThePlaylist() {
		List<String> shown = shownTitles();
		// Sorted only to check membership; the next line checks that the shown order is exactly
		// the stored order.
		assertEquals(Arrays.asList("Episode one", "Episode three", "Episode two"), shown.stream().sorted().collect(Collectors.toList()));
		assertEquals(titles(mApp.DataManager.getPlaylistPodcasts()), shown);
	}

	@Test
	public void playSeekPauseAndResume() {
		play(0);
		assertEquals(shownTitles().get(0), playing());

		// Playback goes on in the background: the service runs in the foreground with the
		// playback notification.
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(MediaService.class.getName(), service.getComponent().getClassName());
		MediaService mediaService = Robolectric.buildService(MediaService.class, service).create().startCommand(0, 1).get();
		// The same object, not an equal one: the service must post the notification that
		// MediaManager holds.
		assertSame(mApp.MediaManager.getMediaProgressNotification(), shadowOf(mediaService).getLastForegroundNotification());

		SeekBar bar = (SeekBar) mPlayList.findViewById(R.id.time_progress);
		// Calls the listener as a user drag would (fromUser true), moving to 120000 ms, two of the
		// three minutes.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
		AppDriver.idle();
		assertEquals(120000, mApp.MediaManager.getMediaPlayer().getCurrentPosition());

		// The pause button toggles: this first click pauses and stops the service, and the second
		// click below resumes.
		mPlayList.findViewById(R.id.pause).performClick();
		assertNull(playing());
		assertEquals(MediaService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		final Long id = mApp.MediaManager.getFeedItem().getFeedItemId();
		// The position is saved asynchronously after the pause, so the stored item is polled by id
		// until it reads 120000.
		AppDriver.waitUntil("the saved position", () -> Integer.valueOf(120000)
				.equals(mApp.DataManager.getFeedItemByFeedItemId(id).getEnclosureCurrentPosition()), 5000);

		mPlayList.findViewById(R.id.pause).performClick();
		AppDriver.idle();
		assertEquals(shownTitles().get(0), playing());
		// Resuming keeps the position reached before the pause.
		assertEquals(120000, mApp.MediaManager.getMediaPlayer().getCurrentPosition());
	}

	@Test
	public void theFinishedPlaybackNotificationSaysSo() {
		play(0);
		MediaProgressNotification notification = mApp.MediaManager.getMediaProgressNotification();
		// finished() reposts the notification; its RemoteViews are inflated into a throwaway
		// FrameLayout parent so the text view can be read.
		notification.finished();
		View shown = shadowOf(mApp.getSystemService(NotificationManager.class))
				.getNotification(notification.getNotificationId()).contentView.apply(mApp, new FrameLayout(mApp));
		assertTrue(((TextView) shown.findViewById(R.id.media_notification_text)).getText().toString()
				.endsWith(mApp.getString(R.string.playback_finished)));
	}

	@Test
	public void tappingThePlayingPodcastStopsIt() {
		play(0);
		// To the podcasts and back, which reloads the playlist.
		switchList();
		switchList();
		play(0);
		assertNull(playing());
	}

	@Test
	public void playingAQueuedPodcastFromThePodcastsKeepsItQueued() {
		// Shows the add list, where all three podcasts are already queued.
		switchList();
		String title = mPlayList.mAdapter.getItem(0).getTitle();
		contextMenu(0, R.id.playlist_context_menu_play);
		// The title bar's progress indicator hides when the play action ends.
		AppDriver.waitUntil("the play's end", () -> mPlayList.findViewById(R.id.title_progress).getVisibility() != View.VISIBLE, 5000);
		assertEquals(title, playing());
		// Playing from the add list neither adds a duplicate nor drops the item: the queue still
		// holds three.
		assertEquals(3, mApp.DataManager.getPlaylistPodcasts().size());
	}

	@Test
	public void previousAndNext() {
		// next and prev walk the shown order: row 0, then 1, then 2, then back to 1.
		List<String> titles = shownTitles();
		play(0);
		mPlayList.findViewById(R.id.next).performClick();
		AppDriver.idle();
		assertEquals(titles.get(1), playing());
		mPlayList.findViewById(R.id.next).performClick();
		AppDriver.idle();
		assertEquals(titles.get(2), playing());
		mPlayList.findViewById(R.id.prev).performClick();
		AppDriver.idle();
		assertEquals(titles.get(1), playing());
	}

	@Test
	public void shuffleNextPlaysAnotherDownloadedPodcast() {
		shadowOf(mPlayList).clickMenuItem(R.id.playlist_option_menu_shuffle);
		// The shuffle menu opens a choice dialog; this picks its second option, as the next test
		// does.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		List<String> titles = shownTitles();
		play(0);
		// Five presses: each must move to a different title that is still in the playlist.
		for (int i = 0; i < 5; i++) {
			String before = playing();
			mPlayList.findViewById(R.id.next).performClick();
			AppDriver.idle();
			assertNotEquals(before, playing());
			assertTrue(titles.contains(playing()));
		}
	}

	@Test
	public void shuffleNextWithNothingDownloadedKeepsPlaying() {
		shadowOf(mPlayList).clickMenuItem(R.id.playlist_option_menu_shuffle);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		play(0);
		String current = playing();
		for (int i = 0; i < 3; i++) {
			// Redownload on every row leaves no podcast DownloadCompleted, so shuffle has no
			// candidate to move to.
			contextMenu(i, R.id.playlist_context_menu_redownload_podcast);
		}
		AppDriver.waitUntil("no podcast downloaded", () -> mApp.DataManager.getPlaylistPodcasts().stream()
				.noneMatch(i -> i.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted), 5000);

		mPlayList.findViewById(R.id.next).performClick();
		AppDriver.idle();
		assertEquals(current, playing());
	}

	@Test
	public void repeatPlaylistStartsOverAfterTheLastPodcast() {
		shadowOf(mPlayList).clickMenuItem(R.id.playlist_option_menu_repeat);
		// Picks the repeat dialog's third option.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		List<String> titles = shownTitles();
		play(2);
		// Advances the main looper 181000 ms, one second past the last podcast's length, so the
		// shadow player completes it and the playlist wraps to row 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
		assertEquals(titles.get(0), playing());
	}

	@Test
	public void removeFromPlaylist() {
		List<String> titles = shownTitles();
		contextMenu(1, R.id.playlist_context_menu_playlistremove);
		AppDriver.waitUntil("the removal", () -> mApp.DataManager.getPlaylistPodcasts().size() == 2, 5000);
		// The stored removal lands before the adapter refreshes; idling lets the view catch up.
		AppDriver.idle();
		// remove(int) drops by position: [a, b, c] becomes [a, c].
		titles.remove(1);
		assertEquals(titles, shownTitles());
		assertEquals(titles, titles(mApp.DataManager.getPlaylistPodcasts()));
	}

	@Test
	public void reorderByDraggingTheGrabber() {
		List<String> titles = shownTitles();
		// Lets the list lay out its rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View second = mList.getChildAt(1);
		View grabber = second.findViewById(R.id.grabber);
		// The grabber's horizontal centre. Its offsets are relative to the row, so the row's top
		// is added to get list coordinates for y.
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, second.getTop() + grabber.getTop() + grabber.getHeight() / 2f);
		// Drags to two pixels below the first row's top, then releases there.
		touch(MotionEvent.ACTION_MOVE, x, mList.getChildAt(0).getTop() + 2);
		touch(MotionEvent.ACTION_UP, x, mList.getChildAt(0).getTop() + 2);

		List<String> reordered = new ArrayList<String>(titles);
		// The second row moves to the front, so [a, b, c] becomes [b, a, c]. The adapter changes
		// at once, and the store follows asynchronously.
		reordered.add(0, reordered.remove(1));
		assertEquals(reordered, shownTitles());
		AppDriver.waitUntil("the new order", () -> reordered.equals(titles(mApp.DataManager.getPlaylistPodcasts())), 5000);
	}

	@Test
	public void clearPlaylist() {
		shadowOf(mPlayList).clickMenuItem(R.id.playlist_option_menu_clear_playlist);
		// Clearing is asynchronous; the adapter empties first, then the store is checked.
		AppDriver.waitUntil("the empty playlist", () -> mPlayList.mAdapter.getCount() == 0, 5000);
		assertTrue(mApp.DataManager.getPlaylistPodcasts().isEmpty());
	}

	@Test
	public void sleepTimerStopsPlaybackAfterTheMinutesShown() {
		play(0);
		// Two minutes picked once, then cancelled: the timer screen shows them again next time.
		SleepTimerActivity timer = openSleepTimer();
		((SeekBar) timer.findViewById(R.id.sleep_timer_seek)).setProgress(1);
		timer.findViewById(R.id.cancel).performClick();
		timer = openSleepTimer();
		// Progress 1 is the two minutes that the start toast reports.
		timer.findViewById(R.id.ok).performClick();
		assertEquals(String.format(mApp.getString(R.string.sleep_timer_start), 2), ShadowToast.getTextOfLatestToast());

		// At 119 seconds, one short of two minutes, playback goes on; two more seconds pass the
		// limit and it stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertEquals(shownTitles().get(0), playing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(playing());
	}

	@Test
	public void headsetUnplugPausesPlayback() {
		play(0);
		// A state extra of 0 is the framework's unplugged value.
		mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		AppDriver.idle();
		assertNull(playing());
		// Unplugging pauses the item so it can resume, rather than stopping it.
		assertTrue(mApp.MediaManager.getIsPause());
	}

	@Test
	public void incomingCallStopsPlayback() {
		play(0);
		// The shadow notifies the app's phone-state listeners of the ringing state.
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		AppDriver.idle();
		assertNull(playing());
	}

	@Test
	public void audioFocusLossPausesAndReleasesTheFocus() {
		play(0);
		ShadowAudioManager audio = shadowOf(mApp.getSystemService(AudioManager.class));
		// The listener that the app passed with its focus request.
		AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		AppDriver.idle();
		assertNull(playing());
		assertTrue(mApp.MediaManager.getIsPause());
		// The focus is abandoned with the same listener it was requested with.
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void commonReceiverFollowsTheMediaSettings() {
		play(0);
		// Media buttons act only when the setting says so.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(mApp.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// With SETTINGS_MEDIA_REACT_TO_HEADSET unset, the play/pause key does nothing.
		mApp.sendBroadcast(button);
		AppDriver.idle();
		assertEquals(shownTitles().get(0), playing());
		// commit() writes synchronously, so the next broadcast sees the setting.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("SETTINGS_MEDIA_REACT_TO_HEADSET", true).commit();
		// The key now toggles: pause, then play again.
		mApp.sendBroadcast(button);
		AppDriver.idle();
		assertNull(playing());
		mApp.sendBroadcast(button);
		AppDriver.idle();
		assertEquals(shownTitles().get(0), playing());

		// So does power removal.
		Intent power = new Intent(Intent.ACTION_POWER_DISCONNECTED);
		// With SETTINGS_MEDIA_PAUSE_POWER_REMOVAL unset, power removal leaves playback alone; once
		// it is set, playback stops.
		mApp.sendBroadcast(power);
		AppDriver.idle();
		assertEquals(shownTitles().get(0), playing());
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("SETTINGS_MEDIA_PAUSE_POWER_REMOVAL", true).commit();
		mApp.sendBroadcast(power);
		AppDriver.idle();
		assertNull(playing());
	}

	/** The title bar's add button: between the playlist and the podcasts to add. */
	private void switchList() {
		PlayListAdaptor shown = mPlayList.mAdapter;
		mPlayList.findViewById(R.id.title_button_add).performClick();
		// Each switch installs a new adapter, so a changed reference means the other list is up;
		// the wait gives up after 5000 ms.
		AppDriver.waitUntil("the other list", () -> mPlayList.mAdapter != shown, 5000);
	}

	private void play(int position) {
		// Taps a row and idles so that playback starts before the caller checks it.
		shadowOf(mList).performItemClick(position);
		AppDriver.idle();
	}

	/** The title of what plays, or null. */
	private String playing() {
		// Null whenever nothing plays, whether paused or stopped.
		return mApp.MediaManager.getIsPlaying() ? mApp.MediaManager.getFeedItem().getTitle() : null;
	}

	/**
	 * Titles in adapter order, for comparison with what the screen shows.
	 */
	private List<String> shownTitles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < mPlayList.mAdapter.getCount(); i++) {
			titles.add(mPlayList.mAdapter.getItem(i).getTitle());
		}
		return titles;
	}

	/**
	 * Titles in the given stored order, for comparison with shownTitles.
	 */
	private static List<String> titles(List<FeedItem> items) {
		List<String> titles = new ArrayList<String>();
		for (FeedItem item : items) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	/** Long-presses a row and picks an item of its context menu. */
	private void contextMenu(int position, int itemId) {
		mList.getChildAt(position).performLongClick();
		// The long press shows the context menu as an AlertDialog whose list items are MenuItems.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				// A null view is enough for the dialog's item listener; idling lets the action run
				// before returning.
				items.performItemClick(null, i, 0);
				AppDriver.idle();
				return;
			}
		}
		// Reached only when the menu lacks the item id.
		throw new AssertionError("no such menu item");
	}

	private SleepTimerActivity openSleepTimer() {
		shadowOf(mPlayList).clickMenuItem(R.id.playlist_option_menu_sleep);
		// The menu item starts the timer screen, and Robolectric records the intent, so the
		// activity is built from it.
		return Robolectric.buildActivity(SleepTimerActivity.class, shadowOf(mPlayList).getNextStartedActivity()).setup().get();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no modifier keys; the events go to the list
		// so that its drag handling sees them.
		mList.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
