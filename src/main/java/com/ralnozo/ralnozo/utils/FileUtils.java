/*
 * Picks a MIME type from a file name's extension, ignoring case so .AMR matches too, and falls
 * back to application/octet-stream for anything else.
 */
package com.ralnozo.ralnozo.utils;

import java.io.File;

public class FileUtils {

	/**
	 * The MIME type for the file name's extension.
	 */
	public static String getMimeType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".amr")) {
			return "audio/amr";
		} else if (name.endsWith(".3gp")) {
			return "audio/3gpp";
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}
}
