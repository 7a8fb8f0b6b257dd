/*
 * A checked exception for job failures, always built with a message and a cause.
 */
package com.ralnozo.ralnozo.jobs;

public class JobException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobException(String message, Throwable cause) {
		super(message, cause);
	}
}
