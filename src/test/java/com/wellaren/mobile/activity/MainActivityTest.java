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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The main screen: its tabs, its menu and what it shows over feeds from a local server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private LocalServer mServer;
	private ApplicationContext mApp;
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

	private String title() {
		return ((TextView) tabView(mMain, R.id.title_text)).getText().toString();
	}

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

		mApp.DataManager.updateFeedItemIsStar(mApp.DataManager.getTabFeedItems().get(0).getFeedItemId(), true);
		clickTab(mMain, 3);
		assertTrue(mMain.getCurrentActivity() instanceof StarActivity);
		waitUntil("the starred list", () -> "Star (1/1)".equals(title()), 5000);
		TextView selected = (TextView) ((ViewGroup) bar.getChildAt(3)).getChildAt(1);
		TextView other = (TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
		assertEquals(Color.parseColor("#FFFFFF"), selected.getCurrentTextColor());
		assertEquals(Color.parseColor("#B0B0B0"), other.getCurrentTextColor());

		clickTab(mMain, 5);
		assertTrue(mMain.getCurrentActivity() instanceof SourceActivity);
		waitUntil("the sources", () -> title().startsWith(mMain.getString(R.string.tab_source)), 5000);

		clickTab(mMain, 0);
		assertSame(all, mMain.getCurrentActivity());
		assertEquals(0, mMain.getCurrentTab());
	}
}
