/*
 * These tests run feed updates through the app's SyncManager against the fixtures a LocalServer
 * serves, then read the results back from DataManager, the Service2Ui broadcasts, toasts and
 * notifications. Before each test, setUp marks external storage as mounted, serves the fixtures
 * and takes the application; tearDown closes the server. Each update goes through update(). That
 * method registers a receiver, runs the action and idles the main looper until a broadcast without
 * a "feedid" extra has arrived and no update instance is running, so the assertions see a finished
 * run. Feed links are built from each test's own server URL.
 */
package com.wellaren.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SourceItemActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.SecurityHelper;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Updating feeds from the app: the main menu's update all, one feed from its list, and the
 * scheduled alarm, with the feeds served from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
	/**
	 * Created fresh in setUp and closed in tearDown; the feed links built from its url() resolve
	 * only while it is open.
	 */
	private LocalServer mServer;
	private ApplicationContext mApp;

	@Before
	public void setUp() throws Exception {
		// ShadowEnvironment reports external storage as mounted from here on, before the server is
		// filled or the app is read.
		AppDriver.mountStorage();
		// serve puts every fixture on this server and returns it, with {{BASE}} in the feed texts
		// already replaced by this server's URL.
		mServer = FeedFixtures.serve(new LocalServer());
		mApp = AppDriver.app();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	/**
	 * Only the link is set, so title and type are left to the update; createFeed must return true
	 * or the test fails here, and later lookups read the feed id from this same object.
	 */
	private Feed addFeed(String path) {
		Feed feed = new Feed();
		feed.setLink(mServer.url(path));
		assertTrue(mApp.DataManager.createFeed(feed));
		return feed;
	}

	/**
	 * Reads the feed again by id, so counts, title and type are what the update wrote, not the
	 * local object's fields.
	 */
	private Feed stored(Feed feed) {
		return mApp.DataManager.getFeedByFeedId(feed.getFeedId());
	}

	private int items(Feed feed) {
		return mApp.DataManager.getFeedItemsByFeedId(feed.getFeedId()).size();
	}

	/** The Service2Ui broadcasts sent so far; the last of a run has no feed id. */
	private List<Intent> broadcasts() {
		// The shadow records every broadcast the application sent, in order; the filter keeps the
		// Service2Ui ones, so the last element is the run's closing broadcast.
		return shadowOf(mApp).getBroadcastIntents().stream()
				.filter(i -> mApp.CONST_SERVICE2UI_INTENT_FILTER.equals(i.getAction())).toList();
	}

	/** Runs the action, then waits for the update it starts to send its last broadcast. */
	private void update(Runnable action) {
		AppDriver.update(mApp, action);
	}


	/**
	 * Gives null when nothing is posted under the id, which the stop test checks for the progress
	 * notification.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void updateAllFromTheMenuStoresEachFeedOnceWithCountsAndTellsTheScreens() {
		// The feeds are added after the start, so only the menu's update can store their items.
		MainActivity main = StartedApp.start();
		Feed rss = addFeed(FeedFixtures.RSS);
		Feed atom = addFeed(FeedFixtures.ATOM);
		Feed rdf = addFeed(FeedFixtures.RDF);

		update(() -> MainScreen.chooseOption(main, R.id.main_menu_update_all));
		// The fixtures hold 3 RSS items, 2 Atom and 2 RDF items, 7 in all.
		assertEquals(3, items(rss));
		assertEquals(2, items(atom));
		assertEquals(2, items(rdf));
		// Nothing has been read yet, so total and unread both equal the 3 stored items.
		assertEquals(3, stored(rss).getTotalCount());
		assertEquals(3, stored(rss).getUnreadCount());
		// The title comes from the RSS channel, since addFeed set only the link; the type of the
		// other two is detected from their documents.
		assertEquals("Harbour News", stored(rss).getTitle());
		assertEquals(Feed.FeedTypeEnum.ATOM, stored(atom).getFeedType());
		assertEquals(Feed.FeedTypeEnum.RDF, stored(rdf).getFeedType());

		// One broadcast per updated feed, then the last one without a feed id shows the count
		List<Intent> sent = broadcasts();
		// The closing broadcast is limited to the app's own package.
		assertEquals(mApp.getPackageName(), sent.get(sent.size() - 1).getPackage());
		// 0 is the default when "feedid" is missing, so only a broadcast naming the RDF feed
		// matches.
		assertTrue(sent.stream().anyMatch(i -> i.getLongExtra("feedid", 0) == rdf.getFeedId()));
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra("forced", false));
		// 3 + 2 + 2 = 7 new articles, also shown in the toast.
		assertEquals(7, mApp.SyncManager.getLatestCountNewArticle());
		assertEquals("7 new articles", ShadowToast.getTextOfLatestToast());
		// contentView is a RemoteViews; applying it inflates a real view under a throwaway
		// FrameLayout, so its text can be read.
		View progress = notification(Constants.PROGRESS_NOTIFICATION_ID).contentView.apply(mApp, new FrameLayout(mApp));
		assertEquals("Feed Reader: Update finished",
				((TextView) progress.findViewById(R.id.servicenotification_text)).getText().toString());

		// Again: nothing new; then the changed feed brings only its new item
		update(() -> MainScreen.chooseOption(main, R.id.main_menu_update_all));
		// The second run finds every item already stored: 0 new, and RSS keeps 3.
		assertEquals(0, mApp.SyncManager.getLatestCountNewArticle());
		assertEquals(3, items(rss));
		// The served RSS becomes the version with one more item on top.
		FeedFixtures.changeRss(mServer);
		update(() -> MainScreen.chooseOption(main, R.id.main_menu_update_all));
		// Only that item is new: 1 new, RSS now 4 stored and 4 total, Atom still 2.
		assertEquals(1, mApp.SyncManager.getLatestCountNewArticle());
		assertEquals(4, items(rss));
		assertEquals(4, stored(rss).getTotalCount());
		assertEquals(2, items(atom));
	}

	@Test
	public void anUnreachableOrMalformedFeedLeavesTheOthersUpdated() {
		// A truncated RSS document, served with a valid content type.
		mServer.put("/feeds/broken.xml", "application/rss+xml", "<rss><channel><item><title>cut");
		// Nothing is ever put at this path on the server.
		Feed missing = addFeed("/feeds/missing.xml");
		Feed broken = addFeed("/feeds/broken.xml");
		Feed unreachable = new Feed();
		// Loopback at port 1, an address outside the LocalServer.
		unreachable.setLink("http://127.0.0.1:1/feed.xml");
		mApp.DataManager.createFeed(unreachable);
		Feed rss = addFeed(FeedFixtures.RSS);

		update(() -> mApp.SyncManager.updateAllFeeds(false, true, false));
		assertEquals(0, items(missing));
		assertEquals(0, items(broken));
		assertEquals(0, items(unreachable));
		assertEquals(3, items(rss));
		// All 3 new articles come from the RSS feed, so the three failing feeds added nothing and
		// did not stop it.
		assertEquals(3, mApp.SyncManager.getLatestCountNewArticle());
	}

	@Test
	public void stopUpdateEndsTheRunBeforeTheNextFeed() {
		Feed rss = addFeed(FeedFixtures.RSS);
		Feed atom = addFeed(FeedFixtures.ATOM);
		Feed rdf = addFeed(FeedFixtures.RDF);

		// The stop comes inside the action, so update() still waits for the closing broadcast and
		// for no running instance.
		update(() -> {
			mApp.SyncManager.updateAllFeeds(false, true, true);
			// One instance is running right after the call, so stopUpdate reaches a run in
			// progress.
			assertEquals(1, mApp.getRunningUpdateInstances());
			mApp.SyncManager.stopUpdate();
		});
		// Fewer than the 3 + 2 + 2 = 7 items a full run stores.
		assertTrue(items(rss) + items(atom) + items(rdf) < 7);
		assertNull(notification(Constants.PROGRESS_NOTIFICATION_ID));
	}

	@Test
	public void anUpdateFetchesTheFavIconImagesThumbnailsAndPendingEnclosure() {
		Feed rss = addFeed(FeedFixtures.RSS);
		// The flag is set on the local object, then saved, so the run reads it from the store.
		rss.setIsDownloadNewEnclosure(true);
		mApp.DataManager.updateFeed(rss);

		update(() -> mApp.SyncManager.updateAllFeeds(false, true, true));
		Feed feed = stored(rss);
		// FeedFixtures serves the thumb.png bytes at /favicon.ico, so a file exists under the
		// favicon's MD5 name.
		assertEquals(mServer.url("/favicon.ico"), feed.getFavIcon());
		assertTrue(mApp.FileManagerFavIcon.IsFileExist(feed.getFavIconUrlMD5()));
		// MD5ImageLink of the image URL is the one key under which both the full image and its
		// thumbnail are kept.
		String image = SecurityHelper.MD5ImageLink(mServer.url(FeedFixtures.IMAGE));
		assertTrue(mApp.FileManagerImage.IsFileExist(image));
		assertTrue(mApp.FileManagerThumbnail.IsFileExist(image));

		FeedItem ferry = null, podcast = null;
		for (FeedItem item : mApp.DataManager.getFeedItemsByFeedId(rss.getFeedId())) {
			// "harbour-3" is the fixture's item key; the podcast is whichever item has an
			// enclosure link.
			if (item.getKey().equals("harbour-3")) ferry = item;
			if (item.getEnclosureLink() != null) podcast = item;
		}
		// No media thumbnail: the first image of the article stands for it
		assertEquals(mServer.url(FeedFixtures.IMAGE), ferry.getThumbnail());
		assertTrue(ferry.getSnippet().startsWith("The summer timetable starts on Monday."));
		assertTrue(mApp.FileManagerImage.IsFileExist(podcast.getThumbnailMD5()));
		assertEquals(FeedItem.EnclosureStatusEnum.DownloadCompleted, podcast.getEnclosureStatus());
		// 4096 is the length of the zero-filled array served at FeedFixtures.ENCLOSURE.
		assertEquals(4096, mApp.FileManagerPodcast.getFileSize(podcast.getEnclosureLinkMD5()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotosThumbnailFillsTheWholeSquare() {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A 3000 × 2000 image, a 3:2 landscape, stored as PNG, where the quality argument has no
		// effect.
		Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		// The image cache key "photo" is the one processThumbnail reads and the thumbnail cache
		// writes.
		mApp.FileManagerImage.putFile(new ByteArrayInputStream(photo.toByteArray()), "photo");

		mApp.ImageLoader.processThumbnail("photo");
		Bitmap thumbnail = BitmapFactory.decodeFile(mApp.FileManagerThumbnail.getFilePath("photo"));
		// getDimension returns pixels as a float; the cast drops any fraction.
		int dim = (int) mApp.getResources().getDimension(R.dimen.thumbnail_size);
		// Width and height both equal the dimension although the source is 3:2.
		assertEquals(dim, thumbnail.getWidth());
		assertEquals(dim, thumbnail.getHeight());
	}

	@Test
	public void updateOneFeedFromItsOwnList() {
		Feed rss = addFeed(FeedFixtures.RSS);
		Feed atom = addFeed(FeedFixtures.ATOM);
		// The start's own update passes over feeds that skip automatic updates; the launch
		// extra then opens the feed's list
		rss.setIsSkipAutoUpdate(true);
		atom.setIsSkipAutoUpdate(true);
		mApp.DataManager.updateFeed(rss);
		mApp.DataManager.updateFeed(atom);
		// A one-element array lets the lambda hand out the activity it builds.
		final MainActivity[] main = new MainActivity[1];
		// The "feed_id" extra on the launcher intent is what makes the main screen open the feed's
		// list.
		update(() -> main[0] = Robolectric.buildActivity(MainActivity.class,
				AppDriver.launcherIntent().putExtra("feed_id", rss.getFeedId().longValue())).setup().get());
		// Still 0: the start's update passed over the feed.
		assertEquals(0, items(rss));
		Intent open = shadowOf((Activity) main[0]).getNextStartedActivity();
		SourceItemActivity list = Robolectric.buildActivity(SourceItemActivity.class, open).setup().get();

		// The list's own option updates only its feed: RSS gets 3, Atom stays at 0.
		update(() -> MainScreen.chooseOption(list, R.id.feeditem_option_menu_update));
		assertEquals(3, items(rss));
		assertEquals(0, items(atom));
		assertTrue(broadcasts().stream().anyMatch(i -> i.getLongExtra("feedid", 0) == rss.getFeedId()));
	}

	@Test
	public void theAlarmSetAgainAfterBootUpdatesInTheBackgroundAndNotifies() {
		Feed rss = addFeed(FeedFixtures.RSS);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// Automatic updates are on by default: the start set the alarm. A reboot loses it.
		assertNotNull(alarms.peekNextScheduledAlarm());
		mApp.SettingManager.setUpdatesAuto(false);
		mApp.setUpdateSchedule();
		assertEquals(0, alarms.getScheduledAlarms().size());
		mApp.SettingManager.setUpdatesAuto(true);

		// Idling runs the app's boot receiver, which schedules the alarm anew.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 60 × 60 × 1000 = 3,600,000 ms, one hour.
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());

		// fireAlarm sends the alarm's pending intent; update() waits for the background run it
		// starts.
		update(() -> alarms.fireAlarm(alarm));
		assertEquals(3, items(rss));
		assertTrue(mApp.SettingManager.getLastSync() > 0);
		// The result notification's text carries the 3 new articles of this run.
		assertEquals("3 new articles", notification(Constants.NOTIFICATION_SERVICE_RESULT).extras.getString(Notification.EXTRA_TEXT));
	}
}
