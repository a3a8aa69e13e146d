package com.wellaren.mobile.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent article searches, at the authority that SearchActivity saves to and SettingsActivity
 * clears: the package name plus ".suggestion.provider".
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.wellaren.mobile.suggestion.provider";
	/**
	 * Saves only the query text, with no second line; anything that saves or clears these searches
	 * must use this same AUTHORITY and MODE.
	 */
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
