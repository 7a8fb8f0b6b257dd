/*
 * Makes the app start with mounted external storage.
 */
package com.ralnozo.ralnozo;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app on a device whose external storage is mounted when the app starts (Robolectric's
 * device has none). Tests of a device without storage name RalnoZoApplication itself.
 */
public class MountedStorageApplication extends RalnoZoApplication {
	@Override
	public void onCreate() {
		// The state is set before super.onCreate so the app's own startup already sees mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
