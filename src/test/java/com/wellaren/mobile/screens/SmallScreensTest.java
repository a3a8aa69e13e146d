/*
 * Checks the small screens reached from the settings screen and the main menu. Each one is opened
 * from the intent its caller actually started, not built directly. open() asserts that the intent
 * names the expected class, builds that activity through setup and checks that its window is
 * shown. The feedback and help options start no screen of the app; the test checks the intents
 * they send instead.
 */
package com.wellaren.mobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.AboutActivity;
import com.wellaren.mobile.activity.HelpUsActivity;
import com.wellaren.mobile.activity.LicenseActivity;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SettingsActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About and licence from the settings screen, help us, feedback and help from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@Test
	public void aboutLicenceAndHelpUsOpen() {
		MainActivity main = StartedApp.start();
		ApplicationContext app = AppDriver.app();

		MainScreen.chooseOption(main, R.id.main_menu_settings);
		// The settings screen is built from the intent the main menu started, so it sees the same
		// extras a user's tap would give it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf((Activity) main).getNextStartedActivity()).setup().get();
		// Calling onPreferenceTreeClick with the screen and the preference reproduces a tap on
		// that row.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("SETTINGS_ABOUT"));
		AboutActivity about = open(AboutActivity.class, shadowOf(settings).getNextStartedActivity());
		assertEquals(app.getApplicationVersionName(), ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		// The title is the about string with the app name filled in through String.format.
		assertEquals(String.format(app.getString(R.string.about), app.getString(R.string.app_name)), about.getTitle().toString());
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("SETTINGS_LICENSE"));
		open(LicenseActivity.class, shadowOf(settings).getNextStartedActivity());

		MainScreen.chooseOption(main, R.id.main_menu_help_us);
		HelpUsActivity helpUs = open(HelpUsActivity.class, shadowOf((Activity) main).getNextStartedActivity());
		helpUs.findViewById(R.id.helpus_rateus).performClick();
		Intent rate = shadowOf(helpUs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate link is a market details URI for this package.
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
		helpUs.findViewById(R.id.helpus_getpro).performClick();
		// The pro button opens whatever link ConfigManager holds.
		assertEquals(app.ConfigManager.getProLink(), shadowOf(helpUs).getNextStartedActivity().getDataString());
	}

	@Test
	public void feedbackAndHelpSendTheirIntents() {
		MainActivity main = StartedApp.start();
		ApplicationContext app = AppDriver.app();

		MainScreen.chooseOption(main, R.id.main_menu_feedback);
		Intent chooser = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The feedback chooser wraps an ACTION_SEND plain-text mail to the feedback address.
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		assertEquals(app.ConfigManager.getFeedbackEmail(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject ends with the feedback string; the body carries an "App" line with the
		// package name.
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(app.getString(R.string.feedback)));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App\t\t= " + app.getPackageName()));

		MainScreen.chooseOption(main, R.id.main_menu_help);
		Intent help = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(app.ConfigManager.getHelpLink(), help.getDataString());
	}

	/**
	 * Fails unless the intent targets the expected class, then builds the activity through setup
	 * and asserts its decor view is shown.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		assertTrue(activity.getWindow().getDecorView().isShown());
		return activity;
	}
}
