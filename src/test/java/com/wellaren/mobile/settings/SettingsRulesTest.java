/*
 * Checks that the settings screen and SettingManager agree. Every plain getter is read into a map
 * before the screen is built and again after, and the two maps must be equal. A list's stored
 * value must map to the getter's enum, and each value of the numeric lists must parse as an int.
 */
package com.wellaren.mobile.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.ListPreference;

import com.wellaren.mobile.activity.SettingsActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants.ArticleDownloadProviderEnum;
import com.wellaren.mobile.manager.SettingManager;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings screen and SettingManager agree: opening the screen stores its defaults without
 * changing what any setting reads, and what a list stores is what its getter reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	@Test
	public void openingTheScreenChangesNoSettingAndEachListIsReadBack() throws Exception {
		StartedApp.start();
		ApplicationContext app = AppDriver.app();
		// A snapshot of every plain getter taken before the screen exists, to compare with after
		// setup.
		Map<String, Object> before = readAll(app.SettingManager);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
		// Map equals compares keys and values, so any getter whose result changed fails here.
		assertEquals(before, readAll(app.SettingManager));

		ListPreference provider = (ListPreference) settings.findPreference("SETTINGS_UPDATES_ARTICLEDOWNLOADPROVIDER");
		provider.setValue("GOOGLE_MOBILIZER");
		app.SettingManager.setPlaylistShuffle(1);
		// The stored string "GOOGLE_MOBILIZER" must read back as the GoogleMobilizer constant, and
		// the same holds for Instapaper below.
		assertEquals(ArticleDownloadProviderEnum.GoogleMobilizer, app.SettingManager.getUpdatesArticleDownloadProvider());
		provider.setValue("INSTAPAPER_MOBILIZER");
		assertEquals(ArticleDownloadProviderEnum.InstapaperMobilizer, app.SettingManager.getUpdatesArticleDownloadProvider());

		// Every value of the number lists parses, as their getters need.
		for (String key : new String[] { "SETTINGS_UPDATES_UPDATEINTERVAL", "SETTINGS_DISPLAY_SORTARTICLEBY", "SETTINGS_MESSAGE_LIMIT",
				"SETTINGS_MESSAGE_CLEARCACHEINTERVAL", "SETTINGS_MESSAGE_AUTO_CLEANUP_READ", "SETTINGS_DISPLAY_THUMBNAILDIMENSION" }) {
			for (CharSequence value : ((ListPreference) settings.findPreference(key)).getEntryValues()) {
				// parseInt throws NumberFormatException on any value that is not a whole number,
				// which fails the test.
				Integer.parseInt(value.toString());
			}
		}
	}

	/** What every plain getter of SettingManager reads, by name. */
	private static Map<String, Object> readAll(SettingManager settingManager) throws Exception {
		Map<String, Object> values = new TreeMap<String, Object>();
		// getDeclaredMethods lists only SettingManager's own methods, not inherited ones.
		for (Method method : SettingManager.class.getDeclaredMethods()) {
			if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
					&& !method.getName().equals("getTrialStart") && !method.getName().equals("getLastClearCache")) {
				// The results are keyed by method name in a TreeMap, so a failing comparison lists
				// the getters sorted by name.
				values.put(method.getName(), method.invoke(settingManager));
			}
		}
		return values;
	}
}
