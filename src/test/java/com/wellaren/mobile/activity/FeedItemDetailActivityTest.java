/*
 * Each test starts with the app launched, the RSS fixture stored as a feed, and one update run, so
 * mApp.FeedItems holds three articles shown in the current tab's list. open clicks a row of that
 * list, builds the reader from the intent the app started, and idles. Tests then act through
 * views, key events, touch events and the options menu. They check the ViewFlow's selected page,
 * settings, the database, or the intents started. chosen and viewed each take the next intent
 * recorded on the application's shadow, so their calls must follow the order in which the menu
 * actions ran.
 */
package com.wellaren.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FeedItem.ArticleStatusEnum;
import com.wellaren.mobile.host.web.WebServices;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.view.viewflow.ViewFlow;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

/**
 * The article reader, reached as a user reaches it: the app started from its
 * launcher, a feed stored by an update from the local server, an article clicked in the first
 * tab's list. The list holds, newest first: the ferry article (an image, a comments feed), the
 * podcast episode and the lighthouse article.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemDetailActivityTest {
	private LocalServer mServer;
	private ApplicationContext mApp;
	/**
	 * The launched main activity. open and update find the article list through its current tab.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mServer = FeedFixtures.serve(new LocalServer());
		mApp = AppDriver.app();
		mMain = StartedApp.start();
		Feed feed = new Feed();
		feed.setLink(mServer.url(FeedFixtures.RSS));
		mApp.DataManager.createFeed(feed);
		// update waits until three articles are listed, so every test can rely on positions 0 to
		// 2.
		update();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	@Test
	public void swipeVolumeKeysAndToolbarPageAndMarkArticlesRead() {
		// Position 0 is the newest article, the ferry one.
		ActivityController<FeedItemDetailActivity> controller = open(0);
		FeedItemDetailActivity reader = controller.get();
		ViewFlow flow = (ViewFlow) reader.findViewById(R.id.viewflow);

		// A drag toward the next article moves the selection from 0 to 1.
		swipe(flow, -1);
		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals("Harbour News (1/3)", title(reader));

		// Volume down on key up moves to the next article. At position 2, the last, the selection
		// stays put and a toast says so.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, flow.getSelectedItemPosition());
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, flow.getSelectedItemPosition());
		assertEquals("No next article", ShadowToast.getTextOfLatestToast());

		// The toolbar's up button goes back one article and its down button goes forward one.
		reader.findViewById(R.id.feeditem_toolbar_up).performClick();
		assertEquals(1, flow.getSelectedItemPosition());
		reader.findViewById(R.id.feeditem_toolbar_down).performClick();
		assertEquals(2, flow.getSelectedItemPosition());

		// Swiping past the last article wraps to the first (continue-on-limit is on by default).
		swipe(flow, -1);
		assertEquals(0, flow.getSelectedItemPosition());

		// The read marks reach the database when the reader leaves the screen.
		controller.pause();
		// Polls the database's tab articles, not the in-memory list, until none is unread, for up
		// to 10 s.
		AppDriver.waitUntil("the articles marked read", () -> unreadCount() == 0, 10000);
	}

	@Test
	public void galleryTapOpensThatArticle() {
		// The preference is written before open, so the reader finds the thumbnail mode when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("SETTINGS_DISPLAY_QUICKACTIONBAR", "THUMBNAIL").commit();
		FeedItemDetailActivity reader = open(0).get();
		Gallery gallery = (Gallery) reader.findViewById(R.id.feeditem_detail_gallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());

		// Gallery item 2 selects the third page, the lighthouse article.
		gallery.performItemClick(null, 2, 2);
		assertEquals(2, ((ViewFlow) reader.findViewById(R.id.viewflow)).getSelectedItemPosition());
		assertEquals("Lighthouse open day", pageTitle(reader));
	}

	@Test
	public void starAndDeleteFromTheMenu() {
		FeedItemDetailActivity reader = open(0).get();
		// The id is read while the ferry is still in mApp.FeedItems; the delete below takes it
		// out.
		final Long ferry = mApp.FeedItems.get(0).getFeedItemId();

		MainScreen.chooseOption(reader, R.id.article_option_menu_togglestar);
		AppDriver.waitUntil("the star shown", () -> page(reader).findViewById(R.id.feeditem_status_star).getVisibility() == View.VISIBLE, 10000);
		assertTrue(mApp.DataManager.getFeedItemByFeedItemId(ferry).getIsStar());

		MainScreen.chooseOption(reader, R.id.article_option_menu_delete);
		// Delete removes the article from the in-memory list at once (3 becomes 2) and the page
		// moves on to the podcast. The database flag is written later, hence the wait that
		// follows.
		assertEquals(2, mApp.FeedItems.size());
		assertEquals("Harbour podcast, episode 1", pageTitle(reader));
		AppDriver.waitUntil("the delete saved", () -> mApp.DataManager.getFeedItemByFeedItemId(ferry).getIsDeleted(), 10000);
	}

	@Test
	public void fontSizeAndFullScreenFromTheMenu() {
		FeedItemDetailActivity reader = open(0).get();

		MainScreen.chooseOption(reader, R.id.article_option_menu_fontsize);
		// Item 4 of the font size dialog is picked, and the setting then holds 4.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
		assertEquals(4, mApp.SettingManager.getDisplayArticleFontSize());
		float scaledDensity = reader.getResources().getDisplayMetrics().scaledDensity;
		// The test expects 17 × 1.2 × scaledDensity within 0.1 px; for example, a scaledDensity of
		// 1 gives 20.4 px.
		assertEquals(17 * 1.2f * scaledDensity, pageText(reader).getTextSize(), 0.1f);

		MainScreen.chooseOption(reader, R.id.article_option_menu_fullscreen_on);
		assertTrue(mApp.SettingManager.getFullscreen());
		// Full screen on sets both the setting and the window's FLAG_FULLSCREEN bit; full screen
		// off clears both.
		assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		MainScreen.chooseOption(reader, R.id.article_option_menu_fullscreen_off);
		assertFalse(mApp.SettingManager.getFullscreen());
		assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void shareCopyOpenAndMobilizeSendTheLinkTheCodeBuilds() {
		FeedItemDetailActivity reader = open(0).get();
		String link = mServer.url("/harbour/ferry");

		MainScreen.chooseOption(reader, R.id.article_option_menu_sharearticle);
		// Sharing goes through a chooser. The offered intent carries the article's title as
		// subject and its text as body.
		Intent share = chosen();
		assertEquals("text/plain", share.getType());
		assertEquals("Ferry timetable changes", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("The summer timetable starts on Monday."));

		MainScreen.chooseOption(reader, R.id.article_option_menu_sharelink);
		share = chosen();
		assertEquals("text/plain", share.getType());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

		MainScreen.chooseOption(reader, R.id.article_option_menu_copylink);
		// Copy link places the plain link on the clipboard service.
		assertEquals(link, ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		MainScreen.chooseOption(reader, R.id.article_option_menu_open);
		assertEquals(link, viewed());
		MainScreen.chooseOption(reader, R.id.article_option_menu_mobilize);
		// Both the mobilizer and the toolbar's share button carry the link URL-encoded as a query
		// value. URLEncoder.encode(String) uses the default charset.
		assertEquals("http://www.instapaper.com/m?u=" + URLEncoder.encode(link), viewed());
		reader.findViewById(R.id.feeditem_toolbar_share_twitter).performClick();
		assertEquals("http://twitter.com/share?url=" + URLEncoder.encode(link), viewed());
	}

	@Test
	public void translateOpensTheTranslatePageForTheChosenLanguage() {
		FeedItemDetailActivity reader = open(0).get();
		MainScreen.chooseOption(reader, R.id.article_option_menu_translate);
		// The translate screen is started through the application, so its intent is read from the
		// application's shadow.
		TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
		Spinner language = (Spinner) translate.findViewById(R.id.translate_language);
		assertEquals("English", language.getSelectedItem());

		language.setSelection(21);
		// The spinner's choice reaches the setting only after its listener runs, hence the
		// polling. The wait's label and the code in the expected address name the language chosen
		// by index 21.
		AppDriver.waitUntil("French chosen", () -> mApp.SettingManager.getTranslateLanguage() == 21, 5000);
		translate.findViewById(R.id.translate).performClick();
		String mobilized = "http://www.instapaper.com/m?u=" + URLEncoder.encode(mServer.url("/harbour/ferry"));
		// The translate page receives the mobilizer address rather than the raw link, so the
		// article link is encoded twice: once inside the mobilizer address, which is encoded again
		// inside the translate address.
		assertEquals("http://translate.google.com/translate?sl=auto&tl=fr&u=" + URLEncoder.encode(mobilized), viewed());
		assertTrue(translate.isFinishing());
	}

	@Test
	public void downloadedArticleShowsInPlaceOfTheFeedText() throws Exception {
		// This test starts the web services itself, since setUp does not.
		WebServices.start();
		// The article page exists before the update so that its download can succeed.
		mServer.put("/harbour/lighthouse", "text/html",
				"<html><head><title>Lighthouse open day</title></head><body><p>Visitors may climb the 120 steps.</p></body></html>");
		FeedItemDetailActivity reader = open(2).get();
		final Long lighthouse = mApp.FeedItems.get(2).getFeedItemId();
		MainScreen.chooseOption(reader, R.id.article_option_menu_download_article);
		// Choosing download only marks the article pending; the fetch happens during the next
		// update.
		AppDriver.waitUntil("the download asked for", () -> status(lighthouse) == ArticleStatusEnum.DownloadPending, 10000);
		// A new reader is opened after the update, so this one is finished first.
		reader.finish();

		update();
		AppDriver.waitUntil("the list refreshed", () -> mApp.FeedItems.get(2).getArticleStatus() == ArticleStatusEnum.DownloadCompleted, 20000);
		// The page keeps the feed's text it showed before; the title bar button swaps in the article.
		reader = open(2).get();
		// The page still shows the feed's text, not the downloaded article.
		assertEquals("The lighthouse is open to visitors on Sunday.", pageText(reader).getText().toString().trim());
		View article = reader.findViewById(R.id.title_button_article);
		assertEquals(View.VISIBLE, article.getVisibility());
		article.performClick();
		assertTrue(pageText(reader).getText().toString().contains("Visitors may climb the 120 steps."));
	}

	@Test
	public void commentsLoadAndAddAsFeedOpensTheAddFeedScreen() {
		FeedItemDetailActivity reader = open(2).get();
		// One menu, prepared each time it opens, as the window does.
		Menu menu = new RoboMenu(reader);
		// The menu is created once and prepared again after each page change, so item visibility
		// follows the page selected at that moment.
		reader.onCreateOptionsMenu(menu);
		reader.onPrepareOptionsMenu(menu);
		// The lighthouse article has no comments feed, so the item is hidden. Two toolbar ups then
		// reach position 0, the ferry article, which has one.
		assertFalse(menu.findItem(R.id.article_option_menu_viewcomments).isVisible());

		reader.findViewById(R.id.feeditem_toolbar_up).performClick();
		reader.findViewById(R.id.feeditem_toolbar_up).performClick();
		reader.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.article_option_menu_viewcomments).isVisible());
		// RoboMenu does not route selections back to the activity, so the item is handed to
		// onOptionsItemSelected directly.
		reader.onOptionsItemSelected(menu.findItem(R.id.article_option_menu_viewcomments));

		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
		// Comments load in the background; the wait holds until the adapter has both comments.
		AppDriver.waitUntil("the comments", () -> comments.getListAdapter() != null && comments.getListAdapter().getCount() == 2, 10000);
		View row = comments.getListAdapter().getView(0, null, comments.getListView());
		assertEquals("By: Tom", ((TextView) row.findViewById(R.id.comment_toptext)).getText().toString());
		assertEquals("Will the night ferry run too?", ((TextView) row.findViewById(R.id.comment_midtext)).getText().toString().trim());

		MainScreen.chooseOption(comments, R.id.comment_option_menu_addasfeed);
		ManageSourceUrlActivity add = Robolectric.buildActivity(ManageSourceUrlActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
		// Add as feed puts the comments feed's URL into the add screen's URL field.
		assertEquals(mServer.url(FeedFixtures.COMMENTS), ((EditText) add.findViewById(R.id.manage_source_url_url)).getText().toString());
	}

	@Test
	public void inlineImageOpensInTheImageViewer() {
		FeedItemDetailActivity reader = open(0).get();
		TextView text = pageText(reader);
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("img://" + mApp.FeedItems.get(0).getFeedItemId() + "///" + mServer.url(FeedFixtures.IMAGE), links[0].getURL());

		links[0].onClick(text);
		Intent view = shadowOf(mApp).getNextStartedActivity();
		// Resolving the intent through the package manager checks that it reaches
		// ImageViewerActivity, whatever form the intent takes.
		assertEquals(ImageViewerActivity.class.getName(), mApp.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
		// The viewer hands the image on and then finishes, so the test polls isFinishing.
		AppDriver.waitUntil("the image handed on", viewer::isFinishing, 10000);
		Intent image = shadowOf(mApp).getNextStartedActivity();
		assertEquals("image/*", image.getType());
		// The handed-on file is as long as the fixture image, so the whole image was saved.
		assertEquals(FeedFixtures.bytes("image.png").length, new File(image.getData().getPath()).length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void inlineImageDrawsFromTheCacheWhenDrawnForReal() {
		// Under native graphics the span's drawable is a bitmap decoded from the cache, expected
		// at 200 by 150 pixels.
		TextView text = pageText(open(0).get());
		ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, images.length);
		Bitmap bitmap = ((BitmapDrawable) images[0].getDrawable()).getBitmap();
		assertEquals(200, bitmap.getWidth());
		assertEquals(150, bitmap.getHeight());
	}

	@Test
	public void adBannerShowsWhileAdsAreOn() {
		// While IsShowAd is true the container holds one AdView. A reader opened after it is set
		// to false adds none.
		ViewGroup ad = (ViewGroup) open(0).get().findViewById(R.id.feeditem_detail_admob);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);

		mApp.IsShowAd = false;
		ad = (ViewGroup) open(1).get().findViewById(R.id.feeditem_detail_admob);
		assertEquals(0, ad.getChildCount());
	}

	private ActivityController<FeedItemDetailActivity> open(int position) {
		// The tab's activity is looked up by "tab" followed by the current tab's index.
		Activity tab = mMain.getLocalActivityManager().getActivity("tab" + mMain.getCurrentTab());
		ListView list = (ListView) tab.findViewById(R.id.feeditem_list);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		ActivityController<FeedItemDetailActivity> controller = Robolectric.buildActivity(FeedItemDetailActivity.class, intent).setup();
		// Idling runs the reader's queued startup work before the test acts on it.
		AppDriver.idle();
		return controller;
	}

	private void update() {
		// The update runs through AppDriver.update. The wait then needs both three articles and
		// the tab's progress indicator gone.
		AppDriver.update(mApp, () -> mApp.SyncManager.updateAllFeeds(false, true, true));
		// The list's reload is done once its title bar stops showing progress.
		AppDriver.waitUntil("the list", () -> mApp.FeedItems != null && mApp.FeedItems.size() == 3
				&& mMain.getLocalActivityManager().getActivity("tab" + mMain.getCurrentTab()).findViewById(R.id.title_progress).getVisibility() != View.VISIBLE, 10000);
	}

	/** A horizontal drag across most of the page: -1 towards the next article, 1 the previous. */
	private static void swipe(ViewFlow flow, int direction) {
		int width = flow.getWidth();
		float y = flow.getHeight() / 2f;
		long time = 1000;
		// The drag starts at 90 % of the width when moving to the next article and at 10 % when
		// moving back. At a width of 480, direction -1 starts at x 432.
		float start = direction < 0 ? width * 0.9f : width * 0.1f;
		flow.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start, y, 0));
		float x = start;
		for (int i = 1; i <= 8; i++) {
			// Each of the 8 steps moves 10 % of the width, so the drag covers 80 %. At width 480
			// that is 48 px a step, ending at x 48.
			x = start + direction * width * 0.1f * i;
			flow.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The up event lands at the last move's x, 90 ms after the down event. All events share
		// the same down time.
		flow.dispatchTouchEvent(MotionEvent.obtain(time, time + 90, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String title(Activity reader) {
		return ((TextView) reader.findViewById(R.id.title_text)).getText().toString();
	}

	private int unreadCount() {
		int unread = 0;
		// Counts over the database's tab articles, so it sees the read marks only once they are
		// saved.
		for (FeedItem item : mApp.DataManager.getTabFeedItems()) {
			if (!item.getIsRead()) {
				unread++;
			}
		}
		return unread;
	}

	private static View page(Activity reader) {
		return ((ViewFlow) reader.findViewById(R.id.viewflow)).getSelectedView();
	}

	private static String pageTitle(Activity reader) {
		return ((TextView) page(reader).findViewById(R.id.feeditem_detail_title)).getText().toString();
	}

	/** The selected page's text, once its background load has filled it. */
	private static TextView pageText(Activity reader) {
		// Waits up to 10 s for the description to have text, then looks the view up again from the
		// page now selected.
		AppDriver.waitUntil("the article text", () -> ((TextView) page(reader).findViewById(R.id.feeditem_detail_description_txt)).length() > 0, 10000);
		return (TextView) page(reader).findViewById(R.id.feeditem_detail_description_txt);
	}

	private ArticleStatusEnum status(Long feedItemId) {
		return mApp.DataManager.getFeedItemByFeedItemId(feedItemId).getArticleStatus();
	}

	/** The intent offered by the chooser that was started last. */
	private Intent chosen() {
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		// The last started intent must be a chooser; the intent it offers is in its EXTRA_INTENT
		// extra.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The address of the view intent that was started last. */
	private String viewed() {
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		// Fails unless the last started intent is a view intent; its data string is the address
		// that was opened.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

}
