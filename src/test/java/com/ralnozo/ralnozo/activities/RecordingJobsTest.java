/*
 * Runs a dictation through its screens under Robolectric: recording a new job, playback controls,
 * inserting a recording in the middle, erasing to the end, saving under a new name and the job
 * list. Sound files are made by TestSupport from numbered frames, and the asserts here treat each
 * frame as 20 ms, so 100 frames give a duration of 2000. Time is driven in two ways. The main
 * looper is idled for virtual milliseconds to run UI timers, and Thread.sleep is used where the
 * code measures wall-clock time. Every test first launches the recording screen, because that
 * loads app().jobList, which the other screens index into.
 */
package com.ralnozo.ralnozo.activities;

import static com.ralnozo.ralnozo.TestSupport.app;
import static com.ralnozo.ralnozo.TestSupport.nextStarted;
import static com.ralnozo.ralnozo.TestSupport.waitUntil;
import static com.ralnozo.ralnozo.activities.Screens.clickPositive;
import static com.ralnozo.ralnozo.activities.Screens.forJob;
import static com.ralnozo.ralnozo.activities.Screens.start;
import static com.ralnozo.ralnozo.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.TestSupport;
import com.ralnozo.ralnozo.audio.AudioController;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.views.AudioFilesListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.Calendar;

/** Recording, playback and editing of a dictation, and the job list. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

	/**
	 * Returns once the job list has loaded, so that newJob and the job index extras can be used.
	 */
	private static RecordingActivity launch() {
		RecordingActivity recording = start(RecordingActivity.class, new Intent(app(), RecordingActivity.class));
		waitUntil(() -> app().jobList != null);
		return recording;
	}

	/**
	 * Runs main-looper tasks that are due within the given virtual time, such as the screen
	 * updates of the time display.
	 */
	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static AudioController controller() {
		return app().audioController;
	}

	/**
	 * Acts like a user drag, because the listener is called with fromUser true.
	 */
	private static void seek(Activity playing, int millis) {
		SeekBar bar = (SeekBar) playing.findViewById(R.id.progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
	}

	/**
	 * Three dummy bytes are enough, because these tests look only at photo times and file names,
	 * not at images.
	 */
	private static PhotoInfo photo(Job job, long time) throws Exception {
		PhotoInfo photo = job.getPhotoInfo(time);
		java.nio.file.Files.write(new File(photo.filename).toPath(), new byte[] { 1, 2, 3 });
		job.save();
		return photo;
	}

	@Test
	public void recordingANewDictationSavesItAndOpensThePlaybackScreen() throws Exception {
		RecordingActivity recording = launch();
		View record = recording.findViewById(R.id.record);
		// The first press creates and saves a job named Untitled_1 and starts recording into its
		// sound file.
		record.performClick();

		Job job = app().jobList.getFirst();
		assertEquals("Untitled_1", job.name);
		assertEquals(AudioController.AudioState.Recording, controller().getState());
		assertEquals(job.getSoundName(), controller().getFileName());
		assertEquals(View.VISIBLE, recording.findViewById(R.id.level).getVisibility());
		Thread.sleep(1100); // the recording screen times the recording by the wall clock
		// Lets the display timer run so that the elapsed second appears.
		advance(250);
		assertEquals("00:01", text(recording, R.id.time));
		// A second press leaves the state at Recording; only the third press, below, stops it.
		record.performClick();
		assertEquals(AudioController.AudioState.Recording, controller().getState());

		// 100 frames with value 1 make up the recorded sound, and its length is reported as 100,
		// which gives the 2000 ms duration checked below.
		TestSupport.writeFrames(job.getSoundName(), 100, 1);
		TestSupport.tellLength(job.getSoundName(), 100);
		Thread.sleep(500);
		record.performClick();
		assertEquals(AudioController.AudioState.Stopped, controller().getState());
		assertEquals(2000, job.duration);
		assertTrue(new File(job.getFilename()).isFile());
		Intent playing = nextStarted();
		assertEquals(PlayingActivity.class.getName(), playing.getComponent().getClassName());
		// Stopping opens playback for the new job, found again through its index in the job list.
		assertEquals(app().jobList.indexOf(job), playing.getIntExtra(BaseJobActivity.JOB_KEY, -1));
	}

	@Test
	public void playbackPlaysPausesSeeksAndGoesBackFiveSeconds() throws Exception {
		launch();
		// 3000 frames at 20 ms give the 01:00 total, and the screen opens at the end.
		Job job = TestSupport.newJob(3000);
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, job));
		assertEquals("01:00 / 01:00", text(playing, R.id.time));
		seek(playing, 7000);
		assertEquals("00:07 / 01:00", text(playing, R.id.time));
		// Back goes five seconds back: 7000 becomes 2000, shown as 00:02.
		playing.findViewById(R.id.back_button).performClick();
		assertEquals("00:02 / 01:00", text(playing, R.id.time));

		playing.findViewById(R.id.play_pause_button).performClick();
		assertEquals(AudioController.AudioState.Playing, controller().getState());
		waitUntil(() -> controller().getCurrentTime() >= 3000);
		advance(500);
		// The time string has a fixed width, so comparing strings compares times.
		assertTrue(text(playing, R.id.time).compareTo("00:03 / 01:00") >= 0);
		playing.findViewById(R.id.play_pause_button).performClick();
		assertEquals(AudioController.AudioState.Paused, controller().getState());
		long paused = controller().getCurrentTime();
		// While paused, letting time pass must not move the position.
		advance(2000);
		assertEquals(paused, controller().getCurrentTime());
	}

	@Test
	public void recordingOnThePlaybackScreenPutsTheNewSoundInAtThePosition() throws Exception {
		// Sets a default record action in preferences, so the insert result below is seen to
		// depend on the position.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.default_record_action_key), "1").commit();
		ActivityController<RecordingActivity> recordingController = Robolectric.buildActivity(RecordingActivity.class,
				new Intent(app(), RecordingActivity.class)).setup();
		RecordingActivity recording = recordingController.get();
		waitUntil(() -> app().jobList != null);
		Job job = TestSupport.newJob(100);

		PlayingActivity atEnd = start(PlayingActivity.class, forJob(PlayingActivity.class, job));
		// A long press offers the record choices in a dialog of three items.
		atEnd.findViewById(R.id.record_button).performLongClick();
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		atEnd.findViewById(R.id.record_button).performClick();
		// At the end of the sound, a plain press returns mode 0 in the result.
		assertEquals(0, shadowOf(atEnd).getResultIntent().getIntExtra(RecordingActivity.MODE_KEY, -1));

		Intent playIntent = forJob(PlayingActivity.class, job);
		// Playback is started for a result from the recording screen, which is then stopped, so
		// that the result can be delivered and the screen restarted as on a device.
		recording.startActivityForResult(playIntent, 1);
		recordingController.pause().stop();
		PlayingActivity playing = start(PlayingActivity.class, playIntent);
		seek(playing, 1000);
		playing.findViewById(R.id.record_button).performClick();
		ShadowActivity result = shadowOf(playing);
		// Part way through the sound, pressing record returns result code 2 with ACTION_INSERT.
		assertEquals(2, result.getResultCode());
		assertEquals(RecordingActivity.ACTION_INSERT, result.getResultIntent().getIntExtra(RecordingActivity.MODE_KEY, -1));

		shadowOf(recording).receiveResult(playIntent, result.getResultCode(), result.getResultIntent());
		recordingController.restart().resume();
		assertEquals(AudioController.AudioState.Recording, controller().getState());
		// An insert records into the job's temp file rather than into its sound file.
		assertEquals(job.getTempFilename(), controller().getFileName());
		// 25 frames with value 2 are the new recording; 100 plus 25 gives the 125 reported as the
		// merged length.
		TestSupport.writeFrames(job.getTempFilename(), 25, 2);
		TestSupport.tellLength(job.getSoundName(), 125);
		Thread.sleep(1600);
		// Stopping merges the temp file into the sound at the seek position and opens playback
		// again.
		recording.findViewById(R.id.record).performClick();

		Intent again = nextStarted();
		assertEquals(PlayingActivity.class.getName(), again.getComponent().getClassName());
		int[] frames = TestSupport.frameValues(job.getSoundName());
		assertEquals(125, frames.length);
		// 1000 ms at 20 ms a frame is frame 50, so frames 0 to 49 keep value 1, frames 50 to 74
		// are the insert, and frames 75 to 124 are the rest of the old sound.
		assertEquals(1, frames[49]);
		assertEquals(2, frames[50]);
		assertEquals(2, frames[74]);
		assertEquals(1, frames[75]);
		// The temp file is removed after the merge, possibly later than the merge itself.
		waitUntil(() -> !new File(job.getTempFilename()).exists());
		// 125 frames at 20 ms give 2500.
		assertEquals(2500, job.duration);
	}

	@Test
	public void eraseToEndCutsTheSoundAndItsLaterPhotos() throws Exception {
		launch();
		Job job = TestSupport.newJob(100);
		PhotoInfo early = photo(job, 0);
		PhotoInfo late = photo(job, 1000);
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, job));
		// The cut is at 1000 ms; the reported length of 50 frames matches that point.
		seek(playing, 1000);
		TestSupport.tellLength(job.getSoundName(), 50);
		playing.findViewById(R.id.erase_to_end).performClick();
		clickPositive();
		Dialog erasing = ShadowDialog.getLatestDialog();
		// Erasing runs behind a dialog, and the results are checked only once it has closed.
		waitUntil(() -> !erasing.isShowing());
		assertEquals(1000, job.duration);

		assertEquals(50, TestSupport.frameValues(job.getSoundName()).length);
		// The photo at the cut point goes with the sound and its file is deleted, while the photo
		// at 0 stays.
		assertEquals(1, job.photos.size());
		assertEquals(early.filename, job.photos.getFirst().getPhoto().filename);
		assertFalse(new File(late.filename).exists());
		// The job file on disk also holds the new duration, not just the object in memory.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(job.getFilename()))) {
			assertEquals(1000, ((Job) in.readObject()).duration);
		}
	}

	@Test
	public void savingUnderANameRenamesTheJobFilesAndRefusesTakenOrEmptyNames() throws Exception {
		launch();
		// A first job takes Untitled_1, so the one under test is Untitled_2.
		TestSupport.newJob(10);
		Job job = TestSupport.newJob(10);
		PhotoInfo picture = photo(job, 0);
		String oldSound = job.getSoundName();
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, job));

		// Both names are refused with the name-exists message, and the job keeps its name.
		for (String name : new String[] { "Untitled:_1", "  " }) {
			playing.findViewById(R.id.save_button).performClick();
			AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
			EditText field = (EditText) save.findViewById(R.id.text);
			field.setText(name);
			save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			advance(10);
			assertEquals(app().getString(R.string.job_name_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals("Untitled_2", job.name);
		}

		playing.findViewById(R.id.save_button).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.text)).setText("Smith letter");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(10);
		// A valid name renames the sound, the job file and each photo file, keeping the photo's
		// time in its name, and then opens the job list.
		assertEquals("Smith letter", job.name);
		assertFalse(new File(oldSound).exists());
		assertTrue(new File(job.getSoundName()).isFile());
		assertTrue(new File(job.getFilename()).isFile());
		assertTrue(new File(picture.filename).getName().startsWith("Smith letter_0_"));
		assertTrue(new File(picture.filename).isFile());
		assertEquals(JobListActivity.class.getName(), nextStarted().getComponent().getClassName());

		File saved = new File(job.getFilename());
		new File(Job.jobDirectory, "Full disk.job").mkdir(); // the new job file can't be written
		playing.renameJob("Full disk");
		// After a rename whose job file can't be written, the job file saved earlier must still be
		// there.
		assertTrue(saved.isFile());
	}

	@Test
	public void jobListTabOpensTheListGroupedByDayNewestFirst() throws Exception {
		RecordingActivity recording = launch();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar older = Calendar.getInstance();
		older.add(Calendar.DAY_OF_YEAR, -10);
		Job first = TestSupport.newJob(3250);
		// Moved one second back, so the job created next is the newest of today.
		first.modificationDate.add(Calendar.SECOND, -1);
		first.save(false);
		Job latest = TestSupport.newJob(10);
		Job sent = TestSupport.newJob(10);
		// A submitted job from yesterday is shown with its customer job number.
		sent.modificationDate = yesterday;
		sent.submitDate = yesterday;
		sent.status = Job.STATUS_SUBMITTED;
		sent.customerJobNumber = "1042";
		sent.save(false);
		Job old = TestSupport.newJob(10);
		old.modificationDate = older;
		old.save(false);

		recording.findViewById(R.id.audiofiles_navigation_button).performClick();
		assertEquals(JobListActivity.class.getName(), nextStarted().getComponent().getClassName());
		PlayingActivity playing = start(PlayingActivity.class, forJob(PlayingActivity.class, old));
		// The playback screen's list button goes through the recording screen, which then opens
		// the list.
		playing.findViewById(R.id.audiofiles_navigation_button).performClick();
		start(RecordingActivity.class, nextStarted());
		Intent listIntent = nextStarted();
		assertEquals(JobListActivity.class.getName(), listIntent.getComponent().getClassName());

		JobListActivity list = start(JobListActivity.class, listIntent);
		AudioFilesListView view = (AudioFilesListView) list.findViewById(R.id.job_list_today);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		// The groups are Today for the first and latest jobs, Yesterday for the submitted one, and
		// Older for the one ten days old.
		assertEquals(3, adapter.getGroupCount());
		assertEquals("Today", adapter.getGroup(0));
		assertEquals("Yesterday", adapter.getGroup(1));
		assertEquals("Older", adapter.getGroup(2));
		assertEquals(latest, adapter.getChild(0, 0));
		assertEquals(first, adapter.getChild(0, 1));
		View row = adapter.getChildView(0, 1, false, null, view);
		assertEquals("Untitled_1", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(app().getString(R.string.status_not_submitted), ((TextView) row.findViewById(R.id.status)).getText().toString());
		// 3250 frames at 20 ms are 65 s, shown as 01:05.
		assertEquals("01:05", ((TextView) row.findViewById(R.id.time)).getText().toString());
		row = adapter.getChildView(1, 0, true, null, view);
		// A submitted row shows the customer job number in place of the duration.
		assertEquals("1042", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals(app().getString(R.string.status_submitted), ((TextView) row.findViewById(R.id.status)).getText().toString());

		// Position 2 in the flat list counts the Today header as 0 and the latest job as 1, so it
		// is the first job, whose summary is opened.
		view.performItemClick(null, 2, 0);
		Intent summary = nextStarted();
		assertEquals(JobSummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals(app().jobList.indexOf(first), summary.getIntExtra(BaseJobActivity.JOB_KEY, -1));
	}
}
