/*
 * Drives three user journeys under Robolectric and checks what each leaves behind: the stored
 * feeds, the requests each server logged, and the text the reader shows. Every test starts from
 * setUp's state: storage mounted, the services from WebServices.start() running, the fixture feeds
 * served, and the app context in hand. Screens are reached in order through the helpers.
 * manageSources opens the manage screen from the main menu, choose clicks its add button and a
 * provider, and result hands the finished chooser's result back so that the caller starts the next
 * screen, built from its shadow's next started intent.
 */
package com.wellaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.activity.FeedItemDetailActivity;
import com.wellaren.mobile.activity.GoogleAccountActivity;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.ManageSourceActivity;
import com.wellaren.mobile.activity.ManageSourceChoiceActivity;
import com.wellaren.mobile.activity.ManageSourceGoogleReaderActivity;
import com.wellaren.mobile.activity.ManageSourceSearchActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.host.web.WebServices;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.ScreenDriver;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.view.viewflow.ViewFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The features that reach outside web services by fixed URL (stubs/services): searching feeds online,
 * importing a Google account's reader subscriptions, and downloading an article through the
 * mobilizer during an update. Feeds and pages come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
	/**
	 * Serves the fixture feeds and pages. Its URLs are what the services return and what stored
	 * feeds point at, and it is closed after each test.
	 */
	private LocalServer mServer;
	/**
	 * Tests configure its FeedFinder and SubscriptionList before acting, and read its request log
	 * afterwards.
	 */
	private WebServices mServices;
	private ApplicationContext mApp;

	@Before
	public void setUp() throws Exception {
		AppDriver.mountStorage();
		mServices = WebServices.start();
		// FeedFixtures.serve hands back the server it was given, now serving the fixtures.
		mServer = FeedFixtures.serve(new LocalServer());
		mApp = AppDriver.app();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	@Test
	public void searchingNewsFromManageSourcesListsTheMatchingFeedAndSubscribes() {
		// The finder offers all three fixture feeds, yet only one row is expected for "news", so
		// the count checks what the search keeps rather than what was offered.
		mServices.FeedFinder.setFeeds(mServer.url(FeedFixtures.ATOM), mServer.url(FeedFixtures.RSS), mServer.url(FeedFixtures.RDF));
		ManageSourceSearchActivity search = (ManageSourceSearchActivity) choose(manageSources(), R.string.search);

		((AutoCompleteTextView) search.findViewById(R.id.query)).setText("news");
		search.findViewById(R.id.search_button).performClick();
		ListView list = (ListView) search.findViewById(R.id.list);
		// The search completes in the background, so the test polls until the list has an adapter,
		// for at most 10000 ms.
		AppDriver.waitUntil("search results", () -> list.getAdapter() != null, 10000);

		assertEquals(1, list.getAdapter().getCount());
		View row = ScreenDriver.row(list, 0);
		assertEquals("Harbour News", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("News from the harbour", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		// Ticking a row's check box subscribes at once, so the stored feeds are then exactly the
		// RSS fixture.
		row.findViewById(R.id.check).performClick();
		assertEquals(List.of(mServer.url(FeedFixtures.RSS)), feedLinks());
	}

	@Test
	public void importingFromAGoogleAccountListsItsSubscriptionsAndAddsTheTickedOnes() throws Exception {
		AccountManager accounts = AccountManager.get(mApp);
		// Each account gets a reader token both in the account manager and in the subscription
		// service, so the token the app obtains is one that the service accepts.
		for (String name : new String[] { "ann@gmail.com", "tom@gmail.com" }) {
			// The account type and the token type set here match the constants in
			// AccountManagerWrapper.
			Account account = new Account(name, "com.google");
			shadowOf(accounts).addAccount(account);
			accounts.setAuthToken(account, "reader", "token-" + name);
			mServices.SubscriptionList.addAccount(name, "token-" + name);
		}
		// One account gets one subscription and the other gets two. The two rows expected later
		// belong to the second account, in the order they were subscribed.
		mServices.SubscriptionList.subscribe("tom@gmail.com", mServer.url(FeedFixtures.RDF), "Library Bulletin");
		mServices.SubscriptionList.subscribe("ann@gmail.com", mServer.url(FeedFixtures.RSS), "Harbour News");
		mServices.SubscriptionList.subscribe("ann@gmail.com", mServer.url(FeedFixtures.ATOM), "Garden Notes");
		ManageSourceActivity sources = manageSources();
		GoogleAccountActivity picker = (GoogleAccountActivity) choose(sources, R.string.google_reader);

		ListView accountList = (ListView) picker.findViewById(R.id.google_account_list);
		assertEquals(2, accountList.getAdapter().getCount());
		// Row 0 must be the account with two subscriptions, as the later count of 2 shows.
		accountList.performItemClick(ScreenDriver.row(accountList, 0), 0, 0);
		// The picker finishes with its choice, and result passes that choice to the manage screen,
		// which then starts the import screen.
		ManageSourceGoogleReaderActivity reader = (ManageSourceGoogleReaderActivity) result(sources, picker);
		ListView list = (ListView) reader.findViewById(R.id.list);
		AppDriver.waitUntil("subscriptions", () -> list.getAdapter() != null, 10000);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Harbour News", ((TextView) ScreenDriver.row(list, 0).findViewById(R.id.title)).getText().toString());
		assertEquals("Garden Notes", ((TextView) ScreenDriver.row(list, 1).findViewById(R.id.title)).getText().toString());
		// Only the second row is ticked, so the Atom feed is the only one stored.
		ScreenDriver.row(list, 1).findViewById(R.id.check).performClick();
		assertEquals(List.of(mServer.url(FeedFixtures.ATOM)), feedLinks());
	}

	@Test
	public void aPendingArticleIsDownloadedThroughTheChosenMobilizerAndShowsInTheReader() {
		mServer.put("/harbour/ferry", "text/html; charset=utf-8", "<html><head><title>Ferry timetable</title>"
				+ "<script>track();</script></head><body><nav>Home | Weather</nav>"
				+ "<p>The summer timetable starts on Monday, with a boat every hour.</p></body></html>");
		// The provider is set before the app starts. The request log is later checked for this
		// mobilizer's path and for the absence of the other's.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("SETTINGS_UPDATES_ARTICLEDOWNLOADPROVIDER", "GOOGLE_MOBILIZER").commit();
		// The menu offers "update all" once the first start's own update is over.
		MainActivity main = StartedApp.start();
		Feed feed = new Feed();
		feed.setLink(mServer.url(FeedFixtures.RSS));
		// With this flag set, the test expects the update to download the ferry article, which the
		// wait below checks through DownloadCompleted.
		feed.setIsDownloadNewArticle(true);
		mApp.DataManager.createFeed(feed);
		// The count of service requests made so far marks where this update's requests begin; the
		// sublist taken after the wait holds only those.
		int served = mServices.requests().size();

		AppDriver.update(mApp, () -> MainScreen.chooseOption(main, R.id.main_menu_update_all));
		// The reader pages through the list that the update's broadcast refreshes.
		AppDriver.waitUntil("the list refreshed", () -> ferry() != null
				&& ferry().getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted, 20000);
		List<String> mobilized = mServices.requests().subList(served, mServices.requests().size());
		assertTrue(mobilized.contains("www.google.com/gwt/x") && !mobilized.contains("www.instapaper.com/m"));
		// The mobilized download also fetches the page from the local server, shown by its GET in
		// that server's log.
		assertTrue(mServer.requests().contains("GET /harbour/ferry"));

		Intent open = new Intent(main, FeedItemDetailActivity.class).putExtra("feeditemid", ferry().getFeedItemId());
		// The detail screen is built straight from an intent that carries the ferry article's id,
		// bypassing the list.
		FeedItemDetailActivity reader = Robolectric.buildActivity(FeedItemDetailActivity.class, open).setup().get();
		AppDriver.waitUntil("the article", () -> text(reader).contains("The summer timetable starts on Monday, with a boat every hour."), 10000);
		// The shown article keeps the paragraph but drops the nav bar's text and the script's
		// call.
		assertTrue(!text(reader).contains("Weather") && !text(reader).contains("track()"));
	}

	/** Main screen, menu "Manage sources". */
	private ManageSourceActivity manageSources() {
		MainActivity main = StartedApp.start();
		MainScreen.chooseOption(main, R.id.main_menu_manage_sources);
		// The main activity's next started intent is the manage screen, which is built and set up
		// from it.
		return Robolectric.buildActivity(ManageSourceActivity.class, shadowOf((Activity) main).getNextStartedActivity()).setup().get();
	}

	/** Manage sources' add button, then the provider of that name; returns the screen it opens. */
	private Activity choose(ManageSourceActivity sources, int provider) {
		sources.findViewById(R.id.list_edit_button).performClick();
		ManageSourceChoiceActivity choice = Robolectric.buildActivity(ManageSourceChoiceActivity.class,
				shadowOf(sources).getNextStartedActivity()).setup().get();
		ListView list = choice.getListView();
		// Each row is compared with the provider's string, and the match is clicked. With no match
		// the choice screen never finishes, and result's first assertion fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(mApp.getString(provider))) {
				list.performItemClick(ScreenDriver.row(list, i), i, i);
			}
		}
		return result(sources, choice);
	}

	/** Hands a finished screen's result to the one that started it; returns the screen that starts. */
	private static Activity result(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The caller's pending startActivityForResult intent is paired with the finished screen's
		// result code and intent, which delivers the result to the caller's onActivityResult.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Intent next = shadowOf(caller).getNextStartedActivity();
		assertNotNull(next);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}



	private List<String> feedLinks() {
		List<String> links = new ArrayList<String>();
		// Links come in the order getFeeds returns. The tests compare with one-element lists, so
		// order does not matter there.
		for (Feed feed : mApp.DataManager.getFeeds()) {
			links.add(feed.getLink());
		}
		return links;
	}

	/** The ferry article in the list that the reader pages through. */
	private FeedItem ferry() {
		// mApp.FeedItems stays null until a list has been loaded, so it is read as empty and the
		// polling wait keeps going instead of throwing.
		for (FeedItem item : mApp.FeedItems == null ? new ArrayList<FeedItem>() : mApp.FeedItems) {
			if (mServer.url("/harbour/ferry").equals(item.getLink())) {
				return item;
			}
		}
		return null;
	}

	private static String text(Activity reader) {
		View page = ((ViewFlow) reader.findViewById(R.id.viewflow)).getSelectedView();
		// Until the ViewFlow has a selected page the text is empty, so a contains check keeps
		// polling.
		return page == null ? "" : ((TextView) page.findViewById(R.id.feeditem_detail_description_txt)).getText().toString();
	}
}
