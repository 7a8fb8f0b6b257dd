/*
 * Formats durations for display with US digits.
 */
package com.ralnozo.ralnozo.utils;

import java.util.Locale;

public class TimeUtils {

	/**
	 * Minutes and seconds, e.g. 65000 gives "01:05"; past an hour the hours go in front, e.g.
	 * 3725000 gives "1:02:05".
	 */
	public static String millisToString(long millis) {
		// Integer division drops partial seconds, so 1999 ms shows as 00:01. Hours are not padded.
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
	}
}
