/*
 * Checks that launching the app opens the recording screen with its record button, four navigation
 * tabs and action bar view, and that startup creates the app's folder on external storage.
 */
package com.ralnozo.ralnozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app as a launcher does: the application, then the activity that the manifest names
 * as launcher, resumed on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheRecordingScreen() throws Exception {
		RalnoZoApplication app = (RalnoZoApplication) RuntimeEnvironment.getApplication();
		// The intent is resolved from the manifest, so the test follows the launcher entry instead
		// of naming an activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup runs create, start, post-create and resume, and makes the window visible.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals("RecordingActivity", activity.getClass().getSimpleName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.record).getVisibility());
		for (int id : new int[] { R.id.dictate_navigation_button, R.id.audiofiles_navigation_button,
				R.id.jobstatus_navigation_button, R.id.settings_navigation_button }) {
			// isShown also requires every parent view to be visible.
			assertTrue(activity.findViewById(id).isShown());
		}
		assertNotNull(activity.getActionBar().getCustomView());
		// The job list is built on a loading thread, and the folder is checked only after it
		// exists.
		TestSupport.waitUntil(() -> app.jobList != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "speakEasy").isDirectory());
	}
}
