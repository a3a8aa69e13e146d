package com.wellaren.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crash report. Once initialised, an uncaught exception on any thread is written with the
 * environment to a file before the previous handler ends the process; at the next start the saved
 * report is offered for sending by e-mail to the feedback address, then deleted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Kept in the app's files directory and replaced by each new crash.
	 */
	public static final String REPORT_FILE_NAME = "crash_report.txt";

	private Context mContext;
	private Thread.UncaughtExceptionHandler mPreviousHandler;

	/**
	 * Only keeps the context: an activity builds this before its base context exists.
	 */
	public CrashHandler(Context context) {
		mContext = context;
	}

	/**
	 * Call once the context is usable. A handler installed by an earlier instance is replaced
	 * rather than chained, so one crash gives one report.
	 */
	public void initialize() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CrashHandler) {
			// Taking over the earlier instance's previous handler avoids chaining two
			// CrashHandlers, which would write the report twice.
			mPreviousHandler = ((CrashHandler) current).mPreviousHandler;
		} else {
			mPreviousHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);

		// Runs after installing this handler, so a crash while sending is also recorded.
		sendSavedReport();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			// Overwrites any unsent report, so only the latest crash is kept.
			FileOutputStream out = new FileOutputStream(getReportFile());
			out.write(buildReport(thread, throwable).getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
		// With no previous handler, this method returns without ending the process.
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * The time, device, app version and locale, then the thread and the full stack trace.
	 */
	private String buildReport(Thread thread, Throwable throwable) {
		// These defaults stay in the report when the package info cannot be read.
		String versionName = "unknown";
		int versionCode = 0;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}

		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));

		// Dots and underscores only, with the time zone name at the end.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
		String report = "-------- Environment --------\n";
		report += "Time\t= " + sdf.format(new Date()) + "\n";
		report += "Device\t= " + Build.FINGERPRINT + "\n";
		report += "Make\t= " + Build.MANUFACTURER + "\n";
		report += "Model\t= " + Build.MODEL + "\n";
		report += "Product\t= " + Build.PRODUCT + "\n";
		report += "App\t\t= " + mContext.getPackageName() + ", version " + versionName + " (build " + versionCode + ")\n";
		report += "Locale\t= " + mContext.getResources().getConfiguration().locale.getDisplayName() + "\n";
		report += "-------- Stack trace --------\n";
		report += "Thread\t= " + thread.getName() + "\n";
		report += stackTrace.toString();
		return report;
	}

	private File getReportFile() {
		return new File(mContext.getFilesDir(), REPORT_FILE_NAME);
	}

	/**
	 * Offers the saved report in an e-mail chooser; the file is deleted so it is offered once.
	 */
	private void sendSavedReport() {
		try {
			File file = getReportFile();
			if (!file.isFile()) {
				return;
			}
			String report = new String(IOHelper.getStreamBytes(new FileInputStream(file)), "UTF-8");
			// Deleted before the chooser opens, so a failure below drops the report rather than
			// offering it again.
			file.delete();

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			String feedbackEmail = ((ApplicationContext) mContext.getApplicationContext()).ConfigManager.getFeedbackEmail();
			// Without a configured address, the chooser opens with no recipient filled in.
			if (feedbackEmail != null) {
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { feedbackEmail });
			}
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.crash_message_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.crash_message_body) + "\n\n" + report);
			mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.crash_message_subject)));
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}
}
