/*
 * Shows a freshly captured photo and lets the user use it, retake it, or save it and take another.
 * The camera is launched with request code 12. onActivityResult stores the temp path, rotation and
 * landscape flag, and onResume decodes a screen-width bitmap on a worker thread, then posts
 * mLoadPreviewRunnable to show it. Saving runs on a worker thread that writes the image into the
 * job's PhotoInfo and saves the job. It then posts mImageSavingRunnable, which either relaunches
 * the camera or returns result 12. The job, mHandler and toast come from BaseJobActivity, and the
 * job is restored from the intent or the saved bundle.
 */
package com.ralnozo.ralnozo.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.utils.ImageUtils;

import java.io.File;
import java.io.IOException;

public class PhotoPreviewActivity extends BaseJobActivity implements View.OnClickListener {

    /**
     * Intent extra key: on a fresh start, its presence opens the camera at once.
     */
    public static final String START_CAMERA = "start_camera";
	public static final String RETAKE_IMAGE = "retake_image";
	/**
	 * Ids for showDialog; each dialog is dismissed by the runnable that ends its worker.
	 */
	private static final int DIALOG_PROGRESS_SAVING = 1;
    private static final int DIALOG_PROGRESS_LOADING = 2;
	/**
	 * Saved-state key for the temp file path, so a recreated screen can reload the preview.
	 */
	private static final String FILE_NAME = "file_name";
	/**
	 * Shared by the static helpers, so PhotoReviewActivity reads and writes the same key.
	 */
	private static final String TIME_SHIFT_KEY = "timeShift";

	private Bitmap mImage;
	private ImageView mImageView;
	private File mPhotoTempFile;
	/**
	 * Identifies which photo entry of the job is looked up when saving.
	 */
	private long mTimeShift;

	/**
	 * When true, saving overwrites the current photo of the holder found by mTimeShift instead of
	 * adding one.
	 */
	private boolean mIsRetake = false;
	/**
	 * Chooses what mImageSavingRunnable does once saving ends: reopen the camera, or return and
	 * finish.
	 */
	private boolean mIsTakeAnother = false;
	/**
	 * Capture rotation from the camera result; savePhoto lowers it by 90 on portrait-natural
	 * devices before it is converted for the image.
	 */
	private float mRotation = 0;
	private boolean mLandscape = true;

	/* Methods called when activity specific work completed */
	private final Runnable mLoadPreviewRunnable = new Runnable() {
		@Override
		public void run() {
			// A screen destroyed while decoding has no dialog left; its recreated screen loads anew.
			if (isDestroyed())
				return;
			dismissDialog(DIALOG_PROGRESS_LOADING);
			// The bitmap is shown only if decoding left one in mImage.
			if (mImage != null)
				PhotoPreviewActivity.this.mImageView.setImageBitmap(mImage);
		}
	};
	private final Runnable mImageSavingRunnable = new Runnable() {
		@Override
		public void run() {
			dismissDialog(DIALOG_PROGRESS_SAVING);
			if (mIsTakeAnother)
				PhotoPreviewActivity.this.startCameraActivity();	
			else {
				// Result code 12 reports to the caller that the photo was saved.
				setResult(12);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so both completion runnables run there.
		mHandler = new Handler();
		setContentView(R.layout.photo_preview);
		Bundle extras = getIntent().getExtras();

		if (savedInstanceState != null) {
			// On recreation, the job and time shift come from saved state and the camera is not
			// relaunched.
			getJobFromBundle(savedInstanceState);
			mTimeShift = getTimeShiftFromBundle(savedInstanceState);
		} else {
			getJobFromIntent();
			getTimeShiftFromIntent();
			if (extras != null) {
				// Only a fresh launch carrying START_CAMERA opens the camera right away; the
				// preview appears after its result arrives.
				if (extras.containsKey(START_CAMERA)) {
					startCameraActivity();
				}
			}
		}
		// Read from the launch intent, or from saved state after recreation, since "take another"
		// clears it.
		if (extras != null) {
			if (extras.containsKey(RETAKE_IMAGE)) {
				mIsRetake = true;
			} else {
				mIsRetake = false;
			}
		}
		if (savedInstanceState != null) {
			mIsRetake = savedInstanceState.getBoolean(RETAKE_IMAGE, mIsRetake);
		}
		initControls();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(START_CAMERA, false);
		outState.putBoolean(RETAKE_IMAGE, mIsRetake);
		// The temp path is saved so onRestoreInstanceState can set it before onResume reloads the
		// preview.
		if (mPhotoTempFile != null)
			outState.putString(FILE_NAME, mPhotoTempFile.toString());
		saveTimeShift(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(FILE_NAME))
			mPhotoTempFile = new File(savedInstanceState.getString(FILE_NAME));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS_SAVING:
			ProgressDialog progressSaving = new ProgressDialog(this);
			progressSaving.setMessage(getResources().getString(R.string.saving_image));
			// Not cancelable, so the user cannot act while the worker thread still holds the image
			// or job.
			progressSaving.setCancelable(false);
			dialog = progressSaving;
			break;
		case DIALOG_PROGRESS_LOADING:
			ProgressDialog progressLoading = new ProgressDialog(this);            
			progressLoading.setMessage(getResources().getString(R.string.loading_image));
			progressLoading.setCancelable(false);
			dialog = progressLoading;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private void initControls() {
		mImageView = (ImageView) findViewById(R.id.photo);

		Button useButton = (Button) findViewById(R.id.use_button);
		useButton.setOnClickListener(this);

		Button retakeButton = (Button) findViewById(R.id.retake_button);
		retakeButton.setOnClickListener(this);

		Button takeAnotherButton = (Button) findViewById(R.id.take_button);
		takeAnotherButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.retake_button) {
			// Retake relaunches the camera; its result replaces the temp path, rotation and
			// landscape flag.
			startCameraActivity();
		} else if (id == R.id.take_button) {
			// The dialog is shown before the worker starts and is dismissed by
			// mImageSavingRunnable.
			showDialog(DIALOG_PROGRESS_SAVING);
			mIsTakeAnother = true;
			savePhoto();
			// Cleared only after savePhoto has copied the flag, so this save still overwrites,
			// while the next photo is added as new.
			mIsRetake = false;
		} else if (id == R.id.use_button) {
			showDialog(DIALOG_PROGRESS_SAVING);
			mIsTakeAnother = false;
			savePhoto();
		}
	}

	@Override
	protected void onDestroy() {
		// The temp file is removed once the screen finishes; a recreated screen reloads it. onResume
		// checks exists(), so a missing file just skips loading.
		if (mPhotoTempFile != null && isFinishing()) {
			mPhotoTempFile.delete();
		}
		clearImage();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Load image for preview */
		final int width = getWindowManager().getDefaultDisplay().getWidth();
		if (mPhotoTempFile != null && mPhotoTempFile.exists()) {
			showDialog(DIALOG_PROGRESS_LOADING);
			// The old bitmap is recycled on the main thread before the worker replaces mImage.
			clearImage();			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					mImage = ImageUtils.getBitmapFromFile(mPhotoTempFile, width);
					// Only positive rotations are applied, so 90 gives a quarter turn and 0 leaves
					// the decoded bitmap as is.
					if (mRotation > 0) {
						Matrix m = new Matrix();
						m.postRotate(mRotation);
						mImage = Bitmap.createBitmap(mImage, 0, 0,
								mImage.getWidth(), mImage.getHeight(), m, true);
					}
					// The bitmap is written on the worker and shown only through the handler, on
					// the main thread.
					mHandler.post(mLoadPreviewRunnable);
				}
			});

			t.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful camera result is taken; a cancelled camera returns another code, so
		// this screen finishes too.
		if (requestCode == 12 && resultCode == 12) {
			mRotation = data.getFloatExtra(PhotoCameraActivity.PHOTO_ROTATION, 0);
			// A missing flag defaults to landscape.
			mLandscape = data.getBooleanExtra(PhotoCameraActivity.PHOTO_LANDSCAPE, true);
			String tempFile = data.getStringExtra(PhotoCameraActivity.PHOTO_TEMP_FILE);
            // The path is missing when the camera failed to write, and the previous temp file is
            // then kept.
            if (tempFile != null) {
                mPhotoTempFile = new File(tempFile);
            }
        } else {
            finish();
        }
	}

	private void getTimeShiftFromIntent() {
		Intent i = getIntent();
		mTimeShift = getTimeShiftFromBundle(i.getExtras()); 
	}
	
	public static long getTimeShiftFromBundle(Bundle extras) {
		// Returns 0 when the bundle is null or has no time shift, since Bundle.getLong defaults to
		// 0.
		long value = 0L;
		if (extras != null)
			value = extras.getLong(PhotoPreviewActivity.TIME_SHIFT_KEY);
		return value;
	}
	
	private void saveTimeShift(Bundle bundle) {
		bundle.putLong(PhotoPreviewActivity.TIME_SHIFT_KEY, mTimeShift);
	}
	
	public static void saveTimeShift(Intent i, long timeShift) {
		i.putExtra(PhotoPreviewActivity.TIME_SHIFT_KEY, timeShift); 	
	}
	
	public static void saveTimeShift(Bundle b, long timeShift) {
		b.putLong(PhotoPreviewActivity.TIME_SHIFT_KEY, timeShift); 	
	}

	private void startCameraActivity() {
		Intent i = new Intent(this, PhotoCameraActivity.class);
		// Request code 12 is the one onActivityResult accepts.
		startActivityForResult(i, 12);
	}

	private void clearImage() {
		if (mImage != null) {
			// The view drops the bitmap before recycle, so it never draws a recycled bitmap.
			mImageView.setImageBitmap(null);
			mImage.recycle();
			mImage = null;
		}
	}

	private void savePhoto() {
		// The preview bitmap is freed before saving, which lowers memory use during the image
		// write.
		clearImage();
		// A snapshot, because onClick clears mIsRetake right after starting this thread.
		final boolean isRetake = mIsRetake;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (ImageUtils.defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// Runs on the worker and changes mRotation itself: 90 becomes 0, and 0 becomes
					// -90.
					mRotation -= 90;
				}
				if (isRetake) {
					// Retake replaces the current photo of the holder found by mTimeShift; if no
					// holder or photo is found, nothing is written.
					PhotoHolder ph = job.findPhotoInfo(mTimeShift);
					if (ph != null && ph.size() > 0) {
						PhotoInfo pi = ph.get(ph.getCurrentIndex());
						if (pi != null) {
							savePhotoInfo(pi, mPhotoTempFile);
						}
					}		 
				} else {
					PhotoInfo photoInfo = job.getPhotoInfo(mTimeShift);
					PhotoPreviewActivity.this.savePhotoInfo(photoInfo, mPhotoTempFile);
				}
				// The job is saved even when writing the image failed, and the completion runnable
				// is posted either way.
				try {
					job.save();
				} catch (IOException ex) {
					toast(R.string.job_save_error, ex);
				}
				mHandler.post(mImageSavingRunnable);
			}
		});
		t.start();
	}

	private void savePhotoInfo(PhotoInfo photoInfo, File photo) {
		if (photoInfo != null && photo != null) {
			// The stored rotation field depends only on the device's natural orientation, 0 for
			// portrait and 90 otherwise; the capture rotation goes to saveImage instead.
			photoInfo.rotation =
					((ImageUtils.defaultOrientation == Configuration.ORIENTATION_PORTRAIT)
					?
					0 : 90);
			photoInfo.landscape = mLandscape;
			try {
				// The float is truncated to int before conversion, so -90.0 becomes -90.
				int correctedRotation = ImageUtils.convertDisplayDegreesToImageDegrees((int)mRotation);
				photoInfo.saveImage(photo, correctedRotation);
			} catch (IOException ex) {
				toast(R.string.saving_image_error, ex);
			}
			Log.d("PhotoPreview", "Saved picture with rotation " + mRotation);
		}
	}
}
