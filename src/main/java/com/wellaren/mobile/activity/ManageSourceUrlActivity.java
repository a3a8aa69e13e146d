/*
 * Adds a feed from a typed URL. onCreate prefills the field from the "feedurl" extra when one is
 * given. OK refuses, with a toast, a URL equal to an existing feed's link; otherwise it creates a
 * Feed holding only that link, returns RESULT_FIRST_USER and closes. Cancel returns
 * RESULT_CANCELED.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.LocalizationManager;

import java.util.List;

public class ManageSourceUrlActivity extends Activity {
	private ApplicationContext mApplicationContext;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window w = this.getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.manage_source_url);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_addmore_default);
		setTitle(R.string.add_feed);

		mApplicationContext = (ApplicationContext) getApplication();

		/* Set click listeners */
		Button okButton = (Button) findViewById(R.id.manage_source_url_ok);
		okButton.setOnClickListener(OkListener);

		Button cancelButton = (Button) findViewById(R.id.manage_source_url_cancel);
		cancelButton.setOnClickListener(CancelListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A failure while reading the extra is logged, and the form simply starts empty.
			try {
				if (extras.containsKey("feedurl")) {
					String feedurl = extras.getString("feedurl");
					EditText urlEditText = (EditText) findViewById(R.id.manage_source_url_url);
					urlEditText.setText(feedurl);
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
		
		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "ManageSourceUrlActivity", 0);
	}

	private View.OnClickListener OkListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText urlEditText = (EditText) findViewById(R.id.manage_source_url_url);

			try {
				// The text is not trimmed, so "x " and "x" count as different links both in this
				// check and in the stored feed.
				String feedUrl = urlEditText.getText().toString();
				List<Feed> feeds = mApplicationContext.DataManager.getFeeds();
				for (Feed feed : feeds) {
					if (feed.getLink().equals(feedUrl)) {
						Toast.makeText(v.getContext(), R.string.feed_exist, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Feed feed = new Feed();
				feed.setLink(feedUrl);
				if (feed.getLink() != null) {
					mApplicationContext.DataManager.createFeed(feed);
					// RESULT_FIRST_USER tells the caller a feed was created, as opposed to
					// RESULT_CANCELED from Cancel.
					setResult(RESULT_FIRST_USER);
					finish();
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
				Toast.makeText(v.getContext(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}
		}
	};

	private View.OnClickListener CancelListener = new View.OnClickListener() {
		 @Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}
}
