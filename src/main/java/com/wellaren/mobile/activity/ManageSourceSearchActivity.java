/*
 * Searches a remote feed finder for a keyword and lists what it finds. The search button starts a
 * SearchTask, whose doInBackground fetches the JSON reply, turns each item into a SearchItem and
 * flags items whose feed URL matches a stored feed. onPostExecute then shows the list, or a toast
 * and the empty view if parsing did not finish. The button stays disabled from onPreExecute until
 * onPostExecute, and mProgress counts running tasks for the title bar indicator.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.googlereader.SearchItem;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageSourceSearchListAdapter;
import com.wellaren.mobile.manager.NetworkManager;
import com.wellaren.mobile.util.AsyncTask;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageSourceSearchActivity extends Activity {
	private ApplicationContext mApplicationContext;
	private ListView mListView;
	private TextView mEmpty;
	private Button mSearchButton;
	private ManageSourceSearchListAdapter mAdaptor;
	/**
	 * Number of tasks between showProgress and hideProgress; it is never left below zero.
	 */
	private int mProgress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Window w = this.getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_addmore_default);
		setTitle(R.string.add_feed);

		setContentView(R.layout.manage_source_search);
		mApplicationContext = (ApplicationContext) getApplicationContext();

		mListView = (ListView) this.findViewById(R.id.list);
		mEmpty = (TextView) this.findViewById(R.id.empty);
		mListView.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);
		
		initEvent();

		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "ManageSourceSearchActivity", 0);
	}

	private void initEvent() {
		final Button search_button = (Button) this.findViewById(R.id.search_button);
		final AutoCompleteTextView query = (AutoCompleteTextView) this.findViewById(R.id.query);

		// This is the same view as search_button, kept as a field so SearchTask can disable and
		// re-enable it.
		mSearchButton = (Button) findViewById(R.id.search_button);

		search_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty keyword is still sent as a search.
				String keyword = query.getText().toString().trim();
				search(keyword);
			}
		});
	}

	private void search(String keyword) {
		SearchTask searchTask = new SearchTask(keyword);
		searchTask.execute();
	}

	// Counts overlapping requests so the indicator hides only when all are done
	private void showProgress() {
		this.mProgress++;
		setProgressBarIndeterminateVisibility(true);
	}

	private void hideProgress() {
		this.mProgress--;
		// Resetting to zero absorbs extra calls, so the next showProgress counts from one again.
		if (this.mProgress <= 0) {
			setProgressBarIndeterminateVisibility(false);
			this.mProgress = 0;
		}
	}

	class SearchTask extends AsyncTask<Void, Void, Void> {
		private String mKeyword;
		private List<SearchItem> mSearchItems;
		private boolean mIsSuccess = false;

		public SearchTask(String keyword) {
			super();
			mKeyword = keyword;
			mSearchItems = new ArrayList<SearchItem>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpExecuteResponse response = null;
			try {
				HttpExecuteRequest request = new HttpExecuteRequest();
				// The keyword is URL-encoded into the q parameter, and num=50 with start=0 asks
				// for the first 50 matches.
				request.setLink("http://www.google.com/reader/api/0/feed-finder?q=" + URLEncoder.encode(mKeyword) + "&output=json&num=50&start=0");
				response = mApplicationContext.NetworkManager.HttpExecute(request);
				if (mApplicationContext.NetworkManager.IsValidHttpResponse(response)) {
					StringBuilder sbData = IOHelper.convertStreamToString(response.InputStream, "UTF-8");
					NetworkManager.shutdown(response);
					if (sbData != null) {
						String jsonData = sbData.toString();
						JSONObject data = new JSONObject(jsonData);
						JSONArray items = data.getJSONArray("items");
						// Each item must carry "title" and "content.content". A missing one throws
						// JSONException, which is caught below, and mIsSuccess stays false, so the
						// whole search counts as failed. An item without a "feed" array keeps
						// FeedUrl null.
						for (int i = 0; i < items.length(); i++) {
							SearchItem searchItem = new SearchItem();
							searchItem.Title = items.getJSONObject(i).getString("title");
							JSONArray feeds = items.getJSONObject(i).optJSONArray("feed");
							if (feeds != null && feeds.length() > 0) {
								searchItem.FeedUrl = feeds.getJSONObject(0).getString("href");
							}
							searchItem.Description = items.getJSONObject(i).getJSONObject("content").getString("content");
							mSearchItems.add(searchItem);
						}
						// Set only after every item has parsed. An invalid HTTP response or null
						// stream data leaves it false.
						mIsSuccess = true;
					}
				}
				// Mark results that are already subscribed
				List<Feed> feeds = mApplicationContext.DataManager.getFeeds();
				for(Feed feed : feeds)
				{
					// For each stored feed only the first result with an equal URL is flagged, and
					// the match is exact and case-sensitive. Results with a null FeedUrl are never
					// flagged.
					for (SearchItem searchItem : mSearchItems)
					{
						if(searchItem.FeedUrl != null && searchItem.FeedUrl.equals(feed.getLink()))
						{
							searchItem.IsSelected = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			} finally {
				// Runs on every path, including parse errors, so the response is released even
				// when the loop throws.
				NetworkManager.shutdown(response);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// A failed search shows the error below instead of an empty or partial list.
				if (!mIsSuccess) {
					throw new IOException("The search failed");
				}
				mAdaptor = new ManageSourceSearchListAdapter(ManageSourceSearchActivity.this, R.layout.manage_source_search, mSearchItems);
				mListView.setAdapter(mAdaptor);
				mListView.setVisibility(View.VISIBLE);
				mEmpty.setVisibility(View.GONE);
			} catch (Exception e) {
				Toast.makeText(ManageSourceSearchActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
				mListView.setVisibility(View.GONE);
				mEmpty.setVisibility(View.VISIBLE);
				LoggingHelper.logError(e);
			}
			// Runs after both the success branch and the failure branch, so the button and the
			// indicator always recover.
			hideProgress();
			mSearchButton.setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSearchButton.setEnabled(false);
			showProgress();
		}

	}
}
