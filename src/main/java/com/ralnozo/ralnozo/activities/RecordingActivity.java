/*
 * Records dictation audio for a job, shows the elapsed time and input level, and hands each
 * finished take to the playback screen. When a record mode is set and the controller's current
 * file is not empty, the new take goes to the job's temporary file. After the recorder stops, that
 * file is merged into the job's sound file on a background task. Screen changes requested while
 * recording are stored in mAction and run only after stopRecording has saved the job. A periodic
 * task redraws the timer and level meter every 250 ms while recording. A separate path asks for a
 * phone number and starts call recording.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.audio.AMREditor;
import com.ralnozo.ralnozo.audio.AMRException;
import com.ralnozo.ralnozo.audio.AudioController;
import com.ralnozo.ralnozo.audio.AudioController.AudioState;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.utils.PeriodicTask;
import com.ralnozo.ralnozo.utils.PeriodicTask.Task;
import com.ralnozo.ralnozo.utils.TimeUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stopping a recording can be followed by one pending action, so all navigation is routed through
 * stopRecording while the recorder is running.
 */
public class RecordingActivity extends AudioActivity implements OnClickListener {
   /**
    * Values for mMode. In stopRecording and combineAudio, -1 means the take went straight into the
    * job's sound file. Values 0 to 2 choose how the temporary take is merged into that file.
    */
   public static final int ACTION_APPEND      = 0;
   public static final int ACTION_INSERT      = 1;
   public static final int ACTION_OVERWRITE   = 2;
   /**
    * As a launch or restored mode, this opens the job list once instead of recording.
    */
   public static final int ACTION_JOB_LIST    = 3;
   public static final int ACTION_NEW         = 4;

   /**
    * Key for the mode in both the launching intent's extras and the saved instance state.
    */
   public static final String MODE_KEY        = "record_mode";

   /**
    * Keys for timing values, saved only while the recorder is not stopped.
    */
   private static final String START_MILLIS_KEY = "startMillis";
   private static final String TIME_SHIFT_KEY   = "timeShift";
   private static final String END_MILLIS_KEY   = "endMillis";
   /**
    * Preference flag set once the call-recording warning has been shown.
    */
   private static final String ALERTED_RECORD_CALL = "alerted_record_call";

   private ProgressBar mLevelProgressBar;
   private TextView mTimeText;
   private Button mRecordButton;
   private String mCurrentFilename;
   /**
    * The PeriodicTask built on first use by postUpdateHandler and reposted on later calls.
    */
   private Runnable mUpdaterHandler;
   /**
    * Action to run after the next stop has saved the job. saveJobAndStartEdit posts it once and
    * then clears it.
    */
   private Runnable mAction;
   private Task mUpdater;
   /**
    * Wall-clock time in ms when the current take started; 0 means no take has started.
    */
   private long mStartTime = 0;
   /**
    * Offset in ms of the current take within the job's sound, used for insert and overwrite.
    */
   private long mTimeShift = 0;
   /**
    * mTimeShift plus the elapsed time of the take. It is passed to PlayingActivity as the start
    * position.
    */
   private long mEndTime = 0;
   /**
    * Set when onPause stops a live recording. onResume then opens playback, and stopRecording
    * shows no progress dialog.
    */
   private boolean mOnPause;
   /**
    * 250 ms gives four timer refreshes per second.
    */
   private static final int REFRESH_DELAY = 250;
   private int mMode = -1;
   private Button NavRecordCall;

   /**
    * True while a record-button pause is stopping the recorder. onClick ignores taps and the
    * updater skips UI changes while it is set.
    */
   boolean mPausing =  false;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.recording);

      // The handler must exist before restoreState, which may post the updater on it.
      mHandler = new Handler();
      initControls();
      // Runs after initControls because it writes to the timer and level views.
      restoreState(savedInstanceState);

      mNewJobButton.setBackgroundResource(R.drawable.button_dictate_selected);
   }

   @Override
   protected void onResume() {

      super.onResume();

      // Read before clearing, so a recording cut off by onPause reopens the playback screen.
      boolean wasInterrupted = mOnPause;
      mOnPause = false;
      mPausing = false;
      getJobList();
      // Intent extras mean an existing job should be resumed. With no extras, the screen is reset
      // for a new job.
      if (wasInterrupted) {
         startEdit();
      } else if (getIntent() != null && getIntent().getExtras() != null) {
         recordingResume();
      } else {
         recordingNew();
      }

   }

   @Override
   protected void onPause() {
      AudioController ac = getAudioController();
      // Only a live recording is stopped. mOnPause is set first so stopRecording skips the
      // progress dialog.
      if (ac.getState() == AudioState.Recording) {
         mOnPause = true;
         stopRecording(ac);
      }

      super.onPause();
   }

   @Override
   protected void openJobListActivity() {
      Intent intent = new Intent(this, JobListActivity.class);
      startActivityForResult(intent, ACTION_JOB_LIST);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The mode and job are cleared before any branch runs, so every returned result starts from
      // no job.
      mMode = -1;
      resetJob();

      // Result code 10 reopens the job list. This applies to any request code.
      if (resultCode == 10) {
         openJobListActivity();
      } else if ((requestCode == 1 || requestCode == ACTION_JOB_LIST) &&
            resultCode == 2)
      {
         // Adopting the returned intent gives it extras, so the following onResume goes through
         // recordingResume.
         setIntent(data);
      } else if ((requestCode == 1 || requestCode == ACTION_JOB_LIST) &&
            resultCode == 8)
      {
         // hand the started job over to the playback screen
         data.putExtra(PlayingActivity.ACTION_KEY, mMode);
         // Request code 1 comes from startEdit. Result 8 forwards the returned job to
         // PlayingActivity with the last end time.
         data.putExtra(PlayingActivity.START_TIME_KEY, mEndTime);
         data.setClass(this, PlayingActivity.class);
         startActivityForResult(data, 1);
      } else if (requestCode == 13 && resultCode == RESULT_OK) {
         // Request code 13 is the dialer started by doAskPhoneNumber.
         Bundle extras = data.getExtras();
         String number = extras.getString(DialerActivity.PHONE_NUMBER);
         startRecordingCall(number);
      }
   }
   
   public void onClick(View v) {
      // Taps are dropped while a pause stop is pending, so a second tap cannot restart recording
      // midway.
      if (mPausing)
      {
         return;
      }

      if (v.getId() == R.id.record) {
         mTimeText.setVisibility(View.VISIBLE);     
         mLevelProgressBar.setVisibility(View.VISIBLE);
         record();
      }
   }

   public void doFinish()
   {
      // Intentionally does nothing
   }
   

   @Override
   protected void initControls() {
      super.initControls();

      mLevelProgressBar = (ProgressBar) findViewById(R.id.level);
      mLevelProgressBar.setProgress(0);
      mRecordButton = (Button) findViewById(R.id.record);
      mRecordButton.setOnClickListener(this);
      mTimeText = (TextView) findViewById(R.id.time);
      scaleFontSizeFor(mTimeText);
      NavRecordCall = (Button)findViewById(R.id.top_navigation_right_button);
      setJobTitle();
      mLevelProgressBar.setVisibility(View.INVISIBLE);
      mTimeText.setVisibility(View.INVISIBLE);
      
      // The call-record button is wired only on devices that can place calls. While recording,
      // doRecordCall waits until the stop has saved the job.
      if (canMakePhoneCall()) {
    	  initTopNavigationButton(R.id.top_navigation_right_button, true, R.string.blank_button_text,
                  new OnClickListener() { public void onClick(View view) {
                	  AudioController ac = getAudioController();
                	  if (ac.getState() == AudioState.Recording) {
                		  mAction = new Runnable() {
                			  public void run() {
                				  doRecordCall();
                			  }
                	      };
                	      stopRecording(ac); 
                        } else {
                        	doRecordCall();
                        }                	  
                  }});
      }
   }
   
   private void SetRecordingControls(boolean IsRecording)
   {
	   if (IsRecording)
	   {
		   // Recording hides the call button, disables the navigation bar and darkens the
		   // background. Stopping restores these and hides the timer and meter.
		   NavRecordCall.setVisibility(View.INVISIBLE);
		   SetNavBarEnabledState(false);
		   ((LinearLayout) findViewById(R.id.recording_background)).setBackgroundResource(R.drawable.background_dark);
	   }
	   else
	   {
		   NavRecordCall.setVisibility(canMakePhoneCall() ? View.VISIBLE : View.INVISIBLE);
		   
		   SetNavBarEnabledState(true);
		   mNewJobButton.setBackgroundResource(R.drawable.button_dictate_selected);
		   mLevelProgressBar.setVisibility(View.INVISIBLE);
		   mTimeText.setVisibility(View.INVISIBLE);
	   }	   
	   
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // When stopped, nothing is saved, and restoreState's getLong calls return 0 for the missing
      // keys.
      if (getAudioController().getState() != AudioState.Stopped) {
         outState.putLong(START_MILLIS_KEY, mStartTime);
         outState.putLong(TIME_SHIFT_KEY, mTimeShift);
         outState.putLong(END_MILLIS_KEY, mEndTime);
         outState.putInt(MODE_KEY, mMode);
         // Stops the periodic refresh so it does not outlive this instance.
         removeUpdater();
      }
   }

   @Override
   protected void postUpdateHandler() {
      if (mUpdater == null) {
         // The task is created once and reused on every call.
         mUpdater = new Task() {
            public boolean doTask() {
               AudioController ac = getAudioController();
               boolean recording = ac.getState() == AudioState.Recording;
               // Example: mTimeShift 10000 with a take started 2500 ms ago gives mEndTime 12500.
               // Before any take starts, mEndTime equals mTimeShift.
               mEndTime = mTimeShift + (mStartTime > 0? System.currentTimeMillis() - mStartTime : 0); 
               if (!mPausing)
               {
                  mTimeText.setText(TimeUtils.millisToString(mEndTime));
                  mLevelProgressBar.setProgress(ac.getRecordingLevel());
                  mLevelProgressBar.invalidate();
               }
               // Reports whether the recorder is still recording.
               return recording;
            }
         };
      }

      // The first call wraps the task in a PeriodicTask on mHandler. Later calls repost the
      // existing runnable after REFRESH_DELAY.
      if (mUpdaterHandler == null) {
         mUpdaterHandler = new PeriodicTask(mHandler, mUpdater, REFRESH_DELAY);
      } else {
         mHandler.postDelayed(mUpdaterHandler, REFRESH_DELAY);
      }
   }

   @Override
   protected void updateButtonState(AudioController ac) {
      AudioState state = ac.getState();
      
      // The record button shows the pause image while recording and the record image otherwise.
      if (state == AudioState.Recording) {
         mRecordButton.setBackgroundResource(R.drawable.large_pause_set);
         SetRecordingControls(true);
      } else {
    	  SetRecordingControls(false);
    	  mRecordButton.setBackgroundResource(R.drawable.large_record_set);
      }
   }
   
   @Override
   protected void onNewJob() {
      AudioController ac = getAudioController();
      AudioState state = ac.getState();
      // While recording, recordingNew stops first and then comes back here through doRecordNew.
      if (state == AudioState.Recording) {
         recordingNew();
      } else {
         // Dropping the job and the intent makes the next record() create a fresh job through
         // getJob.
         if (job != null) {
            job = null;
            setIntent(null);
         }
         setJobTitle();
         updateButtonState(getAudioController());
         mTimeText.setText(R.string.time_value);
         mLevelProgressBar.setProgress(0);
      }
   }

   @Override
   protected void onJobList() {
      AudioController ac = getAudioController();
      if (ac.getState() == AudioState.Recording) {
         // The superclass action is deferred until the stop has saved the job. onJobStatus and
         // onSettings below follow the same pattern.
         mAction = new Runnable() {
            public void run() {
               RecordingActivity.super.onJobList();
            }
         };
         stopRecording(ac); 
      } else {
         super.onJobList();
      }
   }

   @Override
   public void onJobStatus() {
      AudioController ac = getAudioController();
      if (ac.getState() == AudioState.Recording) {
         mAction = new Runnable() {
            public void run() {
               RecordingActivity.super.onJobStatus();
            }
         };
         stopRecording(ac); 
      } else {
         super.onJobStatus();
      }
   }

   @Override
   public void onSettings()
   {
      AudioController ac = getAudioController();
      if (ac.getState() == AudioState.Recording) {
         mAction = new Runnable() {
            public void run() {
               RecordingActivity.super.onSettings();
            }
         };
         stopRecording(ac); 
      } else {
         super.onSettings();
      }
   }

   private void restoreState(Bundle savedInstanceState) {
      mPausing = false;
      if (savedInstanceState != null) {
         // Restores the timing of a recording that was active when the state was saved.
         mStartTime = savedInstanceState.getLong(START_MILLIS_KEY);
         mTimeShift = savedInstanceState.getLong(TIME_SHIFT_KEY);
         mEndTime = savedInstanceState.getLong(END_MILLIS_KEY);
         mMode = savedInstanceState.getInt(MODE_KEY);
         AudioController ac = getAudioController();
         // The meter's maximum is set before the updater starts writing levels into it.
         mLevelProgressBar.setMax(ac.getMaxRecordingLevel());
         mTimeText.setText(TimeUtils.millisToString(mTimeShift));
         
         getJobFromBundle(savedInstanceState);
         postUpdateHandler();
         // Runs the updater at once instead of waiting a full delay.
         mHandler.post(mUpdaterHandler);
         updateButtonState(ac);      
      } else {
         // On a fresh start, the mode comes from the launching intent's extras, if any.
         Bundle bundle = getIntent().getExtras();
         if (bundle != null) {
            mMode = bundle.getInt(MODE_KEY);
         }
      }
      
      // The job list is opened once and the mode cleared, so it is not reopened on the next
      // restore.
      if (mMode == ACTION_JOB_LIST) {
         mMode = -1;
         openJobListActivity();
      }
   } 

   private void record() {
      record(1);
   }
      
   private void record(int pos) {
      AudioController ac = getAudioController();
      AudioState state = ac.getState();

      // A tap during recording is a pause request.
      if (state == AudioState.Recording)
      {
         if (!mPausing)
         {
            mPausing = true;

            // Elapsed time of the current take; 0 if no start time was recorded.
            long duration = mStartTime > 0? System.currentTimeMillis() - mStartTime : 0;

            // pause if recording for more than 1.5 seconds, otherwise keep recording
            if (duration > 1500)
            {
               mAction = new Runnable() {
                  public void run() {
                     startEdit();
                  }
               };
               stopRecording(ac); 
            }
            else
            {
               mPausing = false;   
            }
         }
         return;
      }
      else
      {
         // Starting a take: the timer starts from the current offset.
         mPausing = false;  
         mTimeText.setText(TimeUtils.millisToString(mTimeShift));
         try {
            job = getJob();
            // A new take goes to the temporary file only if a mode is set and the controller's
            // current file is not empty. Otherwise it writes the job's sound directly, and
            // clearing the mode makes stopRecording skip merging.
            if (mMode != -1 && !ac.isFileEmpty()) {
               mCurrentFilename = job.getTempFilename();
            } else {
               mCurrentFilename = job.getSoundName();
               mMode = -1;
            }
            // The controller is stopped before its file name is changed and recording starts.
            ac.stop();
            playSound(RalnoZoApplication.BEEP_START_RECORDING_ID); 
            ac.setFileName(mCurrentFilename);

            ac.record();
            // Elapsed time in the updater is measured from this moment.
            mStartTime = System.currentTimeMillis();

            mLevelProgressBar.setMax(ac.getMaxRecordingLevel());

            postUpdateHandler();
         } catch (IOException ex) {
            // On failure, a message is shown, but the wake lock and button state are still updated
            // below.
            toast(R.string.record_error, ex);
         }
         enableWakeLock();
         updateButtonState(ac);
      }
   }

   private void stopRecording(AudioController ac) {
      // The updater is removed first, so mEndTime keeps the value it had at the stop.
      removeUpdater();
      ac.stop();
      // With a mode set, merging runs through ProgressDialogTask. The dialog is null when the stop
      // came from onPause.
      if (mMode > -1) {
         ProgressDialog dialog = 
            (!mOnPause)? ProgressDialog.show(this,
                 getString(R.string.combine_audio_title),
                 getString(R.string.combine_audio_message),
                 true,
                 false) : null;
         ProgressDialogTask task = new ProgressDialogTask(dialog,
            new Runnable() {
               public void run() {
                  combineAudio();
               }
         });
         task.start();
      } else {
         saveJobAndStartEdit();
      }
   }

   private synchronized void combineAudio() {
      try {
         // Argument order is temporary take, then job sound. Insert and overwrite apply at
         // mTimeShift ms. A mode outside 0 to 2 merges nothing.
         switch (mMode) {
         case ACTION_APPEND:
            AMREditor.append(job.getTempFilename(), job.getSoundName());
            break;
         case ACTION_INSERT:
            AMREditor.insert(job.getTempFilename(), job.getSoundName(),
               mTimeShift);
            break;
         case ACTION_OVERWRITE:
            AMREditor.overwrite(job.getTempFilename(), job.getSoundName(),
               mTimeShift);
            break;
         }
      } catch (IOException ex) {
         // A merge failure is reported, but the job is still saved below.
         toast(R.string.combine_audio_error, ex);
      } catch (AMRException ex) {
         toast(R.string.combine_audio_error, ex);
      }
      try {
         job.save();
         updateJobPosition();
         // Also runs any pending mAction.
         saveJobAndStartEdit();
      } catch (IOException ex) {
         toast(R.string.job_save_error, ex);
      }
      // remove the temporary recording, ignoring any failure
      try {
         // The temporary take is deleted even if merging or saving failed.
         File tempFile = new File(job.getTempFilename());
         tempFile.delete();
      } catch (Exception ex) {}
   }

   private void saveJobAndStartEdit() {
      AudioController ac = getAudioController();
      // The job is saved before the pending action runs, so the next screen sees the updated job.
      stopAndSave(ac);
      if (mAction != null) {
         // Posted rather than called directly, and cleared so it runs only once.
         mHandler.post(mAction);
         mAction = null;
      }
   }

   private void startEdit() {
      Intent intent = new Intent(this, PlayingActivity.class);
      intent.putExtra(PlayingActivity.ACTION_KEY, mMode);
      // Playback starts at the end of the last take. Request code 1 is handled in
      // onActivityResult.
      intent.putExtra(PlayingActivity.START_TIME_KEY, mEndTime); 
      putJob(intent);
      startActivityForResult(intent, 1);      
   }

   private void stopAndSave(AudioController ac) {
      disableWakeLock();
      ac.stop();
      try {
         // The job's sound file is reopened to read its total length into job.duration.
         ac.setFileName(job.getSoundName());
         ac.openFile();
         job.duration = ac.getTotalTime();
         // Each stop marks the job as not submitted.
         job.status = Job.STATUS_NOT_SUBMITTED;
         job.save();
      } catch (IOException ex) {
         toast(R.string.job_save_error, ex);
      }
   }

   private Job getJob() {
      // A job is created lazily on the first record. Its offset is reset to 0 so recording starts
      // at the beginning.
      if (job == null) {
         job = getJobList().createJob();
         setJobTitle();
         mTimeShift = 0;
      }
      return job;
      
   }

   private void removeUpdater() {
      // Does nothing until postUpdateHandler has created the runnable.
      if (mUpdaterHandler != null) {
         mHandler.removeCallbacks(mUpdaterHandler);
      }
   }
   
   private void setJobTitle() {
      String title = getResources().getString(R.string.recording_title);
      if (job != null) {
         // Example: the recording title followed by " - " and the job name.
         title += " - " + job.name;
      }
      setTitle(title);
   }

   private void recordingResume() {
      mPausing = false;
      getJobFromIntent();
      Bundle extras = getIntent().getExtras();
      // The mode comes from the extras. They are not null, because onResume only calls this when
      // extras exist.
      mMode = extras.getInt(MODE_KEY); 
      if (job != null) {
         // The offset is read under the key named by the time_value string. It defaults to
         // job.duration, so a job 30000 ms long resumes at 30000.
         mTimeShift = extras.getLong(
            getString(R.string.time_value),
            job.duration);
         mTimeText.setText(TimeUtils.millisToString(mTimeShift));
         mTimeText.setVisibility(View.VISIBLE);
         mLevelProgressBar.setVisibility(View.VISIBLE);
         // Recording starts at once for the resumed job.
         record();
      } else {
         // Without a job, nothing is recorded and the offset is cleared.
         mTimeShift = 0;
      }
   }

   private void recordingNew() {
      AudioController ac = getAudioController();
      // Same deferral as onJobList: the screen resets only after the current take is saved.
      if (ac.getState() == AudioState.Recording) {
         mAction = new Runnable() {
            public void run() {
               doRecordNew();
            }
         };
         stopRecording(ac); 
      } else {
         doRecordNew();
      }
   }
   
   private void doRecordNew() {
      // Hides and zeroes the timer and meter before onNewJob clears the job.
      mTimeText.setVisibility(View.INVISIBLE);
      mTimeText.setText(R.string.time_value);        
      mLevelProgressBar.setVisibility(View.INVISIBLE);
      mLevelProgressBar.setProgress(0);        
      onNewJob();
   }

   private synchronized void resetJob()
   {
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");
      Log.d("R E S E T   J O B", "!    !   !   ! ! B O O M ! !   !   !     !");

      // With the intent cleared, the next onResume finds no extras and takes the new-job path,
      // unless a later result sets an intent again.
      job = null;
      setIntent(null);
   }
   
   private void doRecordCall() {
      // A call recording never continues the current job or mode.
      job = null;
      mMode = -1;
      if (!isRecordCallWarningShown()) {
         // Show the call recording warning once
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(R.string.record_call_warning);
         builder.setPositiveButton(R.string.ok,
                 new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog,
                                 int which) {
                                 doAskPhoneNumber();
                         }
                 });
         builder.setOnCancelListener(
                 new DialogInterface.OnCancelListener() {
                         public void onCancel(DialogInterface dialog) {
                                 doAskPhoneNumber();
                         }
                 });
         builder.show();
         SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
         SharedPreferences.Editor edit = pref.edit();
         edit.putBoolean(ALERTED_RECORD_CALL, true);
         edit.commit();
      } else {
         doAskPhoneNumber();
      }
      
   }

   private void doAskPhoneNumber() {
      Intent intent = new Intent(this, DialerActivity.class);
      // Request code 13 routes the chosen number back through onActivityResult to
      // startRecordingCall.
      startActivityForResult(intent, 13);
   }

   private boolean isRecordCallWarningShown() {
      // False until doRecordCall first shows the warning.
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      return pref.getBoolean(ALERTED_RECORD_CALL, false);
   }

   private void startRecordingCall(String number) {
      // Hands the number to the authentication screen with the record-call flow. No result is
      // expected.
      Intent intent = new Intent(this, AuthenticateActivity.class);
      intent.putExtra(getString(R.string.flow_key),
         AuthenticateActivity.FLOW_RECORD_CALL);
      intent.putExtra(DialerActivity.PHONE_NUMBER, number);
      startActivity(intent);
   }
}
