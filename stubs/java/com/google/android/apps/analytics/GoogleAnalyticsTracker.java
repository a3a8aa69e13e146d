/*
 * Stand-in for the analytics SDK's tracker (com.google.android.apps.analytics), which no registry
 * serves. It sends nothing anywhere: each event only goes to the device log.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d(TAG, "session " + accountId);
	}

	/**
	 * Only logged; the SDK queues the event for dispatch.
	 */
	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, category + "/" + action + "/" + label + "/" + value);
	}
}
