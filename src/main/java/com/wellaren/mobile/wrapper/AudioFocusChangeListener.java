/*
 * Pauses the shared MediaManager when audio focus is lost and resumes it when focus returns. Each
 * branch logs exceptions from MediaManager instead of throwing them back to the caller.
 */
package com.wellaren.mobile.wrapper;

import android.media.AudioManager;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;

public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
	private ApplicationContext mApplicationContext;

	public AudioFocusChangeListener(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		AudioFocus(focusChange);
	}

	public void AudioFocus(int focusChange) {

		// Focus values other than these four match no case and are ignored.
		switch (focusChange) {

		case AudioManager.AUDIOFOCUS_GAIN:
			try {
				// Resumes only when nothing is playing, the manager reports paused and a feed item
				// is loaded. These flags do not record why playback paused, so any paused state is
				// resumed.
				if (!mApplicationContext.MediaManager.getIsPlaying()
						&& mApplicationContext.MediaManager.getIsPause()
						&& mApplicationContext.MediaManager.getFeedItem() != null) {
					// resume playback
					mApplicationContext.MediaManager.Play();
				}

			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time: pause playback
			try {
				// Pause is called only while playing, so a player that is already stopped is left
				// alone.
				if (mApplicationContext.MediaManager.getIsPlaying()) {
					mApplicationContext.MediaManager.Pause();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time: pause playback
			try {
				if (mApplicationContext.MediaManager.getIsPlaying()) {
					mApplicationContext.MediaManager.Pause();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time with ducking allowed: playback is
			// paused as well
			try {
				if (mApplicationContext.MediaManager.getIsPlaying()) {
					mApplicationContext.MediaManager.Pause();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			break;

		}
	}
}
