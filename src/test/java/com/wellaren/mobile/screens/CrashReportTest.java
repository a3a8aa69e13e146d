/*
 * Checks that an exception thrown on a plain worker thread after MainActivity has started is
 * offered at the next start as an e-mail chooser. The mail goes to the configured feedback
 * address, and its text names the thread and the exception. A third start offers nothing. The
 * process-wide default handler is saved first and restored in finally, so the handler MainActivity
 * installs does not outlive this test.
 */
package com.wellaren.mobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A crash on any thread is saved by the CrashHandler that MainActivity installs, and the next
 * start offers the report by e-mail, once.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void aCrashIsReportedAtTheNextStart() throws Exception {
		Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			StartedApp.start();
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("crash for the report");
			}, "worker");
			crash.start();
			// join returns only after the thread has ended, and so after the uncaught handler has
			// run on it and saved the report.
			crash.join();

			MainActivity next = StartedApp.start();
			Intent chooser = shadowOf((Activity) next).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, email.getAction());
			ApplicationContext app = AppDriver.app();
			// The first recipient must be the configured feedback address.
			assertEquals(app.ConfigManager.getFeedbackEmail(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			String report = email.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(report, report.contains("Thread\t= worker"));
			assertTrue(report, report.contains("java.lang.IllegalStateException: crash for the report"));

			MainActivity again = StartedApp.start();
			// No activity is started, so the saved report was offered once and then dropped.
			assertNull(shadowOf((Activity) again).getNextStartedActivity());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(hostHandler);
		}
	}
}
