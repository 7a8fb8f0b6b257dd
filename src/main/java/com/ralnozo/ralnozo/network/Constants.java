/*
 * Holds the carrier query string appended to the service addresses.
 */
package com.ralnozo.ralnozo.network;

public class Constants {
	/**
	 * The query string that the authenticate, upload and email addresses end with.
	 */
	public static final String CARRIER_INFO_STR = "?Carrier=Android";
}
