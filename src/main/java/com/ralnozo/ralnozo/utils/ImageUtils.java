/*
 * Decodes images from files, content Uris and bytes at reduced size, and turns them upright.
 * Sizing first reads only the bounds, then picks a power-of-two sample size, then decodes.
 * Rotation makes a new bitmap only when a turn is needed. It also finds the file behind a media
 * store Uri and derives the camera preview angle from the display rotation.
 */
package com.ralnozo.ralnozo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * The device's natural orientation, a Configuration.ORIENTATION_ value.
	 */
	public static int defaultOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Decodes the file down-sampled by a power of two to about the given width.
	 */
	public static Bitmap getBitmapFromFile(File file, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Two decodes happen here: the first reads only the width, the second the down-sampled
		// pixels.
		options.inSampleSize = getSampleSize(getImageWidth(file), width);
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public static int getImageWidth(File file) {
		return getBounds(file.getPath()).outWidth;
	}

	private static BitmapFactory.Options getBounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no bitmap is made. Only outWidth and outHeight are filled,
		// and they are -1 when the file can't be decoded.
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	private static int getSampleSize(int size, int wanted) {
		int sampleSize = 1;
		// The sample size doubles while halving once more still reaches the wanted size. For 4000
		// and 1000 it stops at 4, since 4000 / 8 = 500 is too small. A wanted size of 0 or less,
		// or a size of -1, gives 1.
		while (wanted > 0 && size / (sampleSize * 2) >= wanted) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
		// The same bitmap, not a copy, comes back for null or any multiple of 360 degrees, -360
		// included.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The last argument filters the pixels while rotating.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Decodes the image so that its longer side is about maxSize, then turns it by rotation.
	 */
	public static Bitmap getResizedAndCorrectlyOrientedImage(String path, int maxSize, int rotation) {
		BitmapFactory.Options bounds = getBounds(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A 3000 by 4000 image with maxSize 1000 is sampled by 4, down to 750 by 1000.
		options.inSampleSize = getSampleSize(Math.max(bounds.outWidth, bounds.outHeight), maxSize);
		return getRotatedBitmap(BitmapFactory.decodeFile(path, options), rotation);
	}

	/**
	 * Decodes the image behind the Uri and turns it as its EXIF orientation says. A file Uri
	 * needs no context.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri) {
		try {
			byte[] image;
			InputStream in = openStream(context, uri);
			try {
				// The bytes are read once and used twice, for the pixels and for the EXIF tag,
				// since the stream is consumed by reading.
				image = in.readAllBytes();
			} finally {
				in.close();
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			return getRotatedBitmap(bitmap, getExifDegrees(new ExifInterface(new ByteArrayInputStream(image))));
		} catch (IOException e) {
			e.printStackTrace();
			// Returns null on any read failure; an undecodable image also ends as null, because
			// getRotatedBitmap passes null through.
			return null;
		}
	}

	private static int getExifDegrees(ExifInterface exif) {
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			// An absent tag reads as normal, and mirrored orientations also give 0, so they are
			// not flipped.
			return 0;
		}
	}

	private static InputStream openStream(Context context, Uri uri) throws IOException {
		// Without a context, the Uri's path is opened directly as a file.
		if (context == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}

	/**
	 * The file behind a media store image Uri, or null when the store does not know it.
	 */
	public static File getFileFromUri(Uri uri, ContentResolver resolver) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		File file = null;
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			// The result stays null when the store returns no cursor or no row;
			// getColumnIndexOrThrow throws when the column is missing.
			if (cursor.moveToFirst()) {
				file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
			}
			cursor.close();
		}
		return file;
	}

	/**
	 * The camera preview's display orientation for the display's rotation, for a camera mounted
	 * at 90 degrees: rotation 0 gives 90, 90 gives 0, 180 gives 270 and 270 gives 180.
	 */
	public static int getCorrectOrientationDegrees(WindowManager windowManager) {
		int degrees = 0;
		// Surface.ROTATION_0 matches no case and leaves degrees at 0.
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		return convertDisplayDegreesToImageDegrees(90 - degrees);
	}

	/**
	 * Any degrees, negative ones too, to 0..359: -90 gives 270, 450 gives 90.
	 */
	public static int convertDisplayDegreesToImageDegrees(int degrees) {
		// Java's remainder keeps the sign, so adding 360 and taking the remainder again folds
		// negatives: -450 gives -90, then 270.
		return ((degrees % 360) + 360) % 360;
	}
}
