/*
 * Drives the photo screens of a dictation through Robolectric, from the playback screen to the
 * camera, camera roll, preview and review screens, and checks what ends up in the job's photo
 * stacks and on disk. Each test builds the activities by hand and passes the results between them
 * with the captured intents. The camera is a shadow that returns whatever bytes the test put in
 * CameraWithPicture.picture. setUp loads the job list through the recording screen and creates the
 * job that every test uses. Pictures are small solid-colour JPEGs, so each photo can be told apart
 * by its colour or by its bytes.
 */
package com.ralnozo.ralnozo.activities;

import static com.ralnozo.ralnozo.TestSupport.app;
import static com.ralnozo.ralnozo.TestSupport.nextStarted;
import static com.ralnozo.ralnozo.TestSupport.waitUntil;
import static com.ralnozo.ralnozo.activities.Screens.clickPositive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ralnozo.ralnozo.ContentStandIn;
import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.TestSupport;
import com.ralnozo.ralnozo.drawables.PhotoMarkerDrawable;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Photos in a dictation: taken, picked from the camera roll, stepped through, changed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoJobsTest.CameraWithPicture.class)
public class PhotoJobsTest {

	/** The camera, taking the picture that the test holds up to it. */
	@Implements(Camera.class)
	public static class CameraWithPicture extends ShadowCamera {
		/**
		 * Static, so it is shared by every camera built in this test class; takePicture below sets
		 * it before each button press, because the shadow reads it at the moment of the shot.
		 */
		static byte[] picture;

		/**
		 * Replaces Camera.takePicture. It fires the shutter callback and then the JPEG callback in
		 * the same call, so the picture is delivered before performClick returns; the raw callback
		 * is never called.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			shutter.onShutter();
			jpeg.onPictureTaken(picture, null);
		}
	}

	/**
	 * Created anew for each test, and found again by the screens through its index in
	 * app().jobList.
	 */
	private Job job;

	@Before
	public void setUp() throws Exception {
		// The job list is loaded once the recording screen is up, so this must come before newJob.
		Robolectric.buildActivity(RecordingActivity.class, new Intent(app(), RecordingActivity.class)).setup();
		waitUntil(() -> app().jobList != null);
		job = TestSupport.newJob(250);
	}

	/**
	 * Paints the whole image one colour and encodes it as JPEG, so later tests can tell photos
	 * apart by colour even though the encoding is lossy.
	 */
	private static byte[] jpeg(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Puts the image in the media store stand-in, as the one the picker picks. */
	private static byte[] pickable(byte[] image) throws IOException {
		// Writes the bytes to the cache and registers that file under the MediaStore authority, so
		// a picked content URI resolves to it; the same bytes are returned for comparison with
		// what gets stored.
		File file = new File(app().getCacheDir(), "picked.jpg");
		Files.write(file.toPath(), image);
		ContentStandIn.serve(MediaStore.AUTHORITY, MediaStore.Images.Media.DATA, file.getPath(), file);
		return image;
	}

	/**
	 * getPhotoInfo(time) gives the photo a filename, and the playback screen later finds the photo
	 * in the job, so the bytes are written there and the job is saved before any screen is opened.
	 */
	private PhotoInfo photo(long time, byte[] picture) throws IOException {
		PhotoInfo photo = job.getPhotoInfo(time);
		Files.write(new File(photo.filename).toPath(), picture);
		job.save();
		return photo;
	}

	/**
	 * The screens find the job by its list index, so the job must already be in app().jobList or
	 * the extra will be -1.
	 */
	private Intent forJob(Class<? extends Activity> activity) {
		return new Intent(app(), activity).putExtra(BaseJobActivity.JOB_KEY, app().jobList.indexOf(job));
	}

	/**
	 * Calls the seek bar listener with fromUser true, as a drag would, so the playback position is
	 * the given number of milliseconds before any photo button is pressed.
	 */
	private PlayingActivity playingAt(int millis) {
		PlayingActivity playing = Robolectric.buildActivity(PlayingActivity.class, forJob(PlayingActivity.class)).setup().get();
		SeekBar bar = (SeekBar) playing.findViewById(R.id.progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
		return playing;
	}

	/**
	 * True once an actual bitmap has been loaded into the view; the photo loads asynchronously, so
	 * callers poll this.
	 */
	private static boolean shows(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	/** Takes a picture on the camera screen that the preview screen started, and hands it back. */
	private static void takePicture(ActivityController<PhotoPreviewActivity> preview, byte[] picture) {
		// The preview screen starts the camera by itself when it is set up, so the next started
		// intent is expected to be the camera.
		Intent cameraIntent = nextStarted();
		assertEquals(PhotoCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
		// The preview is paused while the camera runs and is resumed after receiving the result,
		// which follows the order of a real activity-for-result round trip.
		preview.pause();
		PhotoCameraActivity camera = Robolectric.buildActivity(PhotoCameraActivity.class, cameraIntent).setup().get();
		// Calling surfaceCreated directly stands in for the preview surface appearing, before the
		// capture button is pressed.
		camera.surfaceCreated(null);
		CameraWithPicture.picture = picture;
		camera.findViewById(R.id.take_picture_button).performClick();
		// The camera finishes after the picture is saved; its result code and intent are then
		// handed to the preview.
		waitUntil(camera::isFinishing);
		ShadowActivity result = shadowOf(camera);
		shadowOf(preview.get()).receiveResult(cameraIntent, result.getResultCode(), result.getResultIntent());
		preview.resume();
		// Returns only once the preview shows the new picture, so the next button press acts on a
		// loaded image.
		waitUntil(() -> shows((ImageView) preview.get().findViewById(R.id.photo)));
	}

	/** On the camera roll screen, picks the media store's image and uses it. */
	private static void pickAndUse(Intent rollIntent) {
		// Setting up the roll screen starts the image picker at once; that pick intent is taken as
		// the next started one.
		ActivityController<CameraRollPreviewActivity> roll = Robolectric.buildActivity(CameraRollPreviewActivity.class, rollIntent).setup();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		roll.pause();
		// The row id in the returned URI is arbitrary, because the file registered by pickable is
		// what the URI resolves to.
		shadowOf(roll.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		roll.resume();
		waitUntil(() -> shows((ImageView) roll.get().findViewById(R.id.image_preview)));
		// Use is pressed only after the preview shows the picked image, and the helper returns
		// once the roll screen finishes, which is when the image has been stored in the job.
		roll.get().findViewById(R.id.use_button).performClick();
		waitUntil(() -> roll.get().isFinishing());
	}

	@Test
	public void takingPhotosStoresThemAtTheWholeSecond() throws Exception {
		// 2300 ms is inside second 2, so the photos are expected to be stored at 2000.
		PlayingActivity playing = playingAt(2300);
		playing.findViewById(R.id.camera_button).performClick();
		ActivityController<PhotoPreviewActivity> preview = Robolectric.buildActivity(PhotoPreviewActivity.class, nextStarted()).setup();

		takePicture(preview, jpeg(64, 48, Color.RED));
		// Retake throws the red picture away before it is stored, so the job still has no photo
		// list.
		preview.get().findViewById(R.id.retake_button).performClick();
		assertEquals(null, job.photos);
		takePicture(preview, jpeg(64, 48, Color.GREEN));
		// Take stores the green picture and keeps the preview open for another shot.
		preview.get().findViewById(R.id.take_button).performClick();
		waitUntil(() -> job.photos != null && job.photos.getFirst().size() == 1);
		takePicture(preview, jpeg(64, 48, Color.BLUE));
		// Recreating the preview before Use checks that the blue picture survives the activity
		// being rebuilt.
		preview.recreate();
		preview.get().findViewById(R.id.use_button).performClick();
		waitUntil(() -> preview.get().isFinishing());

		// Green and blue share one time, so they form one stack of two, while red never made it
		// into the job.
		assertEquals(1, job.photos.size());
		PhotoHolder stack = job.photos.getFirst();
		assertEquals(2, stack.size());
		for (int i = 0; i < 2; i++) {
			File file = new File(stack.get(i).filename);
			assertEquals(2000, stack.get(i).time);
			// A file name is the job name, the whole second and a trailing number, for example the
			// job name followed by _2000_ and a number.
			assertTrue(file.getName().matches(job.name + "_2000_[0-9]+\\.jpg"));
			assertTrue(file.length() > 0);
			assertTrue(stack.get(i).isPictureTaken());
		}
	}

	@Test
	public void addingAPhotoFromTheCameraRollStoresThePickedImage() throws Exception {
		byte[] picked = pickable(jpeg(80, 60, Color.ORANGE));

		PlayingActivity playing = playingAt(1700);
		playing.findViewById(R.id.camera_roll_button).performClick();
		Intent rollIntent = nextStarted();
		pickAndUse(rollIntent);
		PhotoInfo stored = job.photos.getFirst().getPhoto();
		// 1700 ms is rounded down to 1000, the same as with camera photos.
		assertEquals(1000, stored.time);
		// The picked bytes are copied unchanged, not re-encoded.
		assertArrayEquals(picked, Files.readAllBytes(new File(stored.filename).toPath()));

		// A second roll screen whose picker comes back cancelled finishes itself without storing
		// anything.
		CameraRollPreviewActivity cancelled = Robolectric.buildActivity(CameraRollPreviewActivity.class, rollIntent).setup().get();
		shadowOf(cancelled).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void photosShowAtTheirTimeAndStepThroughStacks() throws Exception {
		// There is one photo at 1000 and a stack of two at 3000; the playback screen opens at the
		// end of the sound.
		PhotoInfo single = photo(1000, jpeg(40, 30, Color.RED));
		PhotoInfo first = photo(3000, jpeg(40, 30, Color.GREEN));
		PhotoInfo second = photo(3000, jpeg(40, 30, Color.BLUE));
		PlayingActivity playing = Robolectric.buildActivity(PlayingActivity.class, forJob(PlayingActivity.class)).setup().get();
		assertTrue(playing.findViewById(R.id.photo_markers).getBackground() instanceof PhotoMarkerDrawable);
		ImageView shown = (ImageView) playing.findViewById(R.id.photo_preview);

		// Going back from the end, the steps are the last photo of the 3000 stack, then the first
		// one, then the 1000 photo; going forward retraces the same path.
		PhotoInfo[] expected = { second, first, single, first, second };
		int[] buttons = { R.id.back_image_button, R.id.back_image_button, R.id.back_image_button,
				R.id.next_image_button, R.id.next_image_button };
		for (int i = 0; i < buttons.length; i++) {
			playing.findViewById(buttons[i]).performClick();
			PhotoInfo photo = expected[i];
			// Each step also moves playback to the photo's time.
			assertEquals(photo.time, app().audioController.getCurrentTime());
			// Checking the same bitmap instance shows that the preview displays the photo's own
			// small image, not a copy.
			waitUntil(() -> photo.isSmallImageLoaded() && shows(shown)
					&& ((BitmapDrawable) shown.getDrawable()).getBitmap() == photo.getSmallImage(0));
		}
	}

	@Test
	public void reviewRemovesOrRetakesThePhoto() throws Exception {
		PhotoInfo kept = photo(1000, jpeg(40, 30, Color.RED));
		PhotoInfo removed = photo(3000, jpeg(40, 30, Color.GREEN));
		byte[] picked = pickable(jpeg(80, 60, Color.ORANGE));

		// At 3500 the review opens on the photo at 3000, the latest one at or before the position.
		PlayingActivity playing = playingAt(3500);
		playing.findViewById(R.id.photo_preview_button).performClick();
		PhotoReviewActivity review = Robolectric.buildActivity(PhotoReviewActivity.class, nextStarted()).setup().get();
		review.findViewById(R.id.remove_button).performClick();
		assertTrue(review.isFinishing());
		// Removing deletes the photo's file and its stack, leaving only the photo at 1000.
		assertEquals(1, job.photos.size());
		assertFalse(new File(removed.filename).exists());

		playing.findViewById(R.id.photo_preview_button).performClick();
		review = Robolectric.buildActivity(PhotoReviewActivity.class, nextStarted()).setup().get();
		review.findViewById(R.id.retake_button).performClick();
		// The neutral choice of the retake dialog goes to the camera roll rather than the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent rollIntent = nextStarted();
		assertEquals(CameraRollPreviewActivity.class.getName(), rollIntent.getComponent().getClassName());
		pickAndUse(rollIntent);
		assertEquals(1, job.photos.size());
		assertEquals(1, job.photos.getFirst().size());
		// A camera-roll retake writes over the kept photo's existing file instead of adding a new
		// photo.
		assertArrayEquals(picked, Files.readAllBytes(new File(kept.filename).toPath()));

		playing.findViewById(R.id.photo_preview_button).performClick();
		review = Robolectric.buildActivity(PhotoReviewActivity.class, nextStarted()).setup().get();
		review.findViewById(R.id.retake_button).performClick();
		// Confirming the retake dialog this time goes to the camera.
		clickPositive();
		ActivityController<PhotoPreviewActivity> preview = Robolectric.buildActivity(PhotoPreviewActivity.class, nextStarted()).setup();
		takePicture(preview, jpeg(40, 30, Color.BLUE));
		preview.get().findViewById(R.id.take_button).performClick();
		// Waits for the next screen that Take starts, which happens once the retaken picture has
		// been written.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(1, job.photos.getFirst().size());
		BufferedImage retaken = ImageIO.read(new File(kept.filename));
		// JPEG blurs colours, so the centre pixel is only checked to be mostly blue, proving that
		// the blue shot replaced the picked image in the same file.
		Color middle = new Color(retaken.getRGB(retaken.getWidth() / 2, retaken.getHeight() / 2));
		assertTrue(middle.getBlue() > 200 && middle.getRed() < 50);
		preview.recreate();
		takePicture(preview, jpeg(40, 30, Color.GREEN));
		preview.get().findViewById(R.id.use_button).performClick();
		waitUntil(() -> preview.get().isFinishing());
		// After the retake, Use on a fresh shot adds a second photo to the same stack.
		assertEquals(2, job.photos.getFirst().size());
	}
}
