/*
 * Shows the items of a comments feed whose URL comes in the "feedurl" extra. onCreate reads the
 * URL and starts RefreshTask. The task tries the RSS, then the Atom, then the RDF parser until one
 * does not fail. In onPostExecute it either fills the list through CommentsListAdaptor or finishes
 * with an error toast. ShowProgress and HideProgress keep a counter for the title-bar spinner, and
 * the options menu opens ManageSourceUrlActivity with the same URL.
 */
package com.wellaren.mobile.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.feed.AtomFeedParser;
import com.wellaren.mobile.feed.FeedParserResponse;
import com.wellaren.mobile.feed.RdfFeedParser;
import com.wellaren.mobile.feed.RssFeedParser;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.CommentsListAdaptor;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.util.AsyncTask;

import java.net.URL;

public class CommentsActivity extends ListActivity {
	// Properties
	private ApplicationContext mApplicationContext;
	private CommentsListAdaptor mAdaptor;
	private Feed mFeed;
	private URL mFeedUrl;
	/**
	 * Number of loads still running. The indeterminate spinner stays visible while this is above
	 * zero.
	 */
	private int mProgress = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.comment_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.comment_option_menu_addasfeed) {
				Intent intent = new Intent(CommentsActivity.this, ManageSourceUrlActivity.class);
				intent.putExtra("feedurl", mFeedUrl.toString());
				this.startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE_URL);
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		// Returns true for every item, so a selection counts as handled even when its id matches
		// nothing here.
		return true;
	}

	private void HideProgress() {
		mProgress--;
		// Clamped to zero so an extra HideProgress call cannot drive the counter negative and
		// leave the next ShowProgress unbalanced.
		if (mProgress <= 0) {
			setProgressBarIndeterminateVisibility(false);
			mProgress = 0;
		}
	}

	private void makeTitleMarquee() {
		TextView tv = (TextView) findViewById(android.R.id.title);

		if (tv != null) {
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setMarqueeRepeatLimit(1);
			tv.setFocusable(true);
			tv.setFocusableInTouchMode(true);
			// The title only scrolls as a marquee while it has focus. With a repeat limit of 1, a
			// long title scrolls once.
			tv.requestFocus();
		}
	}

	private void ShowProgress() {
		mProgress++;
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mApplicationContext = (ApplicationContext) getApplication();

		super.onCreate(savedInstanceState);

		// request progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// title marque
		makeTitleMarquee();

		// set view
		setContentView(R.layout.comments);

		// get parameter
		try {
			// If the key is missing, finish is called but RefreshTask still starts. If there are
			// no extras at all, mFeedUrl stays null, the toString in the background throws, and
			// the task ends with the error toast and finish.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("feedurl")) {
					// A malformed URL throws here. The catch below shows the error toast and
					// finishes before any task is started.
					mFeedUrl = new URL(bundle.getString("feedurl"));
				} else {
					this.finish();
				}
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
			Toast toast = Toast.makeText(this, this.getString(R.string.standard_error_message), Toast.LENGTH_LONG);
			toast.show();
			this.finish();
			return;
		}

		RefreshTask task = new RefreshTask();
		task.execute();
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

	class RefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// mFeed starts as a shell that holds only the link. Each parser is handed this
				// shell and returns the parsed feed in its response.
				mFeed = new Feed();
				mFeed.setLink(mFeedUrl.toString());

				RssFeedParser rssParser = new RssFeedParser(mApplicationContext);
				FeedParserResponse response = rssParser.parse(mFeed);
				if (response != null && response.getStatus() == FeedParserResponse.FeedParserStatus.Success) {
					response.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
				}

				// Atom runs only if RSS returned null or the Failed status. Any other status stops
				// the fallback chain at that parser.
				if (response == null || response.getStatus() == FeedParserResponse.FeedParserStatus.Failed) {
					AtomFeedParser atomParser = new AtomFeedParser(mApplicationContext);
					response = atomParser.parse(mFeed);
					if (response != null && response.getStatus() == FeedParserResponse.FeedParserStatus.Success) {
						response.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
					}
				}

				if (response == null || response.getStatus() == FeedParserResponse.FeedParserStatus.Failed) {
					RdfFeedParser rdfParser = new RdfFeedParser(mApplicationContext);
					response = rdfParser.parse(mFeed);
					if (response != null && response.getStatus() == FeedParserResponse.FeedParserStatus.Success) {
						response.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
					}
				}

				// Any result without a feed item list counts as failure, including one whose
				// status was neither Success nor Failed.
				if (response == null || response.getFeed() == null || response.getFeed().getFeedItems() == null) {
					mFeed = null;
				} else {
					mFeed = response.getFeed();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
				mFeed = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void status) {

			// if feed is null return
			if (mFeed == null) {
				CommentsActivity.this.finish();
				Toast toast = Toast.makeText(CommentsActivity.this, CommentsActivity.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG);
				toast.show();
			}
			// if feed exists
			else {
				try {
					// Populate Title
					if (mFeed.getTitle() != null) {
						CommentsActivity.this.setTitle(mFeed.getTitle());
					}

					// Populate List
					mAdaptor = new CommentsListAdaptor(CommentsActivity.this, R.layout.comments_item, mFeed.getFeedItems());
					setListAdapter(mAdaptor);
					// Balances the ShowProgress from onPreExecute. On the failure paths the
					// activity finishes instead.
					HideProgress();
				} catch (Exception ex) {
					LoggingHelper.logError(ex);
					Toast toast = Toast.makeText(CommentsActivity.this, CommentsActivity.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG);
					toast.show();
					CommentsActivity.this.finish();
				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ShowProgress();
		}

	}
}
