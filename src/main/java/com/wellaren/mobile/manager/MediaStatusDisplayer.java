/*
 * Runnable that refreshes the playback time labels and seek bar of the activity showing the media
 * controller. Each run reads the views again and fills them either from the live MediaPlayer or
 * from the position stored on the feed item. Because it touches views, it has to run on the UI
 * thread.
 */
package com.wellaren.mobile.manager;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;

public class MediaStatusDisplayer implements Runnable {

	private Activity mMediaControllerActivity;
	private MediaPlayer mMediaPlayer;
	private FeedItem mFeedItem;

	public MediaStatusDisplayer(Activity mediaControllerActivity, MediaPlayer mediaPlayer, FeedItem feedItem) {
		mMediaControllerActivity = mediaControllerActivity;
		mMediaPlayer = mediaPlayer;
		mFeedItem = feedItem;
	}

	@Override
	public void run() {
		UpdateStatus();
	}

	/**
	 * Update duration and timer
	 */
	private void UpdateStatus() {
		try {
			if (mMediaControllerActivity != null) {
				TextView playlistTimeCurrenttime = (TextView) mMediaControllerActivity.findViewById(R.id.playlist_time_currenttime);
				TextView playlistTimeTotaltime = (TextView) mMediaControllerActivity.findViewById(R.id.playlist_time_totaltime);
				SeekBar timeProgress = (SeekBar) mMediaControllerActivity.findViewById(R.id.time_progress);

				// While playing, the seek bar is scaled in milliseconds: max is the duration and
				// progress the current position, e.g. 90000 and 30000 show one third.
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					// Displaying time completed playing
					playlistTimeCurrenttime.setText(DateHelper.convertMediaTime(mMediaPlayer.getCurrentPosition()));
					// Displaying Total Duration time
					playlistTimeTotaltime.setText(DateHelper.convertMediaTime(mMediaPlayer.getDuration()));
					timeProgress.setMax(mMediaPlayer.getDuration());
					timeProgress.setProgress(mMediaPlayer.getCurrentPosition());

				} else if (mFeedItem != null && mFeedItem.getEnclosureDuration() != null) {
					timeProgress.setMax(mFeedItem.getEnclosureDuration());
					if (mFeedItem.getEnclosureCurrentPosition() == null)
						timeProgress.setProgress(0);
					else
						timeProgress.setProgress(mFeedItem.getEnclosureCurrentPosition().intValue());
				}
			}
		} catch (Exception ex) {
			// Missing views or player state errors are logged and the update is skipped for this
			// run.
			LoggingHelper.logError(ex);
		}
	}
}
