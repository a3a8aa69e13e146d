/*
 * Writes errors, warnings and heap figures to the Android log under one shared tag. Error variants
 * also print the stack trace, warnings log only the message, and logHeap reports native and Java
 * heap sizes in megabytes.
 */
package com.wellaren.mobile.helper;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * Provides logging functionality.
 */
public class LoggingHelper {
	public static void logError(Error e) {
		if (e != null && e.getMessage() != null)
			Log.e("wellaren", e.getMessage());
		e.printStackTrace();
	}

	public static void logError(Exception e) {
		if (e != null && e.getMessage() != null)
			Log.e("wellaren", e.getMessage());
		e.printStackTrace();
	}

	public static void logHeap() {
		// 1048576 bytes make a megabyte; the DecimalFormat below fixes two fraction digits, so
		// 3,670,016 bytes prints as 3.50MB.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
				/ new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("wellaren", "debug. =================================");
		Log.d("wellaren", "debug.heap native: allocated " + df.format(allocated)
				+ "MB of " + df.format(available) + "MB (" + df.format(free)
				+ "MB free)");

		// Java heap figures come from Runtime: totalMemory as allocated, maxMemory as the limit
		// and freeMemory as free.
		Log.d("wellaren",
				"debug.memory: allocated: "
						+ df.format(new Double(
								(Runtime.getRuntime().totalMemory() / 1048576)))
						+ "MB of "
						+ df.format(new Double((Runtime.getRuntime()
								.maxMemory() / 1048576)))
						+ "MB ("
						+ df.format(new Double((Runtime.getRuntime()
								.freeMemory() / 1048576))) + "MB free)");
	}

	/**
	 * A null exception, or one without a message, logs nothing.
	 */
	public static void logWarning(Exception e) {
		if (e != null && e.getMessage() != null)
			Log.w("wellaren", e.getMessage());
	}

	public static void logWarning(String msg) {
		if (msg != null)
			Log.w("wellaren", msg);
	}
}
