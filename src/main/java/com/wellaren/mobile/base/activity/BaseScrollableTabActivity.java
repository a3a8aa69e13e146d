/*
 * Tab activity base that reapplies the chosen display language through LocalizationManager on
 * resume and after configuration changes.
 */
package com.wellaren.mobile.base.activity;

import android.content.res.Configuration;

import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.view.tabview.ScrollableTabActivity;

public class BaseScrollableTabActivity extends ScrollableTabActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	public void onResume() {
		// The language is set before super.onResume runs.
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

}
