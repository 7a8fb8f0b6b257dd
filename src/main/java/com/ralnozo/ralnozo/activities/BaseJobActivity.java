/*
 * Provides the shared behaviour of the job screens. It ties the current Job to its position in the
 * application's JobList and passes that position through intents and saved state. On that basis it
 * offers discard, save-as-rename, submit and convert flows, each driven by dialogs. The JobList is
 * loaded lazily on a background ProgressDialogTask, so getJobList returns null until the load
 * finishes and every caller must handle that. In onResume a missing sdcard registers this activity
 * as the static SDCardMountReceiver callback and shows a blocking dialog, which SDCardCallback
 * clears when the card returns; a wake lock is created in onCreate, taken only through
 * enableWakeLock and released in onDestroy.
 */
package com.ralnozo.ralnozo.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.JobList;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.receivers.SDCardMountReceiver;
import com.ralnozo.ralnozo.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;

/**
 * Base class for all RalnoZo activities.
 * Responsible for managing the sdcard state and generating the dialog for any updates to the sdcard state.
 *
 */
public abstract class BaseJobActivity extends Activity implements SDCardMountReceiver.SDCardMountReceiverCallback {
	/**
	 * Extra and saved-state key for the current job's position in the JobList; readers treat a
	 * missing key or -1 as no job.
	 */
	protected static final String JOB_KEY = "job_key";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to differ from
	 * each other.
	 */
	private static final int DIALOG_RESUBMIT_JOB = 0x81;
	private static final int DIALOG_NO_SDCARD = 0x82;

	/**
	 * Job shown or edited by this screen. Most job actions dereference it without a null check, so
	 * it must be set before they run; discardCurrentJob sets it back to null.
	 */
	protected Job job;

	/**
	 * Runs a Runnable on a new thread, then dismisses the dialog and calls postUpdateHandler. Both
	 * of those steps happen on that worker thread, not the UI thread, so overrides of
	 * postUpdateHandler must not assume the UI thread.
	 */
	protected class ProgressDialogTask extends Thread {
		private ProgressDialog pd;
		private Runnable runnable;

		public ProgressDialogTask(ProgressDialog pd, Runnable r) {
			this.pd = pd;
			this.runnable = r;
		}

		public void run() {
			runnable.run();
			if (pd != null) {
				pd.dismiss();
			}
			BaseJobActivity.this.postUpdateHandler();
		}
	}

	protected Handler mHandler;

	protected Runnable mUpdaterHandler;
	/**
	 * Receives the result of a background conversion, where what 1 means success and any other
	 * value means failure. It is built with the no-argument Handler constructor while the activity
	 * is constructed, so it delivers on the main looper and the finish and fail hooks run there.
	 */
	private final Handler mConversionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				onConvertJobFinish();
			} else {
				// remove the temporarily converted file
				File f = new File(job.getSoundName());
				f.delete();
				onConvertJobFail();
			}
		}
	};
	private PowerManager.WakeLock m_wakeLock;
	private static final String s_wakeLockTag = "SpeakEasy lock";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.actionbar);

		// set up the result to be cancelled in case the user doesn't push anything
		setResult(Activity.RESULT_CANCELED);
		// Wake lock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// The lock turns the screen on when acquired and keeps it on briefly after release. It is
		// only created here; acquiring it waits for enableWakeLock.
		m_wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, s_wakeLockTag);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Clears the receiver's static callback so a later mount event does not reach this
		// destroyed activity; the lock is also released in case it is still held.
		SDCardMountReceiver.setCallback(null);
		disableWakeLock();

		super.onDestroy();
	}

	/**
	 * Acquires the wake lock if it is not already held.
	 */
	protected void enableWakeLock() {
		if (m_wakeLock != null) {
			if (!m_wakeLock.isHeld()) {
				m_wakeLock.acquire();
			}
		}
	}

	/**
	 * Releases the wake lock if it is held.
	 */
	protected void disableWakeLock() {
		if (m_wakeLock != null) {
			if (m_wakeLock.isHeld()) {
				m_wakeLock.release();
			}
		}
	}

	/**
	 * Returns to RecordingActivity in job-list mode. CLEAR_TOP drops activities above an existing
	 * instance, and this activity finishes as well.
	 */
	protected void openJobListActivity() {
		Intent intent = new Intent(this, RecordingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(RecordingActivity.MODE_KEY, RecordingActivity.ACTION_JOB_LIST);
		startActivity(intent);
		doFinish();
	}

	/**
	 * Hook called by ProgressDialogTask after its work; empty here so subclasses can override it.
	 */
	protected void postUpdateHandler() {

	}

	/**
	 * Returns the application's list, or null while it is absent. In that case it shows a
	 * non-cancelable spinner and starts createJobList on a ProgressDialogTask, so the caller gets
	 * null and has to retry later, for example from postUpdateHandler.
	 */
	protected JobList getJobList() {
		final RalnoZoApplication app = (RalnoZoApplication) getApplication();
		JobList list = app.jobList;

		if (list == null) {
			ProgressDialog pd = ProgressDialog.show(this, null, getResources().getString(R.string.loading_joblist), true, false);

			Runnable createList = new Runnable() {
				@Override
				public void run() {
					app.createJobList();
				}
			};

			new ProgressDialogTask(pd, createList).start();
		}
		return list;
	}

	protected void getJobFromIntent() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		getJobFromBundle(extras);
	}

	protected void getJobFromBundle(Bundle bundle) {
		if (bundle != null) {
			// -1 is the default for an absent key, so only non-negative positions are looked up.
			// While the list is still loading, the job field keeps its previous value.
			int jobKey = bundle.getInt(JOB_KEY, -1);

			if (jobKey > -1) {
				JobList jobList = getJobList();
				if (jobList != null) {
					job = jobList.get(jobKey);
				}
			}
		}
	}

	/**
	 * The stored index is only valid while the list order stays the same until the receiver reads
	 * it. updateJobPosition changes that order. While the list is still loading no index is stored.
	 */
	protected void putJob(Intent intent) {
		JobList jl = getJobList();

		if (jl != null) {
			intent.putExtra(JOB_KEY, jl.indexOf(job));
		}
	}

	/**
	 * Save the instance state while the activity is in temporarily detached mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the current job, if any
		JobList jl = getJobList();

		if (jl != null) {
			// Stored under the same key that getJobFromBundle reads, so a recreated activity can
			// restore the job by its position.
			outState.putInt(JOB_KEY, jl.indexOf(job));
		}
	}

	protected void askForDiscardingJob() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.delete_job_dialog_title);
		builder.setMessage(R.string.delete_job_dialog_message);

		builder.setNegativeButton(R.string.no, null);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseJobActivity.this.discardCurrentJob();
			}
		});

		builder.show();
	}

	/**
	 * Precondition: job is non-null. Deletes the converted sound, the unconverted sound, the job
	 * file and then the photos, drops the job from the list and moves on to the job list screen.
	 */
	protected void discardCurrentJob() {
		// if a sound file is already in place, delete it
		File soundFile = new File(job.getSoundName());

		if (soundFile.exists()) {
			soundFile.delete();
		}

		File unconvertedSoundFile = new File(job.getUnconvertedSoundName());

		if (unconvertedSoundFile.exists()) {
			unconvertedSoundFile.delete();
		}

		File jobFile = new File(job.getFilename());

		if (jobFile.exists()) {
			jobFile.delete();
		}

		if (job.photos != null) {
			// Loops on the size instead of iterating, because removePhoto changes job.photos; the
			// loop ends only because each call removes the first holder.
			while (job.photos.size() > 0) {
				PhotoHolder pi = job.photos.getFirst();

				job.removePhoto(pi);
			}
		}

		// A list that is still loading is read from the files, which are gone already.
		JobList jl = getJobList();
		if (jl != null) {
			jl.remove(job);
		}
		job = null;
		openJobListActivity();

	}

	/**
	 * Submits the current job, asking for confirmation if it has already been submitted.
	 */
	protected void submitCurrentJob() {
		// A submitted job must be confirmed before it is sent again.
		if (job.status != Job.STATUS_SUBMITTED) {
			// The resubmit dialog's yes button leads to this same doSubmitJob call.
			doSubmitJob();
		} else {
			// Asks the user if they really wish to resubmit the job if it has already been sent
			showDialog(DIALOG_RESUBMIT_JOB);
		}
	}

	@Override
	public void SDCardCallback(int state) {
		RalnoZoApplication app = (RalnoZoApplication) getApplication();
		app.updateDataFolder();

		switch (state) {
			case 1:
				if (SDCardUtils.isSdPresent()) {
					SDCardMountReceiver.setCallback(null);
					dismissDialog(DIALOG_NO_SDCARD);
					getJobList();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		if (!SDCardUtils.isSdPresent()) {
			// The callback is registered before the dialog appears, so a mount event that arrives
			// while the dialog is showing can dismiss it.
			SDCardMountReceiver.setCallback(this);
			showDialog(DIALOG_NO_SDCARD);
		}

		super.onResume();
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch (id) {
			case DIALOG_RESUBMIT_JOB:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				TextView text = new TextView(this, null, android.R.attr.textAppearanceMedium);
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.job_submitted_message);
				builder.setView(text);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseJobActivity.this.doSubmitJob();
					}
				});

				builder.setNegativeButton(R.string.no, null);
				dlg = builder.create();
				break;

			// This dialog cannot be cancelled, and its only button ends the process with
			// System.exit(0), so the user either waits for the card or quits.
			case DIALOG_NO_SDCARD:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

				builder2.setTitle(R.string.dialog_no_sdcard_title);
				builder2.setMessage(R.string.dialog_no_sdcard);
				builder2.setPositiveButton(getString(R.string.dialog_no_sdcard_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
				builder2.setCancelable(false);
				dlg = builder2.create();
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	/**
	 * Hands off to AuthenticateActivity in submit flow, carrying the job's list position; the
	 * result comes back under request code 6.
	 */
	protected void doSubmitJob() {
		Intent intent = new Intent(this, AuthenticateActivity.class);

		intent.putExtra(getString(R.string.flow_key), AuthenticateActivity.FLOW_SUBMIT);
		putJob(intent);
		BaseJobActivity.this.startActivityForResult(intent, 6);
	}

	protected void saveJob() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.save_dialog_title);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_text_dialog_view, null, false);
		TextView tv = (TextView) dialogView.findViewById(R.id.message);
		tv.setText(R.string.save_dialog_message);
		EditText et = (EditText) dialogView.findViewById(R.id.text);
		// Input is capped at 120 characters before the filename filter is added.
		FileNameInputFilter.addFilterTo(et, new InputFilter.LengthFilter(120));
		FileNameInputFilter.addFilenameFilter(et, tv, R.string.custom_filename_max_message, R.string.save_dialog_message);
		et.setText(job.name);

		// move the cursor at the end of the filename
		et.setSelection(et.getText().length());
		popupKeyboardForTextField(et);

		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok, new JobSaver(dialogView));
		builder.setNegativeButton(R.string.cancel, null);

		builder.show();
	}

	/**
	 * Posted on the field's queue with a 200 ms delay, so it runs after saveJob has returned and
	 * the dialog has been shown.
	 */
	protected void popupKeyboardForTextField(final EditText textField) {
		// show the soft keyboard explicitly
		textField.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

				keyboard.showSoftInput(textField, 0);
			}
		}, 200);
	}

	/**
	 * Positive-button listener of the save dialog; it reads the typed name from the dialog view it
	 * was given.
	 */
	class JobSaver implements DialogInterface.OnClickListener {
		private View editView;

		public JobSaver(View view) {
			this.editView = view;
		}

		/**
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText et = (EditText) editView.findViewById(R.id.text);

			String newName = et.getText().toString().trim();

			// Whitespace is trimmed first, so a blank name fails like a taken one and gets the
			// same job-name-exists message. OK on that message reopens the save dialog.
			if (newName.length() > 0 && isNewName(newName)) {
				renameJob(newName);

				// start the job list activity
				Intent intent = new Intent(BaseJobActivity.this, JobListActivity.class);
				intent.putExtra(getString(R.string.flow_key), 0);
				// After the rename, opens JobListActivity with flow value 0 under request code 9.
				BaseJobActivity.this.startActivityForResult(intent, 9);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(BaseJobActivity.this);

						builder.setMessage(R.string.job_name_exists);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BaseJobActivity.this.saveJob();
							}
						});

						builder.setNegativeButton(R.string.cancel, null);
						builder.show();
					}
				});
			}
		}

		/**
		 * Skips the current job by identity, so keeping the job's own name counts as new. The
		 * match is case-sensitive. While the list is still loading, no name counts as new.
		 */
		private boolean isNewName(String newName) {
			boolean retval = true;
			JobList list = getJobList();

			if (list == null) {
				return false;
			}

			for (Job j : list) {
				if (j != job) {
					if (newName.equals(j.name)) {
						retval = false;
						break;
					}
				}
			}

			return retval;
		}
	}

	public void renameJob(String newName) {
		// Old paths are captured first because the file names are derived from job.name, which
		// changes below. The old job file is deleted once save() has written the new one.
		String jobFilename = job.getFilename();
		String soundName = job.getSoundName();
		String unconvertedSoundName = job.getUnconvertedSoundName();

		job.name = newName;
		String newSoundName = job.getSoundName();
		String newUnconvertedSoundName = job.getUnconvertedSoundName();

		File jobFile = new File(jobFilename);

		File src = new File(soundName);
		File dst = new File(newSoundName);
		src.renameTo(dst);
		File unconvertedSrc = new File(unconvertedSoundName);
		File unconvertedDst = new File(newUnconvertedSoundName);
		unconvertedSrc.renameTo(unconvertedDst);

		// Each photo's new path comes from generateFilename, using the renamed job and the photo's
		// stored time, so the old path must be read before that call.
		if (job.photos != null && job.photos.size() > 0) {
			for (PhotoHolder ph : job.photos) {
				int photoCount = ph.size();

				for (int i = 0; i < photoCount; i++) {
					PhotoInfo pi = ph.get(i);
					File oldFile = new File(pi.filename);

					pi.generateFilename(job, pi.time);
					File newFile = new File(pi.filename);

					oldFile.renameTo(newFile);
				}
			}
		}

		try {
			job.nameIsCustom = true;
			job.save();
			// If the rename leaves the job file path unchanged, the file save() just wrote is that
			// same path, so it must not be deleted.
			if (!jobFilename.equals(job.getFilename())) {
				jobFile.delete();
			}
		} catch (IOException e) {
			// A failed save only shows a toast; the sound and photo files stay renamed.
			toast(R.string.job_save_error, e);
		}

		// update the title
		setTitle((new StringBuilder(getString(R.string.job_title))).append(" - ").append(job.name).toString());
	}

	/**
	 * Requires a loaded list, because jl is used without a null check. Removing and re-adding the
	 * job changes its position in the list.
	 */
	protected void updateJobPosition() {
		JobList jl = getJobList();

		jl.remove(job);
		jl.add(job);
	}

	public void doFinish() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Asks for confirmation first, then runs job.convertJob on a ProgressDialogTask whose dialog
	 * the user can cancel. The result is routed through mConversionHandler, so onConvertJobFinish
	 * or onConvertJobFail runs on the main thread.
	 */
	public void doConvertJob() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.convert_job_title);
		builder.setMessage(R.string.convert_job_message);
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String title = getString(R.string.convert_job_progress_title);
				String message = getString(R.string.convert_job_progress_message);
				ProgressDialog pd = ProgressDialog.show(BaseJobActivity.this, title, message, true, true);
				new ProgressDialogTask(pd, new Runnable() {
					@Override
					public void run() {
						boolean success = job.convertJob();
						mConversionHandler.sendEmptyMessage(success ? 1 : 0);
					}
				}).start();
			}
		});
		builder.show();
	}

	/**
	 * Hook subclasses can override; the default plays the conversion-completed beep.
	 */
	protected void onConvertJobFinish() {
		playSound(RalnoZoApplication.BEEP_CONVERT_COMPLETED_ID);
	}

	protected void onConvertJobFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title);
		builder.setMessage(R.string.convert_job_error_message);
		builder.setNeutralButton(R.string.ok, null);
		builder.show();
	}

	public void playSound(int soundID) {
		((RalnoZoApplication) this.getApplication()).playSound(soundID);
	}

	/**
	 * Any exception thrown while showing the toast is caught and printed, so reporting an error
	 * never throws; ex may be null.
	 */
	public void toast(int resourceID, Exception ex) {
		try {
			Toast.makeText(this, resourceID, Toast.LENGTH_LONG).show();

			if (ex != null) {
				ex.printStackTrace();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

}
