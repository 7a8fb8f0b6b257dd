/*
 * Runs a full-screen camera preview, captures one JPEG into a temp file, and hands its path and
 * rotation back to the caller as an activity result. The surface callbacks drive the camera:
 * surfaceCreated opens it, surfaceChanged rebinds and restarts the preview, and surfaceDestroyed
 * releases it. Between onResume and onPause the orientation sensor keeps the latest roll in
 * mSensorZ. On capture, the shutter callback turns that roll or the display rotation into
 * mRotation. The JPEG callback then writes the file and posts mSaveTempImageCompleted, which sets
 * result code 12 and finishes.
 */
package com.ralnozo.ralnozo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhotoCameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, SensorEventListener {
    /**
     * Keys of the result extras; PhotoPreviewActivity reads them back in its onActivityResult.
     */
    public static final String PHOTO_TEMP_FILE = "tempFile";
    public static final String PHOTO_LANDSCAPE = "landscape";
    public static final String PHOTO_ROTATION = "rotation";

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private File mPhotoTempFile;
    /**
     * Tracks whether the preview is running, so surfaceChanged stops it only when needed before
     * rebinding the surface.
     */
    private boolean mPreviewRunning;

    private ImageButton mTakePictureButton;
    private ImageButton mCancelButton;
    /**
     * Set when a capture starts and never cleared, because the screen finishes after the capture;
     * it keeps onConfigurationChanged from restarting the preview mid-capture.
     */
    private boolean isTakingPicture;
    private SensorManager mSensorManager;

    private float mSensorZ = 0;
    /**
     * Capture rotation in degrees, taken in the shutter callback; getRotation yields only 0, 90,
     * 180 or 270.
     */
    private float mRotation = 0;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on the main
     * thread.
     */
    private final Handler mHandler = new Handler();

    /* Method called when image saving completed */
    private final Runnable mSaveTempImageCompleted = new Runnable() {

        @Override
        public void run() {
            // The result always carries code 12; if the write failed, no extras are set, and the
            // caller must cope with a missing temp path.
            Intent result = new Intent();
            if (mPhotoTempFile != null) {
                result.putExtra(PHOTO_TEMP_FILE, mPhotoTempFile.toString());
                // Landscape is false only for 90 and 270, so a 180 or 0 capture counts as
                // landscape.
                result.putExtra(PHOTO_LANDSCAPE,
                        mRotation != 90 && mRotation != 270);
                result.putExtra(PHOTO_ROTATION, mRotation);
            }
            setResult(12, result);
            finish();
        }
    };

    /* Callback for image saving to file */
    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // A fixed file name, so each capture overwrites the previous temp file.
            File outputFile = new File(RalnoZoApplication.getDataFolder() + "photo_temp.tmp");
            try (FileOutputStream photoStream = new FileOutputStream(outputFile)) {
                photoStream.write(data);
                // Assigned only after the write succeeds, so on an IOException the result carries
                // no path.
                mPhotoTempFile = outputFile;
            } catch (IOException e) {
                Toast.makeText(PhotoCameraActivity.this, R.string.saving_image_error, Toast.LENGTH_LONG).show();
            } finally {
                // Posted in finally, so the screen returns a result and closes whether or not
                // saving worked.
                mHandler.post(mSaveTempImageCompleted);
            }
        }
    };

    private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            // Sampled at the shutter moment, so a device moved afterwards does not change the
            // stored rotation.
            mRotation = getRotation();
            if (mRotation < 0) {
                mRotation += 360;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera);

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // Push-buffer surfaces are what camera preview needed on older platform versions; newer
        // ones ignore this setting.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mTakePictureButton = (ImageButton) findViewById(R.id.take_picture_button);
        mTakePictureButton.setOnClickListener(this);
        mCancelButton = (ImageButton) findViewById(R.id.cancel);
        // Both buttons share this activity as listener; onClick tells them apart by view id.
        mCancelButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Uses the first orientation sensor, if any; without one, mSensorZ stays 0, which
        // getRotation maps to 90 on non-tablet devices.
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensorList != null && sensorList.size() > 0) {
            Sensor s = sensorList.get(0);
            mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_FASTEST);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mSensorManager != null) {
            // Unregisters so sensor events stop while the screen is paused; onResume registers
            // again.
            mSensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A running preview is stopped before being rebound, because the surface size or format
        // has changed.
        if (mPreviewRunning) {
            mCamera.stopPreview();
            mPreviewRunning = false;
        }

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failed bind is only logged, and the preview is still started.
            e.printStackTrace();
        }

        mCamera.startPreview();
        mPreviewRunning = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reuses a camera that is still open; Camera.open() opens the first back-facing camera.
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        setCorrectDisplayOrientation();
    }

    private void setCorrectDisplayOrientation() {
        int rotation = ImageUtils.getCorrectOrientationDegrees(getWindowManager());
        mCamera.setDisplayOrientation(rotation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The preview stops and both buttons are disabled while the new configuration is applied.
        mCamera.stopPreview();
        mTakePictureButton.setEnabled(false);
        mCancelButton.setEnabled(false);
        super.onConfigurationChanged(newConfig);
        // Orientation, the buttons and the preview are left alone while a capture is in progress.
        if (!isTakingPicture) {
            setCorrectDisplayOrientation();
            mTakePictureButton.setEnabled(true);
            mCancelButton.setEnabled(true);
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing lets other apps use the camera; nulling lets the next surfaceCreated open it
        // again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mPreviewRunning = false;
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons are disabled before branching, so a second tap cannot start another capture
        // or cancel mid-capture.
        mTakePictureButton.setEnabled(false);
        mCancelButton.setEnabled(false);
        if (id == R.id.take_picture_button) {
            mTakePictureButton.setBackgroundResource(R.drawable.camera_toolbar_button_picture_pressed);
            isTakingPicture = true;
            // No raw callback is passed; only the shutter and JPEG callbacks are used.
            mCamera.takePicture(mShutterCallback, null, mJpegCallback);
        } else if (id == R.id.cancel) {
            mCancelButton.setBackgroundResource(R.drawable.camera_toolbar_button_cancel_pressed);
            // Finishing without setResult returns RESULT_CANCELED, which PhotoPreviewActivity
            // answers by finishing too.
            finish();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // roll angle reported by the orientation sensor
        mSensorZ = event.values[2];
    }

    /**
     * Tablets (natural orientation landscape) map the display rotation: 270 gives 90, 180 gives
     * 180, 90 gives 270, 0 gives 0. Other devices use the sensor roll instead, so a roll of 10
     * gives 90, -70 gives 180, and 60 gives 0.
     */
    private int getRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean tablet = ImageUtils.defaultOrientation == Configuration.ORIENTATION_LANDSCAPE;
        int result = 0;

        if (tablet) {
            if (rotation == Surface.ROTATION_270) {
                result = 90;
            } else if (rotation == Surface.ROTATION_180) {
                result = 180;
            } else if (rotation == Surface.ROTATION_90) {
                result = 270;
            }
        } else {
            // Checked first, so the boundary value -45 yields 90, not 180.
            if ((mSensorZ <= 45) && (mSensorZ) >= -45) {
                result = 90;
            } else if (mSensorZ >= -90 && mSensorZ <= -45) {
                result = 180;
            }
        }
        return result;
    }
}
