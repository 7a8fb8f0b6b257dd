/*
 * Drives the app's secondary screens through Robolectric: a job's summary, and editing, submitting
 * and deleting the job. It also covers converting an old recording, the settings keys, the about
 * screen's hidden path, the call-recording dialer, running without external storage, and the
 * navigation tabs. Most tests start from launch, which waits for the job list. Intents are passed
 * between screens by reading the next started activity and starting it by hand.
 */
package com.ralnozo.ralnozo.activities;

import static com.ralnozo.ralnozo.TestSupport.app;
import static com.ralnozo.ralnozo.TestSupport.nextStarted;
import static com.ralnozo.ralnozo.TestSupport.waitUntil;
import static com.ralnozo.ralnozo.activities.Screens.assertStarted;
import static com.ralnozo.ralnozo.activities.Screens.clickPositive;
import static com.ralnozo.ralnozo.activities.Screens.forJob;
import static com.ralnozo.ralnozo.activities.Screens.start;
import static com.ralnozo.ralnozo.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ralnozo.ralnozo.ContentStandIn;
import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.TestSupport;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.views.AudioFilesListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Calendar;
import java.util.List;

/** Job summary, conversion, settings, about, the dialer, storage and the navigation tabs. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * Builds and resumes the recording screen, then waits for the loading thread's job list, which
	 * most later steps need.
	 */
	private static ActivityController<RecordingActivity> launch() {
		ActivityController<RecordingActivity> recording = Robolectric.buildActivity(RecordingActivity.class,
				new Intent(app(), RecordingActivity.class)).setup();
		waitUntil(() -> app().jobList != null);
		return recording;
	}

	private static int backgroundOf(Activity activity, int id) {
		// Gives the drawable resource a view's background came from, which tells a selected tab
		// from a normal one.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void jobSummaryShowsTheJobAndDeleteRemovesItAndItsFiles() throws Exception {
		launch();
		// A submitted job and an unsubmitted one are made, so the summary's two status forms and
		// the list's order can both be checked.
		Job sent = TestSupport.newJob(10);
		sent.status = Job.STATUS_SUBMITTED;
		sent.submitDate = Calendar.getInstance();
		sent.save();
		// 3250 frames of 20 ms give 65000 ms, shown as 01:05.
		Job job = TestSupport.newJob(3250);
		File unconverted = new File(job.getUnconvertedSoundName());
		// These side files must be removed by the delete along with the sound and job files.
		Files.write(unconverted.toPath(), new byte[8]);
		File photo = new File(job.getPhotoInfo(0).filename);
		Files.write(photo.toPath(), new byte[] { 1 });
		job.save();

		JobSummaryActivity summary = start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, sent));
		assertTrue(text(summary, R.id.status).startsWith(app().getString(R.string.status_submitted_ext) + " "));

		ActivityController<JobListActivity> list = Robolectric.buildActivity(JobListActivity.class,
				new Intent(app(), JobListActivity.class)).setup();
		AudioFilesListView view = (AudioFilesListView) list.get().findViewById(R.id.job_list_today);
		// Flat position 0 is the first group's header and 1 is its first child, here the
		// 3250-frame job, as the asserts below show.
		view.performItemClick(null, 1, 0);
		Intent summaryIntent = nextStarted();
		// Pausing now lets the later resume rerun onResume and redraw the list.
		list.pause();
		summary = start(JobSummaryActivity.class, summaryIntent);
		assertEquals(DateFormat.format(app().getString(R.string.time_format), job.modificationDate).toString(), text(summary, R.id.time));
		assertEquals("01:05", text(summary, R.id.duration));
		assertEquals(app().getString(R.string.job_summary_not_submitted), text(summary, R.id.status));
		assertTrue(text(summary, R.id.date).startsWith(app().getString(R.string.status_modified_ext)));
		summary.findViewById(R.id.edit_button).performClick();
		Intent edit = nextStarted();
		assertStarted(PlayingActivity.class, edit);
		// The editor receives the job as its index in the job list.
		assertEquals(app().jobList.indexOf(job), edit.getIntExtra(BaseJobActivity.JOB_KEY, -1));

		summary.findViewById(R.id.delete_button).performClick();
		clickPositive();
		assertFalse(new File(job.getSoundName()).exists());
		assertFalse(unconverted.exists());
		assertFalse(photo.exists());
		assertFalse(new File(job.getFilename()).exists());
		assertFalse(app().jobList.contains(job));
		assertTrue(summary.isFinishing());
		// The summary's delete result is not one that JobListActivity hands up, so the list stays
		// open.
		shadowOf(list.get()).receiveResult(summaryIntent, shadowOf(summary).getResultCode(), null);
		list.resume();
		assertFalse(list.get().isFinishing());
		// After the redraw, only the submitted job is left under the first group.
		assertEquals(1, view.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(sent, view.getExpandableListAdapter().getChild(0, 0));

		start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, sent)).findViewById(R.id.delete_button).performClick();
		clickPositive();
		list.pause();
		list.resume();
		// With no jobs left, no groups remain after the pause and resume redraw.
		assertEquals(0, view.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aJobIsSubmittedRenamedOrDeletedWhileTheListIsStillLoading() throws Exception {
		launch();
		Job job = TestSupport.newJob(10);
		String name = job.name;
		JobSummaryActivity summary = start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, job));
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, job));

		// Clearing jobList makes each action meet a list that is still loading.
		app().jobList = null;
		summary.findViewById(R.id.submit_button).performClick();
		// Submitting then starts its screen without a job index.
		assertFalse(nextStarted().hasExtra(BaseJobActivity.JOB_KEY));
		waitUntil(() -> app().jobList != null);

		app().jobList = null;
		playing.findViewById(R.id.save_button).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.text)).setText("Smith letter");
		// The rename is confirmed while the list is loading. The app answers with a name-exists
		// dialog and leaves the job's name as it was.
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a dialog other than the save dialog, and for the list to load again.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != save && app().jobList != null);
		assertEquals(app().getString(R.string.job_name_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(name, job.name);

		app().jobList = null;
		summary.findViewById(R.id.delete_button).performClick();
		clickPositive();
		// Deleting removes the job file at once, even while the list is loading; the reloaded list
		// is then empty.
		assertFalse(new File(job.getFilename()).exists());
		waitUntil(() -> app().jobList != null);
		assertTrue(app().jobList.isEmpty());
	}

	/** A 3GP file whose mdat atom holds the frames, or none when frames is null. */
	private static void write3gp(String path, byte[] frames) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The ftyp atom is 16 bytes: its size, its type, the brand and a zero version.
		out.writeInt(16);
		out.writeBytes("ftyp3gp4");
		out.writeInt(0);
		if (frames != null) {
			// The mdat size counts its own 8 bytes of size and type plus the frames.
			out.writeInt(8 + frames.length);
			out.writeBytes("mdat");
			out.write(frames);
		}
		Files.write(new File(path).toPath(), bytes.toByteArray());
	}

	@Test
	public void editingAnOldJobConvertsItFirstAndAFailedConversionLeavesNoAmr() throws Exception {
		launch();
		Job old = app().jobList.createJob();
		// This job has only a 3GP recording, whose mdat holds one frame starting with the same
		// header byte TestSupport writes.
		write3gp(old.getUnconvertedSoundName(), new byte[] { 0x3C, 1, 2, 3 });
		old.save();
		JobSummaryActivity summary = start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, old));
		summary.findViewById(R.id.job_summary_microphone_button).performClick();
		assertEquals(app().getString(R.string.convert_job_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickPositive();
		// After the dialog is confirmed, conversion runs and the editor opens.
		assertStarted(PlayingActivity.class, nextStarted());
		assertEquals("#!AMR\n", new String(Files.readAllBytes(new File(old.getSoundName()).toPath()), "ISO-8859-1").substring(0, 6));
		// The upload-completed beep marks a finished conversion.
		assertTrue(shadowOf(app().soundPool).wasResourcePlayed(R.raw.beep_upload_completed));

		Job broken = app().jobList.createJob();
		// There is no mdat atom at all, so conversion has no frames to read.
		write3gp(broken.getUnconvertedSoundName(), null);
		broken.save();
		summary = start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, broken));
		summary.findViewById(R.id.edit_button).performClick();
		clickPositive();
		// Waits for the error dialog, since the failure is reported after conversion runs.
		waitUntil(() -> app().getString(R.string.error_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(new File(broken.getSoundName()).exists());
		// The editor is not opened, and no half-written AMR file stays behind.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void settingsKeepTheLoginPasswordAndRecordActionUnderTheKeysTheCodeReads() throws Exception {
		launch();
		Job job = TestSupport.newJob(100);
		OptionsActivity options = start(OptionsActivity.class, new Intent(app(), OptionsActivity.class));
		ListPreference action = (ListPreference) options.findPreference(app().getString(R.string.default_record_action_key));
		// This is the default record action before any change.
		assertEquals("2", action.getValue());
		((EditTextPreference) options.findPreference(app().getString(R.string.login_key))).setText("5551234");
		((EditTextPreference) options.findPreference(app().getString(R.string.password_key))).setText("1234");
		action.setValue("0");

		// Reading the default shared preferences directly shows the screen saves under the keys
		// the rest of the code looks up.
		android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals("5551234", preferences.getString(app().getString(R.string.login_key), null));
		assertEquals("1234", preferences.getString(app().getString(R.string.password_key), null));
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, job));
		SeekBar bar = (SeekBar) playing.findViewById(R.id.progress);
		// Moves the progress bar as the user would before pressing Record.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		playing.findViewById(R.id.record_button).performClick();
		// With the action set to 0 and a seek made, Record returns ACTION_APPEND in its result.
		assertEquals(RecordingActivity.ACTION_APPEND, shadowOf(playing).getResultIntent().getIntExtra(RecordingActivity.MODE_KEY, -1));
	}

	@Test
	public void aboutOpensFromTheMenuAndHoldingItsLogoTenSecondsOpensTheServerScreen() {
		RecordingActivity recording = launch().get();
		RoboMenu menu = new RoboMenu(recording);
		// Building the menu into a RoboMenu lets the test read the About item's title.
		recording.onCreateOptionsMenu(menu);
		assertEquals(app().getString(R.string.about_menu), menu.findItem(R.id.about).getTitle());
		shadowOf(recording).clickMenuItem(R.id.about);
		Intent aboutIntent = nextStarted();
		assertStarted(AboutActivity.class, aboutIntent);

		AboutActivity about = start(AboutActivity.class, aboutIntent);
		about.findViewById(R.id.create_account_button).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Create Account opens a web address in a browser.
		assertEquals("http", browser.getData().getScheme());

		View logo = about.findViewById(R.id.easter_egg_button);
		// Down at time 0 and up at 5000 ms: releasing early cancels the timer and starts nothing.
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(shadowOf(about.timer).isCancelled());
		assertNull(shadowOf(app()).getNextStartedActivity());
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(shadowOf(about.timer).hasStarted());
		// invokeFinish ends the timer at once instead of waiting it out.
		shadowOf(about.timer).invokeFinish();
		assertStarted(EasterActivity.class, nextStarted());
	}

	@Test
	public void recordingACallWarnsOnceThenTheDialerHandsTheNumberToTheCallFlow() throws Exception {
		// The call button is checked as shown with the telephony feature switched on.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		RecordingActivity recording = launch().get();
		Button call = (Button) recording.findViewById(R.id.top_navigation_right_button);
		assertTrue(call.isShown());
		call.performClick();
		assertEquals(app().getString(R.string.record_call_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The warning appears before the first call only; the second tap goes straight to the
		// dialer.
		clickPositive();
		assertStarted(DialerActivity.class, nextStarted());
		ShadowAlertDialog.reset();
		call.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent dialerIntent = nextStarted();
		assertStarted(DialerActivity.class, dialerIntent);

		DialerActivity dialer = start(DialerActivity.class, dialerIntent);
		EditText number = (EditText) dialer.findViewById(R.id.dialer_number);
		for (int key : new int[] { R.id.dialer_button_1, R.id.dialer_button_asteriks, R.id.dialer_button_sharp, R.id.dialer_button_9 }) {
			dialer.findViewById(key).performClick();
		}
		assertEquals("1*#9", number.getText().toString());
		// Each key plays one tone; the * and # tones are the second and third played.
		assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(10, ShadowToneGenerator.getPlayedTones().get(1).type());
		assertEquals(11, ShadowToneGenerator.getPlayedTones().get(2).type());
		dialer.findViewById(R.id.dialer_button_back).performClick();
		assertEquals("1*#", number.getText().toString());
		// A long press on back clears the number, and a long press on 0 types +.
		dialer.findViewById(R.id.dialer_button_back).performLongClick();
		assertEquals("", number.getText().toString());
		dialer.findViewById(R.id.dialer_button_0).performLongClick();
		assertEquals("+", number.getText().toString());

		// The contacts provider is replaced by one that answers every query with the number
		// column, which the dialer copies into the field as it is.
		ContentStandIn.serve("contacts", "number", "555-0199", null);
		dialer.findViewById(R.id.contacts).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact's Uri comes back as the picker's result.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/phones/1")));
		assertEquals("555-0199", number.getText().toString());
		dialer.findViewById(R.id.dialer_button_call).performClick();
		// The dash is dropped from the number handed back.
		assertEquals("5550199", shadowOf(dialer).getResultIntent().getStringExtra(DialerActivity.PHONE_NUMBER));

		// The dialer's result goes to the recording screen, which starts authentication in the
		// record-call flow with the number.
		shadowOf(recording).receiveResult(dialerIntent, shadowOf(dialer).getResultCode(), shadowOf(dialer).getResultIntent());
		Intent auth = nextStarted();
		assertStarted(AuthenticateActivity.class, auth);
		assertEquals(AuthenticateActivity.FLOW_RECORD_CALL, auth.getIntExtra(app().getString(R.string.flow_key), 0));
		assertEquals("5550199", auth.getStringExtra(DialerActivity.PHONE_NUMBER));
	}

	private static Dialog noStorageDialog() {
		// Returns the last shown dialog with the no-storage title, or null; each screen opens its
		// own.
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (app().getString(R.string.dialog_no_sdcard_title).equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				found = dialog;
			}
		}
		return found;
	}

	/**
	 * With RalnoZoApplication instead of the mounted-storage application, the device starts
	 * without storage.
	 */
	@Test
	@Config(application = RalnoZoApplication.class)
	public void withoutStorageEveryScreenAsksForItUntilItIsMounted() {
		start(RecordingActivity.class, new Intent(app(), RecordingActivity.class));
		Dialog recordingDialog = noStorageDialog();
		assertTrue(recordingDialog.isShowing());
		JobListActivity list = start(JobListActivity.class, new Intent(app(), JobListActivity.class));
		Dialog dialog = noStorageDialog();
		// Each screen shows a dialog of its own.
		assertTrue(dialog != recordingDialog && dialog.isShowing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// delivered as the system does, to the receiver that the manifest registers for it
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
		// Receivers are looked up from the manifest for this intent, and exactly one must be
		// declared.
		List<BroadcastReceiver> receivers = shadowOf(app()).getReceiversForIntent(mounted);
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app(), mounted);
		// Mounting lets the app make its data folder and load the jobs, which closes the list's
		// dialog without ending the screen.
		waitUntil(() -> RalnoZoApplication.getDataFolder() != null && app().jobList != null);
		assertFalse(dialog.isShowing());
		assertTrue(RalnoZoApplication.getDataFolder().isDirectory());
		assertFalse(list.isFinishing());

		SecurityManager before = System.getSecurityManager();
		// System.exit is turned into a SecurityException carrying the status, and every other
		// permission check passes.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		// The recording screen's positive button ends the app with status 0.
		try {
			((android.app.AlertDialog) recordingDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs any work the click posted.
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not end");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// Restored so later tests run under the usual security manager.
			System.setSecurityManager(before);
		}
	}

	@Test
	public void tabsOpenTheirScreensShowTheCurrentOneAndStopARecordingFirst() throws Exception {
		RecordingActivity recording = launch().get();
		// The current screen's tab uses the selected drawable, and the others use the normal one.
		assertEquals(R.drawable.button_dictate_selected, backgroundOf(recording, R.id.dictate_navigation_button));
		Job job = TestSupport.newJob(10);
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, job));
		assertEquals(R.drawable.button_audio_files_selected, backgroundOf(playing, R.id.audiofiles_navigation_button));
		assertEquals(R.drawable.button_settings_normal, backgroundOf(playing, R.id.settings_navigation_button));

		playing.findViewById(R.id.settings_navigation_button).performClick();
		assertStarted(OptionsActivity.class, nextStarted());
		playing.findViewById(R.id.dictate_navigation_button).performClick();
		Intent dictate = nextStarted();
		assertStarted(RecordingActivity.class, dictate);
		// Dictate starts the recording screen with MODE_KEY set to -1, and the audio files tab
		// with ACTION_JOB_LIST.
		assertEquals(-1, dictate.getIntExtra(RecordingActivity.MODE_KEY, 0));
		playing.findViewById(R.id.audiofiles_navigation_button).performClick();
		assertEquals(RecordingActivity.ACTION_JOB_LIST, nextStarted().getIntExtra(RecordingActivity.MODE_KEY, 0));
		playing.findViewById(R.id.jobstatus_navigation_button).performClick();
		Intent status = nextStarted();
		// Job status goes through authentication in the job-status flow.
		assertStarted(AuthenticateActivity.class, status);
		assertEquals(AuthenticateActivity.FLOW_JOB_STATUS, status.getIntExtra(app().getString(R.string.flow_key), 0));

		recording.findViewById(R.id.record).performClick();
		// The record button puts a new job first in the list.
		Job recorded = app().jobList.getFirst();
		// 150 frames are written while recording, as if captured: 150 × 20 ms = 3000 ms.
		TestSupport.writeFrames(recorded.getSoundName(), 150, 1);
		TestSupport.tellLength(recorded.getSoundName(), 150);
		// Switching tabs mid-recording stops the recording first, so the duration and the job file
		// are set before the settings screen opens.
		recording.findViewById(R.id.settings_navigation_button).performClick();
		assertStarted(OptionsActivity.class, nextStarted());
		assertEquals(3000, recorded.duration);
		assertTrue(new File(recorded.getFilename()).isFile());
	}
}
