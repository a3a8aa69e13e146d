/*
 * Listens for call-state changes and, when the phone rings, stops and closes playback in the
 * shared MediaManager if it is playing. The idle and off-hook states do nothing.
 */
package com.wellaren.mobile.receiver;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;

public class MyPhoneStateListener extends PhoneStateListener {

	private ApplicationContext mApplicationContext;

	public MyPhoneStateListener(ApplicationContext applicationContext) {
		this.mApplicationContext = applicationContext;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// phone call in progress
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// Any exception from the media calls is logged, so it does not escape the telephony
			// callback.
			try {
				if (mApplicationContext.MediaManager.getIsPlaying()) {
					// Playback is stopped first, then closed, and only when getIsPlaying reports
					// true.
					mApplicationContext.MediaManager.Stop();
					mApplicationContext.MediaManager.Close();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			break;
		}
	}

}
