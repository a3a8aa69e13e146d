/*
 * Runs the app's main tabbed screen. onCreate applies language and theme, records defaults on a
 * first run, migrates or re-syncs data after a version change, builds the tabs from a
 * comma-separated configuration string, and may forward launch extras to SourceItemActivity. The
 * options menu is rebuilt from settings each time it opens, and each choice either opens another
 * screen or starts one of the inner AsyncTask subclasses. These tasks share the mProgress counter
 * through showProgress and hideProgress, so the title-bar spinner stays up until the last running
 * task ends. The result from the settings screen re-applies theme, cache location, schedule and
 * language, and closes this activity when language or theme changed.
 */
package com.wellaren.mobile.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.base.activity.BaseScrollableTabActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.FileManager;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.util.AsyncTask;
import com.wellaren.mobile.util.CrashHandler;
import com.wellaren.mobile.view.tabview.ScrollableTabActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Hosts one child activity per tab through the scrollable tab base class; getCurrentActivity()
 * returns the child of the selected tab, and several handlers cast it to ITabActivity to refresh
 * it.
 */
public class MainActivity extends BaseScrollableTabActivity {
	public static String mSecurityKey3 = "Up2a2ta";
	/**
	 * Set as the first step of onCreate, before super.onCreate; every other method reads managers
	 * and shared flags through it, so none of them may run before onCreate.
	 */
	private ApplicationContext mApplicationContext;
	private GestureDetector mGestureDetector;
	/**
	 * Count of running tasks that want the title progress bar shown. For example, two tasks start
	 * (0 to 1 to 2), the first ends (1, bar stays) and the second ends (0, bar hidden).
	 */
	private int mProgress = 0;
	/**
	 * Last screen orientation seen. It is 0 until onCreate reads the real value, and
	 * onConfigurationChanged compares against it.
	 */
	private int mCurrentOrientation = 0;
	/**
	 * Built when the field is initialised, with this activity passed in; initialize() is called
	 * only in onCreate, after super.onCreate.
	 */
	protected CrashHandler mCrashHandler = new CrashHandler(this);

	/**
	 * Rebuilds the tab layout only when the orientation really changed. Only landscape and
	 * portrait are stored, so any other orientation value leaves the old one, and the next change
	 * is compared against that old value.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != mCurrentOrientation) {
			// commit() runs before the stored orientation is updated, the same call onCreate makes
			// once all tabs are added.
			commit();

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
			}
		}
	}

	/**
	 * Language and theme are applied before super.onCreate, so the base class builds its views
	 * with them. Setting the theme after the views exist would leave them in the previous theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mApplicationContext = (ApplicationContext) getApplicationContext();
		LocalizationManager.SetDisplayLanguage(this);
		mApplicationContext.ThemeManager.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		mCurrentOrientation = getResources().getConfiguration().orientation;
		mCrashHandler.initialize();
		// The delegate is installed before any tab is added, so each tab change re-attaches the
		// title-bar touch listener through handleTitleBarDoubleTap.
		setDelegate(new SliderBarActivityDelegateImpl());

		// Apply default settings and show a welcome dialog on first run
		runFirstTime();

		// Update from upgrade
		applyUpgrade();

		// Show tabs
		String[] tabs = mApplicationContext.ConfigManager.getShowTabs().split(
				",");
		// Each comma-separated name becomes a tab in list order. For example, "ALL, UNREAD,STAR"
		// yields All, Unread and Star once showTab trims the spaces; an unknown name adds nothing,
		// and a repeated name adds its tab twice.
		for (String tab : tabs) {
			showTab(tab);
		}
		// The tabs are committed once, after all of them have been added.
		commit();

		// The detector receives title-bar touches through mTitleBarOnTouchListener and reports
		// double taps to GestureListener.
		mGestureDetector = new GestureDetector(this, new GestureListener());

		if (mApplicationContext.SettingManager.getUpdatesUpdateOnStartup()) {
			mApplicationContext.SyncManager.updateAllFeeds(false, true, false);
		}
		mApplicationContext.AnalyticsTracker.trackEvent(
				getPackageName(),
				mApplicationContext.ConfigManager.getSourceVersionName(),
				"MainActivity", 0);
		// Runs last, so the item screen it may start opens on top of the fully built main screen.
		initExtra();
	}

	/**
	 * Forwards the launch extras to SourceItemActivity. "feed_id" is checked first, so when both
	 * keys are present only the feed id is passed on. Any exception is logged and startup carries
	 * on without the redirect.
	 */
	private void initExtra() {
		try {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("feed_id")) {
					Long feedId = bundle.getLong("feed_id");
					if (feedId != null) {
						// go to SourceItemActivity to show the source items
						Intent intent = new Intent(this,
								SourceItemActivity.class);
						intent.putExtra("feed_id", feedId);
						startActivity(intent);
					}
				} else if (bundle.containsKey("category_id")) {
					Long categoryId = bundle
							.getLong("category_id");
					if (categoryId != null) {
						// go to SourceItemActivity to show the source items
						Intent intent = new Intent(this,
								SourceItemActivity.class);
						intent.putExtra("category_id", categoryId);
						startActivity(intent);
					}
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_option_menu, menu);
		return true;
	}

	/**
	 * Dispatches every menu choice by item id and always returns true, even when a handler throws;
	 * exceptions are only logged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.main_menu_settings) {
				// A snapshot of the theme taken before settings open; onActivityResult compares
				// the saved theme against it to decide whether the activity must close.
				mApplicationContext.CurrentSelectColorTheme = mApplicationContext.SettingManager
						.getDisplayColorTheme();
				Intent intent = new Intent(MainActivity.this,
						SettingsActivity.class);
				// The request codes used here are VIEW_SETTINGS, VIEW_MANAGE_ORGANIZE_FEED,
				// VIEW_MANAGE_CATEGORY and VIEW_MANAGE_SOURCE; only VIEW_SETTINGS gets any
				// handling in onActivityResult.
				startActivityForResult(intent, Constants.VIEW_SETTINGS);
			} else if (item.getItemId() == R.id.main_menu_organize_feed) {
				Intent intent = new Intent(MainActivity.this,
						ManageSourceOrganizeActivity.class);
				startActivityForResult(intent, Constants.VIEW_MANAGE_ORGANIZE_FEED);
			} else if (item.getItemId() == R.id.main_menu_help_us) {
				Intent intent = new Intent(MainActivity.this,
						HelpUsActivity.class);
				startActivity(intent);
			} else if (item.getItemId() == R.id.main_menu_update_all) {
				// Manual update uses the same first two arguments as the startup update and passes
				// true as the third.
				Toast.makeText(mApplicationContext, R.string.update_started,
						Toast.LENGTH_LONG).show();
				mApplicationContext.SyncManager.updateAllFeeds(false, true,
						true);
			} else if (item.getItemId() == R.id.main_menu_stop_update) {
				mApplicationContext.SyncManager.stopUpdate();
				Toast.makeText(this,
						getString(R.string.request_stop_update),
						Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.main_menu_show_read) {
				mApplicationContext.SettingManager
						.setDisplayAutoHideRead(false);
				// Showing read items re-selects the current tab before refreshing it; hiding read
				// items only refreshes.
				setCurrentTab(this.getCurrentTab());
				((ITabActivity) getCurrentActivity()).refresh();
			} else if (item.getItemId() == R.id.main_menu_hide_read) {
				mApplicationContext.SettingManager.setDisplayAutoHideRead(true);
				((ITabActivity) getCurrentActivity()).refresh();
			} else if (item.getItemId() == R.id.main_menu_mark_all_read) {
				markAllRead();
			} else if (item.getItemId() == R.id.main_menu_delete_all) {
				deleteAll();
			} else if (item.getItemId() == R.id.main_menu_delete_all_read) {
				deleteAllRead();
			} else if (item.getItemId() == R.id.main_menu_undelete_all) {
				undeleteAll();
			} else if (item.getItemId() == R.id.main_menu_search) {
				this.onSearchRequested();
			} else if (item.getItemId() == R.id.main_menu_fullscreen_on) {
				// set fullscreen on
				this.hideStatusBar();
				// The window change and the stored setting are made together, so onResume and the
				// double-tap toggle later read a matching state.
				mApplicationContext.SettingManager.setFullscreen(true);
				Toast.makeText(this, R.string.fullscreen_hint,
						Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.main_menu_fullscreen_off) {
				// set fullscreen off
				this.showStatusBar();
				mApplicationContext.SettingManager.setFullscreen(false);
				Toast.makeText(this, R.string.fullscreen_hint,
						Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == R.id.main_menu_clear_cache) {
				clearCache();
			} else if (item.getItemId() == R.id.main_menu_clean_up) {
				cleanUp();
			} else if (item.getItemId() == R.id.main_menu_manage_sources) {
				manageSource();
			} else if (item.getItemId() == R.id.main_menu_manage_category) {
				manageCategory();
			} else if (item.getItemId() == R.id.main_menu_feedback) {
				feedback();
			} else if (item.getItemId() == R.id.main_menu_help) {
				help();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		return true;
	}

	/**
	 * Builds a plain-text environment report and hands it to an email-capable app through a
	 * chooser. The report holds the time, build fingerprint, manufacturer, model, product, package
	 * name and version, locale, display metrics and the configured source version name. The report
	 * sits below three blank lines, so the user types above it.
	 */
	private void feedback() {
		String aEmailBody = "";
		PackageManager mPackageManager = this.getPackageManager();
		PackageInfo mPackageInfo;
		try {
			// If the package cannot be found, a blank PackageInfo with placeholder version values
			// is used, so the report still builds.
			mPackageInfo = mPackageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			mPackageInfo = new PackageInfo();
			mPackageInfo.versionName = "unknown";
			mPackageInfo.versionCode = 69;
		}

		Date theDate = new Date();
		// The pattern gives year.month.day_hour.minute.second followed by the time-zone name, with
		// no spaces.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");

		aEmailBody += "\n\n\n-------- Environment --------\n";
		aEmailBody += "Time\t= " + sdf.format(theDate) + '\n';
		aEmailBody += "Device\t= " + Build.FINGERPRINT + "\n";
		try {
			// MANUFACTURER is read by reflection; if any of the four caught exceptions occurs, the
			// "Make" line is simply left out of the report.
			Field fManufact = Build.class.getField("MANUFACTURER");
			aEmailBody += "Make\t=" + fManufact.get(null) + "\n";
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		aEmailBody += "Model\t= " + android.os.Build.MODEL + "\n"; // The
		// end-user-visible
		// name for the
		// end product.
		aEmailBody += "Product\t= " + android.os.Build.PRODUCT + "\n"; // The
		// name
		// of
		// the
		// overall
		// product.
		aEmailBody += "App\t\t= " + getPackageName() + ", version "
				+ mPackageInfo.versionName + " (build "
				+ mPackageInfo.versionCode + ")\n";
		aEmailBody += "Locale\t= "
				+ getResources().getConfiguration().locale.getDisplayName()
				+ '\n';
		aEmailBody += "Res\t\t= "
				+ getResources().getDisplayMetrics().toString() + '\n';
		aEmailBody += "Source Version Name: "
				+ mApplicationContext.ConfigManager.getSourceVersionName()
				+ '\n';
		aEmailBody += "-----------------------------\n\n";

		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// EXTRA_EMAIL takes an array of addresses, here a single one from configuration.
		// onPrepareOptionsMenu hides this menu item when that address is null.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { mApplicationContext.ConfigManager
						.getFeedbackEmail() });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.app_name) + " ("
						+ mApplicationContext.getApplicationVersionName()
						+ ") " + getString(R.string.feedback));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, aEmailBody);
		// The chooser lets the user pick which app sends the report, using the localized feedback
		// title.
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.feedback)));
	}

	/**
	 * Opens the configured help link in whatever app handles ACTION_VIEW for it. The menu item is
	 * hidden when the link is null.
	 */
	private void help() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri
				.parse(mApplicationContext.ConfigManager.getHelpLink()));
		startActivity(i);
	}

	/**
	 * Recomputes item visibility each time the menu is about to show, so it reflects current
	 * settings and state. Items left visible by the inflated resource stay visible unless a rule
	 * below hides them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem main_menu_show_read = menu
				.findItem(R.id.main_menu_show_read);
		MenuItem main_menu_hide_read = menu
				.findItem(R.id.main_menu_hide_read);
		// On the Unread tab, read items are never listed, so both read toggles are disabled; "hide
		// read" stays visible but cannot be chosen.
		if (getCurrentActivity().getClass() != UnreadActivity.class) {
			main_menu_show_read.setEnabled(true);
			main_menu_hide_read.setEnabled(true);
			// The toggle offers the opposite of the current state: with auto-hide on, only "show
			// read" appears.
			if (mApplicationContext.SettingManager.getDisplayAutoHideRead()) {
				main_menu_show_read.setVisible(true);
				main_menu_hide_read.setVisible(false);
			} else {
				main_menu_show_read.setVisible(false);
				main_menu_hide_read.setVisible(true);
			}

		} else {
			main_menu_show_read.setVisible(false);
			main_menu_hide_read.setVisible(true);
			main_menu_show_read.setEnabled(false);
			main_menu_hide_read.setEnabled(false);
		}

		MenuItem main_menu_refresh_all = menu
				.findItem(R.id.main_menu_update_all);
		MenuItem main_menu_stop_refresh = menu
				.findItem(R.id.main_menu_stop_update);
		// While one or more update instances are running, "update all" is swapped for "stop
		// update"; at zero the opposite holds.
		if (mApplicationContext.getRunningUpdateInstances() > 0) {
			main_menu_refresh_all.setVisible(false);
			main_menu_stop_refresh.setVisible(true);
		} else {
			main_menu_refresh_all.setVisible(true);
			main_menu_stop_refresh.setVisible(false);
		}

		// "Help us" appears only when configuration enables it and IsShowAd is also true.
		if (!mApplicationContext.ConfigManager.getIsShowMenuHelpUs()
				|| !mApplicationContext.IsShowAd) {
			menu.findItem(R.id.main_menu_help_us).setVisible(false);
		}

		if (!mApplicationContext.ConfigManager.getIsAllowManageSources()) {
			menu.findItem(R.id.main_menu_manage_sources).setVisible(false);
		}

		if (mApplicationContext.ConfigManager.getFeedbackEmail() == null) {
			menu.findItem(R.id.main_menu_feedback).setVisible(false);
		}

		if (mApplicationContext.ConfigManager.getHelpLink() == null) {
			menu.findItem(R.id.main_menu_help).setVisible(false);
		}

		try {
			MenuItem main_menu_fullscreen_on = menu
					.findItem(R.id.main_menu_fullscreen_on);
			MenuItem main_menu_fullscreen_off = menu
					.findItem(R.id.main_menu_fullscreen_off);
			// The null checks cover a menu resource that lacks the fullscreen items. On large and
			// extra-large screens both items are hidden, which matches the title-bar listener
			// ignoring double taps there.
			if (main_menu_fullscreen_on != null
					&& main_menu_fullscreen_off != null) {
				if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
						|| mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					main_menu_fullscreen_on.setVisible(false);
					main_menu_fullscreen_off.setVisible(false);
				} else if (mApplicationContext.SettingManager.getFullscreen()) {
					main_menu_fullscreen_on.setVisible(false);
					main_menu_fullscreen_off.setVisible(true);
				} else {
					main_menu_fullscreen_on.setVisible(true);
					main_menu_fullscreen_off.setVisible(false);
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		MenuItem main_menu_manage_category = menu
				.findItem(R.id.main_menu_manage_category);
		// Category management is offered only while feeds are grouped.
		if (mApplicationContext.SettingManager.getDisplayGroupFeeds()) {
			main_menu_manage_category.setVisible(true);
		} else {
			main_menu_manage_category.setVisible(false);
		}
		MenuItem main_menu_organize_feed = menu
				.findItem(R.id.main_menu_organize_feed);
		// Manual feed ordering is offered only when the sort mode is UserDefined.
		if (mApplicationContext.SettingManager.getDisplaySortFeedBy() == Constants.SortFeedByEnum.UserDefined) {
			main_menu_organize_feed.setVisible(true);
		} else {
			main_menu_organize_feed.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the stored fullscreen state before super.onResume, so the window flags already match
	 * when the screen returns. Then it marks the UI as active in the shared context and cancels
	 * the update-result notification.
	 */
	@Override
	public void onResume() {
		// go to full screen
		if (mApplicationContext.SettingManager.getFullscreen()) {
			hideStatusBar();
		} else {
			showStatusBar();
		}

		super.onResume();
		mApplicationContext.IsUIActive = true;
		// Hide the toolbar notification
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The update result notification is cancelled each time the screen becomes active.
		mNotificationManager.cancel(Constants.NOTIFICATION_SERVICE_RESULT);
	}

	/**
	 * A stored last version code of 0 means no version was ever recorded, so configuration
	 * defaults are copied into the user settings and an informational dialog is shown once. Any
	 * failure is logged and startup continues.
	 */
	private void runFirstTime() {
		try {
			if (mApplicationContext.SettingManager
					.getApplicationLastVersionCode() == 0) {
				mApplicationContext.SettingManager
						.setDisplayColorTheme(mApplicationContext.ConfigManager
								.getDefaultTheme());
				mApplicationContext.SettingManager
						.setUpdatesAuto(mApplicationContext.ConfigManager
								.getDefaultAutoUpdate());
				mApplicationContext.SettingManager
						.setUpdatesUpdateInterval(mApplicationContext.ConfigManager
								.getDefaultUpdateInterval());
				mApplicationContext.SettingManager
						.setFeedItemDisplayMode(mApplicationContext.ConfigManager
								.getDefaultDisplayMode());
				mApplicationContext.SettingManager
						.setDisplayGroupFeeds(mApplicationContext.ConfigManager
								.getDefaultGroupFeed());
				mApplicationContext.SettingManager
						.setDisplayToolbarMobilizeInstapaper(mApplicationContext.ConfigManager
								.getIsAllowMobilize());
				mApplicationContext.SettingManager
						.setDisplayViewImageOnTouch(mApplicationContext.ConfigManager
								.getIsViewImageOnTouch());

				AlertDialog alertDialog;

				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.progress_title);
				alertDialog.setMessage(getString(R.string.init_message));

				// This two-argument setButton overload attaches a listener that only dismisses the
				// dialog.
				alertDialog.setButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Runs whenever the stored version code differs from the running one, which includes the first
	 * launch, because the stored code is then 0. The new version code is saved before any data
	 * work, so a failure further on is not retried at the next launch. A feedreader15.db file not
	 * yet marked as migrated is imported once. Otherwise feeds are only updated, or the configured
	 * sources are re-synced.
	 */
	private void applyUpgrade() {
		if (mApplicationContext.SettingManager
				.getApplicationLastVersionCode() != mApplicationContext
				.getApplicationVersionCode()) {
			// The last-clear-cache value is reset to 1 and the last-sync time to 0.
			mApplicationContext.SettingManager.setLastClearCache(1L);
			mApplicationContext.SettingManager.setLastSync(0L);
			mApplicationContext.SettingManager
					.setApplicationLastVersionCode(mApplicationContext
							.getApplicationVersionCode());
			// The feed list is read before the branch; an empty list, as on a fresh install,
			// always leads to SyncSources.
			List<Feed> feeds = mApplicationContext.DataManager.getFeeds();
			try {
				// Migrate an existing RssDemon database, otherwise update or sync sources
				File rssDemonDb = mApplicationContext
						.getDatabasePath("feedreader15.db");
				if (rssDemonDb != null && rssDemonDb.isFile()
						&& rssDemonDb.exists() && !mApplicationContext.SettingManager.getRssDemonUpgraded()) {
					try {
						// The migrated flag is set before the import starts, so a crash during the
						// import does not repeat the import on the next start.
						mApplicationContext.SettingManager
								.setRssDemonUpgraded(true);
						mApplicationContext.DataManager
								.upgradeRssDemonV2(rssDemonDb);
					} catch (Exception ex) {
						LoggingHelper.logError(ex);
					} catch (Error e) {
						LoggingHelper.logError(e);
					}
				} else {
					// Existing feeds with source sync disabled in configuration get only a feed
					// update. In every other case the sources are synced, and SyncSourcesTask
					// starts the same feed update afterwards.
					if (feeds.size() != 0
							&& mApplicationContext.ConfigManager
									.getIsSyncSourceOnUpgrade() == false) {
						mApplicationContext.SyncManager.updateAllFeeds(false,
								false, false);
					} else {
						SyncSources();
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} catch (Error e) {
				LoggingHelper.logError(e);
			}
		}
	}

	private void cleanUp() {
		Intent intent = new Intent(MainActivity.this, CleanUpActivity.class);
		startActivity(intent);
	}

	private void clearCache() {
		new ClearCacheTask().execute();
	}

	/**
	 * Looks up the title bar inside the first child of the tab content and attaches the touch
	 * listener. It runs on every tab change because each tab supplies its own title-bar view.
	 */
	private void handleTitleBarDoubleTap() {
		if (mContentViewLayout != null
				&& mContentViewLayout.getChildAt(0) != null) {
			RelativeLayout title_bar = (RelativeLayout) mContentViewLayout
					.getChildAt(0).findViewById(R.id.title_bar);
			title_bar.setOnTouchListener(mTitleBarOnTouchListener);

		}
	}

	/**
	 * Decrements the task counter and hides the spinner only when no task remains. The counter is
	 * clamped back to 0, so an extra call cannot leave it negative and keep a later spinner from
	 * hiding.
	 */
	private void hideProgress() {
		mProgress--;
		if (mProgress <= 0) {
			if (mContentViewLayout != null
					&& mContentViewLayout.getChildAt(0) != null) {
				ProgressBar progressBar = (ProgressBar) mContentViewLayout
						.getChildAt(0).findViewById(R.id.title_progress);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
			mProgress = 0;
		}
	}

	/**
	 * Sets FLAG_FULLSCREEN through the window attributes and adds the two layout flags so content
	 * can extend over the status-bar area. showStatusBar removes exactly these three flags.
	 */
	private void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	}

	/**
	 * The returned result reaches only the base class in onActivityResult.
	 */
	private void manageCategory() {
		Intent intent = new Intent(MainActivity.this,
				ManageCategoryActivity.class);
		startActivityForResult(intent, Constants.VIEW_MANAGE_CATEGORY);
	}

	private void manageSource() {
		Intent intent = new Intent(MainActivity.this,
				ManageSourceActivity.class);
		startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE);
	}

	/**
	 * When bulk confirmation is on, a dialog asks first and only the positive button starts
	 * MarkAllReadTask; cancel just dismisses. When confirmation is off, the task starts at once.
	 * deleteAll, deleteAllRead and undeleteAll follow the same pattern.
	 */
	private void markAllRead() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new MarkAllReadTask().execute();
						break;
					}
				}
			};
			if (mApplicationContext.SettingManager
					.getDisplayConfirmBulkActions()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_message)
						.setIcon(R.drawable.exclamation)
						.setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok),
								dialogClickListener)
						.setNegativeButton(getString(R.string.cancel),
								dialogClickListener).show();
			} else {
				new MarkAllReadTask().execute();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * The counter is incremented even when no progress bar is found, so it stays balanced with the
	 * matching hideProgress call.
	 */
	private void showProgress() {
		mProgress++;
		if (mContentViewLayout != null
				&& mContentViewLayout.getChildAt(0) != null) {
			ProgressBar progressBar = (ProgressBar) mContentViewLayout
					.getChildAt(0).findViewById(R.id.title_progress);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags = attrs.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	}

	/**
	 * Matches the trimmed name exactly, so "all" or "Unread" match nothing. A tab is added only
	 * when its configuration flag is also on, and PODCAST additionally requires podcast support.
	 * All tabs share the same on and off colours from configuration.
	 */
	private void showTab(String tabName) {
		if (tabName.trim().equals("ALL")
				&& mApplicationContext.ConfigManager.getIsShowTabAll()) {
			addTab(getString(R.string.tab_all), R.drawable.tab_all,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, AllActivity.class));
		}
		if (tabName.trim().equals("LATEST")
				&& mApplicationContext.ConfigManager.getIsShowTabLatest()) {
			addTab(getString(R.string.tab_latest), R.drawable.tab_latest,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, LatestActivity.class));
		}
		if (tabName.trim().equals("UNREAD")
				&& mApplicationContext.ConfigManager.getIsShowTabUnread()) {
			addTab(getString(R.string.tab_unread), R.drawable.tab_unread,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, UnreadActivity.class));
		}
		if (tabName.trim().equals("STAR")
				&& mApplicationContext.ConfigManager.getIsShowTabStar()) {
			addTab(getString(R.string.tab_star), R.drawable.tab_star,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, StarActivity.class));
		}
		if (mApplicationContext.ConfigManager.getIsSupportPodcast()
				&& tabName.trim().equals("PODCAST")
				&& mApplicationContext.ConfigManager.getIsShowTabPodcast()) {
			addTab(getString(R.string.tab_podcast), R.drawable.tab_podcast,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, PodcastActivity.class));
		}
		if (tabName.trim().equals("SOURCE")
				&& mApplicationContext.ConfigManager.getIsShowTabSource()) {
			addTab(getString(R.string.tab_source), R.drawable.tab_source,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, SourceActivity.class));
		}
		if (tabName.trim().equals("WEB")
				&& mApplicationContext.ConfigManager.getIsShowTabWeb()) {
			addTab(getString(R.string.tab_web), R.drawable.tab_web,
					mApplicationContext.ConfigManager.getTabOffColor(),
					mApplicationContext.ConfigManager.getTabOnColor(),
					new Intent(MainActivity.this, WebActivity.class));
		}
	}

	private void SyncSources() {
		new SyncSourcesTask().execute();
	}

	protected void deleteAll() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new DeleteAllTask().execute();
						break;
					}
				}
			};
			if (mApplicationContext.SettingManager
					.getDisplayConfirmBulkActions()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_message)
						.setIcon(R.drawable.exclamation)
						.setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok),
								dialogClickListener)
						.setNegativeButton(getString(R.string.cancel),
								dialogClickListener).show();
			} else {
				new DeleteAllTask().execute();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	protected void deleteAllRead() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new DeleteAllReadTask().execute();
						break;
					}
				}
			};
			if (mApplicationContext.SettingManager
					.getDisplayConfirmBulkActions()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_message)
						.setIcon(R.drawable.exclamation)
						.setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok),
								dialogClickListener)
						.setNegativeButton(getString(R.string.cancel),
								dialogClickListener).show();
			} else {
				new DeleteAllReadTask().execute();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	protected void undeleteAll() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new UndeleteAllTask().execute();
						break;
					}
				}
			};
			if (mApplicationContext.SettingManager
					.getDisplayConfirmBulkActions()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_message)
						.setIcon(R.drawable.exclamation)
						.setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok),
								dialogClickListener)
						.setNegativeButton(getString(R.string.cancel),
								dialogClickListener).show();
			} else {
				new UndeleteAllTask().execute();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * On large and extra-large screens touches are not consumed, so no double tap is ever detected
	 * there. On other screens each event feeds the gesture detector.
	 */
	private View.OnTouchListener mTitleBarOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| mApplicationContext.ScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				return false;
			} else {
				return mGestureDetector.onTouchEvent(event);
			}
		}
	};

	/**
	 * For the settings result, this refreshes theme colours and the web user agent, and moves the
	 * four cache folders when the storage choice no longer matches. It then reschedules updates
	 * and rebuilds the current tab. If the language or theme changed, it reloads the locale, asks
	 * for a restart and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Settings result (VIEW_SETTINGS) is handled. Other results only reach super.
		switch (requestCode) {
		case Constants.VIEW_SETTINGS:
			try {
				// Update settings
				mApplicationContext.ThemeManager.refreshColorFromSetting();
				mApplicationContext.updateWebUserAgent();

				// CreateFileManager Cache
				if (mApplicationContext.SettingManager
						.getMessageSdCardForStorage()) {
					// Use SDCard Cache
					if (mApplicationContext.FileManagerImage.getCacheType() == FileManager.CacheType.LocalCache) {
						mApplicationContext.relocateCache(
								FileManager.CacheType.SDCardCache, "Image/");
						mApplicationContext.relocateCache(
								FileManager.CacheType.SDCardCache, "FavIcon/");
						mApplicationContext.relocateCache(
								FileManager.CacheType.SDCardCache, "Podcast/");
						mApplicationContext.relocateCache(
								FileManager.CacheType.SDCardCache, "Thumbnail/");
						mApplicationContext.CreateFileManager();
					}
				} else {
					// Not Use SDCard Cache
					if (mApplicationContext.FileManagerImage.getCacheType() == FileManager.CacheType.SDCardCache) {
						mApplicationContext.relocateCache(
								FileManager.CacheType.LocalCache, "Image/");
						mApplicationContext.relocateCache(
								FileManager.CacheType.LocalCache, "FavIcon/");
						mApplicationContext.relocateCache(
								FileManager.CacheType.LocalCache, "Podcast/");
						mApplicationContext.relocateCache(
								FileManager.CacheType.LocalCache, "Thumbnail/");
						mApplicationContext.CreateFileManager();
					}
				}

				// Update Updater
				mApplicationContext.setUpdateSchedule();

				// Update Tab
				((ITabActivity) getCurrentActivity()).nullAdapter();
				((ITabActivity) getCurrentActivity()).refresh();

				// Change Culture
				if (LocalizationManager.CurrentApplicationLocale == null
						|| !LocalizationManager.CurrentApplicationLocale
								.getLanguage()
								.equals(mApplicationContext.SettingManager
										.getDisplayLanguage())
						|| !mApplicationContext.SettingManager.getDisplayColorTheme()
								.equals(mApplicationContext.CurrentSelectColorTheme)) {
					LocalizationManager.CurrentApplicationLocale = null;
					LocalizationManager.SetDisplayLanguage(this);
					// Ask for a restart so the new language and theme apply
					Toast.makeText(this,
							getString(R.string.restart_application),
							Toast.LENGTH_LONG).show();
					// This activity only finishes and does not relaunch itself; the toast asks the
					// user to start the app again.
					finish();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			break;
		}
	}

	/**
	 * Clears the file cache in doInBackground and then reports how many files and megabytes were
	 * removed. Exceptions from the clear are dropped, and the toast shows whatever counts the
	 * cache manager holds.
	 */
	class ClearCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mApplicationContext.CacheManager.ClearCacheWorker();
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();

			// Bytes are divided by 1048576 (1024 × 1024) to give megabytes; for example, 3145728
			// bytes is shown as 3.0.
			Toast.makeText(
					MainActivity.this,
					String.format(
							mApplicationContext
									.getString(R.string.clear_cache_message),
							mApplicationContext.CacheManager
									.getLastClearFileCount(),
							mApplicationContext.CacheManager
									.getLastClearByteCount() / 1048576.0d),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

	/**
	 * The scope follows the current tab. On the Source tab every read item in the database is
	 * marked deleted; on any other tab only the items in the shared FeedItems collection are.
	 * onPostExecute refreshes the tab and releases the progress count.
	 */
	class DeleteAllReadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (getCurrentActivity().getClass() == SourceActivity.class) {
					mApplicationContext.DataManager.updateAllReadFeedItemIsDeleted();
				} else {
					mApplicationContext.DataManager
							.updateAllReadFeedItemIsDeleted(mApplicationContext.FeedItems);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((ITabActivity) getCurrentActivity()).refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

	/**
	 * The scope rule matches DeleteAllReadTask, but here all items are marked deleted, read or
	 * not.
	 */
	class DeleteAllTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (getCurrentActivity().getClass() == SourceActivity.class) {
					mApplicationContext.DataManager.updateAllFeedItemIsDeleted();
				} else {
					mApplicationContext.DataManager.updateAllFeedItemIsDeleted(mApplicationContext.FeedItems);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((ITabActivity) getCurrentActivity()).refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

	/**
	 * A double tap flips fullscreen and stores the new state. onDown returns true because the
	 * detector only goes on to report a double tap when the first touch-down is claimed.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mApplicationContext.SettingManager.getFullscreen()) {
				showStatusBar();
				mApplicationContext.SettingManager.setFullscreen(false);
			} else {
				hideStatusBar();
				mApplicationContext.SettingManager.setFullscreen(true);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Marks items read using the same scope rule: everything on the Source tab, or only the shared
	 * FeedItems elsewhere.
	 */
	class MarkAllReadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (getCurrentActivity().getClass() == SourceActivity.class) {
					mApplicationContext.DataManager.updateAllFeedItemIsRead();
				} else {
					mApplicationContext.DataManager
							.updateAllFeedItemIsRead(mApplicationContext.FeedItems);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((ITabActivity) getCurrentActivity()).refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

	/**
	 * The only hook is the tab-change callback, which re-attaches the title-bar touch listener for
	 * the newly shown tab.
	 */
	private class SliderBarActivityDelegateImpl extends
			ScrollableTabActivity.SliderBarActivityDelegate {
		@Override
		protected void onTabChanged(int index) {
			handleTitleBarDoubleTap();
		}
	}

	/**
	 * Syncs the configured sources into the database and returns true on success or false after
	 * logging an exception.
	 */
	class SyncSourcesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... unused) {
			try {
				// Sync the configured sources into the database
				mApplicationContext.DataManager
						.syncSources(mApplicationContext.ConfigManager
								.getSources());
				return true;
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			hideProgress();

			// RESULT_FIRST_USER applies only if this activity was itself started for a result.
			if (result) {
				// On success the activity result becomes RESULT_FIRST_USER; on failure a generic
				// error toast is shown.
				setResult(RESULT_FIRST_USER);
			} else {
				Toast.makeText(MainActivity.this,
						getString(R.string.standard_error_message),
						Toast.LENGTH_LONG).show();
			}
			// Launch a sync
			mApplicationContext.SyncManager.updateAllFeeds(false, false, false);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}
	}

	/**
	 * Restores every deleted item whatever the current tab is. It shows a hint toast and does not
	 * refresh the current tab.
	 */
	class UndeleteAllTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mApplicationContext.DataManager.undeleteAll();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Toast.makeText(mApplicationContext, R.string.undelete_hint,
					Toast.LENGTH_LONG).show();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

}
