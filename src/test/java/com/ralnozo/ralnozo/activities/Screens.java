/*
 * Static helpers for the screen tests: they start an activity through Robolectric's full create,
 * start and resume cycle, build the job intent the job screens read, check which screen a started
 * intent names, read a view's text and confirm the latest dialog. They share no state.
 */
package com.ralnozo.ralnozo.activities;

import static com.ralnozo.ralnozo.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralnozo.ralnozo.jobs.Job;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for the tests of the app's screens. */
final class Screens {
	private Screens() {
	}

	/** The screen, created and resumed on the intent. */
	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** An intent for the screen on the job, as putJob writes it. */
	static Intent forJob(Class<? extends Activity> activity, Job job) {
		// The extra holds the job's position in the app's job list, not the job itself, so the job
		// must already be in that list.
		return new Intent(app(), activity).putExtra(BaseJobActivity.JOB_KEY, app().jobList.indexOf(job));
	}

	static void assertStarted(Class<? extends Activity> activity, Intent intent) {
		// Only the component's class name is compared, so the intent must be explicit.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses the positive button of the dialog shown last. */
	static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the caller sees its effects as
		// soon as this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
