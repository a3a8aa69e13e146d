/*
 * Shows the BaseFeedItemExActivity screen in Latest display mode. mDisplayType is set before
 * super.onCreate runs, and the analytics event is reported under the name "LatestActivity".
 */
package com.wellaren.mobile.activity;

import android.os.Bundle;

import com.wellaren.mobile.base.activity.BaseFeedItemExActivity;
import com.wellaren.mobile.context.Constants;

public class LatestExActivity extends BaseFeedItemExActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.mDisplayType = Constants.DisplayTypeEnum.Latest;
		super.onCreate(savedInstanceState);

		this.mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "LatestActivity", 0);
	}

}
