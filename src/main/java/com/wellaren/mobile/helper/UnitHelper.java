package com.wellaren.mobile.helper;

import android.content.Context;

public class UnitHelper {
	/**
	 * Density-independent pixels to screen pixels, e.g. 24 dip at density 2.0 gives 48.
	 */
	public static float DIP2Pixel(Context context, int dip) {
		// Not rounded: 3 dip at density 1.5 gives 4.5, and callers round or cast.
		return dip * context.getResources().getDisplayMetrics().density;
	}
}
