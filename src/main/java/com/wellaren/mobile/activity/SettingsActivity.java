/*
 * Builds the settings screen from the settings XML resource, then trims it to what ConfigManager
 * allows: podcast media, the feed list options, the favorite checkbox and the article download
 * provider are removed when their flags are off. The language list is filled from the configured
 * languages. Two change listeners keep dependent settings in step: the color theme writes matching
 * font colors into SettingManager, and the quick action bar choice enables or disables the toolbar
 * icons screen. Clicks on backup/restore, license and about launch those activities, and clearing
 * search history wipes the recent-suggestions store.
 */
package com.wellaren.mobile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.entity.Language;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.provider.SearchSuggestionProvider;

import java.util.Iterator;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Looked up by key in onCreate; onPreferenceTreeClick compares the clicked preference to these
	 * by identity, so they must be the same objects the hierarchy holds.
	 */
	private PreferenceScreen mBackupRestore;
	private PreferenceScreen mLicnese;
	private PreferenceScreen mAbout;
	private PreferenceScreen mClearSearchHistory;
	private PreferenceScreen mMedia;

	private ApplicationContext mApplicationContext;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Only these four preferences get custom handling; every click, handled or not, still goes
		// to the superclass so nested screens open as usual.
		if (preference == mBackupRestore) {
			Intent intent = new Intent(this, BackupRestoreActivity.class);
			startActivityForResult(intent, Constants.VIEW_BACKUPRESTORE);
		} else if (preference == mLicnese) {
			Intent intent = new Intent(this, LicenseActivity.class);
			startActivityForResult(intent, Constants.VIEW_LICENSE);
		} else if (preference == mAbout) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivityForResult(intent, Constants.VIEW_ABOUT);
		} else if (preference == mClearSearchHistory) {
			// The authority must be the package name plus ".suggestion.provider" and the provider's MODE to
			// match the provider the search history was recorded with, or clearHistory targets a
			// different store.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, mApplicationContext.getPackageName() +
							".suggestion.provider", SearchSuggestionProvider.MODE);
			suggestions.clearHistory();
			// Disabled after clearing, so the history can't be cleared again from this same screen
			// instance.
			mClearSearchHistory.setEnabled(false);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call, because every lookup below searches the
		// hierarchy this inflates.
		addPreferencesFromResource(R.xml.settings);

		// The application object is cast to the app's ApplicationContext, which carries the
		// ConfigManager, SettingManager and AnalyticsTracker used below.
		mApplicationContext = (ApplicationContext) getApplicationContext();

		mBackupRestore = (PreferenceScreen) findPreference("SETTINGS_BACKUPRESTORE");
		mLicnese = (PreferenceScreen) findPreference("SETTINGS_LICENSE");
		mAbout = (PreferenceScreen) findPreference("SETTINGS_ABOUT");
		mClearSearchHistory = (PreferenceScreen) findPreference("SETTINGS_CLEARSEARCHHISTORY");
		mMedia = (PreferenceScreen) findPreference("SETTINGS_MEDIA");

		// Buang Podcast jika tidak supported
		final Preference SETTINGS_UPDATES_WIFIONLY_PODCAST = findPreference("SETTINGS_UPDATES_WIFIONLY_PODCAST");
		// Two removals when podcasts are off: the whole media screen from the root, and the
		// Wi-Fi-only podcast option from the updates group.
		if (!mApplicationContext.ConfigManager.getIsSupportPodcast()) {
			getPreferenceScreen().removePreference(mMedia);
			(((PreferenceGroup) findPreference("SETTINGS_UPDATES_OPTIONS"))).removePreference(SETTINGS_UPDATES_WIFIONLY_PODCAST);
		}

		// Buang Source jika tidak supported
		final PreferenceGroup SETTINGS_DISPLAY_FEEDLIST_OPTIONS = (PreferenceGroup) findPreference("SETTINGS_DISPLAY_FEEDLIST_OPTIONS");
		// With the source tab hidden, the whole feed list options group is dropped; only when it
		// is shown is the favorite checkbox inside it checked separately.
		if (!mApplicationContext.ConfigManager.getIsShowSourceTab()) {
			(((PreferenceScreen) findPreference("SETTINGS_DISPLAY_SCREEN")))
					.removePreference(SETTINGS_DISPLAY_FEEDLIST_OPTIONS);
		} else {
			CheckBoxPreference SETTINGS_DISPLAY_DISPLAYFAVORITE = (CheckBoxPreference) findPreference("SETTINGS_DISPLAY_DISPLAYFAVORITE");
			if (!mApplicationContext.ConfigManager.getIsAllowFavorite()) {
				(((PreferenceGroup) findPreference("SETTINGS_DISPLAY_FEEDLIST_OPTIONS")))
						.removePreference(SETTINGS_DISPLAY_DISPLAYFAVORITE);
			}
		}

		// Remove Download Provider
		Preference SETTINGS_UPDATES_ARTICLEDOWNLOADPROVIDER = findPreference("SETTINGS_UPDATES_ARTICLEDOWNLOADPROVIDER");
		// The download provider choice is dropped from the updates group when article download
		// isn't allowed.
		if (!mApplicationContext.ConfigManager.getIsAllowDownloadArticle()) {
			(((PreferenceGroup) findPreference("SETTINGS_UPDATES_OPTIONS"))).removePreference(SETTINGS_UPDATES_ARTICLEDOWNLOADPROVIDER);
		}

		// Languages
		ListPreference languagePreference = (ListPreference) findPreference("SETTINGS_DISPLAY_LANGUAGE");
		// Both arrays are sized from the same list and filled in one pass, so the entry at index i
		// pairs with the value at index i; three configured languages give three entries and three
		// values, and an empty list leaves the preference with no choices.
		CharSequence entries[] = new String[mApplicationContext.ConfigManager
				.getLanguages().size()];
		CharSequence entryValues[] = new String[mApplicationContext.ConfigManager
				.getLanguages().size()];

		int index = 0;
		for (Language language : mApplicationContext.ConfigManager
				.getLanguages()) {
			entries[index] = language.Entry;
			entryValues[index] = language.Value;
			index++;
		}
		languagePreference.setEntries(entries);
		languagePreference.setEntryValues(entryValues);

		// Font colors follow the selected color theme
		findPreference("SETTINGS_DISPLAY_COLORTHEME")
				.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener() {

							public boolean onPreferenceChange(
									Preference preference, Object newValue) {

								// Any value other than DARK_THEME gets the light colors. Returning
								// true lets the new theme value itself be saved as well.
								if (newValue.equals("DARK_THEME")) {
									mApplicationContext.SettingManager
											.setDisplayFontColorPrimary(mApplicationContext
													.getResources()
													.getColor(
															R.color.theme_dark_title));
									mApplicationContext.SettingManager
											.setDisplayFontColorSecondary(mApplicationContext
													.getResources()
													.getColor(
															R.color.theme_dark_footer));
								} else {
									mApplicationContext.SettingManager
											.setDisplayFontColorPrimary(mApplicationContext
													.getResources()
													.getColor(
															R.color.theme_light_title));
									mApplicationContext.SettingManager
											.setDisplayFontColorSecondary(mApplicationContext
													.getResources()
													.getColor(
															R.color.theme_light_footer));
								}

								return true;
							}
						});

		final PreferenceScreen toobarIcons = (PreferenceScreen) findPreference("SETTINGS_DISPLAY_TOOLBARICONS");
		ListPreference quickActionBar = (ListPreference) findPreference("SETTINGS_DISPLAY_QUICKACTIONBAR");
		// Sets the starting enabled state from the stored value, because the listener below only
		// sees later changes; only TOOLBAR enables the icon screen.
		if (quickActionBar.getValue().equals("TOOLBAR")) {
			toobarIcons.setEnabled(true);
		} else {
			toobarIcons.setEnabled(false);
		}

		quickActionBar
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// newValue is the chosen entry value, passed before it is stored;
						// returning true lets it be saved.
						String selected = (String) newValue;

						if (selected.equals("TOOLBAR")) {
							toobarIcons.setEnabled(true);
						} else {
							toobarIcons.setEnabled(false);
						}

						return true;
					}
				});
		// Logs a view of this screen with the package name and the source version name.
		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(),
				"SettingsActivity", 0);

	}

	@Override
	protected void onResume() {
		// The language is applied before super.onResume, so the screen resumes in the chosen
		// display language.
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

}
