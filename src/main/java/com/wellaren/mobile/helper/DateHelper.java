/*
 * Formats durations, dates and elapsed times as display strings, and parses colon-separated
 * durations back to milliseconds. Each method catches its own exceptions and returns a fallback: a
 * zero time, null, an empty string or 0.
 */
package com.wellaren.mobile.helper;

import android.content.Context;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {
	public static String convertMediaTime(long milliseconds) {
		String out = "0:00:00";
		try {
			long temp = milliseconds / 1000;
			long[] h = new long[3];
			// Splits the seconds into parts by repeated division; 3,725,000 ms gives 5 s, 2 min
			// and 1 h, hence "1:02:05". Hours are taken modulo 24.
			h[2] = (temp >= 60) ? temp % 60 : temp;
			temp = temp / 60;
			h[1] = (temp >= 60) ? temp % 60 : temp;
			temp = temp / 60;
			h[0] = (temp >= 24) ? temp % 24 : temp;
			String hour = String.valueOf(h[0]);
			// Minutes and seconds are padded to two digits; the hour is not.
			String minute = (h[1] >= 10) ? String.valueOf(h[1]) : "0"
					+ String.valueOf(h[1]);
			String second = (h[2] >= 10) ? String.valueOf(h[2]) : "0"
					+ String.valueOf(h[2]);
			out = hour + ":" + minute + ":" + second;
		} catch (Exception ex) {

		}
		return out;
	}

	public static String convertMediaTimeShort(long milliseconds) {
		String out = "00:00";
		try {
			// Works on the absolute value and adds the minus sign afterwards, so -65,000 ms
			// becomes "-01:05"; the hour field appears only when it is nonzero.
			boolean bNegative = false;
			if (milliseconds < 0)
				bNegative = true;
			milliseconds = Math.abs(milliseconds);
			long temp = milliseconds / 1000;
			long[] h = new long[3];
			h[2] = (temp >= 60) ? temp % 60 : temp;
			temp = temp / 60;
			h[1] = (temp >= 60) ? temp % 60 : temp;
			temp = temp / 60;
			h[0] = (temp >= 24) ? temp % 24 : temp;
			String hour = String.valueOf(h[0]);
			String minute = (h[1] >= 10) ? String.valueOf(h[1]) : "0"
					+ String.valueOf(h[1]);
			String second = (h[2] >= 10) ? String.valueOf(h[2]) : "0"
					+ String.valueOf(h[2]);
			if (bNegative) {
				if (h[0] == 0)
					out = "-" + minute + ":" + second;
				else
					out = "-" + hour + ":" + minute + ":" + second;
			} else {
				if (h[0] == 0)
					out = minute + ":" + second;
				else
					out = hour + ":" + minute + ":" + second;
			}
		} catch (Exception ex) {

		}
		return out;
	}

	public static String FormatDate(ApplicationContext context, Date date) {
		String dateDisplay = null;
		try {
			if (date != null && context != null) {
				// An empty format setting falls back to the device's date and time formats joined
				// by a space; otherwise the setting is used as a SimpleDateFormat pattern. A null
				// date or context, or a failing pattern, returns null.
				if (context.SettingManager.getDisplayDateTimeFormat().equals(
						"")) {
					DateFormat dateFormat = android.text.format.DateFormat
							.getDateFormat(context);
					DateFormat timeFormat = android.text.format.DateFormat
							.getTimeFormat(context);
					dateDisplay = dateFormat.format(date) + " "
							+ timeFormat.format(date);
				} else {
					SimpleDateFormat format = new SimpleDateFormat(
							context.SettingManager.getDisplayDateTimeFormat());
					dateDisplay = format.format(date);
				}
			}
		} catch (Exception e) {

		}
		return dateDisplay;
	}

	public static String FormatShortDate(ApplicationContext context, Date date) {
		String dateDisplay = null;
		try {
			if (date != null && context != null) {
				// Uses the default locale's long date style; the context is only checked for null.
				DateFormat dateFormat = DateFormat
						.getDateInstance(DateFormat.LONG);
				dateDisplay = dateFormat.format(date);
			}
		} catch (Exception ex) {

		}

		return dateDisplay;
	}

	public static String TimeAgo(Context context, Date date) {
		if (date == null)
			return "";
		return TimeAgo(context, date.getTime());
	}

	public static String TimeAgo(Context context, long timeValue) {
		String timeAgoDisplay = "";
		try {
			Date now = new Date();
			long temp = (now.getTime() - timeValue) / 1000;
			long[] h = new long[4];
			h[3] = (temp >= 60) ? temp % 60 : temp;
			temp = temp / 60;
			h[2] = (temp >= 60) ? temp % 60 : temp;
			temp = temp / 60;
			h[1] = (temp >= 24) ? temp % 24 : temp;
			temp = temp / 24;
			h[0] = temp;
			// Only the largest nonzero unit is shown: 90,000 seconds splits into 1 day and 1 hour
			// and gives the days string with 1; under an hour, minutes are shown, including 0.
			if (h[0] > 0) {
				timeAgoDisplay = String.format(
						context.getString(R.string.days_ago), h[0]);
			} else if (h[1] > 0) {
				timeAgoDisplay = String.format(
						context.getString(R.string.hours_ago), h[1]);
			} else {
				timeAgoDisplay = String.format(
						context.getString(R.string.minutes_ago), h[2]);
			}
		} catch (Exception ex) {
		}
		return timeAgoDisplay;
	}

	public static int parseMediaTime(String time) {
		int out = 0;
		try {
			// "1:02:05" gives (3600 + 120 + 5) * 1000 = 3,725,000. Any other field count, or a
			// non-numeric field, yields 0.
			String[] parts = time.split(":");
			if (parts.length == 3) // parse HH:MM:SS, in milliseconds.
				out = (Integer.parseInt(parts[0]) * 60 * 60
						+ Integer.parseInt(parts[1]) * 60 + Integer
						.parseInt(parts[2])) * 1000;
			else if (parts.length == 2) // parse MM:SS, in milliseconds.
				out = (Integer.parseInt(parts[0]) * 60 + Integer
						.parseInt(parts[1])) * 1000;
			else if (parts.length == 1) // parse SS, in milliseconds.
				out = (Integer.parseInt(parts[0])) * 1000;
		} catch (Exception ex) {

		}
		return out;
	}
}
