/*
 * Feed item list with the Star display type; the type is set before super.onCreate so
 * BaseFeedItemActivity builds from it, then a view event is logged.
 */
package com.wellaren.mobile.activity;

import android.os.Bundle;

import com.wellaren.mobile.base.activity.BaseFeedItemActivity;
import com.wellaren.mobile.context.Constants;

public class StarActivity extends BaseFeedItemActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDisplayType = Constants.DisplayTypeEnum.Star;
		super.onCreate(savedInstanceState);
		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(),
				"StarActivity", 0);
	}

}
