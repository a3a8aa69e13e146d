/*
 * Shows one download-style progress notification that is itself the Notification object and is
 * reposted under a single id whenever its state changes. The constructor posts it at zero progress
 * as an ongoing event with a tap action that opens the main activity. Repeated update calls redraw
 * the bar and text. Then finished or failed switches it to a dismissible result, and remove
 * cancels it by id. Each posting method catches any exception and only logs it, so a posting
 * failure never reaches the caller.
 */
package com.wellaren.mobile.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.helper.LoggingHelper;

public class ProgressNotificationManager extends Notification {

	private Context context;
	private int id;
	private int max;
	private int progress = 0;
	private NotificationManager manager;
	private String applicationname;

	public ProgressNotificationManager(Context context, int id, int max, String applicationName) {
		this.context = context;
		this.id = id;
		this.max = max;
		this.applicationname = applicationName;

		try {

			this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			this.icon = android.R.drawable.stat_sys_download;

			// Marks the notification as ongoing so it cannot be swiped away while work is running;
			// finished and failed clear this flag again.
			this.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			// Builds the intent the way the home-screen launcher would, so tapping the
			// notification brings the app up rather than stacking a new task; request code and
			// flags are both zero.
			this.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			this.contentView = new RemoteViews(context.getPackageName(), R.layout.progress_notification);
			this.contentView.setImageViewResource(R.id.servicenotification_image, android.R.drawable.stat_sys_download);
			// The bar is determinate (last argument false) and starts at 0 of max.
			this.contentView.setProgressBar(R.id.servicenotification_bar, this.max, this.progress, false);
			// Posting under id means every later notify or cancel with the same id replaces or
			// removes this one entry.
			this.manager.notify(id, this);

		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	public void failed() {
		try {
			// Swapping ongoing for auto-cancel lets the user dismiss the result, and tapping it
			// clears it.
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;
			this.icon = android.R.drawable.stat_sys_warning;
			// Starts from a fresh RemoteViews so only the actions set here apply, instead of
			// piling onto the previous view's actions.
			this.contentView = new RemoteViews(this.context.getPackageName(), R.layout.progress_notification);
			this.contentView.setImageViewResource(R.id.servicenotification_image, android.R.drawable.stat_sys_warning);
			this.contentView.setTextViewText(R.id.servicenotification_text, this.applicationname + ": " + this.context.getResources().getString(R.string.update_failed));
			// On failure the bar is drawn empty (0 of max) regardless of the progress reached.
			this.contentView.setProgressBar(R.id.servicenotification_bar, this.max, 0, false);
			this.manager.notify(id, this);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}

	}

	public void finished() {
		try {
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;
			this.icon = android.R.drawable.stat_sys_download_done;
			this.contentView = new RemoteViews(this.context.getPackageName(), R.layout.progress_notification);
			this.contentView.setImageViewResource(R.id.servicenotification_image, android.R.drawable.stat_sys_download_done);
			this.contentView.setTextViewText(R.id.servicenotification_text, this.applicationname + ": " + this.context.getResources().getString(R.string.update_finished));
			// On success the bar is drawn full, e.g. max 10 gives 10 of 10.
			this.contentView.setProgressBar(R.id.servicenotification_bar, this.max, this.max, false);
			this.manager.notify(id, this);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	public void remove() {
		try {
			this.manager.cancel(this.id);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	public void update(int progress, String text) {
		// Stored before the try block, so the field reflects the new value even if posting then
		// fails.
		this.progress = progress;
		try {
			this.icon = android.R.drawable.stat_sys_download;
			this.contentView = new RemoteViews(this.context.getPackageName(), R.layout.progress_notification);
			this.contentView.setImageViewResource(R.id.servicenotification_image, android.R.drawable.stat_sys_download);
			// With no application name, the text is shown without the "name: " prefix.
			if (this.applicationname != null) {
				this.contentView.setTextViewText(R.id.servicenotification_text, this.applicationname + ": " + text);
			} else {
				this.contentView.setTextViewText(R.id.servicenotification_text, text);
			}

			this.contentView.setProgressBar(R.id.servicenotification_bar, this.max, this.progress, false);
			this.manager.notify(id, this);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * The id passed to the constructor, used for every notify and cancel.
	 */
	public int getNotificationId() {
		return id;
	}

}
