/*
 * Checked exception that carries only a message, for AMR audio errors.
 */
package com.ralnozo.ralnozo.audio;

public class AMRException extends Exception {

	private static final long serialVersionUID = -8573845098968967705L;

	public AMRException(String message) {
		super(message);
	}

}
