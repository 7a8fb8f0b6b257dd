/*
 * Formats byte counts as megabytes; Locale.US keeps the decimal point a dot.
 */
package com.ralnozo.ralnozo.utils;

import java.util.Locale;

public class Converters {

	/**
	 * Bytes as megabytes with two decimals, e.g. 1572864 gives "1.50".
	 */
	public static String formatByteValue(int bytes) {
		return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0));
	}
}
