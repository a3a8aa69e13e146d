/*
 * Copies the app's database file and default shared preferences file to and from a folder on
 * external storage, whose name comes from the config manager. Backups write Database.db and
 * AppSettings.xml there; restores copy them back over data.db and the package's _preferences.xml.
 * The database methods close DataManager before touching data.db and reopen it in their finally
 * block, so callers get the database open again afterwards. Each copy method returns true only
 * when its copy loop finished, and false after logging any exception.
 */
package com.wellaren.mobile.manager;

import android.os.Environment;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupManager {
	/**
	 * FileOutputStream empties data.db when opened, so after an exception the file holds only the
	 * bytes copied before it.
	 */
	public static boolean RestoreDatabase(ApplicationContext applicationContext) {
		InputStream myInput = null;
		OutputStream myOutput = null;
		boolean result = false;
		try {
			// Closed first so the database file is not in use while it is replaced.
			applicationContext.DataManager.Close();
			myInput = new FileInputStream(Environment.getExternalStorageDirectory() + "/"
					+ applicationContext.ConfigManager.getApplicationFolder() + "/Database.db");
			myOutput = new FileOutputStream(applicationContext.getDatabasePath("data.db"));
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop; bytes move in 1024-byte chunks.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally {
			try {
				if (myOutput != null) {
					myOutput.flush();
					myOutput.close();
				}
				if (myInput != null)
					myInput.close();

				// Reopened in finally, after both streams close, whether or not the copy
				// succeeded.
				applicationContext.DataManager.Open();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
		return result;
	}


	public static boolean RestoreAppSettings(ApplicationContext applicationContext) {
		InputStream myInput = null;
		OutputStream myOutput = null;
		boolean result = false;
		try {
			myInput = new FileInputStream(Environment.getExternalStorageDirectory() + "/"
					+ applicationContext.ConfigManager.getApplicationFolder() + "/AppSettings.xml");
			// The default shared preferences of a package are stored in this file.
			String pathString = applicationContext.getApplicationInfo().dataDir + "/shared_prefs/" +  applicationContext.getPackageName() + "_preferences.xml";
			myOutput = new FileOutputStream(pathString);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally {
			try {
				if (myOutput != null) {
					myOutput.flush();
					myOutput.close();
				}
				if (myInput != null)
					myInput.close();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
		return result;
	}

	/**
	 * True only when both backup files exist; if either is missing the result is false.
	 */
	public static boolean IsBackupExist(ApplicationContext applicationContext) {
		File Database = new File(Environment.getExternalStorageDirectory() + "/"
				+ applicationContext.ConfigManager.getApplicationFolder() + "/Database.db");
		File AppSettings = new File(Environment.getExternalStorageDirectory() + "/"
				+ applicationContext.ConfigManager.getApplicationFolder() + "/AppSettings.xml");
		return Database.exists() && AppSettings.exists();
	}

	public static boolean BackupDatabase(ApplicationContext applicationContext) {

		InputStream myInput = null;
		OutputStream myOutput = null;
		boolean result = false;
		try {
			applicationContext.DataManager.Close();
			myInput = new FileInputStream(applicationContext.getDatabasePath("data.db"));
			File root = Environment.getExternalStorageDirectory();
			// When external storage is not writable, nothing is written and the method returns
			// false, though the database is still closed and reopened.
			if (root.canWrite()) {
				File backupFolder = new File(root + "/" + applicationContext.ConfigManager.getApplicationFolder() + "/");
				// mkdirs creates the application folder and any missing parents, and does nothing
				// when they already exist.
				backupFolder.mkdirs();
				File backupFile = new File(root + "/" + applicationContext.ConfigManager.getApplicationFolder() + "/",
						"Database.db");
				myOutput = new FileOutputStream(backupFile);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				result = true;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally {
			try {
				if (myOutput != null) {
					myOutput.flush();
					myOutput.close();
				}
				if (myInput != null)
					myInput.close();

				applicationContext.DataManager.Open();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
		return result;
	}

	public static boolean BackupAppSettings(ApplicationContext applicationContext) {

		InputStream myInput = null;
		OutputStream myOutput = null;
		boolean result = false;
		try {
			String pathString = applicationContext.getApplicationInfo().dataDir + "/shared_prefs/" +  applicationContext.getPackageName() + "_preferences.xml";
			myInput = new FileInputStream(pathString);
			File root = Environment.getExternalStorageDirectory();
			// When external storage is not writable, the method returns false without creating the
			// folder or writing a file.
			if (root.canWrite()) {
				File backupFolder = new File(root + "/" + applicationContext.ConfigManager.getApplicationFolder() + "/");
				backupFolder.mkdirs();
				File backupFile = new File(root + "/" + applicationContext.ConfigManager.getApplicationFolder() + "/",
						"AppSettings.xml");
				myOutput = new FileOutputStream(backupFile);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				result = true;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally {
			try {
				if (myOutput != null) {
					myOutput.flush();
					myOutput.close();
				}
				if (myInput != null)
					myInput.close();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
		return result;
	}
}
