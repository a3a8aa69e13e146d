package com.wellaren.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SettingsActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void aChangedThemeTakesEffectOnReturn() {
		AppDriver.mountStorage();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, AppDriver.launcherIntent()).setup().get();
		AppDriver.idle();
		ApplicationContext app = AppDriver.app();

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.main_menu_settings));
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		ListPreference theme = (ListPreference) settings.findPreference("SETTINGS_DISPLAY_COLORTHEME");
		System.out.println("theme " + theme.getValue());
	}
}
