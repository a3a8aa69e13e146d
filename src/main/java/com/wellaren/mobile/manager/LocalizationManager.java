/*
 * Resolves the app's display language from the saved setting against the configured language list
 * and applies it as the default locale and resource configuration. The chosen locale is cached in
 * a static field, so only the first SetDisplayLanguage call reads and normalises the setting.
 * IsStringTranslated compares a string in the current language with its English resource to tell
 * whether a translation exists.
 */
package com.wellaren.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.Language;

import java.util.List;
import java.util.Locale;

public class LocalizationManager {

	public static Locale CurrentSystemLocale = Locale.getDefault();
	public static Locale CurrentApplicationLocale = null;

	/**
	 * Tries an exact match first, then only the part before "_": with a configured "pt", "pt_BR"
	 * returns "pt"; with no match, or any exception such as a null localeText failing in split, it
	 * returns "en".
	 */
	public static String GetLanguage(ApplicationContext applicationContext,
			String localeText) {
		try {
			List<Language> languages = applicationContext.ConfigManager
					.getLanguages();
			for (Language language : languages) {
				if (language.Value.equals(localeText)) {
					return language.Value;
				}
			}

			String[] codes = localeText.split("_");
			String language = null;
			if (codes.length > 0) {
				language = codes[0];
			}

			for (Language lang2 : languages) {
				if (lang2.Value.equals(language)) {
					return lang2.Value;
				}
			}
			return Locale.ENGLISH.getLanguage();
		} catch (Exception ex) {
			return Locale.ENGLISH.getLanguage();
		}
	}

	/**
	 * Splits on "_" into language and country: "pt_BR" gives Locale("pt", "BR"), "de" gives
	 * Locale("de"), and parts after the second are ignored.
	 */
	public static Locale GetLocale(ApplicationContext applicationContext,
			String localeText) {
		Locale l;
		try {
			String[] codes = localeText.split("_");
			String language = null;
			String country = null;
			if (codes.length > 0) {
				language = codes[0];
			}

			if (codes.length > 1) {
				country = codes[1];
			}

			if (country != null) {
				l = new Locale(language, country);
			} else {
				l = new Locale(language);
			}
			return l;
		} catch (Exception ex) {
			return Locale.ENGLISH;
		}
	}

	/**
	 * Prefix match, so "pt" counts as supported when the list holds "pt_BR".
	 */
	public static boolean IsLanguageSupported(
			ApplicationContext applicationContext, String language) {
		List<Language> languages = applicationContext.ConfigManager
				.getLanguages();
		for (Language lang : languages) {
			if (lang.Value.startsWith(language)) {
				return true;
			}
		}
		return false;
	}

	public static void SetDisplayLanguage(ApplicationContext applicationContext) {
		// Resolves and saves the language only on the first call; later calls reapply the cached
		// locale, so a changed setting takes effect only after CurrentApplicationLocale is reset
		// to null.
		if (CurrentApplicationLocale==null)
		{
			String currentLanguage = GetLanguage(applicationContext,
					applicationContext.SettingManager.getDisplayLanguage());
			CurrentApplicationLocale = GetLocale(applicationContext, currentLanguage);			
			applicationContext.SettingManager.setDisplayLanguage(currentLanguage);
		}
		
		Locale.setDefault(CurrentApplicationLocale);
		Configuration config = new Configuration();
		config.locale = CurrentApplicationLocale;
		applicationContext.getBaseContext()
				.getResources()
				.updateConfiguration(
						config,
						applicationContext.getBaseContext().getResources().getDisplayMetrics());
	}

	public static void SetDisplayLanguage(Context base) {
		SetDisplayLanguage((ApplicationContext)base.getApplicationContext());
	}

	/**
	 * Requires CurrentApplicationLocale to be set by SetDisplayLanguage first; a null value makes
	 * the first check throw.
	 */
	public static boolean IsStringTranslated(Activity activity, int stringId) 
	{
		// Any language code containing "en" is treated as translated without a lookup.
		if(CurrentApplicationLocale.getLanguage().contains("en"))
			return true;
		String translatedString = activity.getString(stringId);
		Configuration config = new Configuration();
		config.locale = new Locale("en");
		DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This Resources shares the activity's AssetManager but carries an English configuration.
        Resources resources = new Resources(activity.getAssets(), metrics, config);
		String englishText = resources.getString(stringId);
		// Reapplies the app locale after the English lookup so the activity's own resources keep
		// resolving in the display language.
		SetDisplayLanguage(activity);
		if (translatedString.equals(englishText))
			return false;
		else
			return true;
	}

}
