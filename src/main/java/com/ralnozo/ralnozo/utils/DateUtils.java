/*
 * Tells whether a date falls today or yesterday on the device's calendar, and formats dates with
 * Android's DateFormat patterns.
 */
package com.ralnozo.ralnozo.utils;

import android.text.format.DateFormat;

import java.util.Calendar;

public class DateUtils {

	public static Calendar getToday() {
		return Calendar.getInstance();
	}

	public boolean isToday(Calendar date) {
		return isDaysAgo(date, 0);
	}

	public boolean isYesterday(Calendar date) {
		return isDaysAgo(date, 1);
	}

	private static boolean isDaysAgo(Calendar date, int days) {
		if (date == null) {
			return false;
		}
		Calendar day = getToday();
		day.add(Calendar.DAY_OF_YEAR, -days);
		// Year and day of year are compared after the shift, so on the first day of a year,
		// yesterday matches the last day of the year before.
		return day.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
	}

	public String dateToString(Calendar date, String format) {
		return DateFormat.format(format, date).toString();
	}
}
