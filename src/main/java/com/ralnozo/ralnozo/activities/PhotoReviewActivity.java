/*
 * Shows one saved photo of a job and lets the user remove it, or retake it from the camera or the
 * camera roll. onResume finds the holder by mTimeShift, takes its current PhotoInfo, and shows its
 * cached image or decodes the file on a worker thread behind a progress dialog. Retake passes the
 * job, time shift and RETAKE_IMAGE to PhotoPreviewActivity (with START_CAMERA) or to
 * CameraRollPreviewActivity, then closes this screen. Remove deletes the photo from its holder,
 * saves the job and closes. The time shift survives recreation through PhotoPreviewActivity's
 * static helpers.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.utils.ImageUtils;

import java.io.IOException;

/*
 *  Preview photo from review page
 */
public class PhotoReviewActivity extends BaseJobActivity implements View.OnClickListener {
	/**
	 * Ids for showDialog: a loading spinner and the retake source chooser.
	 */
	private static final int DIALOG_PROGRESS_LOADING = 1;
	private static final int DIALOG_RETAKE = 2;

	private ImageView mImageView;
	private Button mCancelButton;

	/**
	 * Set in onResume; remove passes it to the job.
	 */
	private PhotoInfo mPhotoInfo;
	private Bitmap mBitmap;
	private long mTimeShift;

	/* Method called when activity specific work completed */
	private final Runnable mImageViewUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread. The dialog is dismissed only once the view exists, and not on
			// a screen destroyed while decoding, whose dialogs are gone.
			if (mImageView != null && !isDestroyed()) {
				mImageView.setImageBitmap(mBitmap);
                dismissDialog(DIALOG_PROGRESS_LOADING);
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so mImageViewUpdateRunnable runs there.
		mHandler = new Handler();
		setContentView(R.layout.photo_review);
		if (savedInstanceState != null) {
			getJobFromBundle(savedInstanceState);
			// Reads with PhotoPreviewActivity's helper, so the key matches what
			// onSaveInstanceState writes.
			mTimeShift = PhotoPreviewActivity.getTimeShiftFromBundle(savedInstanceState);
		} else {
			getJobFromIntent();
			mTimeShift = PhotoPreviewActivity.getTimeShiftFromBundle(getIntent().getExtras());			
		}
		initControls();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS_LOADING:
			ProgressDialog progressLoading = new ProgressDialog(this);            
			progressLoading.setMessage(getResources().getString(R.string.loading_image));
			progressLoading.setCancelable(false);
			dialog = progressLoading;
			break;
		case DIALOG_RETAKE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView dialogView = new TextView(this, null, android.R.attr.textAppearanceMedium);
			// The minimum width is in pixels.
			dialogView.setMinimumWidth(250);
			dialogView.setGravity(Gravity.CENTER);
			dialogView.setText("Take picture from?");
			builder.setView(dialogView);
			builder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The next screen is started before this one finishes, so going back from it
					// skips this review.
					onRetake();
					PhotoReviewActivity.this.finish();
				}
			});
			builder.setNeutralButton("Camera Roll", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onRetakeCameraRoll();
					PhotoReviewActivity.this.finish();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the time shift is written here; onCreate reads it back with the matching helper.
		PhotoPreviewActivity.saveTimeShift(outState, mTimeShift);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PhotoHolder ph = job.findPhotoInfoCurrent(mTimeShift); 
		int index = ph.getCurrentIndex();
		mPhotoInfo = ph.get(index);
		// mTimeShift becomes the photo's own time, so remove, retake and saved state all refer to
		// this exact photo.
		mTimeShift = mPhotoInfo.time;

		// A cached image is shown directly, with no dialog or thread.
		if (mPhotoInfo.isImageLoaded()) {
            mBitmap = mPhotoInfo.getImage();
            mImageView.setImageBitmap(mBitmap);
		} else {
            showDialog(DIALOG_PROGRESS_LOADING);
            Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The same rule as savePhotoInfo in PhotoPreviewActivity: 0 on
                            // portrait-natural devices, 90 otherwise.
                            int correctRotation = ImageUtils.defaultOrientation == Configuration.ORIENTATION_PORTRAIT
                                    ? 0 : 90;
                            mBitmap = ImageUtils.getResizedAndCorrectlyOrientedImage(mPhotoInfo.filename,
                                    getWindowManager().getDefaultDisplay().getWidth(), correctRotation);
                            // The bitmap is written on the worker and shown only through the
                            // handler, on the main thread.
                            mHandler.post(mImageViewUpdateRunnable);
                        }
                    });
            t.start();
        }
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.top_navigation_right_button:
			onCancel();
			finish();
			break;
		case R.id.retake_button:
			showDialog(DIALOG_RETAKE);
			break;
		case R.id.remove_button:
			// Removal and the job save finish before the screen closes.
			onRemove();
			finish();
			break;
		}
	}

	private void initControls() {
		mImageView = (ImageView) findViewById(R.id.photo);

		Button removeButton = (Button) findViewById(R.id.remove_button);
		removeButton.setOnClickListener(this);

		Button retakeButton = (Button) findViewById(R.id.retake_button);
		retakeButton.setOnClickListener(this);

		mCancelButton = (Button) findViewById(R.id.top_navigation_right_button);
		// The button is set up only if the layout provides it, and it is left hidden.
		if (mCancelButton != null) {
			mCancelButton.setVisibility(View.INVISIBLE);
            mCancelButton.setText(R.string.cancel);
            mCancelButton.setOnClickListener(this);
        }
	}

	private void onCancel() {
	}

	private void onRetakeCameraRoll() {
        Intent intent = new Intent(PhotoReviewActivity.this, CameraRollPreviewActivity.class);
        putJob(intent);
		CameraRollPreviewActivity.saveTimeShift(intent, mTimeShift);
		// The retake flag tells the camera-roll screen to replace the current photo rather than
		// add one.
		intent.putExtra(PhotoPreviewActivity.RETAKE_IMAGE, true);
        startActivity(intent);

	}

	private void onRetake() {
		Intent intent = new Intent(PhotoReviewActivity.this,
				PhotoPreviewActivity.class);
		putJob(intent);
        PhotoPreviewActivity.saveTimeShift(intent, mTimeShift);
        // START_CAMERA opens the camera at once; RETAKE_IMAGE makes the later save overwrite the
        // holder's current photo.
        intent.putExtra(PhotoPreviewActivity.START_CAMERA, true);
		intent.putExtra(PhotoPreviewActivity.RETAKE_IMAGE, true);
		PhotoReviewActivity.this.startActivity(intent);

	}

	private void onRemove() { 
        // The holder is found by the same lookup onResume used, so the photo removed is the one
        // shown.
        PhotoHolder ph = job.findPhotoInfoCurrent(mTimeShift);
		job.removePhoto(ph, mPhotoInfo);
		try {
			job.save();
        } catch (IOException ex) {
            // A failed save is only toasted, and the caller still finishes the screen.
            toast(R.string.job_save_error, ex);
        }
	}
}
