/*
 * Opens the shared feed-item screen in its All display mode and logs an analytics event for this
 * screen.
 */
package com.wellaren.mobile.activity;

import android.os.Bundle;

import com.wellaren.mobile.base.activity.BaseFeedItemActivity;
import com.wellaren.mobile.context.Constants;

public class AllActivity extends BaseFeedItemActivity {
	public static String mSecurityKey2 = "YOUR_SECURITY_KEY_2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		mDisplayType = Constants.DisplayTypeEnum.All;
		super.onCreate(savedInstanceState);
		this.mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "AllActivity", 0);
	}
	
}
