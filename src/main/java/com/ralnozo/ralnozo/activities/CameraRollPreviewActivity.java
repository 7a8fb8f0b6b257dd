/*
 * Lets the user pick an image from the gallery, previews it, and on confirmation writes it into a
 * photo entry of the current job and saves the job. The first onCreate launches the picker;
 * onActivityResult stores the chosen URI or finishes on cancel, and the following onResume decodes
 * it on a worker thread while a loading dialog is shown. Both worker threads hand back to the main
 * thread through mHandler, whose runnables either update the view or finish the screen, and
 * dismiss the matching dialog. The selected URI and the time shift survive recreation through the
 * saved-instance bundle, so a rotated screen reloads the same image.
 */
package com.ralnozo.ralnozo.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.utils.ImageUtils;

import java.io.File;
import java.io.IOException;

public class CameraRollPreviewActivity extends BaseJobActivity implements View.OnClickListener
{
    /**
     * Request code for the gallery pick; onActivityResult takes no action for any other code.
     */
    private static final int SELECT_IMAGE         = 1;
    /**
     * Intent extra key whose presence alone, not its value, marks the launch as a retake of an
     * existing photo.
     */
    public static final String RETAKE_IMAGE = "retake_image";
    private static final String IMAGE_KEY = "image_key";
    private static final int DIALOG_PROGRESS_LOADING        = 1;
    private static final int DIALOG_PROGRESS_SAVING         = 2;
    private static final String TIME_SHIFT_KEY = "timeShift";
    
    private ImageView mImageView;
    private Bitmap    mBitmap;
    /**
     * URI of the chosen image; it is null until the picker returns, and onResume loads a preview
     * only once it is set.
     */
    private Uri       mSelectedImage;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * worker threads run on the UI thread.
     */
    private Handler   mHandler    = new Handler();
    /**
     * Passed to job.findPhotoInfo or job.getPhotoInfo to locate the photo entry this image belongs
     * to; it is 0 when no value was supplied.
     */
    private long      mTimeShift;
    private boolean mIsRetake = false;
    
    private final Runnable mImageViewUpdateRunnable = new Runnable()
    {
        public void run()
        {
            // Skips the update when the activity was destroyed while the worker thread was still
            // decoding, since the view and dialog belong to that destroyed instance.
            if (mImageView != null && !isDestroyed())
            {
                mImageView.setImageBitmap(mBitmap);
                dismissDialog(DIALOG_PROGRESS_LOADING);
            }
        }
    };
    
    private final Runnable mImageSavingRunnable = new Runnable()
    {
        public void run()
        {
            // Posted by the save thread only after job.save() has returned, so the screen closes
            // after the write completes.
            dismissDialog(DIALOG_PROGRESS_SAVING);
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_roll_preview);
        initControls();
        
        // Only a fresh start opens the picker; after recreation the job and time shift come from
        // the saved state, and onRestoreInstanceState supplies the URI.
        if (savedInstanceState == null)
        {
            getJobFromIntent();
            mTimeShift = getTimeShiftFromBundle(getIntent().getExtras());
            startCameraRoll();
        }
        else
        {
            getJobFromBundle(savedInstanceState);
            mTimeShift = getTimeShiftFromBundle(savedInstanceState);
        }
        // The retake flag is read from the launch intent in both branches, because it is not kept
        // in the saved state.
        Bundle b = getIntent().getExtras();
        if((b != null) && (b.containsKey(CameraRollPreviewActivity.RETAKE_IMAGE)))
        {
            this.mIsRetake = true;
        }
        else
        {
            this.mIsRetake = false;
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // onActivityResult runs before onResume, so a URI just returned by the picker is loaded
        // here; this also reloads the preview after recreation or a return from the background.
        if (mSelectedImage != null)
        {
        	putImageFromUri();
        }
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    outState.putParcelable(IMAGE_KEY, mSelectedImage);
	    saveTimeShift(outState, mTimeShift);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	if (savedInstanceState != null && savedInstanceState.containsKey(IMAGE_KEY))
    	{
    		mSelectedImage = savedInstanceState.getParcelable(IMAGE_KEY);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
    	switch(requestCode)
        {
    	    case(SELECT_IMAGE):
    	        if (resultCode == RESULT_OK)
    	        {
    	            mSelectedImage = data.getData();
    	        }
    	        else if (resultCode == RESULT_CANCELED)
    	        {
    	            // Cancelling the picker closes this screen with RESULT_CANCELED, since there
    	            // is nothing to preview; any other non-OK result leaves the screen as it is.
    	            setResult(RESULT_CANCELED);
    	            finish();
    	        }
    	        break;
                
    	    default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case (DIALOG_PROGRESS_LOADING):
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getResources().getString(R.string.loading_image));
                // Not cancelable, so the dialog stays up until the runnable posted by the worker
                // thread dismisses it.
                progress.setCancelable(false);
                dialog = progress;
                break;
            }

            case (DIALOG_PROGRESS_SAVING):
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getResources().getString(R.string.saving_image));
                progress.setCancelable(false);
                dialog = progress;
                break;
            }
            
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    public void onClick(View v)
    {
        switch(v.getId())
        {
        	case R.id.cancel_button:
        		// Cancel reopens the picker instead of closing; a new choice replaces
        		// mSelectedImage and the next onResume reloads it.
        		startCameraRoll();
        		break;
        	case R.id.use_button:
                // The saving dialog is shown before the worker thread starts and is dismissed by
                // mImageSavingRunnable.
                showDialog(DIALOG_PROGRESS_SAVING);
        		savePhoto();
        		break;
        }
    }
    
    private void initControls()
    {
        Button button = (Button)findViewById(R.id.use_button);
        button.setOnClickListener(this);
                
        button = (Button)findViewById(R.id.cancel_button);
        button.setOnClickListener(this);

        mImageView = (ImageView)findViewById(R.id.image_preview);
    }
    
    private void startCameraRoll()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SELECT_IMAGE);
    }
    
    private void putImageFromUri()
    {
        showDialog(DIALOG_PROGRESS_LOADING);

        Thread t = new Thread(new Runnable() 
        {
            public void run() 
            {
            	// Decoding runs off the UI thread; the result goes back through mHandler because
            	// the view may only be touched on the UI thread.
            	mBitmap = ImageUtils.getCorrectlyOrientedImage(getApplicationContext(), mSelectedImage);
                mHandler.post(mImageViewUpdateRunnable);
            }
        });
        t.start();
    }
    
    public static long getTimeShiftFromBundle(Bundle extras)
    {
        // Returns 0 for a null bundle, and Bundle.getLong also gives 0 when the key is absent.
        long timeShift = 0;
        if (extras != null)
        {
            timeShift = extras.getLong(TIME_SHIFT_KEY);
        }
        return timeShift;
    }
    
    /**
     * Uses the same private key that getTimeShiftFromBundle reads, so other classes can pass the
     * value in without knowing the key.
     */
    public static void saveTimeShift(Intent intent, long timeShift) 
    {
        intent.putExtra(TIME_SHIFT_KEY, timeShift);
    }
    
    public static void saveTimeShift(Bundle bundle, long timeShift)
    {
    	bundle.putLong(TIME_SHIFT_KEY, timeShift);
    }
    
    private void savePhoto()
    {
    	Thread t = new Thread(new Runnable()
    	{
			public void run()
			{
				File file = ImageUtils.getFileFromUri(mSelectedImage, getContentResolver());

				// A retake overwrites the current photo of the holder found by the time shift;
				// with no holder, an empty holder or a null current slot, nothing is written, but
				// the job is still saved.
				if(CameraRollPreviewActivity.this.mIsRetake)
				{
					PhotoHolder ph = job.findPhotoInfo(mTimeShift);
					if(ph != null)
					{
						if(ph.size() > 0)
						{
							PhotoInfo photoInfo = ph.get(ph.getCurrentIndex());
							if(photoInfo != null)
							{
								savePhotoInfo(photoInfo, file);
							}
						}
					}
				}
				else
				{
					// Otherwise the job supplies the photo entry for this time shift;
					// savePhotoInfo ignores a null result.
					PhotoInfo photoInfo = job.getPhotoInfo(mTimeShift);
					savePhotoInfo(photoInfo, file);
				}


                try
                {
                    job.save();
                }
                catch (IOException ex)
                {
                    toast(R.string.job_save_error, ex);
                }
				
				// Posted even after an IOException has been reported, so the dialog closes and the
				// screen finishes in either case.
				mHandler.post(mImageSavingRunnable);				
			} 
    	});
    	t.start();
    }
    
    private void savePhotoInfo(PhotoInfo photoInfo,  File file)
    {
        if(photoInfo != null && file != null)
        {
            // Rotation is 0 when the default orientation is portrait and 90 otherwise. Landscape
            // is taken from mBitmap, the preview decoded in putImageFromUri; for example, 4000
            // wide by 3000 high gives true.
            photoInfo.rotation  = (ImageUtils.defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? 0 : 90;
    		photoInfo.landscape = mBitmap.getHeight() < mBitmap.getWidth();
    		
            try
            {
                photoInfo.saveImage(file, 0);
            }
            catch (IOException ex)
            {
                toast(R.string.saving_image_error, ex);
            }
        }
    }
}
