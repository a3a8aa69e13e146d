/*
 * Shows the BaseFeedItemActivity screen in Latest display mode. mDisplayType is set before
 * super.onCreate, so it is already in place while the base class's onCreate runs.
 */
package com.wellaren.mobile.activity;

import android.os.Bundle;

import com.wellaren.mobile.base.activity.BaseFeedItemActivity;
import com.wellaren.mobile.context.Constants;

public class LatestActivity extends BaseFeedItemActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.mDisplayType = Constants.DisplayTypeEnum.Latest;
		super.onCreate(savedInstanceState);

		this.mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "LatestActivity", 0);
	}

}
