/*
 * Plays back a job's audio recording, shows the photo attached at the current position, and hands
 * off to recording, camera, camera roll and photo review screens. onCreate opens the job's sound
 * file through the shared AudioController and places playback according to the launch extras. A
 * PeriodicTask built with a 500 ms delay then refreshes the time text, seek bar, buttons and photo
 * preview; its task returns false once nothing plays and no pictures are pending, and onPause and
 * onSaveInstanceState cancel it through removeUpdater. Photos are found by whole-second position
 * in the job's PhotoHolder stacks, whose current index the previous/next navigation moves. Erasing
 * to the end truncates the file and drops photos at or beyond the new end.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.audio.AMREditor;
import com.ralnozo.ralnozo.audio.AudioController;
import com.ralnozo.ralnozo.drawables.PhotoMarkerDrawable;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.utils.ImageUtils;
import com.ralnozo.ralnozo.utils.PeriodicTask;
import com.ralnozo.ralnozo.utils.TimeUtils;

import java.io.IOException;
import java.util.LinkedList;

public class PlayingActivity extends AudioActivity
{
	private Button mPlayButton;
    private Button mRecordButton;
    private Button mSeekBackButton;
    private ImageView mNextImageButton;
    private ImageView mPrevImageButton;
    private ImageView mCameraButton;
    private ImageView mCameraRollButton;
    private TextView mTimeText;
    private SeekBar mProgress;
    private ImageView mPhotoPreview;
    private ViewSwitcher mImagePreviewSwitcher;
    private PhotoMarkerDrawable mPhotoMarkersDrawable;
    private View mPhotoMarkers;
    private ImageView mEraseToEndButton;
    private Button mSaveButton;
    private Button mSubmitButton;

    /**
     * Built once on the first postUpdateHandler call and reused by every later PeriodicTask.
     */
    private PeriodicTask.Task mUpdater;
    /**
     * The scheduled PeriodicTask, or null when none is pending. postUpdateHandler schedules a new
     * one only when this is null, and removeUpdater removes its callbacks from mHandler.
     */
    private Runnable mUpdaterHandler;
    /**
     * Hands the preview bitmap from updateImage, which may run on a worker thread, to
     * mSmallImageUpdater, which mHandler runs.
     */
    private Bitmap mCurrentSmallImage;
    /**
     * Pixels per dp, used by updateImage to size the preview bitmap.
     */
    private float mDisplayDensity;
    /**
     * Intent extra holding the RecordingActivity mode, read in onCreate to decide where playback
     * starts.
     */
    public static final String ACTION_KEY = "action_key";
    /**
     * Intent extra holding the start position in milliseconds; onCreate reads it only for insert
     * and overwrite modes.
     */
    public static final String START_TIME_KEY = "start_time_key";

    /**
     * Delay in milliseconds passed to the PeriodicTask that runs the refresh loop.
     */
    private static final int REFRESH_DELAY = 500;

	// ================================================================================
	// Methods
	// ================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playing);
        // The result stays RESULT_CANCELED unless record or onActivityResult sets another before
        // finishing.
        setResult(RESULT_CANCELED);
        initControls();
        // Stored in a static field of ImageUtils before any photo is loaded, so image handling
        // knows the device's natural orientation.
        ImageUtils.defaultOrientation = getDeviceDefaultOrientation();
        // Must exist before restoreState, because restoreState calls postUpdateHandler, which
        // schedules on mHandler.
        mHandler = new Handler();

        long seekToProgress = 0;
        // On first launch the job comes from the intent and the file is opened here; after
        // recreation the controller's open file is reused and the job comes from the bundle.
        if (savedInstanceState == null) {
        	try {
	            getJobFromIntent();
	            AudioController ac = getAudioController();
	            // Stops whatever the shared controller was doing before it is pointed at this
	            // job's file.
	            ac.stop();
	            ac.setFileName(job.getSoundName());
	            // When the file cannot be opened, the seek bar and the job's duration are set to 0
	            // and playback is placed at 0.
	            if (ac.openFile()) {
	                long total = ac.getTotalTime();
                    int mode = getIntent().getIntExtra(ACTION_KEY, -1);
	            	long time = 0;
                    // Only insert and overwrite honour START_TIME_KEY. Any other mode, including a
                    // missing extra (-1), opens positioned at the end of the recording.
                    if(mode == RecordingActivity.ACTION_INSERT  || mode == RecordingActivity.ACTION_OVERWRITE) {
                        time = getIntent().getLongExtra(START_TIME_KEY, 0);
                    }
	            	else {
	            		time = total;
	            	}
		            // The seek bar works in milliseconds, so its maximum is the recording length
		            // cast to int.
		            mProgress.setMax((int)total);
                    // A start time of 0 or less falls back to the end of the file. For example,
                    // with total 42000 and insert mode but no START_TIME_KEY extra, playback is placed
                    // at 42000.
                    seekToProgress = time > 0 ? time : total;
		            ac.seek(seekToProgress);
		            updateProgress(ac);
		            // The measured length is written back to the job and saved, so the stored
		            // duration matches the file.
		            job.duration = total;
		            job.save(false);
	            } else {
	            	mProgress.setMax(0);
                    // seekToProgress is still 0 on this path.
                    ac.seek(seekToProgress);
	            	updateProgress(ac);
	            	job.duration = 0;
		            job.save(false);
	            }
        	} catch (IOException ex) {
        		// On a load error only a toast is shown, and the rest of onCreate still runs with
        		// the job as it stands.
        		toast(R.string.job_load_error, ex);
        	}
        } else {
        	restoreState(savedInstanceState);
        	getJobFromBundle(savedInstanceState);
        }

        // The activity title gets the job name appended, for example "Title - name".
        String title = (String)getTitle();
        title += " - " + job.name;
        setTitle(title);

		// Attached after the initial progress is set, so the setProgress calls during setup do not
		// reach SeekListener.
		mProgress.setOnSeekBarChangeListener(new SeekListener());

        // Draws photo markers for this job as the background of the marker strip;
        // updatePhotoMarkers asks it to redraw.
        mPhotoMarkersDrawable = new PhotoMarkerDrawable(this, R.drawable.marker, job);
		mPhotoMarkers.setBackgroundDrawable(mPhotoMarkersDrawable);
        updatePhotoMarkers();
        // Sets the previous/next image buttons for the starting position, using seekToProgress,
        // which is 0 when the extras path did not run.
        updatePreviousAndNextImageButtons(seekToProgress);
    }

    @Override
    protected void initControls()
    {
        // The superclass sets up its own controls first; mJobListButton, used at the end of this
        // method, is not assigned here.
        super.initControls();
        mPlayButton = (Button) findViewById(R.id.play_pause_button);
        mPlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                play();
            }
        });

        mRecordButton = (Button) findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PlayingActivity.this);
            	String key = PlayingActivity.this.getString(R.string.default_record_action_key);
            	// When the preference is unset, action 2 (overwrite) is used. The stored value must
            	// parse as an integer.
            	String actionValue = pref.getString(key, "2");
            	// Integer.parseInt throws NumberFormatException if the stored preference is not a
            	// number.
            	int action = Integer.parseInt(actionValue);
                record(action);
            }
        });
        mRecordButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
            	// The long-press action menu is only offered for a job not yet submitted.
            	if (PlayingActivity.this.job.status != Job.STATUS_SUBMITTED) {
            		askRecordAction();
            	}
                return true;
            }
        });

        mSeekBackButton = (Button) findViewById(R.id.back_button);
        mSeekBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seekBack();
            }
        });

        // Shared by the camera button, the preview button and the preview switcher: the camera
        // button takes a photo, and the other two open PhotoReviewActivity at the current playback
        // time.
        View.OnClickListener takePhotoClickListener = new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == R.id.camera_button) {
					takePhoto();
				} else if (id == R.id.image_preview || id == R.id.photo_preview_button) {
					AudioController ac = getAudioController();
					// Passes the exact playback time in milliseconds, not rounded to a whole
					// second as takePhoto and startCameraRoll do.
					long timeShift = ac.getCurrentTime();
					Intent intent = new Intent(PlayingActivity.this, PhotoReviewActivity.class);
					putJob(intent);
					PhotoPreviewActivity.saveTimeShift(intent, timeShift);
					startActivity(intent);
				}
			}
        };

        ImageButton button = (ImageButton)findViewById(R.id.photo_preview_button);
        button.setOnClickListener(takePhotoClickListener);

        mCameraButton = (ImageView)findViewById(R.id.camera_button);
        mCameraButton.setOnClickListener(takePhotoClickListener);

        mCameraRollButton = (ImageView)findViewById(R.id.camera_roll_button);
        mCameraRollButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	startCameraRoll();
            }
        });

        mNextImageButton = (ImageView)findViewById(R.id.next_image_button);
        mNextImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seekToNextImage();
            }
        });

        mPrevImageButton = (ImageView)findViewById(R.id.back_image_button);
        mPrevImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seekToPrevImage();
            }
        });

        mTimeText = (TextView) findViewById(R.id.time);
        // Lets the superclass size the font of the time display.
        scaleFontSizeFor(mTimeText);

        mProgress = (SeekBar)findViewById(R.id.progress);
        // Kept at 0 until onCreate or restoreState knows the recording length.
        mProgress.setMax(0);

        mPhotoPreview = (ImageView)findViewById(R.id.photo_preview);
        mDisplayDensity = getResources().getDisplayMetrics().density;

        mImagePreviewSwitcher = (ViewSwitcher)findViewById(R.id.image_preview);
        mImagePreviewSwitcher.setOnClickListener(takePhotoClickListener);

        mEraseToEndButton = (ImageView)findViewById(R.id.erase_to_end);
        mEraseToEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseToEnd();
			}
        });

        mSaveButton = (Button)findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveJob();
			}
        });

        mSubmitButton = (Button)findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitCurrentJob();
			}
        });

        mPhotoMarkers = findViewById(R.id.photo_markers);

        // Marks the job list button as the selected one while this screen is shown.
        mJobListButton.setBackgroundResource(R.drawable.button_audio_files_selected);
    }

    private void updatePhotoMarkers()
    {
    	// Forces the marker drawable to redraw against the job's current photos.
    	mPhotoMarkersDrawable.invalidateSelf();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Playback pauses whenever the screen is left, and the refresh loop is cancelled so it
        // stops touching views.
        getAudioController().pause();
        removeUpdater();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts the refresh loop cancelled in onPause and redraws the photo markers.
        postUpdateHandler();
        updatePhotoMarkers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Cancels the pending refresh; restoreState schedules it again after recreation.
        removeUpdater();
    }

    private void restoreState(Bundle savedInstanceState)
    {
        // Reads length and position from the controller, which keeps its open file across
        // recreation, instead of reopening it.
        AudioController ac = getAudioController();
        int total = (int)ac.getTotalTime();
        mProgress.setMax(total);
        updateProgress(ac);
        postUpdateHandler();
    }

    /**
     * Toggles between playing and paused. From Paused or Stopped it starts only when the position
     * is before the end, so at the end a press does nothing but refresh the button; from any other
     * state it pauses.
     */
    private void play()
    {
        AudioController ac = getAudioController();
        AudioController.AudioState state = ac.getState();
        if (state == AudioController.AudioState.Paused || state == AudioController.AudioState.Stopped) {
            if (ac.getCurrentTime() < ac.getTotalTime()) {
                try {
                    // The wake lock and the refresh loop are set up before play() so the display
                    // follows playback from the start.
                    enableWakeLock();
                    postUpdateHandler();
                    updateProgress(ac);
                    ac.play();
                } catch (IOException ex) {
                    toast(R.string.play_error, ex);
                }
            }
        } else {
            ac.pause();
        }
        updateButtonState(ac);
    }

    @Override
    protected synchronized void postUpdateHandler()
    {
        if (mUpdater == null) {
            mUpdater = new PeriodicTask.Task() {
                @Override
                public boolean doTask()
                {
                	// The loop keeps running while audio is playing or the job still has pictures
                	// pending; updateImage always returns false, so it never extends the loop.
                	boolean ret = false;
                	try {
                        AudioController ac = getAudioController();
		                ret = ac.getState() == AudioController.AudioState.Playing;
		                ret |= picturesPending();
		                updateProgress(ac);
		                updateButtonState(ac);
		                ret |= updateImage(ac);
		                if (!ret) {
		                    // Clearing the handle lets the next postUpdateHandler call schedule a
		                    // fresh task.
		                    mUpdaterHandler = null;
		                }
                	} catch (Exception ex) {
                		// Any exception inside a refresh ends the loop instead of reaching the
                		// handler.
                		ret = false;
                	}
                    return ret;
                }
            };
        }
        if (mUpdaterHandler == null) {
            mUpdaterHandler = new PeriodicTask(mHandler, mUpdater, REFRESH_DELAY, true);
        }
    }

    private boolean picturesPending()
    {
    	return job.picturesPending();
    }

    /**
     * Shows or hides the photo preview for the current position and starts loading its bitmap.
     * Returns false in every case.
     */
    private boolean updateImage(AudioController ac)
    {
    	final PhotoInfo pi = getCurrentPhotoInfo();

        if (pi == null) {
        	mImagePreviewSwitcher.setVisibility(View.INVISIBLE);
        } else {
			mImagePreviewSwitcher.setVisibility(View.VISIBLE);

	        Display display = getWindowManager().getDefaultDisplay();
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        display.getMetrics(displayMetrics);
	        // Shorter screen side in dp, so the result does not change with rotation.
	        int screenWidth = (int)(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density);

	        int bitMapWidth = (int)(80 * mDisplayDensity);
	        float imageScaleFactor = (float)(screenWidth/360.0);

	        // The bitmap is 80 dp, scaled by screen width relative to 360 dp. For example,
	        // 1440x2560 pixels at density 3.5: screenWidth = 411 dp, bitMapWidth = 280 px, factor
	        // = 1.1417, width = 319 px.
	        final int width = (int)(bitMapWidth * imageScaleFactor);

            // A bitmap already loaded is used at once; otherwise the loading view is shown and a
            // worker thread loads it and posts the result to mHandler.
            if (pi.isSmallImageLoaded()) {
                hideImageLoadingProgress();
                mCurrentSmallImage = pi.getSmallImage(width);
                mHandler.post(mSmallImageUpdater);
            } else {
                showImageLoadingProgress();
                Thread t = new Thread(new Runnable() {
    				@Override
    				public void run() {
                        mCurrentSmallImage = pi.getSmallImage(width);
                        mHandler.post(mSmallImageUpdater);
    				}
                });
                t.start();
            }
        }
        return false;
    }

    /**
     * Runs through mHandler so the view is changed from the handler's thread. A null bitmap hides
     * the preview and leaves the switcher as it is.
     */
    private final Runnable mSmallImageUpdater = new Runnable() {
        @Override
        public void run() {
            if (mCurrentSmallImage != null) {
                mPhotoPreview.setImageBitmap(mCurrentSmallImage);
            	mPhotoPreview.setVisibility(View.VISIBLE);
            	hideImageLoadingProgress();
            } else {
            	mPhotoPreview.setVisibility(View.INVISIBLE);            	
            }
        }
    };

    /**
     * Returns Configuration.ORIENTATION_LANDSCAPE when the device's natural orientation is
     * landscape and ORIENTATION_PORTRAIT when it is portrait. A landscape
     * configuration at rotation 0 or 180, or a portrait one at 90 or 270, means the natural
     * orientation is landscape.
     */
    public int getDeviceDefaultOrientation()
	{
			int ret = Configuration.ORIENTATION_PORTRAIT;

		    WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);

			Configuration config = getResources().getConfiguration();

			int rotation = windowManager.getDefaultDisplay().getRotation();

			if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			 	||
			 	((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
		    {
		        ret =  Configuration.ORIENTATION_LANDSCAPE;
		    }

		    return ret;
	}

    /**
     * The switcher holds the photo container and another view; showNext is called only while the
     * container is showing, so repeated calls do not cycle back.
     */
    private void showImageLoadingProgress() {
    	View v = mImagePreviewSwitcher.getCurrentView();
    	if (v.getId() == R.id.photo_preview_container) {
    		mImagePreviewSwitcher.showNext();
    	}
    }

    /**
     * Returns to the photo container only when the other view is showing, so calling it twice is
     * harmless.
     */
    private void hideImageLoadingProgress() {
    	View v = mImagePreviewSwitcher.getCurrentView();
    	if (v.getId() != R.id.photo_preview_container) {
    		mImagePreviewSwitcher.showPrevious();
    	}
    }

    private PhotoInfo getPhotoInfoAtTime(long time) {
        PhotoInfo ret = null;
        // Truncates to the whole second, for example 12345 ms becomes 12000 ms, matching the
        // second-aligned times used when photos are taken.
        long truncatedTime = time - (time % 1000);
	    PhotoHolder ph = job.findPhotoInfoCurrent(truncatedTime);
	    if (ph != null) {
		    // A stack can hold several photos at one time; the one at the stack's current index is
		    // returned, or null when no stack matches.
		    ret = ph.get(ph.getCurrentIndex());
	    }
	    return ret;
    }

    private PhotoInfo getCurrentPhotoInfo()
    {
		long time = getAudioController().getCurrentTime();
        return getPhotoInfoAtTime(time);
    }

    /**
     * Synchronized with postUpdateHandler so the handle cannot be cleared and recreated at the
     * same time.
     */
    private synchronized void removeUpdater()
    {
        if (mUpdaterHandler != null) {
            mHandler.removeCallbacks(mUpdaterHandler);
            mUpdaterHandler = null;
        }
    }

    private void updateProgress(AudioController ac)
    {
        long time = ac.getCurrentTime();
        long total = ac.getTotalTime();
        mTimeText.setText(TimeUtils.millisToString(time) + " / " + TimeUtils.millisToString(total));
        // Progress is in milliseconds, cast to int to match the seek bar.
        mProgress.setProgress((int)time);
        mProgress.invalidate();
    }

	/**
	 * Shows play or pause and disables recording while playing; states other than Paused, Stopped
	 * and Playing leave these two buttons unchanged. The image buttons are shown only when the job
	 * has photos.
	 */
	@Override
	protected void updateButtonState(AudioController ac)
	{
        AudioController.AudioState state = ac.getState();
        if (state == AudioController.AudioState.Paused || state == AudioController.AudioState.Stopped) {
            mPlayButton.setBackgroundResource(R.drawable.button_play_grey_set);
            mRecordButton.setEnabled(true);
        } else if (state == AudioController.AudioState.Playing) {
            mPlayButton.setBackgroundResource(R.drawable.button_pause_grey_set);
            mRecordButton.setEnabled(false);
        }
		if (job.photos != null && job.photos.size() > 0) {
			mNextImageButton.setVisibility(View.VISIBLE);
			mPrevImageButton.setVisibility(View.VISIBLE);
		} else {
			mNextImageButton.setVisibility(View.INVISIBLE);
			mPrevImageButton.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Pauses playback and finishes with result code 2 and an intent carrying the job, the
     * recording mode and, for append, insert or overwrite, a start time in milliseconds.
     */
    private void record(int action)
    {
        AudioController ac = getAudioController();
        Intent intent = new Intent(PlayingActivity.this, RecordingActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP is set on the returned intent, which the receiving activity is
        // expected to use when starting RecordingActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        putJob(intent);
		ac.pause();
		// Read after pausing, so the position does not move between here and the end check below.
		long currentTime = ac.getCurrentTime();
		// Append starts from the total time, while insert and overwrite start from the current
		// position. Any other action puts no start time in the intent.
		switch(action) {
		case RecordingActivity.ACTION_APPEND:
			intent.putExtra(getString(R.string.time_value), ac.getTotalTime());
			break;
		case RecordingActivity.ACTION_INSERT:
			intent.putExtra(getString(R.string.time_value), currentTime);
			break;
		case RecordingActivity.ACTION_OVERWRITE:
			intent.putExtra(getString(R.string.time_value), currentTime);
			break;
		}

		// At the end of the file, or within 1 ms of it, recording always appends whatever action
		// was chosen.
		if (currentTime >= ac.getTotalTime() - 1) {
			//enable continuous recording
			intent.putExtra(RecordingActivity.MODE_KEY, RecordingActivity.ACTION_APPEND);
		} else {
			intent.putExtra(RecordingActivity.MODE_KEY, action);
		}

        setResult(2, intent);
        finish();
    }

    /**
     * Pauses playback and opens PhotoPreviewActivity with START_CAMERA set, so the photo is tied
     * to the given time.
     */
    private void makePhoto(long time)
    {
        AudioController ac = getAudioController();
        ac.pause();
        Intent intent = new Intent(PlayingActivity.this, PhotoPreviewActivity.class);
        putJob(intent);
    	PhotoPreviewActivity.saveTimeShift(intent, time);
        intent.putExtra(PhotoPreviewActivity.START_CAMERA, true);
    	startActivity(intent);
    }

    private void askRecordAction()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.record_action_dialog_title);
	    // The index of the chosen item is passed directly as the action, so the order of
	    // record_action_entries must match the RecordingActivity action values.
	    builder.setItems(R.array.record_action_entries, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
        	   record(which);
           }
	    });
        builder.show();
    }

    /**
     * Asks for confirmation only when the position is before the end; at the end nothing happens.
     */
    private void eraseToEnd()
    {
    	AudioController ac = getAudioController();
    	if (ac.getCurrentTime() < ac.getTotalTime()) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.erase_to_end_title);
	        builder.setMessage(R.string.erase_to_end_message);
	        builder.setNegativeButton(R.string.no, null);
	        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	        {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	// The refresh loop is stopped before the file is changed under it.
                	removeUpdater();
            		String title = PlayingActivity.this.getString(R.string.erase_to_end_progress_title);
            		String message = PlayingActivity.this.getString(R.string.erase_to_end_progress_message);
            		// The progress dialog is indeterminate and cannot be cancelled;
            		// ProgressDialogTask runs doEraseToEnd with it.
            		ProgressDialog pd = ProgressDialog.show(PlayingActivity.this, title, message, true, false);
            		ProgressDialogTask t = new ProgressDialogTask(pd, new Runnable() {
            			@Override
            			public void run() {
                            doEraseToEnd();
            			}
            		});
        			t.start();
                }
	        });

	        builder.show();
    	}
    }

    private void seekBack()
    {
        AudioController ac = getAudioController();
        // Steps back 5 seconds, clamped at 0: from 3200 ms it goes to 0, from 12000 ms to 7000 ms.
        ac.seek(Math.max(ac.getCurrentTime() - 5000, 0));
        updateButtonState(ac);
        updateImage(ac);
        updateProgress(ac);
    }

    private void takePhoto(){
		AudioController ac = getAudioController();
		ac.pause();
    	long time = ac.getCurrentTime();
    	// Rounded down to the whole second, for example 7450 ms becomes 7000 ms, so the photo
    	// lines up with the second-based lookup.
    	time -= time % 1000;
        makePhoto(time);
    }

    /**
     * Enables the previous/next image buttons from the slider time compared with the earliest and
     * latest photo times. Jobs without photos return at once and leave the buttons unchanged.
     */
    private void updatePreviousAndNextImageButtons(long currentTime) {
    	if(job.photos == null || job.photos.size() < 1) return;

        // Default to first photo in jobs
        boolean enablePrevious = false;
        boolean enableNext = false;
        PhotoInfo firstPhoto = job.photos.get(0).getPhoto();
        PhotoInfo lastPhoto = job.photos.get((job.photos.size() - 1)).getPhoto();
        PhotoInfo currentPhoto = getPhotoInfoAtTime(currentTime);
        boolean jobHasMultiplePhotos = false;

	    if(job.photos.size() > 1) jobHasMultiplePhotos = true;

        for(int i = 0; i < job.photos.size(); i++) {
            PhotoInfo tempPhoto = job.photos.get(i).getPhoto();

            // if we find a photo that was taken before the current first photo then use that as the first photo
            if(tempPhoto.time < firstPhoto.time) {
                firstPhoto = tempPhoto;
            }

            // if we find a photo that was taken after the current last photo then use that as the last photo
            if(tempPhoto.time > lastPhoto.time) {
                lastPhoto = tempPhoto;
            }

            Log.d("PlayingActivity", "job.photos["+i+"].time: "+tempPhoto.time + "\njob.photos["+i+"].filename: "+tempPhoto.filename);
        }

        // When the earliest time holds a stack of several photos, the stack's first photo becomes
        // the first photo, and the job counts as having several photos.
        PhotoHolder photoHolder = job.findPhotoInfoCurrent(firstPhoto.time);

        if(photoHolder != null && photoHolder.size() > 1) {
	        jobHasMultiplePhotos = true;

	        PhotoInfo firstPhotoFromFirstPhotoStack = photoHolder.getFirstPhoto();

	        Log.d("PlayingActivity", "firstPhotoFromFirstPhotoStack.time: " + firstPhotoFromFirstPhotoStack.time);

	        if(firstPhotoFromFirstPhotoStack.time <= firstPhoto.time) {
	            Log.d("PlayingActivity", "Changing firstPhoto, old time: " + firstPhoto.time + ", new time: " + firstPhotoFromFirstPhotoStack.time);
	            firstPhoto = firstPhotoFromFirstPhotoStack;
	        }

	        Log.d("PlayingActivity", "firstPhoto.time: " + "photoHolder.getFirstPhoto().filename: " + photoHolder.getFirstPhoto().filename);
	        Log.d("PlayingActivity", "firstPhoto.time: " + "photoHolder.getLastPhoto().filename: " + photoHolder.getLastPhoto().filename);
        }

        // The last stack is looked up with findPhotoInfo, and its last photo is used in the same
        // way.
        photoHolder = job.findPhotoInfo(lastPhoto.time);

        if(photoHolder != null && photoHolder.size() > 1) {
	        jobHasMultiplePhotos = true;

	        PhotoInfo lastPhotoFromLastPhotoStack = photoHolder.getLastPhoto();

	        Log.d("PlayingActivity", "lastPhotoFromLastPhotoStack.time: " + lastPhotoFromLastPhotoStack.time);

	        if(lastPhotoFromLastPhotoStack.time >= lastPhoto.time) {
	            Log.d("PlayingActivity", "Changing lastPhoto, old time: " + lastPhoto.time + ", new time: " + lastPhotoFromLastPhotoStack.time);
	            lastPhoto = lastPhotoFromLastPhotoStack;
	        }

	        Log.d("PlayingActivity", "lastPhoto.time: " + "photoHolder.getFirstPhoto().filename: " + photoHolder.getFirstPhoto().filename);
	        Log.d("PlayingActivity", "lastPhoto.time: " + "photoHolder.getLastPhoto().filename: " + photoHolder.getLastPhoto().filename);
        }

        System.out.println("current: sliderTime: " + currentTime + ", photoTime: " + (currentPhoto == null ? "(null)" : currentPhoto.time) + ", filename: " + (currentPhoto == null ? "(null)" : currentPhoto.filename) +
                			"\nfirstPhotoTime: " + firstPhoto.time + ", firstPhoto.filename: " + firstPhoto.filename + "\nlastPhotoTime: "  + lastPhoto.time + ", lastPhoto.filename: " + lastPhoto.filename);

	    // Filenames are compared with ==, that is, by reference, not by content.
	    boolean currentPhotoEqualsFirstPhoto = currentPhoto != null && (currentPhoto.filename == firstPhoto.filename);
	    boolean currentPhotoEqualsLastPhoto = currentPhoto != null && (currentPhoto.filename == lastPhoto.filename);
	    boolean jobOnlyHasOnePhoto = !jobHasMultiplePhotos;

	    // With one photo, for example at 10000 ms: at 4000 only next is enabled, at 15000 only
	    // previous, and at exactly 10000 neither.
	    if(jobOnlyHasOnePhoto) {
	        // If current slider position is after the photo, then enable previous button
	        enablePrevious = currentTime > lastPhoto.time;

	        // If current slider position is before the photo, then enable next button
	        enableNext = currentTime < lastPhoto.time;

	    } else {
	        // If current slider position is before first photo, then only enable next button
	        if(currentTime < firstPhoto.time) {
	            enablePrevious = false;
	            enableNext = true;
	        }
	        // If current slider position is after last time, then enable previous button
	        else if(currentTime > lastPhoto.time) {
	            enablePrevious = true;
	            enableNext = false;
	        }
	        // If current slider position is at the time where there are multiple
	        // photos, then disable previous button if it's on the first photo (at the same time now)
	        else if(currentPhotoEqualsFirstPhoto && currentTime == firstPhoto.time) {
	            enablePrevious = false;
	            enableNext = true;

	        }
	        // Same thing on the last photo (at the same time now)
	        else if(currentPhotoEqualsLastPhoto && currentTime == lastPhoto.time) {
	            enablePrevious = true;
	            enableNext = false;

	        }
	        // Else, enable both previous and next buttons
	        else {
	            enablePrevious = true;
	            enableNext = true;
	        }
	    }

        mPrevImageButton.setEnabled(enablePrevious);
        // A disabled button shows the pressed drawable.
        mPrevImageButton.setBackgroundResource(enablePrevious ? R.drawable.picture_button_back : R.drawable.picture_button_back_pressed);

        // Make sure to add onTouchListener again
        if(enablePrevious) {
            // Installed only while enabled. It swaps the drawable on press and release and seeks
            // on release, consuming every touch event.
            mPrevImageButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, android.view.MotionEvent event) {
                	if(event.getAction() == MotionEvent.ACTION_DOWN){
                		mPrevImageButton.setBackgroundResource(R.drawable.picture_button_back_pressed);
                	}

                	if(event.getAction() == MotionEvent.ACTION_UP) {
                	    mPrevImageButton.setBackgroundResource(R.drawable.picture_button_back);
                	    seekToPrevImage();
                    }

                    return true;
                }
            });
        }

        mNextImageButton.setEnabled(enableNext);
        mNextImageButton.setBackgroundResource(enableNext ? R.drawable.picture_button_next : R.drawable.picture_button_next_pressed);

        if(enableNext) {
            mNextImageButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, android.view.MotionEvent event) {
            		if(event.getAction() == MotionEvent.ACTION_DOWN){
            			mNextImageButton.setBackgroundResource(R.drawable.picture_button_next_pressed);
            		}

            		if(event.getAction() == MotionEvent.ACTION_UP) {
            		    mNextImageButton.setBackgroundResource(R.drawable.picture_button_next);
            		    seekToNextImage();
            		}

                    return true;
                }
            });
        }
    }

    /**
     * Steps back within the stack at the current time when it has more than one photo and an
     * earlier index; otherwise resets that stack and moves to the stack before the current time,
     * seeking only when its time differs.
     */
    private void seekToPrevImage()
    {
        AudioController ac = getAudioController();
        long time = ac.getCurrentTime();
        PhotoHolder ph = job.findPhotoInfoCurrent(time);
	    if (ph != null) {
        	if (ph.size() < 2 || ph.decrementIndex() == -1) {
        		ph.resetCurrentIndex();
        		ph = job.findPhotoInfoBefore(time);
        		if (ph != null) {
	        		ph.resetCurrentIndex();
	        	}
        	}
        	if (ph != null) {
	        	PhotoInfo pi = ph.get(ph.getCurrentIndex());
	            if (pi.time != time) {
		            ac.seek(pi.time);
	            }
	        }
        }
        // The whole display, including the image buttons and the refresh loop, is refreshed after
        // every step, even when nothing moved.
        updateProgress(ac);
        updateImage(ac);
        updateButtonState(ac);
        updatePreviousAndNextImageButtons(ac.getCurrentTime());
        postUpdateHandler();
    }

    /**
     * Steps forward within a multi-photo stack at the current time; when the stack is missing, has
     * one photo or is at its end, resets it and seeks to the stack after the current time.
     */
    private void seekToNextImage()
    {
        AudioController ac = getAudioController();
        long time = ac.getCurrentTime();
        PhotoHolder ph = job.findPhotoInfoCurrent(time);
	    if (ph == null || ph.size() < 2 || ph.incrementIndex() == -1) {
	    	if (ph != null) {
	    		ph.resetCurrentIndex();
	    	}
        	ph = job.findPhotoInfoAfter(time);
	    	if (ph != null) {
	    		// A multi-photo stack is set to its start before its photo is read and again after
	    		// the seek, because seeking moves the slider and SeekListener resets the stack's
	    		// index.
	    		if(ph.size() > 1) ph.setCurrentIndexToStart();
		        PhotoInfo pi = ph.get(ph.getCurrentIndex());
                ac.seek(pi.time);
	        	updateProgress(ac);
                if(ph.size() > 1) ph.setCurrentIndexToStart();
	        }
        }
        // Stepping inside a stack does not change the time; only the preview and buttons change.
        updateImage(ac);
        updateButtonState(ac);
        updatePreviousAndNextImageButtons(ac.getCurrentTime());
        postUpdateHandler();
    }

    /**
     * Truncates the recording at the current position, reopens it to read the new length, moves to
     * the end and drops photos at or after that end before saving the job. Any failure shows a
     * save error toast.
     */
    private void doEraseToEnd()
    {
        try {
        	removeUpdater();
	        AudioController ac = getAudioController();
	        long time = ac.getCurrentTime();
	        // Playback stops before AMREditor rewrites the file, and openFile reloads it so
	        // getTotalTime reflects the new length.
	        ac.stop();
	        AMREditor.eraseToEnd(job.getSoundName(), time);
	        ac.openFile();
	        ac.seek(ac.getTotalTime());
	        job.duration = ac.getTotalTime();
	        // The cut-off is the new end, for example 30000 ms after erasing from 30000 ms; a
	        // photo at exactly 30000 is removed too.
	        PhotoEraser pe = new PhotoEraser(ac.getCurrentTime());
	        job.findPhoto(pe);
	        // Photos are removed after findPhoto has finished, not inside match.
	        pe.removePhotos(job);
	        job.save();
	        updateAfterErasing();
        } catch (Exception ex) {
        	toast(R.string.job_save_error, ex);
        }
    }

    private void updateAfterErasing()
    {
        updateJobPosition();

		// The view updates are posted to mHandler so they run on the handler's thread.
		mHandler.post(new Runnable() {
            @Override
            public void run()
            {
		        AudioController ac = getAudioController();
            	int total = (int)ac.getTotalTime();
            	// The seek bar is reset to 0 before the new total is set, and both states are
            	// invalidated.
            	mProgress.setMax(0);
            	mProgress.setProgress(0);
            	mProgress.invalidate();
            	mProgress.setMax(total);
            	mProgress.setProgress(total);
            	mProgress.invalidate();
            	updateButtonState(ac);
            	updateImage(ac);
            	updateProgress(ac);
            }
        });
    }

    /**
     * Collects every stack whose photo time is at or after the given time. match returns false for
     * every holder, so it only gathers, and getPhotoInfo returns null.
     */
    private static class PhotoEraser implements Job.PhotoComparer
    {
    	private long duration;
    	private LinkedList<PhotoHolder> removeList = new LinkedList<PhotoHolder>();

    	public PhotoEraser(long time)
    	{
    		duration = time;
    	}

		@Override
		public boolean match(PhotoHolder info)
		{
        	if (info.getPhoto().time >= duration) {
        		removeList.add(info);
        	}
			return false;
		}

		@Override
		public PhotoInfo getPhotoInfo()
		{
			return null;
		}

		public void removePhotos(Job job)
		{
			for (PhotoHolder pi : removeList) {
				job.removePhoto(pi);
			}
		}
    }

    /**
     * Pauses, rounds the position down to the whole second and opens CameraRollPreviewActivity for
     * that time, like takePhoto.
     */
    private void startCameraRoll()
    {
    	AudioController ac = getAudioController();
    	ac.pause();
        long time = ac.getCurrentTime();
        time -= time % 1000;
        Intent intent = new Intent(PlayingActivity.this, CameraRollPreviewActivity.class);
        putJob(intent);
        CameraRollPreviewActivity.saveTimeShift(intent, time);
        startActivity(intent);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 9 with result code 8, the data is passed on as this activity's own
		// result 8 and the activity finishes.
		if (requestCode == 9 && resultCode == 8) {
			setResult(8, data);
			finish();
		}
	}

	/**
	 * Runs for programmatic progress changes as well as user drags: each change updates the image
	 * buttons and resets the stack at the new position, while only user drags pause playback and
	 * seek.
	 */
	private class SeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
        {
		    PhotoHolder ph = job.findPhotoInfoCurrent(progress);
		    // Called on every change, including each refresh during playback, so the image buttons
		    // follow the playhead.
		    updatePreviousAndNextImageButtons(progress);

            if(ph != null) {
                ph.resetCurrentIndex();
            }
	        if (fromUser) {
		        AudioController ac = getAudioController();
		        // Dragging pauses playback, and the refresh loop is restarted to show the new
		        // position.
		        ac.pause();
		        ac.seek(progress);
		        updateProgress(ac);
		        updateButtonState(ac);
		        updateImage(ac);
		        postUpdateHandler();
	        }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }
}
