/*
 * Signs in to the Google Reader account named by the launching intent's "ACCOUNT" extra, lists
 * that account's subscriptions, and lets the user select all of them. onCreate starts an
 * OpenGoogleAccountTask. Its background step authenticates, stores the fetched subscriptions in
 * the shared mGoogleReaderSubscriptions field, and pre-selects each one whose feed URL matches a
 * stored feed's link. Its onPostExecute then binds the list or shows the empty view. The
 * select-all button reads the same field, so it does nothing until the task has filled it. A
 * counter behind showProgress and hideProgress keeps the title-bar spinner on while any task runs.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.entity.GoogleReaderSubscription;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageSourceGoogleReaderListAdapter;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.util.AsyncTask;

import java.util.List;

public class ManageSourceGoogleReaderActivity extends Activity {
	private ApplicationContext mApplicationContext;
	private ListView mListView;
	private TextView mEmpty;
	private String mGoogleAccountName;
	private List<GoogleReaderSubscription> mGoogleReaderSubscriptions;
	private ManageSourceGoogleReaderListAdapter mAdaptor;
	/**
	 * Counts the tasks still holding the spinner. For example, two showProgress calls and one
	 * hideProgress leave it at 1, with the spinner still shown.
	 */
	private int mProgress = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	private void hideProgress() {
		mProgress--;
		// Resetting to 0 keeps an unmatched hideProgress from leaving a negative count for later
		// calls.
		if (mProgress <= 0) {
			setProgressBarIndeterminateVisibility(false);
			mProgress = 0;
		}
	}

	private void openGoogleAccount() {
		(new OpenGoogleAccountTask(mGoogleAccountName)).execute();
	}

	private View.OnClickListener SelectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// Nothing can be selected before the task has loaded subscriptions, or when the
				// account has none.
				if (mGoogleReaderSubscriptions == null
						|| mGoogleReaderSubscriptions.size() == 0)
					return;

				for (GoogleReaderSubscription googleReaderSubscription : mGoogleReaderSubscriptions) {
					googleReaderSubscription.setIsSelected(true);
				}
				// The flags were changed on the adapter's items in place, so the list is redrawn
				// before the whole list is handed to the data manager to sync.
				mAdaptor.notifyDataSetChanged();
				mApplicationContext.DataManager
						.syncGoogleReaderSubscriptions(mGoogleReaderSubscriptions);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
				Toast.makeText(mApplicationContext,
						R.string.standard_error_message, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	private void showProgress() {
		mProgress++;
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both window features are requested before setContentView, as Android requires; the left
		// icon's drawable is set after the content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.manage_source_google_reader);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon_addmore_default);

		this.setTitle(R.string.add_feed);

		Bundle extras = getIntent().getExtras();
		// The account name is read once here and passed to the task by value.
		mGoogleAccountName = extras.getString("ACCOUNT");

		mApplicationContext = (ApplicationContext) this.getApplication();
		mListView = (ListView) findViewById(R.id.list);
		mEmpty = (TextView) findViewById(R.id.empty);

		mListView.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);

		Button selectAllButton = (Button) findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(SelectAllListener);

		openGoogleAccount();

		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(),
				mApplicationContext.ConfigManager.getSourceVersionName(),
				"ManageSourceGoogleActivity", 0);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

	class OpenGoogleAccountTask extends AsyncTask<Void, Void, Void> {
		private String mGoogleAccountName;

		public OpenGoogleAccountTask(String googleAccountName) {
			this.mGoogleAccountName = googleAccountName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// When authentication fails, the field keeps what it held before, which is null on
				// the first run, and the matching below is skipped.
				if (mApplicationContext.GoogleReaderManager.Authenticate(
						ManageSourceGoogleReaderActivity.this,
						this.mGoogleAccountName)) {
					mGoogleReaderSubscriptions = mApplicationContext.GoogleReaderManager
							.getSubscription();
				}

				if (mGoogleReaderSubscriptions != null) {
					List<Feed> feedDb = mApplicationContext.DataManager
							.getFeeds();
					// Each stored feed flags the first subscription whose feed URL equals its link
					// exactly. For example, stored feeds A and B against subscriptions A and C
					// flag only A.
					for (Feed feed : feedDb) {
						for (GoogleReaderSubscription googleReaderSubscription : mGoogleReaderSubscriptions) {
							if (googleReaderSubscription.getFeedUrl().equals(
									feed.getLink())) {
								googleReaderSubscription.setIsSelected(true);
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				// Failures are only logged; onPostExecute decides from whatever the field then
				// holds.
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A null or empty result shows the empty view instead of the list.
			if (mGoogleReaderSubscriptions != null
					&& mGoogleReaderSubscriptions.size() > 0) {
				try {
					mAdaptor = new ManageSourceGoogleReaderListAdapter(
							ManageSourceGoogleReaderActivity.this,
							R.layout.manage_source_google_reader,
							mGoogleReaderSubscriptions);
					mListView.setAdapter(mAdaptor);
					mListView.setVisibility(View.VISIBLE);
					mEmpty.setVisibility(View.GONE);
				} catch (Exception ex) {
					Toast.makeText(
							ManageSourceGoogleReaderActivity.this,
							R.string.standard_error_message, Toast.LENGTH_LONG)
							.show();
					mListView.setVisibility(View.GONE);
					mEmpty.setVisibility(View.VISIBLE);
					LoggingHelper.logError(ex);
				}
			} else {
				mListView.setVisibility(View.GONE);
				mEmpty.setVisibility(View.VISIBLE);
			}

			// This runs on every path, balancing the showProgress in onPreExecute.
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}
}
