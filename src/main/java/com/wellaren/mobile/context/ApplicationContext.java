/*
 * Application subclass that acts as the shared hub for the app; other code reads its public
 * managers and state fields directly. On process start, onCreate caches screen metrics and builds
 * every manager with this context. It then derives the intent-action names, creates the per-folder
 * file caches on SD card or local storage, picks the web user agent, opens the database, applies
 * theme colors, schedules or cancels the repeating update alarm, and decides whether ads show.
 * CreateFileManager, updateWebUserAgent and setUpdateSchedule read ConfigManager and
 * SettingManager, so those two must be built first. relocateCache moves a cache folder between the
 * two storage kinds.
 */
package com.wellaren.mobile.context;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.wellaren.mobile.context.Constants.AdNetwork;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.image.ImageLoader;
import com.wellaren.mobile.manager.CacheManager;
import com.wellaren.mobile.manager.ConfigManager;
import com.wellaren.mobile.manager.DataManager;
import com.wellaren.mobile.manager.FavoriteManager;
import com.wellaren.mobile.manager.FileManager;
import com.wellaren.mobile.manager.FileManager.CacheType;
import com.wellaren.mobile.manager.GoogleReaderManager;
import com.wellaren.mobile.manager.MediaManager;
import com.wellaren.mobile.manager.NetworkManager;
import com.wellaren.mobile.manager.SettingManager;
import com.wellaren.mobile.manager.SyncManager;
import com.wellaren.mobile.manager.ThemeManager;
import com.wellaren.mobile.manager.WidgetManager;
import com.wellaren.mobile.receiver.AlarmReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ApplicationContext extends Application {

	public static String APP_TAG = "app.yet";

	public ConfigManager ConfigManager;
	public SettingManager SettingManager;
	public DataManager DataManager;
	public ImageLoader ImageLoader;
	public NetworkManager NetworkManager;
	public SyncManager SyncManager;
	public ThemeManager ThemeManager;
	public CacheManager CacheManager;
	public WidgetManager WidgetManager;
	public MediaManager MediaManager;
	public FavoriteManager FavoriteManager;
	public GoogleReaderManager GoogleReaderManager;

	public Long CurrentFeedItemId;
	public String CurrentSelectColorTheme;

	/**
	 * Hashtable rejects null keys and values, so a feed must have a non-null id before it is
	 * stored here.
	 */
	public Hashtable<Long, Feed> Feeds;
	public List<FeedItem> FeedItems;

	public FileManager FileManagerView;
	public FileManager FileManagerImage;
	public FileManager FileManagerImageFit;
	public FileManager FileManagerFavIcon;
	public FileManager FileManagerPodcast;
	public FileManager FileManagerThumbnail;

	/**
	 * Both stay null until InitConstants runs in onCreate; each is the package name plus a fixed
	 * suffix, so the actions are unique to this package.
	 */
	public String CONST_UI2SERVICE_INTENT_FILTER;
	public String CONST_SERVICE2UI_INTENT_FILTER;

	public boolean IsUIActive = false;

	public GoogleAnalyticsTracker AnalyticsTracker;

	public int ScreenWidthPixels;
	public int ScreenHeightPixels;
	/**
	 * Holds only the size bits of the screen layout, so compare it with the
	 * Configuration.SCREENLAYOUT_SIZE_* values.
	 */
	public int ScreenSize;

	public String WebUserAgentString;

	/**
	 * Starts true, is overwritten in onCreate from the config value, and checkEliteLicense may
	 * then clear it.
	 */
	public boolean IsShowAd = true;
	public AdNetwork CurrentAdNetwork = AdNetwork.None;

	/**
	 * Static, so one count is shared by the whole process; it is read and written only through the
	 * synchronized accessors below.
	 */
	private static int mRunningUpdateInstances = 0;

	/**
	 * Cycles Millennial to AdMob to InMobi and back to Millennial. Any other current value,
	 * including None and MoPub, restarts the cycle at Millennial, so MoPub is never returned.
	 */
	public AdNetwork getNextAdNetwork() {

		if (CurrentAdNetwork == AdNetwork.Millennial) {
			return AdNetwork.AdMob;
		} else if (CurrentAdNetwork == AdNetwork.AdMob) {
			return AdNetwork.InMobi;
		} else if (CurrentAdNetwork == AdNetwork.InMobi) {
			return AdNetwork.Millennial;
		} else {
			return AdNetwork.Millennial;
		}
	}

	/**
	 * True only for the exact MEDIA_MOUNTED state; a read-only mount or removed card gives false.
	 */
	public boolean IsSdCardMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every manager is rooted at the configured application folder. The view cache is always on
	 * the SD card. The other five use SD card or local storage according to the setting, keeping
	 * the same folder names either way so relocateCache can move a folder by name. Needs
	 * ConfigManager and SettingManager already built.
	 */
	public void CreateFileManager() {
		// Create view file manager
		FileManagerView = new FileManager(this, ConfigManager.getApplicationFolder());
		FileManagerView.setCacheType(CacheType.SDCardCache);
		FileManagerView.setFolderName(".View/");

		// Create image file manager
		if (SettingManager.getMessageSdCardForStorage()) {
			FileManagerImage = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerImage.setCacheType(CacheType.SDCardCache);
			FileManagerImage.setFolderName("Image/");
			FileManagerImageFit = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerImageFit.setCacheType(CacheType.SDCardCache);
			FileManagerImageFit.setFolderName("ImageFit/");
			FileManagerFavIcon = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerFavIcon.setCacheType(CacheType.SDCardCache);
			FileManagerFavIcon.setFolderName("FavIcon/");
			FileManagerPodcast = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerPodcast.setCacheType(CacheType.SDCardCache);
			FileManagerPodcast.setFolderName("Podcast/");
			FileManagerThumbnail = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerThumbnail.setCacheType(CacheType.SDCardCache);
			FileManagerThumbnail.setFolderName("Thumbnail/");
		} else {
			FileManagerImage = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerImage.setCacheType(CacheType.LocalCache);
			FileManagerImage.setFolderName("Image/");
			FileManagerImageFit = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerImageFit.setCacheType(CacheType.LocalCache);
			FileManagerImageFit.setFolderName("ImageFit/");
			FileManagerFavIcon = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerFavIcon.setCacheType(CacheType.LocalCache);
			FileManagerFavIcon.setFolderName("FavIcon/");
			FileManagerPodcast = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerPodcast.setCacheType(CacheType.LocalCache);
			FileManagerPodcast.setFolderName("Podcast/");
			FileManagerThumbnail = new FileManager(this, ConfigManager.getApplicationFolder());
			FileManagerThumbnail.setCacheType(CacheType.LocalCache);
			FileManagerThumbnail.setFolderName("Thumbnail/");
		}
	}

	public int getApplicationVersionCode() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls through to return 0 when the package lookup fails.
			LoggingHelper.logError(e);
		}

		return 0;
	}

	public String getApplicationVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LoggingHelper.logError(e);
		}
		// Empty string signals that the version name could not be read.
		return "";
	}

	public synchronized int getRunningUpdateInstances() {
		return mRunningUpdateInstances;
	}

	public void handleOutOfMemory() {
		System.gc();
	}

	public void InitConstants() {
		CONST_UI2SERVICE_INTENT_FILTER = getPackageName() + ".intent.action.Ui2Service";
		CONST_SERVICE2UI_INTENT_FILTER = getPackageName() + ".intent.action.Service2Ui";
	}

	/**
	 * The interval is in days, and a negative interval turns automatic clearing off. A stored
	 * last-clear time of zero or less means never cleared, so the result is true. Example:
	 * interval 7 gives 604,800,000 ms, and a clear 8 days ago exceeds that, giving true.
	 */
	public boolean IsAutomaticClearCacheReady() {
		boolean clearCache = false;
		Date now = new Date();
		long lastClear = SettingManager.getLastClearCache();
		int interval = SettingManager.getMessageClearCacheInterval();
		if (interval >= 0) {
			// The cast to long comes before multiplying because 25 days is 2,160,000,000 ms, which
			// already exceeds the int maximum.
			long intervalInMillisecond = (long) interval * 24 * 60 * 60 * 1000;
			if (lastClear <= 0) {
				clearCache = true;

			} else if ((now.getTime() - lastClear) > intervalInMillisecond) {
				clearCache = true;
			}
		}
		return clearCache;

	}

	/**
	 * False whenever automatic updates are off. The interval is in minutes. Example: interval 30
	 * gives 1,800,000 ms, so a sync 45 minutes ago gives true; a last sync of zero or less always
	 * gives true.
	 */
	public boolean IsAutomaticSyncReady() {
		boolean sync = false;
		if (SettingManager.getUpdatesAuto()) {
			Date now = new Date();
			long lastSync = SettingManager.getLastSync();
			long interval = SettingManager.getUpdatesUpdateInterval() * 60 * 1000;
			if (lastSync <= 0) {
				sync = true;

			} else if ((now.getTime() - lastSync) > interval) {
				sync = true;
			}
		}
		return sync;

	}

	/**
	 * Managers are built before InitConstants, CreateFileManager and updateWebUserAgent because
	 * those read the config and setting managers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Cache screen width and height
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		ScreenWidthPixels = display.getWidth();
		ScreenHeightPixels = display.getHeight();
		ScreenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Create managers
		ConfigManager = new ConfigManager(this);
		SettingManager = new SettingManager(this);
		DataManager = new DataManager(this);
		ImageLoader = new ImageLoader(this);
		NetworkManager = new NetworkManager(this);
		SyncManager = new SyncManager(this);
		ThemeManager = new ThemeManager(this);
		CacheManager = new CacheManager(this);
		WidgetManager = new WidgetManager(this);
		MediaManager = new MediaManager(this);
		FavoriteManager = new FavoriteManager(this);
		GoogleReaderManager = new GoogleReaderManager(this);

		// Init constants
		InitConstants();

		// init file manager
		CreateFileManager();

		// Update web user agent
		updateWebUserAgent();

		// Open database
		DataManager.Open();

		// Refresh Colors
		ThemeManager.refreshColorFromSetting();

		// Set update schedule
		setUpdateSchedule();

		// Verify elite license key
		IsShowAd = ConfigManager.getIsShowAd();

		// Runs after the config value is applied, so a license package can only turn ads off,
		// never back on.
		checkEliteLicense();

		// Register remote control
		MediaManager.registerRemoteControl();

		// Google Analytic
		AnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		AnalyticsTracker.startNewSession(ConfigManager.getGoogleAnalyticUACode(), this);
	}

	/**
	 * The config value is a pipe-separated list of package names. Each is compared
	 * case-insensitively with the packages of activities that resolve ACTION_MAIN with
	 * CATEGORY_INFO. The first match clears IsShowAd and returns. It returns at once if ads are
	 * already off or no names are configured; an exception is logged and leaves IsShowAd
	 * unchanged.
	 */
	private void checkEliteLicense() {
		if (!IsShowAd || ConfigManager.getProLicensePackageName() == null || ConfigManager.getProLicensePackageName().trim().equals("")) {
			return;
		}

		try {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_INFO);
			final List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

			// split takes a regex, so the pipe is escaped. An unescaped pipe would split between
			// every character. Example: "a.b|c.d" gives "a.b" and "c.d".
			String[] eliteLicencePackageNames = ConfigManager.getProLicensePackageName().toLowerCase().split("\\|");

			for (int i = 0; i < pkgAppsList.size(); i++) {
				if (pkgAppsList.get(i) != null && pkgAppsList.get(i).activityInfo != null && pkgAppsList.get(i).activityInfo.packageName != null) {
					for (String eliteLicencePackageName : eliteLicencePackageNames) {
						if (pkgAppsList.get(i).activityInfo.packageName.toLowerCase().equals(eliteLicencePackageName)) {
							IsShowAd = false;
							return;
						}
					}
				}
			}

		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	@Override
	public void onLowMemory() {
		handleOutOfMemory();
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		if (MediaManager != null) {
			MediaManager.unregisterRemoteControl();
		}

		if (ImageLoader != null) {
			ImageLoader.stopThread();
		}

		if (DataManager != null) {
			DataManager.Close();
		}

		super.onTerminate();
	}

	/**
	 * Any target other than LocalCache moves files from local storage to the SD card. Each plain
	 * file is copied with putFile and then deleted. If the source folder does not exist, listFiles
	 * returns null and the outer catch logs the exception, so nothing moves.
	 */
	public void relocateCache(CacheType toCacheType, String folderName) {
		try {
			if (toCacheType == CacheType.LocalCache) {
				FileManager fmFrom = new FileManager(this, ConfigManager.getApplicationFolder());
				fmFrom.setCacheType(CacheType.SDCardCache);
				fmFrom.setFolderName(folderName);

				FileManager fmTo = new FileManager(this, ConfigManager.getApplicationFolder());
				fmTo.setCacheType(CacheType.LocalCache);
				fmTo.setFolderName(folderName);

				File root = new File(fmFrom.getRootPath() + folderName);
				for (File file : root.listFiles()) {
					if (file.isFile()) {
						try {
							fmTo.putFile(fmFrom.getInputStream(file.getName()), file.getName());
							// Deletion follows a successful copy only; a file whose copy throws
							// stays in the source folder and is skipped silently.
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			} else {
				FileManager fmFrom = new FileManager(this, ConfigManager.getApplicationFolder());
				fmFrom.setCacheType(CacheType.LocalCache);
				fmFrom.setFolderName(folderName);

				FileManager fmTo = new FileManager(this, ConfigManager.getApplicationFolder());
				fmTo.setCacheType(CacheType.SDCardCache);
				fmTo.setFolderName(folderName);

				File root = new File(fmFrom.getRootPath() + folderName);
				for (File file : root.listFiles()) {
					if (file.isFile()) {
						try {
							fmTo.putFile(fmFrom.getInputStream(file.getName()), file.getName());
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public synchronized void setRunningUpdateInstances(int runningInstance) {
		mRunningUpdateInstances = runningInstance;
	}

	/**
	 * When automatic updates are on, a repeating RTC_WAKEUP alarm targets AlarmReceiver. It first
	 * fires at last sync plus the interval, but never sooner than one second from now, and then
	 * repeats every interval. When they are off, an equal PendingIntent, with the same receiver
	 * and request code 0, is built to cancel the alarm. Example: interval 60 minutes and a sync 20
	 * minutes ago leave 2,400,000 ms, so the first alarm fires in 40 minutes.
	 */
	public void setUpdateSchedule() {
		try {
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (SettingManager.getUpdatesAuto()) {
				Intent updateIntent = new Intent(this, AlarmReceiver.class);
				PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(this, 0, updateIntent, 0);

				// Calculate the remain refresh time
				Calendar calendar = Calendar.getInstance();
				long remainMiliseconds = (SettingManager.getLastSync() + SettingManager.getUpdatesUpdateInterval() * 60 * 1000)
						- calendar.getTimeInMillis();
				// A missed or never-recorded sync makes the remainder negative; the clamp makes
				// the alarm fire one second from now.
				if (remainMiliseconds < 1000) {
					remainMiliseconds = 1000L;
				}
				calendar.add(Calendar.MILLISECOND, (int) remainMiliseconds);

				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), SettingManager.getUpdatesUpdateInterval() * 60 * 1000,
						pendingUpdateIntent);

			} else {
				Intent intent = new Intent(this, AlarmReceiver.class);
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				try {
					alarmMgr.cancel(sender);
				} catch (Exception ex) {
					LoggingHelper.logError(ex);
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// An Application context has no task of its own, so activities started from it need
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	/**
	 * With no custom agent set, a throwaway WebView is created only to read the default agent
	 * string and is destroyed right after. Creating a WebView needs the UI thread, which onCreate
	 * runs on.
	 */
	public void updateWebUserAgent() {
		if (SettingManager.getAdvancedUserAgent() == null || SettingManager.getAdvancedUserAgent().equals("")) {
			WebView webView = new WebView(this);
			WebUserAgentString = webView.getSettings().getUserAgentString();
			webView.destroy();
		} else {
			WebUserAgentString = SettingManager.getAdvancedUserAgent();
		}
	}

}
