/*
 * Drives backup and restore through the started main screen, the settings screen and
 * BackupRestoreActivity, all built with Robolectric. The first test takes a backup, changes a feed
 * and a setting, restores, and checks that the state at backup time comes back. Because the
 * restore calls System.exit, a temporary SecurityManager turns that exit into an exception the
 * test can catch. The second test restores with no backup present. It checks that the failure
 * keeps the current data and leaves the screen open.
 */
package com.wellaren.mobile.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.BackupRestoreActivity;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.activity.SettingsActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.MainScreen;
import com.wellaren.mobile.testutil.StartedApp;
import com.wellaren.mobile.testutil.StoredFeeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup and restore from the settings screen: the database and the settings are copied to the
 * external storage and back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	@Test
	public void restoreBringsBackTheBackedUpDatabaseAndSettings() {
		MainActivity main = StartedApp.start();
		ApplicationContext app = AppDriver.app();
		StoredFeeds.addFeed(app, "Kept");
		// The interval 15 is the value the backup must carry. It is later overwritten with 120 and
		// must read 15 again after the restore.
		app.SettingManager.setUpdatesUpdateInterval(15);

		BackupRestoreActivity backup = openBackupRestore(main);
		backup.findViewById(R.id.backuprestoreactivity_backup).performClick();
		// The wait polls until the activity is finishing, giving up after 20000 ms.
		AppDriver.waitUntil("the backup", backup::isFinishing, 20000);
		assertEquals(app.getString(R.string.backuprestoreactivity_backupsuccess), ShadowToast.getTextOfLatestToast());

		StoredFeeds.addFeed(app, "Added later");
		app.SettingManager.setUpdatesUpdateInterval(120);

		BackupRestoreActivity restore = openBackupRestore(main);
		// Restore stays disabled until wantrestore is clicked, which works as a confirmation step.
		assertFalse(restore.findViewById(R.id.backuprestoreactivity_restore).isEnabled());
		restore.findViewById(R.id.backuprestoreactivity_wantrestore).performClick();
		restore.findViewById(R.id.backuprestoreactivity_restore).performClick();
		// A restore ends the process so that the next start reads the restored files.
		SecurityManager previous = System.getSecurityManager();
		// checkPermission allows everything, so installing this manager and the rest of the run
		// are not blocked. Only checkExit refuses, turning System.exit into a SecurityException
		// that carries the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The process ends only once the success toast has been shown.
			MainScreen.waitForToast(app, R.string.backuprestoreactivity_restoresuccess);
			// Moves the main looper 3.5 seconds forward so that an exit scheduled after the toast
			// can happen. Reaching fail means no exit came.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
			fail("the restore did not end the process");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// The previous manager is put back in finally, so the exit trap does not outlive this
			// test.
			System.setSecurityManager(previous);
		}
		assertEquals(app.getString(R.string.backuprestoreactivity_restoresuccess), ShadowToast.getTextOfLatestToast());

		// The next start: the settings are read from their file again.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		assertEquals(15, app.SettingManager.getUpdatesUpdateInterval());
		List<String> titles = new ArrayList<String>();
		// Kept is in the backup and Added later was made after it, so only the first may appear.
		for (Feed feed : app.DataManager.getFeeds()) {
			titles.add(feed.getTitle());
		}
		assertTrue(titles.toString(), titles.contains("Kept"));
		assertFalse(titles.toString(), titles.contains("Added later"));
	}

	@Test
	public void withoutABackupRestoreFailsAndKeepsTheData() {
		MainActivity main = StartedApp.start();
		ApplicationContext app = AppDriver.app();
		StoredFeeds.addFeed(app, "Kept");

		BackupRestoreActivity restore = openBackupRestore(main);
		assertEquals(View.VISIBLE, restore.findViewById(R.id.backuprestoreactivity_nobackupfound).getVisibility());
		assertEquals(View.GONE, restore.findViewById(R.id.backuprestoreactivity_backupfound).getVisibility());
		assertFalse(restore.findViewById(R.id.backuprestoreactivity_wantbackup).isEnabled());
		assertTrue(restore.findViewById(R.id.backuprestoreactivity_backup).isEnabled());
		restore.findViewById(R.id.backuprestoreactivity_wantrestore).performClick();
		restore.findViewById(R.id.backuprestoreactivity_restore).performClick();
		// The failure shows once the restore has reopened the database.
		MainScreen.waitForToast(app, R.string.backuprestoreactivity_restorefailure);
		// Unlike after a successful backup, the activity is not finishing after the failed
		// restore, and the feed list still starts with Kept.
		assertFalse(restore.isFinishing());
		assertEquals("Kept", app.DataManager.getFeeds().get(0).getTitle());
	}

	/** Settings from the main menu, then its backup and restore entry. */
	private static BackupRestoreActivity openBackupRestore(MainActivity main) {
		// Each call opens the settings anew from the main menu and takes the next intent started
		// by main, which is the one this chooseOption produced.
		MainScreen.chooseOption(main, R.id.main_menu_settings);
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The click is sent straight to onPreferenceTreeClick, with the preference found by its
		// key, instead of through the list view.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("SETTINGS_BACKUPRESTORE"));
		Intent backupIntent = shadowOf(settings).getNextStartedActivity();
		// Confirms that the preference really opens BackupRestoreActivity before that activity is
		// built from the intent.
		assertEquals(BackupRestoreActivity.class.getName(), backupIntent.getComponent().getClassName());
		return Robolectric.buildActivity(BackupRestoreActivity.class, backupIntent).setup().get();
	}
}
