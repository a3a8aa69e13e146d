/*
 * Drives the settings screen from the main menu and checks that the main screen applies the
 * changes once it gets the screen's result. The result is delivered as RESULT_CANCELED and the
 * changes still take effect. One test sets theme, secondary colour, storage, interval and
 * language, then checks colours, cache location, alarm, locale and the restart. The other starts
 * under a German device locale that is not in the language list and expects English without any
 * restart.
 */
package com.wellaren.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SettingsActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.Language;
import com.wellaren.mobile.manager.FileManager;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.view.colorpicker.ColorPickerPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

/**
 * The settings screen from the main menu: what is changed there takes effect when the main
 * screen gets the settings' result.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() {
		// The chosen language is kept for the process, which the next test's app shares.
		LocalizationManager.CurrentApplicationLocale = null;
	}

	@Test
	public void changedSettingsTakeEffectOnReturnToTheMainScreen() {
		MainActivity main = StartedApp.start();
		ApplicationContext app = AppDriver.app();
		// French is added to the configured languages so "fr" is a value the language list
		// accepts.
		Language french = new Language();
		french.Entry = "Français";
		french.Value = "fr";
		app.ConfigManager.getLanguages().add(french);
		// 16 zero bytes put into the image cache while it still lives on external storage, so the
		// later move can be seen.
		app.FileManagerImage.putFile(new ByteArrayInputStream(new byte[16]), "cached.png");

		MainScreen.chooseOption(main, R.id.main_menu_settings);
		// The request holds both the intent and its request code, so the result can be sent back
		// to the main screen.
		ShadowActivity.IntentForResult request = shadowOf((Activity) main).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		choose(settings, "SETTINGS_DISPLAY_COLORTHEME", "DARK_THEME");
		((ColorPickerPreference) settings.findPreference("SETTINGS_DISPLAY_FONTCOLOR_SECONDARY")).colorChanged(0xFF336699);
		((CheckBoxPreference) settings.findPreference("SETTINGS_MESSAGE_SDCARDFORSTORAGE")).setChecked(false);
		choose(settings, "SETTINGS_UPDATES_UPDATEINTERVAL", "15");
		choose(settings, "SETTINGS_DISPLAY_LANGUAGE", "fr");
		// The settings screen finishes before the main screen receives its result, in the order a
		// real return takes.
		settings.finish();
		shadowOf((Activity) main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		// Colours: the theme's primary one and the picked secondary one.
		TextView unread = new TextView(app);
		TextView read = new TextView(app);
		// The first argument picks the read or unread style; the views this test does not check
		// are passed as null.
		app.ThemeManager.applyFeedItemTheme(false, unread, null, null, null, null, null, null, null);
		app.ThemeManager.applyFeedItemTheme(true, read, null, null, null, null, null, null, null);
		// Unread text takes the dark theme's title colour, while read text takes the picked
		// 0xFF336699.
		assertEquals(app.getResources().getColor(R.color.theme_dark_title), unread.getCurrentTextColor());
		assertEquals(0xFF336699, read.getCurrentTextColor());
		// Cache location: the cached files moved from the external storage into the app.
		assertEquals(FileManager.CacheType.LocalCache, app.FileManagerImage.getCacheType());
		// The root path is the app's cache directory with a trailing slash.
		assertEquals(app.getCacheDir().getAbsolutePath() + "/", app.FileManagerImage.getRootPath());
		assertTrue(app.FileManagerImage.IsFileExist("cached.png"));
		assertFalse(new File(Environment.getExternalStorageDirectory(),
				app.ConfigManager.getApplicationFolder() + "/cache/Image/cached.png").exists());
		// Schedule: one repeating update every 15 minutes.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// One alarm remains, at 15 × 60 × 1000 = 900,000 ms.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(15 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
		// Language and theme: applied now, and the main screen restarts to show them.
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals(app.getString(R.string.restart_application), ShadowToast.getTextOfLatestToast());
		// The main screen finishes itself so that a new start shows the new language and theme.
		assertTrue(main.isFinishing());
		MainActivity restarted = StartedApp.start();
		// getThemeResId is called through reflection; the restarted screen must use the dark
		// style.
		assertEquals(R.style.Theme_Dark, (int) ReflectionHelpers.<Integer>callInstanceMethod(restarted, "getThemeResId"));
		assertFalse(restarted.isFinishing());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void anUnlistedDeviceLanguageShowsEnglishAndAsksForNoRestart() {
		// The static locale is cleared at the start too, so the locale qualifier decides the
		// language.
		LocalizationManager.CurrentApplicationLocale = null;
		MainActivity main = StartedApp.start();

		MainScreen.chooseOption(main, R.id.main_menu_settings);
		ShadowActivity.IntentForResult request = shadowOf((Activity) main).getNextStartedActivityForResult();
		// The screen is opened and closed with no change before the result goes back.
		Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get().finish();
		shadowOf((Activity) main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		assertFalse(main.isFinishing());
		assertFalse(ShadowToast.showedToast(main.getString(R.string.restart_application)));
		assertEquals("en", Locale.getDefault().getLanguage());
		// With German not listed, both the locale and the stored display language fall back to
		// "en".
		assertEquals("en", AppDriver.<ApplicationContext>app().SettingManager.getDisplayLanguage());
	}

	/** Picks a value of a list as its dialog does: the change listener, then the stored value. */
	private static void choose(SettingsActivity settings, String key, String value) {
		// The change listener may veto the value; only when there is no listener, or it returns
		// true, is the value stored.
		ListPreference list = (ListPreference) settings.findPreference(key);
		if (list.getOnPreferenceChangeListener() == null || list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
	}
}
