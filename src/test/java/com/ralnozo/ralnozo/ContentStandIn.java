/*
 * Registers itself with Robolectric under any authority a test names. It answers every query with
 * one fixed row and opens one fixed file for every Uri.
 */
package com.ralnozo.ralnozo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for a provider of the phone's (the media store, contacts): every Uri is one row with
 * one column, and opens one file.
 */
public class ContentStandIn extends ContentProvider {
	/**
	 * These fields are static because Robolectric creates the provider itself. serve sets them
	 * before registering, and the last serve's values then hold for every registered authority.
	 */
	private static String column;
	private static String value;
	private static File file;

	/** Serves the row column=value, and the file, under the authority. */
	public static void serve(String authority, String column, String value, File file) {
		ContentStandIn.column = column;
		ContentStandIn.value = value;
		ContentStandIn.file = file;
		Robolectric.setupContentProvider(ContentStandIn.class, authority);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The projection and selection are ignored, so the column name passed to serve must be the
		// one the code under test reads.
		MatrixCursor cursor = new MatrixCursor(new String[] { column });
		cursor.addRow(new Object[] { value });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is opened read-only each time it is asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Writes and type lookups are not served: nothing is stored, and every count is 0.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
