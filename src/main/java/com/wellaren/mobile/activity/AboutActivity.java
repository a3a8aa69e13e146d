/*
 * Shows the about screen. On creation it sets a left title icon, builds the title from string
 * resources, writes the application's version name into a text view and reports an analytics
 * event. On resume and on every configuration change it reapplies the display language through
 * LocalizationManager.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.manager.LocalizationManager;

public class AboutActivity extends Activity {
	// Properties
	private static final String ACT_TAG = "About";
	public static String mSecurityKey1 = "YOUR_SECURITY_KEY_1";
	private ApplicationContext mApplicationContext;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// requestFeature has to run before setContentView, and the left-icon drawable can only be
		// set after it, so these three calls must stay in this order.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.about);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_dialer);
		mApplicationContext = (ApplicationContext) getApplicationContext();

		try {
			// If formatting the about string with the app name throws, the catch falls back to the
			// plain about string as the title.
			setTitle(String.format(getResources().getString(R.string.about), String.format(getResources().getString(R.string.app_name))));
		} catch (Exception ex) {
			setTitle(getResources().getString(R.string.about));
		}

		TextView text = (TextView) findViewById(R.id.app_version);
		text.setText(mApplicationContext.getApplicationVersionName());

		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "AboutActivity", 0);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}
}
