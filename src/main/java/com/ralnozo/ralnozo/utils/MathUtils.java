/*
 * Gives the smaller of two longs; on a tie it returns b.
 */
package com.ralnozo.ralnozo.utils;

public class MathUtils {

	public static long min(long a, long b) {
		return a < b ? a : b;
	}
}
