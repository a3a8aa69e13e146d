package com.wellaren.mobile.screens;

import static com.wellaren.mobile.testutil.MainScreen.chooseOption;
import static com.wellaren.mobile.testutil.MainScreen.clickTab;
import static com.wellaren.mobile.testutil.ScreenDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.CleanUpActivity;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.ManageSourceActivity;
import com.wellaren.mobile.activity.WebActivity;
import com.wellaren.mobile.testutil.ScreenDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The window's own title bar: the screens that draw their own bar have none, the others show the
 * title they set.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowTitlesTest {

	/** The text of the window's title bar, or null when the window shows none. */
	private static String windowTitle(Activity activity) {
		// android.R.id.title is the title bar's text view. It is null when the window has no title
		// feature.
		TextView title = activity.getWindow().getDecorView().findViewById(android.R.id.title);
		// A title view that exists but is hidden counts as no title.
		return title == null || !title.isShown() ? null : title.getText().toString();
	}

	@Test
	public void screensWithoutTheirOwnBarShowTheirTitleInTheWindows() {
		MainActivity main = ScreenDriver.startMain();
		assertNull(windowTitle(main));
		// The tab's content is an activity of its own, so its window is checked as well as the
		// main one.
		clickTab(main, 6);
		assertTrue(main.getCurrentActivity() instanceof WebActivity);
		assertNull(windowTitle(main.getCurrentActivity()));

		chooseOption(main, R.id.main_menu_manage_sources);
		// These screens set a window title instead of drawing their own bar.
		assertEquals("Manage sources", windowTitle(next(main, ManageSourceActivity.class)));
		chooseOption(main, R.id.main_menu_clean_up);
		assertEquals("Clean up", windowTitle(next(main, CleanUpActivity.class)));
	}
}
