/*
 * Adds an options menu and a double-tap fullscreen toggle to feed item screens built on
 * BaseFeedItemActivity. onPrepareOptionsMenu shows one item from each pair, chosen from the
 * current state: auto-hide-read, whether any update is running, fullscreen, and whether the screen
 * is tied to a single feed through mFeedId. onOptionsItemSelected passes each choice to
 * SyncManager, SettingManager or the inherited list operations. onCreate builds a GestureDetector
 * and then attaches a touch listener to the title bar. Double-tapping the title bar flips the
 * fullscreen setting and the status bar, but only on screens smaller than large.
 */
package com.wellaren.mobile.base.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.helper.LoggingHelper;

public class BaseFeedItemExActivity extends BaseFeedItemActivity 
{	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.feeditem_option_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
			// Updates only the current feed when mFeedId is set, otherwise all feeds; the three
			// flags are the same in both calls.
			if (item.getItemId() == R.id.feeditem_option_menu_update) {
				Toast.makeText(mApplicationContext, R.string.update_started, Toast.LENGTH_LONG)
						.show();
				if (mFeedId != null)
					mApplicationContext.SyncManager.updateFeed(mFeedId, false, true, true);
				else
					mApplicationContext.SyncManager.updateAllFeeds(false, true, true);
			} else if (item.getItemId() == R.id.feeditem_option_menu_stop_update) {
				mApplicationContext.SyncManager.stopUpdate();
				Toast.makeText(this, getString(R.string.request_stop_update),
						Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.feeditem_option_menu_show_read) {
				// The setting is stored first, so refresh lists items under the new rule.
				mApplicationContext.SettingManager.setDisplayAutoHideRead(false);
				refresh();
			} else if (item.getItemId() == R.id.feeditem_option_menu_hide_read) {
				mApplicationContext.SettingManager.setDisplayAutoHideRead(true);
				refresh();
			} else if (item.getItemId() == R.id.feeditem_option_menu_mark_all_read) {
				markAllRead();
			} else if (item.getItemId() == R.id.feeditem_option_menu_delete_all) {
				deleteAll();
			} else if (item.getItemId() == R.id.feeditem_option_menu_deleteallread) {
				deleteAllRead();
			} else if (item.getItemId() == R.id.feeditem_option_menu_undeleteall) {
				undeleteAll();
			} else if (item.getItemId() == R.id.feeditem_option_menu_fullscreen_on) {
				// Hides the status bar at once and saves the setting so later screens start
				// fullscreen.
				hideStatusBar();
				mApplicationContext.SettingManager.setFullscreen(true);
				Toast.makeText(this, R.string.fullscreen_hint, Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.feeditem_option_menu_fullscreen_off) {
				showStatusBar();
				mApplicationContext.SettingManager.setFullscreen(false);
				Toast.makeText(this, R.string.fullscreen_hint, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			// Any exception is logged and swallowed; the method still reports the event as
			// handled.
			LoggingHelper.logError(ex);
		}

		// We have handled the event -> return true
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show either the show-read or the hide-read option
		MenuItem feeditem_option_menu_show_read = menu
				.findItem(R.id.feeditem_option_menu_show_read);
		MenuItem feeditem_option_menu_hide_read = menu
				.findItem(R.id.feeditem_option_menu_hide_read);

		// Both items are enabled every time and visibility picks one. With auto-hide on, "show
		// read" is offered; with it off, "hide read" is.
		feeditem_option_menu_show_read.setEnabled(true);
		feeditem_option_menu_hide_read.setEnabled(true);

		if (mApplicationContext.SettingManager.getDisplayAutoHideRead()) {
			feeditem_option_menu_show_read.setVisible(true);
			feeditem_option_menu_hide_read.setVisible(false);
		} else {
			feeditem_option_menu_show_read.setVisible(false);
			feeditem_option_menu_hide_read.setVisible(true);
		}

		MenuItem feeditem_option_menu_undeleteall = menu
				.findItem(R.id.feeditem_option_menu_undeleteall);

		// Undelete-all is offered only when the screen is tied to one feed.
		if (mFeedId == null) {
			feeditem_option_menu_undeleteall.setVisible(false);
		} else {
			feeditem_option_menu_undeleteall.setVisible(true);
		}

		MenuItem feeditem_option_menu_refresh = menu
				.findItem(R.id.feeditem_option_menu_update);
		MenuItem feeditem_option_menu_stop_refresh = menu
				.findItem(R.id.feeditem_option_menu_stop_update);

		// While at least one update instance is running, stop replaces update in the menu.
		if (mApplicationContext.getRunningUpdateInstances() > 0) {
			feeditem_option_menu_refresh.setVisible(false);
			feeditem_option_menu_stop_refresh.setVisible(true);
		} else {
			feeditem_option_menu_refresh.setVisible(true);
			feeditem_option_menu_stop_refresh.setVisible(false);
		}

		try {
			MenuItem feeditem_option_menu_fullscreen_on = menu.findItem(R.id.feeditem_option_menu_fullscreen_on);
			MenuItem feeditem_option_menu_fullscreen_off = menu.findItem(R.id.feeditem_option_menu_fullscreen_off);
			// The fullscreen items are changed only when both are found in the inflated menu.
			if (feeditem_option_menu_fullscreen_on != null && feeditem_option_menu_fullscreen_off != null)
			{
				// Large and xlarge screens never show the fullscreen options; other screens offer
				// the opposite of the current state.
				if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
					feeditem_option_menu_fullscreen_on.setVisible(false);
					feeditem_option_menu_fullscreen_off.setVisible(false);
				}else if(mApplicationContext.SettingManager.getFullscreen()){
					feeditem_option_menu_fullscreen_on.setVisible(false);
					feeditem_option_menu_fullscreen_off.setVisible(true);
				}else
				{
					feeditem_option_menu_fullscreen_on.setVisible(true);
					feeditem_option_menu_fullscreen_off.setVisible(false);
				}
			}	
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	
	////////////////////////////////////////////
	// FULLSCREEN
	////////////////////////////////////////////
	private GestureDetector mGestureDetector;
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown keeps the rest of the gesture flowing to the detector;
			// without it onDoubleTap would never fire.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Each double tap flips both the status bar and the stored setting, so they stay in
			// step.
			if (mApplicationContext.SettingManager.getFullscreen()){
				showStatusBar();
				mApplicationContext.SettingManager.setFullscreen(false);				
			}
			else{
				hideStatusBar();
				mApplicationContext.SettingManager.setFullscreen(true);
			}
			return true;
		}
	}

	private View.OnTouchListener mTitleBarOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		// On large screens the touch is not consumed, so the title bar never toggles fullscreen
		// there.
		if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			return false;
		else
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	private void handleTitleBarDoubleTap() {
		// Needs a RelativeLayout with id title_bar in the current content view, or the cast or
		// call fails.
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		title_bar.setOnTouchListener(mTitleBarOnTouchListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The detector is built before the listener is attached, because onTouch uses it.
		mGestureDetector = new GestureDetector(this, new GestureListener());
		handleTitleBarDoubleTap();

	}
}
