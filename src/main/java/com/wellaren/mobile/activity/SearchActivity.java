/*
 * Runs the search display mode of BaseFeedItemExActivity. For an ACTION_SEARCH intent it takes the
 * query as mSearchTerm and saves it to the recent search suggestions. All of this happens before
 * super.onCreate, so the term is already set while the base setup runs.
 */
package com.wellaren.mobile.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import com.wellaren.mobile.base.activity.BaseFeedItemExActivity;
import com.wellaren.mobile.context.Constants;

public class SearchActivity extends BaseFeedItemExActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDisplayType = Constants.DisplayTypeEnum.Search;
		
		Intent intent = getIntent();
		// Any other action leaves mSearchTerm at whatever the field already holds.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mSearchTerm = intent.getStringExtra(SearchManager.QUERY);
			
			// The authority, the package name plus ".suggestion.provider", has to match the app's
			// suggestions provider. DATABASE_MODE_QUERIES stores only the query line, so the
			// second argument is null.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(mSearchTerm, null);
		}
		
		super.onCreate(savedInstanceState);
		
		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "SearchActivity", 0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
