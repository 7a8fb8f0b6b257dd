/*
 * A checked exception for network failures, always built with a message and the underlying cause.
 */
package com.ralnozo.ralnozo.network;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
