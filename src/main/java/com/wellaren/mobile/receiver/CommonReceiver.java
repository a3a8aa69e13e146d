package com.wellaren.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.MediaManager;

/**
 * Reacts to the outside events that concern playback, each as its media setting says: a headset
 * unplugged (MediaManager registers this receiver for it while playing), the headset's media
 * buttons (MediaManager names this receiver as its media-button receiver) and power removal.
 */
public class CommonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ApplicationContext applicationContext = (ApplicationContext) context.getApplicationContext();
			MediaManager mediaManager = applicationContext.MediaManager;
			String action = intent.getAction();

			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// The sticky state delivered on registration is the current one, not a change.
				if (isInitialStickyBroadcast()) {
					return;
				}
				// state 0 means unplugged
				if (intent.getIntExtra("state", 0) == 0
						&& applicationContext.SettingManager.getMediaPauseHeadsetDisconnected()
						&& mediaManager.getIsPlaying()) {
					// A missing state extra reads as 0 and also pauses.
					mediaManager.Pause();
				}
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				// Pauses only if the setting is on and something is playing. Nothing resumes when
				// power returns.
				if (applicationContext.SettingManager.getMediaPausePowerRemoval() && mediaManager.getIsPlaying()) {
					mediaManager.Pause();
				}
			} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				// A button broadcast without a key event is ignored.
				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Each press sends a down and an up; only the down acts.
				if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
						|| !applicationContext.SettingManager.getMediaReactToHeadset()) {
					return;
				}
				handleMediaButton(applicationContext, mediaManager, event.getKeyCode());
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Keys not listed are ignored. PLAY and PAUSE check the state first, so repeating them changes
	 * nothing.
	 */
	private void handleMediaButton(ApplicationContext applicationContext, MediaManager mediaManager, int keyCode) {
		switch (keyCode) {
		// The single button of a wired headset toggles, like play/pause.
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (mediaManager.getIsPlaying()) {
				mediaManager.Pause();
			} else {
				mediaManager.Play();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (!mediaManager.getIsPlaying()) {
				mediaManager.Play();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (mediaManager.getIsPlaying()) {
				mediaManager.Pause();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			// Stop comes before Close; MediaService is stopped in Stop().
			mediaManager.Stop();
			mediaManager.Close();
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			mediaManager.SeekDelta(applicationContext.SettingManager.getMediaSkipSeconds());
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			// Rewind uses the same number of seconds as fast forward, negated.
			mediaManager.SeekDelta(-applicationContext.SettingManager.getMediaSkipSeconds());
			break;
		}
	}
}
