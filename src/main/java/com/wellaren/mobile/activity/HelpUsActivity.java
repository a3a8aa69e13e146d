package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.LocalizationManager;

public class HelpUsActivity extends Activity {

	private static final String ACT_TAG = "About";

	private ApplicationContext mApplicationContext;

	private View.OnClickListener RateUsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
				startActivity(i);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	};
	private View.OnClickListener GetEliteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mApplicationContext.ConfigManager.getProLink()));
				startActivity(i);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		// requestFeature has to run before setContentView, because Android rejects window feature
		// requests once content is set; the icon drawable is set afterwards.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.helpus);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.heart);

		mApplicationContext = (ApplicationContext) getApplication();

		setTitle(getResources().getString(R.string.help_us));

		TextView help_us_content = (TextView) findViewById(R.id.help_us_content);
		// LinkMovementMethod makes the links inside the text respond to taps.
		help_us_content.setMovementMethod(LinkMovementMethod.getInstance());

		Button btnRateUs = (Button) findViewById(R.id.helpus_rateus);
		btnRateUs.setOnClickListener(RateUsListener);

		Button btnGetElite = (Button) findViewById(R.id.helpus_getpro);
		btnGetElite.setOnClickListener(GetEliteListener);

		mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "HelpUsActivity", 0);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}
}
