/*
 * Displays the license layout on creation. It writes one debug log line and reports a
 * "LicenseActivity" event, together with the configured source version name, to the application's
 * analytics tracker.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;

public class LicenseActivity extends Activity {
	private static final String ACT_TAG = "License";

	private ApplicationContext mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("wellaren", "License -> onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);

		this.mApplicationContext = (ApplicationContext) getApplicationContext();

		this.mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "LicenseActivity", 0);
	}
}
