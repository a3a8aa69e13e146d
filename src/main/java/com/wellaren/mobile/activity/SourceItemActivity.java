/*
 * Feed item list with the Source display type, limited to one feed or one category named in the
 * launching intent's extras. The display type and id are set before super.onCreate, so the base
 * class has them when it builds the list.
 */
package com.wellaren.mobile.activity;

import android.os.Bundle;

import com.wellaren.mobile.base.activity.BaseFeedItemExActivity;
import com.wellaren.mobile.context.Constants;

public class SourceItemActivity extends BaseFeedItemExActivity {

	private void initExtra() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// feed_id wins when both keys are present; with neither key, or no extras at all, the
			// activity finishes.
			if (extras.containsKey("feed_id")) {
				mFeedId = extras.getLong("feed_id");
			} else if (extras.containsKey("category_id")) {
				mCategoryId = extras.getLong("category_id");
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDisplayType = Constants.DisplayTypeEnum.Source;
		initExtra();
		super.onCreate(savedInstanceState);

		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(),
				"SourceItemActivity", 0);

	}

}
