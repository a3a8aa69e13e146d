/*
 * Turns the provider codes stored in configuration into display labels and builds the list of
 * sources to choose from. The constructor runs InitProviders once, so an unrecognised code makes
 * construction throw. Codes and labels share positions and are read by index through the getters.
 * getSources combines the user's current feeds with the configured sources.
 */
package com.wellaren.mobile.manager;

import android.content.Context;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.entity.Source;

import java.util.ArrayList;
import java.util.List;

public class SourceManager {
	private ApplicationContext mApplicationContext;
	/**
	 * Filled by InitProviders; index i lines up with index i of mSourceStrings because GetProvider
	 * returns a label or throws, never null.
	 */
	private List<String> mSourceCodes;
	private List<String> mSourceStrings;
	public static String PROVIDER_CODE_SEARCH = "SEARCH";
	public static String PROVIDER_CODE_URL = "URL";
	public static String PROVIDER_CODE_GOOGLEREADER = "GOOGLE_READER";
	public static String PROVIDER_CODE_OPML = "OPML";
	public static String PROVIDER_CODE_CATALOG = "BROWSE";

	public SourceManager(Context context) {
		this.mApplicationContext = (ApplicationContext) context.getApplicationContext();
		mSourceStrings = new ArrayList<String>();
		this.InitProviders();
	}

	/**
	 * Out-of-range positions give null rather than an exception.
	 */
	public String getProviderCode(int position) {
		if (position < 0 || position >= mSourceCodes.size()) {
			return null;
		}
		return mSourceCodes.get(position);
	}

	/**
	 * Unlike getProviderCode, there is no bounds check here, so a bad position throws
	 * IndexOutOfBoundsException.
	 */
	public String getProviderString(int position) {
		return mSourceStrings.get(position);
	}

	public List<String> getProviderStrings() {
		// Returns the field itself, so changes made by the caller alter this manager's labels.
		return mSourceStrings;
	}

	/**
	 * Feeds come first, all selected; configured sources whose Url matches no feed link follow,
	 * unselected. Example: feeds A, B and configured sources A, C give A (selected), B (selected),
	 * C (not selected).
	 */
	public List<Source> getSources() {
		List<Source> selectSources = new ArrayList<Source>();

		// Get sources
		List<Source> sources = mApplicationContext.ConfigManager.getSources();
		List<Feed> feeds = mApplicationContext.DataManager.getFeeds();

		for (Feed feed : feeds) {
			Source source = new Source();
			source.Title = feed.getTitle();
			source.IsSelected = true;
			source.Url = feed.getLink();
			selectSources.add(source);
		}

		// Configured sources are only added when the configuration lists no providers.
		if (mApplicationContext.ConfigManager.getSourceProviders().size() == 0) {
			sources = mApplicationContext.ConfigManager.getSources();
			for (Source source : sources) {
				boolean exist = false;
				for (Feed feed : feeds) {
					if (source.Url.equals(feed.getLink())) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					source.IsSelected = false;
					selectSources.add(source);
				} 
			}
		}
		return selectSources;
	}

	/**
	 * Maps each known code to its localized string; any other code throws a RuntimeException.
	 */
	private String GetProvider(String providerCode) {
		String provider;
		if (providerCode.equals(PROVIDER_CODE_SEARCH)) {
			provider = mApplicationContext.getString(R.string.search);
		} else if (providerCode.equals(PROVIDER_CODE_URL)) {
			provider = mApplicationContext.getString(R.string.feed_url);
		} else if (providerCode.equals(PROVIDER_CODE_GOOGLEREADER)) {
			provider = mApplicationContext.getString(R.string.google_reader);
		} else if (providerCode.equals(PROVIDER_CODE_OPML)) {
			provider = mApplicationContext.getString(R.string.opml);
		} else if (providerCode.equals(PROVIDER_CODE_CATALOG)) {
			provider = mApplicationContext.getString(R.string.browse);
		} else {
			throw new RuntimeException("Invalid provider code: " + providerCode);
		}
		return provider;

	}

	private void InitProviders() {
		// get providers
		mSourceCodes = mApplicationContext.ConfigManager.getSourceProviders();

		// A null provider list leaves the label list empty.
		if (mSourceCodes != null) {
			// list providers in string
			for (String providerCode : mSourceCodes) {
				String provider = GetProvider(providerCode);
				if (provider != null) {
					mSourceStrings.add(provider);
				}
			}
		}
	}
}
