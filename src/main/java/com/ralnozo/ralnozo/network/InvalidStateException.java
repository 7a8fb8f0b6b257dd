/*
 * Checked exception that adds nothing to Exception's default behaviour.
 */
package com.ralnozo.ralnozo.network;

public class InvalidStateException extends Exception {

	private static final long serialVersionUID = 3813403761774055439L;

}
