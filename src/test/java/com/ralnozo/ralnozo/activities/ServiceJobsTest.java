/*
 * Robolectric tests that drive the sign-in, submit, email, status, call and server-address screens
 * against a DictationServer started in a fresh temporary folder for each test. A test stores a
 * login in the default shared preferences and starts a screen. It then follows each intent that
 * screen starts through nextStarted, starting the next screen by hand. Background network work is
 * awaited with waitUntil. The server keeps uploads under the folder root by login and then job
 * number, so the tests check results on disk as well as on screen.
 */
package com.ralnozo.ralnozo.activities;

import static com.ralnozo.ralnozo.TestSupport.app;
import static com.ralnozo.ralnozo.TestSupport.nextStarted;
import static com.ralnozo.ralnozo.TestSupport.waitUntil;
import static com.ralnozo.ralnozo.activities.Screens.assertStarted;
import static com.ralnozo.ralnozo.activities.Screens.clickPositive;
import static com.ralnozo.ralnozo.activities.Screens.forJob;
import static com.ralnozo.ralnozo.activities.Screens.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.TestSupport;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.network.SendToListFetcher;
import com.ralnozo.ralnozo.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dictation.DictationServer;

/** The jobs that talk to the dictation service, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Each test gets a new root for the server's files, so uploads and seeded files from one test
	 * are not seen by the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DictationServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		// forJob looks jobs up by their index in this list, so the list must exist before any job
		// screen is started.
		app().createJobList(); // as the recording screen does when the app starts
	}

	@After
	public void tearDown() throws Exception {
		// serverDownShowsTheConnectionFailure has already stopped the server by this point; every
		// other test leaves it running until here.
		server.stop();
	}

	private static void storeLogin(String login, String password) {
		// commit writes synchronously, so the screens started right after this read the new login
		// and password.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.login_key), login)
				.putString(app().getString(R.string.password_key), password).commit();
	}

	private static AuthenticateActivity authenticate(int flow) {
		Intent intent = new Intent(app(), AuthenticateActivity.class).putExtra(app().getString(R.string.flow_key), flow);
		// setup runs create, start and resume, which is where the screen checks the stored login
		// and starts its next screen.
		return Robolectric.buildActivity(AuthenticateActivity.class, intent).setup().get();
	}

	@Test
	public void signInGoesOnWithItsFlowAndAWrongPinSignsInAgain() {
		// The stored password is wrong, so authentication falls back to the login screen instead
		// of going on with its flow.
		storeLogin("5551234", "9999");
		AuthenticateActivity auth = authenticate(AuthenticateActivity.FLOW_JOB_STATUS);
		Intent loginIntent = nextStarted();
		assertStarted(LoginActivity.class, loginIntent);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		// The login screen fills in the stored login but takes a new password.
		assertEquals("5551234", ((EditText) login.findViewById(R.id.login)).getText().toString());
		((EditText) login.findViewById(R.id.password)).setText("1234");
		login.findViewById(R.id.sign_in).performClick();
		// With the remember toggle left on, signing in returns RESULT_OK and stores the new
		// password.
		ShadowActivity shadowLogin = shadowOf(login);
		assertEquals(Activity.RESULT_OK, shadowLogin.getResultCode());
		assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.password_key), null));
		// A second login screen with remember switched off removes the stored password instead of
		// overwriting it.
		LoginActivity forget = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((ToggleButton) forget.findViewById(R.id.remember_button)).setChecked(false);
		forget.findViewById(R.id.sign_in).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains(app().getString(R.string.password_key)));

		// Only the first login's result is handed back, and the authentication screen then carries
		// on with FLOW_JOB_STATUS to the status screen for that login.
		shadowOf(auth).receiveResult(loginIntent, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		Intent status = nextStarted();
		assertStarted(JobStatusActivity.class, status);
		assertEquals(server.getAddress() + "/status/5551234", status.getStringExtra(JobStatusActivity.STATUS_URL_KEY));
	}

	@Test
	public void serverDownShowsTheConnectionFailure() throws Exception {
		server.stop();
		storeLogin("5551234", "1234");
		authenticate(AuthenticateActivity.FLOW_JOB_STATUS);
		// The failure is reported from background work, so the test waits for the dialog instead
		// of expecting it right after setup.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app().getString(R.string.connection_failure_title), shadowOf(dialog).getTitle());

		// Port 0 takes any free port; this socket accepts a connection but never answers, so the
		// request stays pending.
		try (ServerSocket silent = new ServerSocket(0)) {
			NetworkUtils.setServer("http://localhost:" + silent.getLocalPort());
			ActivityController<AuthenticateActivity> auth = Robolectric.buildActivity(AuthenticateActivity.class,
					new Intent(app(), AuthenticateActivity.class).putExtra(app().getString(R.string.flow_key), AuthenticateActivity.FLOW_JOB_STATUS)).setup();
			// accept blocks until the screen's request has connected, so the recreate below
			// happens while that request is in flight.
			Socket request = silent.accept();
			auth.recreate();
			// Closing the listener and the accepted connection makes the pending request fail, and
			// any new request is refused, so a new failure dialog must follow.
			silent.close();
			request.close();
		}
		// Comparing against the first dialog makes the wait end only when the recreated screen has
		// shown its own.
		waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
		assertEquals(app().getString(R.string.connection_failure_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	private static String refusingAddress() throws Exception {
		// The port is free when found and closed on return, so a connection to the address is
		// refused unless another socket binds the port in between.
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://localhost:" + closed.getLocalPort();
		}
	}

	private static byte[] get(String url) throws Exception {
		// Reads the whole response body; used to fetch shared links and the status page straight
		// from the server.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void submittingAJobUploadsItUnderItsCustomNameAndShowsItsJobNumber() throws Exception {
		storeLogin("5559876", "9876");
		Job job = TestSupport.newJob(50);
		// The job is already marked submitted with a date; the submit button then shows a dialog
		// that clickPositive must confirm before authentication starts.
		job.status = Job.STATUS_SUBMITTED;
		job.submitDate = Calendar.getInstance();
		JobSummaryActivity summary = start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, job));
		summary.findViewById(R.id.submit_button).performClick();
		clickPositive();

		Intent authIntent = nextStarted();
		assertStarted(AuthenticateActivity.class, authIntent);
		start(AuthenticateActivity.class, authIntent);
		Intent fileNameIntent = nextStarted();
		assertStarted(FileNameActivity.class, fileNameIntent);
		FileNameActivity fileName = start(FileNameActivity.class, fileNameIntent);
		assertEquals(1, ((Spinner) fileName.findViewById(R.id.sendtolist)).getSelectedItemPosition());
		((EditText) fileName.findViewById(R.id.file_name)).setText("Smith letter");
		fileName.findViewById(R.id.submit).performClick();

		Intent submitIntent = nextStarted();
		assertStarted(SubmitActivity.class, submitIntent);
		assertEquals("22", submitIntent.getStringExtra(FileNameActivity.SENDTO_KEY));
		SubmitActivity submit = start(SubmitActivity.class, submitIntent);
		String soundName = new File(job.getSoundName()).getName();
		// The custom name lands on the job from background work, so the test waits for it before
		// looking at the finished dialog and bar.
		waitUntil(() -> "Smith letter".equals(job.name));
		Dialog done = ShadowDialog.getLatestDialog();
		assertTrue(done.isShowing());
		assertEquals(app().getString(R.string.job_number_title), shadowOf(done).getTitle());
		ProgressBar progress = (ProgressBar) submit.findViewById(R.id.progress);
		assertEquals(progress.getMax(), progress.getProgress());
		assertTrue(progress.getMax() > 50 * 32);

		assertEquals(Job.STATUS_SUBMITTED, job.status);
		String number = job.customerJobNumber;
		// The sound is stored on the server under login, then job number, then the local sound
		// file's own name.
		assertTrue(new File(folder.getRoot(), "5559876/" + number + "/" + soundName).isFile());
		// Both local files remain after a successful upload.
		assertTrue(new File(job.getFilename()).isFile());
		assertTrue(new File(job.getSoundName()).isFile());
	}

	@Test
	public void aJobWithPhotosSendsTheirMetadataAndPhotos() throws Exception {
		storeLogin("5551234", "1234");
		Job job = TestSupport.newJob(100);
		// A photo placed at position 1000 gets a file name from the job; the bytes written there
		// are arbitrary.
		String photo = job.getPhotoInfo(1000).filename;
		Files.write(new File(photo).toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		job.save();
		// Passing the login and password as extras starts the upload directly, without the
		// authentication screen.
		Intent intent = forJob(SubmitActivity.class, job).putExtra(app().getString(R.string.login_key), "5551234")
				.putExtra(app().getString(R.string.password_key), "1234");
		start(SubmitActivity.class, intent);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TextView done = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The finished dialog's view holds the job number message, a space and the number the
		// server gave.
		assertEquals(app().getString(R.string.job_number_message) + " " + job.customerJobNumber, done.getText().toString());
		File upload = new File(folder.getRoot(), "5551234/" + job.customerJobNumber);
		assertTrue(new File(upload, new File(photo).getName()).isFile());
		String metadata = new String(Files.readAllBytes(new File(upload, "metadata.xml").toPath()), StandardCharsets.UTF_8);
		// The photo is listed in metadata.xml as segment 1, under its own file name, next to the
		// uploaded photo.
		assertTrue(metadata.contains("<Segment Position=\"1\" ImageName=\"" + new File(photo).getName() + "\""));
	}

	@Test
	public void aRefusedOrFailedUploadShowsTheConnectionFailure() throws Exception {
		Job job = TestSupport.newJob(10);
		Intent intent = forJob(SubmitActivity.class, job).putExtra(app().getString(R.string.login_key), "5551234")
				.putExtra(app().getString(R.string.password_key), "0000");
		for (String address : new String[] { server.getAddress(), refusingAddress() }) {
			NetworkUtils.setServer(address);
			// Each round remembers the latest dialog so its wait ends only on the dialog that
			// round shows.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			start(SubmitActivity.class, intent);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals(app().getString(R.string.connection_failure_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// Neither failure marks the job as submitted.
		assertEquals(Job.STATUS_NOT_SUBMITTED, job.status);
	}

	@Test
	public void cancellingAnUploadShowsTheCancelDialog() throws Exception {
		Job job = TestSupport.newJob(100);
		Intent intent = forJob(SubmitActivity.class, job).putExtra(app().getString(R.string.login_key), "5551234")
				.putExtra(app().getString(R.string.password_key), "1234");
		try (ServerSocket silent = new ServerSocket(0)) {
			NetworkUtils.setServer("http://localhost:" + silent.getLocalPort());
			SubmitActivity submit = start(SubmitActivity.class, intent);
			// Cancel is pressed while the upload is stuck on the silent socket.
			submit.findViewById(R.id.button_cancel).performClick();
			// Waiting while the socket is still open ensures the dialog comes from the cancel, not
			// from a refused connection.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(app().getString(R.string.uploading_cancel), message.getText().toString());
	}

	@Test
	public void emailingAJobSharesTheLinkTheServerGave() throws Exception {
		Job job = TestSupport.newJob(10);
		JobSummaryActivity summary = start(JobSummaryActivity.class, forJob(JobSummaryActivity.class, job));
		summary.renameJob("Ward round");
		// The first email attempt goes to a refused address; its dialog closes when the request
		// fails, and only then does the second attempt go to the real server.
		NetworkUtils.setServer(refusingAddress());
		summary.findViewById(R.id.email_button).performClick();
		Dialog failing = ShadowDialog.getLatestDialog();
		waitUntil(() -> !failing.isShowing());
		NetworkUtils.setServer(server.getAddress());
		summary.findViewById(R.id.email_button).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Matcher link = Pattern.compile("http://\\S+").matcher(send.getCharSequenceExtra(Intent.EXTRA_TEXT));
		assertTrue(link.find());
		assertTrue(link.group().startsWith(server.getAddress()));
		// Fetching the link returns exactly the job's local sound bytes, so the server serves what
		// was uploaded.
		assertArrayEquals(Files.readAllBytes(new File(job.getSoundName()).toPath()), get(link.group()));
	}

	@Test
	public void jobStatusTabOpensTheStatusPageWhoseDownloadsOpenInAViewer() throws Exception {
		storeLogin("5551234", "1234");
		// A file seeded under login 5551234 and job 1001 appears as a download link on that
		// login's status page.
		File uploaded = new File(folder.getRoot(), "5551234/1001/Ward round.amr");
		uploaded.getParentFile().mkdirs();
		Files.write(uploaded.toPath(), "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
		RecordingActivity recording = start(RecordingActivity.class, new Intent(app(), RecordingActivity.class));
		recording.findViewById(R.id.jobstatus_navigation_button).performClick();
		Intent authIntent = nextStarted();
		assertStarted(AuthenticateActivity.class, authIntent);
		start(AuthenticateActivity.class, authIntent);
		Intent statusIntent = nextStarted();
		JobStatusActivity status = start(JobStatusActivity.class, statusIntent);
		WebView web = (WebView) status.findViewById(R.id.status_view);
		// The status screen loads the status URL in its WebView rather than fetching the page
		// itself.
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.getAddress() + "/status/5551234", page);

		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(get(page), StandardCharsets.UTF_8));
		assertTrue(link.find());
		// The header is read from the server so the listener gets the same Content-Disposition a
		// real download would.
		String disposition = new URL(link.group(1)).openConnection().getHeaderField("Content-Disposition");
		shadowOf(web).getDownloadListener().onDownloadStart(link.group(1), "", disposition, "audio/amr", 6);
		Intent viewer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		File saved = new File(viewer.getData().getPath());
		// The saved file takes its name from the disposition, not from the URL.
		assertEquals("Ward round.amr", saved.getName());
		assertEquals("#!AMR\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1));

		// With activity checking on, starting an intent that no activity resolves throws, so
		// opening the same download again fails and a toast reports it.
		shadowOf(app()).checkActivities(true);
		shadowOf(web).getDownloadListener().onDownloadStart(link.group(1), "", disposition, "audio/amr", 6);
		waitUntil(() -> "Error opening file".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void recordingACallDialsTheServiceWithPausesBeforeTheNumber() {
		storeLogin("5551234", "1234");
		Intent intent = new Intent(app(), AuthenticateActivity.class)
				.putExtra(app().getString(R.string.flow_key), AuthenticateActivity.FLOW_RECORD_CALL)
				.putExtra(DialerActivity.PHONE_NUMBER, "5557777");
		start(AuthenticateActivity.class, intent);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Each comma in a tel URI is a dialer pause, so the service number is dialled, then three
		// pauses, then the number to record.
		assertEquals(Uri.parse("tel:5550100,,,5557777"), call.getData());
	}

	@Test
	public void serverAddressScreenSavesRestoresAndCancels() throws Exception {
		// Restoring first makes the screen open on the default address whatever earlier tests set.
		NetworkUtils.restoreServer();
		EasterActivity easter = start(EasterActivity.class, new Intent(app(), EasterActivity.class));
		EditText address = (EditText) easter.findViewById(R.id.editText);
		assertEquals(NetworkUtils.DEFAULT_SERVER, address.getText().toString());
		address.setText(server.getAddress());
		easter.findViewById(R.id.save_button_easter).performClick();
		assertStarted(AboutActivity.class, nextStarted());
		// Once saved, the new address is used by the fetcher at once, and the list comes back as
		// name, id and flag triples joined by "|".
		assertEquals("Office|17|true|Transcription pool|18|false", new SendToListFetcher("5551234", "1234").fetchSendToString());

		address.setText("http://elsewhere.example");
		easter.findViewById(R.id.cancel_button_easter).performClick();
		// Cancel leaves the saved address in place and does not apply the edited text.
		assertEquals(server.getAddress(), NetworkUtils.getServer());
		easter.findViewById(R.id.restore_button_easter).performClick();
		assertEquals(NetworkUtils.DEFAULT_SERVER, NetworkUtils.getServer());
	}
}
