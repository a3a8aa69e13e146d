package com.wellaren.mobile.wrapper;

import android.media.AudioManager;

import com.wellaren.mobile.context.ApplicationContext;

/**
 * Keeps the audio focus calls in their own class, so a platform without
 * AudioManager.OnAudioFocusChangeListener fails in checkAvailable() and not in MediaManager.
 * MediaManager builds a new wrapper for each request and abandon, so the listener is static: the
 * platform abandons focus by listener identity.
 */
public class AudioFocusChangeListenerWrapper {
	private static AudioFocusChangeListener mAudioFocusChangeListener;
	private static ApplicationContext mListenerApplicationContext;

	static {
		try {
			// '$' is the binary name of a nested interface; a dotted name would never load.
			Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Does nothing itself. Calling it loads the class, and the static block throws when the
	 * listener interface is missing.
	 */
	public static void checkAvailable() {
	}

	public AudioFocusChangeListenerWrapper(ApplicationContext applicationContext) {
		// One listener per application, shared by every wrapper
		synchronized (AudioFocusChangeListenerWrapper.class) {
			// A new listener only for a different context. Replacing it while focus is held would
			// make abandonFocus() pass a listener the platform never saw, and focus would stay
			// held.
			if (mListenerApplicationContext != applicationContext) {
				mAudioFocusChangeListener = new AudioFocusChangeListener(applicationContext);
				mListenerApplicationContext = applicationContext;
			}
		}
	}

	public boolean requestFocus(AudioManager audioManager) {
		// Any answer but REQUEST_GRANTED, including a failed request, gives false.
		return audioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus(AudioManager audioManager) {
		return audioManager.abandonAudioFocus(mAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
}
