package com.wellaren.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.MediaProgressNotification;

/**
 * Keeps the process in the foreground while MediaManager plays, so playback goes on when the
 * screen is off or the app is in the background. MediaManager starts it once playback has begun
 * and stops it in Stop(); it shows MediaManager's playback notification as its own.
 */
public class MediaService extends Service {
	private ApplicationContext mApplicationContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Read once here, since every start command needs MediaManager.
		mApplicationContext = (ApplicationContext) getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			MediaProgressNotification notification = mApplicationContext.MediaManager.getMediaProgressNotification();
			// With no notification yet, the service stays started but not in the foreground.
			if (notification != null) {
				startForeground(notification.getNotificationId(), notification);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		// The player lives in this process, so a killed service has nothing to come back to.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// true also removes the playback notification along with the service.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only; binding is not supported.
		return null;
	}
}
