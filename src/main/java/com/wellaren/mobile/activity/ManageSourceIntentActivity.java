/*
 * Adds a feed from the link in the incoming intent's data, then opens MainActivity and finishes.
 * It does so whether the add succeeded, the feed already existed, or an error occurred. A trimmed
 * link that matches an existing feed only shows a notice; otherwise a new feed is created in
 * category 0 and fetched once.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;

/**
 * 从Intent传入的链接添加订阅源，然后打开主界面
 * 
 */
public class ManageSourceIntentActivity extends Activity {
	private ApplicationContext mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplicationContext = (ApplicationContext) this.getApplicationContext();

		try {
			Intent intent = getIntent();
			// A missing or blank data string skips the add and goes straight to the main screen.
			if (intent != null && intent.getDataString() != null
					&& !intent.getDataString().trim().equals("")) {
				String feedLink = intent.getDataString().trim();
				Feed feed = mApplicationContext.DataManager
						.getFeedByLink(feedLink);
				if (feed == null) {
					feed = new Feed();
					feed.setCategoryId((long) 0);
					feed.setLink(feedLink);

					if (mApplicationContext.DataManager.createFeed(feed)) {
						// The first fetch runs only if the row was created, so the feed id is set
						// by then.
						mApplicationContext.SyncManager.updateFeed(
								feed.getFeedId(), false, true, false);

						Toast.makeText(mApplicationContext,
								R.string.feed_add_success, Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(mApplicationContext,
								R.string.standard_error_message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(mApplicationContext, R.string.feed_exist,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
			// Errors show a message but still fall through to opening the main screen.
			Toast.makeText(mApplicationContext,
					R.string.standard_error_message, Toast.LENGTH_LONG).show();
		}

		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		startActivity(mainActivityIntent);
		finish();
	}
}
