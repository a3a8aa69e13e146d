/*
 * Posts and updates a status-bar notification for media playback, using Notification's public
 * fields directly. The constructor shows an ongoing notification under the given id; update
 * changes its text, while failed and finished turn it into a dismissible message. Each call
 * rebuilds contentView and posts again with the same id, so the newer content replaces what is
 * shown. Every exception is swallowed, so a failure leaves the notification unchanged without
 * telling the caller.
 */
package com.wellaren.mobile.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.PlayListActivity;

public class MediaProgressNotification extends Notification {

	private NotificationManager manager;
	private int id;
	private int max;
	private String applicationname;
	private Context context;
	@SuppressWarnings("unused")
	private int progress = 0;

	/**
	 * If getSystemService or any later step throws, the notification is never posted and manager
	 * may stay null, making later calls fail silently inside their catch blocks.
	 */
	public MediaProgressNotification(Context context, int id, int max,
			String Applicationname) {

		this.context = context;
		this.id = id;
		this.max = max;
		this.applicationname = Applicationname;
		try {
			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			this.icon = R.drawable.ic_music_play;
			// Ongoing keeps the notification from being swiped away while playback runs.
			this.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(context,
					PlayListActivity.class);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			// Tapping the notification opens PlayListActivity with a launcher-style intent.
			this.contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.media_notification);
			contentView.setImageViewResource(R.id.media_notification_image,
					R.drawable.ic_music_play_small);
			manager.notify(id, this);
		} catch (Exception e) {

		}
	}

	public int getNotificationId() {
		return this.id;
	}

	public void failed() {

		try {
			// Clears the ongoing flag and sets auto-cancel so the user can dismiss the error
			// message or remove it by tapping.
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;

			this.icon = R.drawable.ic_music_play;
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.media_notification);
			contentView.setImageViewResource(R.id.media_notification_image,
					R.drawable.ic_music_play_small);

			contentView.setTextViewText(R.id.media_notification_text,
					applicationname + ": "
							+ context.getResources().getString(R.string.error_media_playback));

			manager.notify(id, this);
		} catch (Exception ex) {

		}

	}

	public void finished() {

		try {
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;

			this.icon = R.drawable.ic_music_play;
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.media_notification);
			contentView.setImageViewResource(R.id.media_notification_image,
					R.drawable.ic_music_play_small);

			contentView.setTextViewText(R.id.media_notification_text,
					applicationname + ": "
							+ context.getResources().getString(R.string.playback_finished));

			manager.notify(id, this);
		} catch (Exception ex) {
		}
	}

	/**
	 * Cancels by the id the notification was posted with; no error is reported if it is already
	 * gone.
	 */
	public void remove() {
		try {
			manager.cancel(this.id);
		} catch (Exception ex) {

		}
	}

	public void update(int progressValue, String text) {
		this.progress = progressValue;

		try {
			// A fresh RemoteViews per update keeps earlier text actions from accumulating on the
			// same view.
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.media_notification);
			contentView.setImageViewResource(R.id.media_notification_image,
					R.drawable.ic_music_play_small);
			this.icon = R.drawable.ic_music_play;
			// The text is prefixed with the application name only when one was given, e.g. "Radio:
			// 01:23".
			if (applicationname != null)
				contentView
						.setTextViewText(R.id.media_notification_text,
								applicationname + ": " + text);
			else
				contentView.setTextViewText(R.id.media_notification_text, text);

			manager.notify(id, this);
		} catch (Exception ex) {

		}
	}

}
