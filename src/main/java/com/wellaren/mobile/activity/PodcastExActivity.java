/*
 * Shows feed items in the podcast display mode through BaseFeedItemExActivity and records an
 * analytics event when opened.
 */
package com.wellaren.mobile.activity;

import android.os.Bundle;

import com.wellaren.mobile.base.activity.BaseFeedItemExActivity;
import com.wellaren.mobile.context.Constants;

public class PodcastExActivity extends BaseFeedItemExActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDisplayType = Constants.DisplayTypeEnum.Podcast;
		super.onCreate(savedInstanceState);

		// Reports the event name "PodcastActivity", the same name PodcastActivity uses.
		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "PodcastActivity", 0);
	}
}
