/*
 * Checks whether external storage is mounted, and creates folders on demand.
 */
package com.ralnozo.ralnozo.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {

	public static boolean isSdPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the folder when missing. False for null, or when the folder can't be made.
	 */
	public static boolean ensurePathExist(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		// mkdirs runs only when the path isn't already a folder; an ordinary file at the path
		// makes both checks fail.
		return dir.isDirectory() || dir.mkdirs();
	}
}
