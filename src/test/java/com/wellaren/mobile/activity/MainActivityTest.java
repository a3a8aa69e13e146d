/*
 * Robolectric tests that start the main screen against a local server and drive it through its
 * bottom-bar tabs, options menu, dialogs, rotation, theme change and web tab. Each test gets a
 * fresh server and MainActivity from startApp, and stopServer closes the server afterwards. The
 * helpers title, rows and feedFetches read the tab currently shown and the server's request log.
 * Where the screen changes only some time after a click or menu choice, the tests poll with
 * waitUntil and a timeout instead of asserting at once. Results are checked both on screen
 * (titles, row counts, colours, window flags) and in the DataManager and SettingManager.
 */
package com.wellaren.mobile.activity;

import static com.wellaren.mobile.testutil.AppDriver.*;
import static com.wellaren.mobile.testutil.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The main screen: its tabs, its menu and what it shows over feeds from a local server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Made fresh for each test by startApp and closed by stopServer; its request log is what
	 * feedFetches counts.
	 */
	private LocalServer mServer;
	private ApplicationContext mApp;
	/**
	 * The activity that start returned; the helpers read views of whichever tab it currently
	 * shows.
	 */
	private MainActivity mMain;

	@Before
	public void startApp() throws Exception {
		mServer = new LocalServer();
		mMain = start(mServer);
		mApp = app();
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	/**
	 * Reads the title of the tab shown, which these tests expect as the tab name, then unread over
	 * total: for example "All (0/5)" once all five items are read.
	 */
	private String title() {
		return ((TextView) tabView(mMain, R.id.title_text)).getText().toString();
	}

	/**
	 * A list that is not visible counts as zero rows, whatever its adapter still holds, so a tab
	 * that hides its list reads as empty.
	 */
	private int rows() {
		ListView list = tabView(mMain, R.id.feeditem_list);
		return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
	}

	@Test
	public void tabsShowTheirScreensOverTheUpdatedFeeds() {
		ViewGroup bar = mMain.findViewById(R.id.bottomBar);
		assertEquals(7, bar.getChildCount());
		assertTrue(mMain.getCurrentActivity() instanceof AllActivity);
		assertEquals("All (5/5)", title());
		assertEquals(5, rows());
		Activity all = mMain.getCurrentActivity();

		// Stars the first item in storage rather than through the screen, so the Star tab has to
		// pick it up when it is shown; the wait allows for the title to change some time after the
		// click.
		mApp.DataManager.updateFeedItemIsStar(mApp.DataManager.getTabFeedItems().get(0).getFeedItemId(), true);
		clickTab(mMain, 3);
		assertTrue(mMain.getCurrentActivity() instanceof StarActivity);
		waitUntil("the starred list", () -> "Star (1/1)".equals(title()), 5000);
		// Child 1 of each tab in the bar is its label: the chosen tab's label turns white and the
		// others stay grey.
		TextView selected = (TextView) ((ViewGroup) bar.getChildAt(3)).getChildAt(1);
		TextView other = (TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
		assertEquals(Color.parseColor("#FFFFFF"), selected.getCurrentTextColor());
		assertEquals(Color.parseColor("#B0B0B0"), other.getCurrentTextColor());

		clickTab(mMain, 5);
		assertTrue(mMain.getCurrentActivity() instanceof SourceActivity);
		waitUntil("the sources", () -> title().startsWith(mMain.getString(R.string.tab_source)), 5000);

		clickTab(mMain, 0);
		// Returning to tab 0 gives back the very same All activity, so tab screens are kept and
		// reused rather than made anew.
		assertSame(all, mMain.getCurrentActivity());
		assertEquals(0, mMain.getCurrentTab());
	}

	private int feedFetches() {
		// Each logged request starts with its method and then its path, so this counts GETs of the
		// RSS fixture.
		return (int) mServer.requests().stream().filter(r -> r.startsWith("GET " + FeedFixtures.RSS)).count();
	}

	@Test
	public void theFirstStartWelcomesAndOnlyAnotherVersionUpdatesAtStart() {
		// The first start shows the welcome dialog and stores the running version code as the last
		// one seen.
		assertEquals(mMain.getString(R.string.init_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(mApp.getApplicationVersionCode(), mApp.SettingManager.getApplicationLastVersionCode());
		int dialogs = ShadowDialog.getShownDialogs().size();

		// A second launch with the same stored version shows no further dialog.
		Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// Storing a version one above the running one makes the next launch see a different
		// version.
		mApp.SettingManager.setApplicationLastVersionCode(mApp.getApplicationVersionCode() + 1);
		update(mApp, () -> Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup());
		// The count spans every start in this test, not only the last launch.
		assertEquals(2, feedFetches());
	}

	@Test
	public void rotationRebuildsTheBarAndKeepsTheTab() {
		// Tab 2 is chosen first so the checks can show that both the tab number and its activity
		// survive the change.
		clickTab(mMain, 2);
		Activity unread = mMain.getCurrentActivity();
		// Copies the current configuration so only the orientation differs; calling
		// onConfigurationChanged directly keeps the same activity instead of recreating it.
		Configuration landscape = new Configuration(mMain.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		mMain.onConfigurationChanged(landscape);
		idle();

		assertEquals(7, ((ViewGroup) mMain.findViewById(R.id.bottomBar)).getChildCount());
		assertEquals(2, mMain.getCurrentTab());
		assertSame(unread, mMain.getCurrentActivity());

		// Started in landscape on a display turned a quarter (rotation 1), the turn to portrait
		// rebuilds the bar too.
		RuntimeEnvironment.setQualifiers("land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		MainActivity turned = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
		idle();
		// The first tab view is kept so that identity, not just the count, shows whether the bar
		// was rebuilt.
		View tab = ((ViewGroup) turned.findViewById(R.id.bottomBar)).getChildAt(0);
		Configuration portrait = new Configuration(turned.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		turned.onConfigurationChanged(portrait);
		idle();
		// A different object in the first slot means the bar's views were replaced on the turn to
		// portrait.
		assertNotSame(tab, ((ViewGroup) turned.findViewById(R.id.bottomBar)).getChildAt(0));
	}

	@Test
	public void readItemsHideAndShowFromTheMenu() {
		FeedItem read = mApp.DataManager.getTabFeedItems().get(0);
		// One of the five items is marked read in storage.
		mApp.DataManager.updateFeedItemIsRead(read, true);

		chooseOption(mMain, R.id.main_menu_hide_read);
		// Hiding read items leaves four of the five rows, and the menu then no longer offers
		// hiding.
		waitUntil("read items hidden", () -> rows() == 4, 5000);
		assertFalse(optionsMenu(mMain).findItem(R.id.main_menu_hide_read).isVisible());

		chooseOption(mMain, R.id.main_menu_show_read);
		// Showing read items again brings back all five rows.
		waitUntil("read items shown", () -> rows() == 5, 5000);
	}

	@Test
	public void bulkActionsFromTheMainMenu() {
		chooseOption(mMain, R.id.main_menu_mark_all_read);
		// Each bulk action asks first; confirm answers the dialog before anything changes.
		confirm();
		// Zero unread of five total once every item is marked read.
		waitUntil("all read", () -> "All (0/5)".equals(title()), 5000);
		assertTrue(mApp.DataManager.getTabUnreadFeedItems().isEmpty());

		chooseOption(mMain, R.id.main_menu_delete_all_read);
		confirm();
		// Every item was read by now, so deleting the read items empties the list.
		waitUntil("the read items deleted", () -> rows() == 0, 5000);

		// Undeleted items come back with the next update.
		chooseOption(mMain, R.id.main_menu_undelete_all);
		confirm();
		// The hint toast is the only sign of undeleting on screen; the count is checked only after
		// the update that follows.
		waitForToast(mApp, R.string.undelete_hint);
		update(mApp, () -> chooseOption(mMain, R.id.main_menu_update_all));
		assertEquals(5, mApp.DataManager.getTabFeedItems().size());

		// On the Source tab "delete all" takes every item, not only the listed ones.
		clickTab(mMain, 5);
		chooseOption(mMain, R.id.main_menu_delete_all);
		confirm();
		waitUntil("all deleted", () -> mApp.DataManager.getTabFeedItems().isEmpty(), 5000);
	}

	private boolean fullScreen() {
		// True while FLAG_FULLSCREEN is set among the window's layout flags.
		return (mMain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		// Each pair is an offset in milliseconds from t and an action: down at 0, up at 50, down
		// at 150, up at 200, so two 50 ms taps with 100 ms between them.
		int[][] taps = { { 0, MotionEvent.ACTION_DOWN }, { 50, MotionEvent.ACTION_UP }, { 150, MotionEvent.ACTION_DOWN },
				{ 200, MotionEvent.ACTION_UP } };
		for (int[] tap : taps) {
			// The down time is t for the first tap and t+150 for the second, so the last up, for
			// example, is stamped t+200 with down time t+150; every event lands at (20, 20).
			view.dispatchTouchEvent(MotionEvent.obtain(t + (tap[0] < 150 ? 0 : 150), t + tap[0], tap[1], 20, 20, 0));
		}
	}

	@Test
	public void fullScreenFromTheMenuAndByDoubleTapOnTheTitleBar() {
		// Turning full screen on sets the window flag, stores the setting and swaps the menu item
		// for its opposite.
		chooseOption(mMain, R.id.main_menu_fullscreen_on);
		assertTrue(fullScreen());
		assertTrue(mApp.SettingManager.getFullscreen());
		assertTrue(optionsMenu(mMain).findItem(R.id.main_menu_fullscreen_off).isVisible());

		// Each tab's title bar takes the double tap once the tab is shown.
		clickTab(mMain, 5);
		// The double tap goes to the Source tab's title bar and clears both the window flag and
		// the stored setting.
		doubleTap(tabView(mMain, R.id.title_bar));
		assertFalse(fullScreen());
		assertFalse(mApp.SettingManager.getFullscreen());
	}

	private static int background(Activity activity) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so data ends up holding the colour value
		// itself.
		activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
		return value.data;
	}

	@Test
	public void darkAndLightThemes() {
		// The default theme gives the tab screen a white background.
		assertEquals(Color.WHITE, background(mMain.getCurrentActivity()));

		chooseOption(mMain, R.id.main_menu_settings);
		// Settings is started for a result; its intent is what receiveResult answers further down.
		android.content.Intent settings = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The dark theme is stored directly, as if it had been chosen on the settings screen.
		mApp.SettingManager.setDisplayColorTheme("DARK_THEME");
		shadowOf(mMain).receiveResult(settings, Activity.RESULT_OK, null);
		// An OK result after the theme change finishes the main screen and asks for a restart by
		// toast.
		assertTrue(mMain.isFinishing());
		assertEquals(mMain.getString(R.string.restart_application), ShadowToast.getTextOfLatestToast());

		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
		idle();
		// A freshly started main screen shows its tab with the dark theme's black background.
		assertEquals(Color.BLACK, background(restarted.getCurrentActivity()));
	}

	@Test
	public void webTabLoadsTheConfiguredPage() throws Exception {
		// The private web tab address is pointed at this server by reflection before the WEB tab
		// is first shown.
		Field url = mApp.ConfigManager.getClass().getDeclaredField("CONFIG_WEB_TAB_URL");
		url.setAccessible(true);
		url.set(mApp.ConfigManager, mServer.url("/web.html"));

		clickTab(mMain, 6);
		assertTrue(mMain.getCurrentActivity() instanceof WebActivity);
		WebView web = tabView(mMain, R.id.webactivity_webview);
		// The WEB tab loads exactly the configured page.
		assertEquals(mServer.url("/web.html"), shadowOf(web).getLastLoadedUrl());

		// The main menu's bulk actions end by refreshing the tab shown, the WEB tab too.
		chooseOption(mMain, R.id.main_menu_mark_all_read);
		confirm();
		// Unread items are checked in storage, since the WEB tab has no item list to count.
		waitUntil("all read", () -> mApp.DataManager.getTabUnreadFeedItems().isEmpty(), 5000);
	}
}
