/*
 * Robolectric tests for the screens that manage subscriptions: adding a feed by URL or OPML,
 * refusing duplicates and unreadable OPML, removing, updating on leave, editing properties,
 * reordering, subscribing from another app's intent and picking a Google account. Each test gets a
 * LocalServer loaded with the fixture feeds. subscribe puts feeds straight into storage with links
 * on this server, and addWith drives the add-feed choice to reach a provider's screen. Titles that
 * the fixtures serve, such as "Harbour News", show that a feed really was fetched. The OPML
 * helpers build one document with this server's address in it and import it either from external
 * storage or from the server.
 */
package com.wellaren.mobile.activity;

import static com.wellaren.mobile.testutil.MainScreen.chooseOption;
import static com.wellaren.mobile.testutil.ScreenDriver.drag;
import static com.wellaren.mobile.testutil.ScreenDriver.next;
import static com.wellaren.mobile.testutil.ScreenDriver.returnResult;
import static com.wellaren.mobile.testutil.ScreenDriver.row;
import static com.wellaren.mobile.testutil.ScreenDriver.show;
import static com.wellaren.mobile.testutil.ScreenDriver.startMain;
import static com.wellaren.mobile.testutil.ScreenDriver.startedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage Sources and its screens, reached from the main menu, with feeds from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSourcesTest {
	// The providers as the configuration lists them, and so their rows in the "add feed" choice.
	private static final int PROVIDER_URL = 0;
	private static final int PROVIDER_OPML = 2;
	private static final int PROVIDER_GOOGLE_READER = 3;

	/**
	 * Serves the fixture feeds for one test; tearDown closes it.
	 */
	private LocalServer mServer;
	private ApplicationContext mApp;

	@Before
	public void setUp() throws Exception {
		// serve loads the fixture feeds into the new server and returns that server.
		mServer = FeedFixtures.serve(new LocalServer());
		mApp = AppDriver.app();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	private ManageSourceActivity openManageSources() {
		MainActivity main = startMain();
		chooseOption(main, R.id.main_menu_manage_sources);
		return next(main, ManageSourceActivity.class);
	}

	/** Picks a provider in the "add feed" choice and returns the screen that it opens. */
	private <T extends android.app.Activity> T addWith(ManageSourceActivity sources, int provider, Class<T> screen) {
		// The edit button opens the choice of provider.
		sources.findViewById(R.id.list_edit_button).performClick();
		ManageSourceChoiceActivity choice = next(sources, ManageSourceChoiceActivity.class);
		// No row view is passed; the position and the id are both the provider's index.
		choice.getListView().performItemClick(null, provider, provider);
		// The choice's result goes back to the sources screen, which then starts the provider's
		// screen, picked up by next as the given type.
		returnResult(sources, choice);
		return next(sources, screen);
	}

	private Feed subscribe(String path) {
		// Only the link is set; tests that check a title first let an update fetch the served
		// feed.
		Feed feed = new Feed();
		feed.setLink(mServer.url(path));
		assertTrue(mApp.DataManager.createFeed(feed));
		return feed;
	}

	@Test
	public void addsAFeedByUrl() {
		ManageSourceActivity sources = openManageSources();
		ManageSourceUrlActivity url = addWith(sources, PROVIDER_URL, ManageSourceUrlActivity.class);
		((EditText) url.findViewById(R.id.manage_source_url_url)).setText(mServer.url(FeedFixtures.RSS));
		url.findViewById(R.id.manage_source_url_ok).performClick();
		returnResult(sources, url);

		// The feed is stored under the link that was typed in.
		assertNotNull(mApp.DataManager.getFeedByLink(mServer.url(FeedFixtures.RSS)));
		// The list then shows the one new feed.
		assertEquals(1, sources.getListView().getAdapter().getCount());
	}

	@Test
	public void refusesALinkAlreadySubscribedAndAnOpmlThatCannotBeRead() {
		subscribe(FeedFixtures.RSS);
		ManageSourceActivity sources = openManageSources();
		ManageSourceUrlActivity url = addWith(sources, PROVIDER_URL, ManageSourceUrlActivity.class);
		((EditText) url.findViewById(R.id.manage_source_url_url)).setText(mServer.url(FeedFixtures.RSS));
		url.findViewById(R.id.manage_source_url_ok).performClick();
		// A link already subscribed keeps the URL screen open and shows a toast, and no second
		// feed is added.
		assertFalse(url.isFinishing());
		assertEquals(mApp.getString(R.string.feed_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, mApp.DataManager.getFeeds().size());

		ManageSourceOpmlActivity opml = addWith(sources, PROVIDER_OPML, ManageSourceOpmlActivity.class);
		((EditText) opml.findViewById(R.id.opml_file_or_url)).setText(mServer.url("/missing.opml"));
		// /missing.opml is never put on the server, so opening it fails.
		opml.findViewById(R.id.open_button).performClick();
		// The open button is enabled again once the attempt is over, and the wait is for that.
		AppDriver.waitUntil("the answer", () -> opml.findViewById(R.id.open_button).isEnabled(), 60000);
		// The failure leaves the empty view showing, together with an error toast.
		assertEquals(View.VISIBLE, opml.findViewById(R.id.empty).getVisibility());
		assertEquals(mApp.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removesAFeedByUntickingIt() {
		subscribe(FeedFixtures.RSS);
		subscribe(FeedFixtures.ATOM);
		ManageSourceActivity sources = openManageSources();
		ListView list = sources.getListView();
		assertEquals(2, list.getAdapter().getCount());

		// Unticking a row's check unsubscribes that feed at once, with no further step.
		row(list, 0).findViewById(R.id.manage_source_check).performClick();

		List<Feed> feeds = mApp.DataManager.getFeeds();
		assertEquals(1, feeds.size());
	}

	@Test
	public void leavingManageSourcesUpdatesTheFeeds() {
		subscribe(FeedFixtures.RSS);
		ManageSourceActivity sources = openManageSources();

		// The back key is sent inside update; afterwards the screen is finishing and the feed
		// carries the title of the served RSS fixture.
		AppDriver.update(mApp, () -> sources.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertTrue(sources.isFinishing());
		assertEquals("Harbour News", mApp.DataManager.getFeedByLink(mServer.url(FeedFixtures.RSS)).getTitle());
	}

	@Test
	public void importsOpmlFromAFileOnTheCard() throws Exception {
		// The file goes under Download on external storage, and only its bare name is typed into
		// the screen.
		File file = new File(Environment.getExternalStorageDirectory(), "Download/subscriptions.opml");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(opml().getBytes(StandardCharsets.UTF_8));
		}
		importOpml("subscriptions.opml");
	}

	@Test
	public void importsOpmlFromAUrl() throws Exception {
		// The same document, served from a path on this server.
		mServer.put("/subscriptions.opml", "text/x-opml", opml());
		importOpml(mServer.url("/subscriptions.opml"));
	}

	private String opml() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/sources/subscriptions.opml")) {
			// {{BASE}} becomes this server's base URL, so the outlines point at the fixtures on
			// this test's own port.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{BASE}}", mServer.url(""));
		}
	}

	/** Opens the OPML, ticks every outline, and checks the feeds that this subscribes. */
	private void importOpml(String fileOrUrl) {
		ManageSourceActivity sources = openManageSources();
		ManageSourceOpmlActivity opml = addWith(sources, PROVIDER_OPML, ManageSourceOpmlActivity.class);
		((EditText) opml.findViewById(R.id.opml_file_or_url)).setText(fileOrUrl);
		opml.findViewById(R.id.open_button).performClick();
		ListView list = (ListView) opml.findViewById(R.id.list);
		// Waits up to a minute for the outlines to be listed.
		AppDriver.waitUntil("the outlines", () -> list.getAdapter() != null, 60000);
		// The document holds three outlines: the RSS, Atom and RDF fixtures.
		assertEquals(3, list.getAdapter().getCount());

		for (int i = 0; i < 3; i++) {
			// Ticking each outline subscribes it, with no confirm step.
			row(list, i).findViewById(R.id.check).performClick();
		}

		// Each feed carries its served title, so every outline was subscribed and fetched.
		assertEquals("Harbour News", mApp.DataManager.getFeedByLink(mServer.url(FeedFixtures.RSS)).getTitle());
		assertEquals("Lighthouse Log", mApp.DataManager.getFeedByLink(mServer.url(FeedFixtures.ATOM)).getTitle());
		assertEquals("Tide Tables", mApp.DataManager.getFeedByLink(mServer.url(FeedFixtures.RDF)).getTitle());
	}

	@Test
	public void editsAFeedsProperties() {
		Feed feed = subscribe(FeedFixtures.RSS);
		Category coast = new Category();
		coast.setName("Coast");
		mApp.DataManager.createCategory(coast);
		ManageSourceActivity sources = openManageSources();

		ListView list = sources.getListView();
		list.performItemClick(row(list, 0), 0, 0);
		ManageSourcePropertyActivity property = next(sources, ManageSourcePropertyActivity.class);
		((EditText) property.findViewById(R.id.manage_source_property_title)).setText(" Harbour ");
		((CheckBox) property.findViewById(R.id.manage_source_property_exclude_auto_update)).setChecked(true);
		((EditText) property.findViewById(R.id.manage_source_property_username)).setText("ann");
		((EditText) property.findViewById(R.id.manage_source_property_password)).setText("keel");
		Spinner encoding = (Spinner) property.findViewById(R.id.manage_source_property_encoding);
		// Entry 2 of the encoding list is saved as "iso-8859-1".
		encoding.setSelection(2);
		Spinner group = (Spinner) property.findViewById(R.id.manage_source_property_group);
		group.setSelection(indexOf(group, "Coast"));
		AppDriver.idle();
		property.findViewById(R.id.manage_source_property_ok).performClick();

		assertTrue(property.isFinishing());
		Feed saved = mApp.DataManager.getFeedByFeedId(feed.getFeedId());
		// " Harbour " was typed, and "Harbour" is saved: the title is trimmed.
		assertEquals("Harbour", saved.getTitle());
		assertTrue(saved.getIsSkipAutoUpdate());
		assertEquals("iso-8859-1", saved.getEncoding());
		assertEquals(coast.getCategoryId(), saved.getCategoryId());
		assertEquals("ann", saved.getHttpAuthUserName());
		assertEquals("keel", saved.getHttpAuthPassword());
	}

	private static int indexOf(Spinner spinner, String item) {
		// Matches items by equals, so the spinner's items are compared as the names themselves; no
		// match fails the test.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (item.equals(spinner.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("no " + item);
	}

	@Test
	public void reordersFeedsByDraggingThem() {
		// The sort setting is written straight to the default preferences before the main screen
		// starts.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("SETTINGS_DISPLAY_SORTFEEDBY", "5").commit();
		Feed rss = subscribe(FeedFixtures.RSS);
		Feed atom = subscribe(FeedFixtures.ATOM);
		Feed rdf = subscribe(FeedFixtures.RDF);
		MainActivity main = startMain();
		chooseOption(main, R.id.main_menu_organize_feed);
		ManageSourceOrganizeActivity organize = next(main, ManageSourceOrganizeActivity.class);

		// Only the grab handle drags: the same move from the title leaves the order.
		drag(organize.getListView(), 0, 2, R.id.manage_source_organize_title);
		// The drag from the title left rss at 0.
		assertEquals(0, mApp.DataManager.getFeedByFeedId(rss.getFeedId()).getOrder());
		// The same move, row 0 to row 2, made by the grab handle.
		drag(organize.getListView(), 0, 2, R.id.grabber);

		// Afterwards atom, rdf and rss hold orders 0, 1 and 2.
		assertEquals(2, mApp.DataManager.getFeedByFeedId(rss.getFeedId()).getOrder());
		assertEquals(0, mApp.DataManager.getFeedByFeedId(atom.getFeedId()).getOrder());
		assertEquals(1, mApp.DataManager.getFeedByFeedId(rdf.getFeedId()).getOrder());
	}

	@Test
	public void subscribesToAFeedThatAnotherAppSends() {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(mServer.url(FeedFixtures.RSS)), "application/rss+xml");
		// Exactly one activity answers a view of an RSS link, and it is
		// ManageSourceIntentActivity.
		List<android.content.pm.ResolveInfo> handlers = mApp.getPackageManager().queryIntentActivities(view, 0);
		assertEquals(1, handlers.size());
		assertEquals(ManageSourceIntentActivity.class.getName(), handlers.get(0).activityInfo.name);

		// A lambda cannot assign a local, so this list carries the shown activity out of it.
		List<ManageSourceIntentActivity> shown = new ArrayList<ManageSourceIntentActivity>();
		// The intent is aimed at the resolved class and shown inside update.
		AppDriver.update(mApp, () -> shown.add(show(ManageSourceIntentActivity.class, view.setClassName(mApp, handlers.get(0).activityInfo.name))));
		ManageSourceIntentActivity intentActivity = shown.get(0);

		// Once done, the screen finishes and starts the main screen, and by then the feed has its
		// served title.
		assertTrue(intentActivity.isFinishing());
		startedBy(intentActivity, MainActivity.class);
		assertEquals("Harbour News", mApp.DataManager.getFeedByLink(mServer.url(FeedFixtures.RSS)).getTitle());
	}

	@Test
	public void picksAGoogleAccountHeldByTheDevice() {
		// One Google account is added through the shadow AccountManager; it is the only row the
		// account screen lists.
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("ann.keel@example.com", "com.google"));
		ManageSourceActivity sources = openManageSources();
		GoogleAccountActivity accounts = addWith(sources, PROVIDER_GOOGLE_READER, GoogleAccountActivity.class);
		ListView list = (ListView) accounts.findViewById(R.id.google_account_list);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(row(list, 0), 0, 0);
		// Picking it and passing the result back makes the sources screen start the Google Reader
		// screen, with the account's name in the ACCOUNT extra.
		returnResult(sources, accounts);

		Intent reader = startedBy(sources, ManageSourceGoogleReaderActivity.class);
		assertEquals("ann.keel@example.com", reader.getStringExtra("ACCOUNT"));
	}
}
