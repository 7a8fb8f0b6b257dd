/*
 * Gives tests the app and a way to drive the main looper until a background result appears. It
 * also writes AMR files of known frames, gives their lengths to the media player shadow, and runs
 * a local server that the app is pointed at.
 */
package com.ralnozo.ralnozo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralnozo.ralnozo.audio.AMRFile;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.utils.NetworkUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import dictation.DictationServer;

/** Helpers for the app's tests: waiting for its threads, its jobs, and the server stand-in. */
public final class TestSupport {
	private TestSupport() {
	}

	public static RalnoZoApplication app() {
		return (RalnoZoApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its clock moving on, until done or ten seconds have passed. */
	public static void waitUntil(BooleanSupplier done) {
		// The limit is ten seconds of real time, measured with nanoTime.
		long end = System.nanoTime() + 10_000_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("timed out");
			}
			// Each pass moves the looper's clock 50 ms, running posted and delayed work. It then
			// sleeps 5 ms so background threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs anything posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that the app starts, waiting for it. */
	public static Intent nextStarted() {
		// Peeking leaves the intent queued; getNextStartedActivity then takes it off, so each call
		// returns a different start.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The job list with a new job whose sound holds the given number of 20 ms frames. */
	public static Job newJob(int frames) throws IOException {
		if (app().jobList == null) {
			// A null list is created here so the job can be added to it.
			app().createJobList();
		}
		Job job = app().jobList.createJob();
		writeFrames(job.getSoundName(), frames, 1);
		// The media player shadow has no decoder, so the length it reports must be told to it.
		tellLength(job.getSoundName(), frames);
		// Each frame is 20 ms, so 3250 frames give 65000 ms.
		job.duration = frames * 20L;
		job.save();
		return job;
	}

	/** An AMR file of 32-byte frames, each filled with the given value after its header byte. */
	public static void writeFrames(String path, int frames, int value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(AMRFile.AMR_HEADER.getBytes("ISO-8859-1"));
		for (int i = 0; i < frames; i++) {
			// Every frame starts with the same header byte, so AMREditor sees one frame type. The
			// other 31 bytes hold value as the frame's id.
			out.write(0x3C);
			for (int j = 1; j < 32; j++) {
				out.write(value);
			}
		}
		Files.write(new File(path).toPath(), out.toByteArray());
	}

	/** Tells the media player's shadow the length of an AMR file of that many 20 ms frames. */
	public static void tellLength(String path, int frames) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(frames * 20, 0));
	}

	/** The ids of the frames of an AMR file of 32-byte frames. */
	public static int[] frameValues(String path) throws IOException {
		byte[] data = Files.readAllBytes(new File(path).toPath());
		// The 6-byte file header is skipped, and the byte after each frame's header byte is taken
		// as its id.
		int[] values = new int[(data.length - 6) / 32];
		for (int i = 0; i < values.length; i++) {
			values[i] = data[6 + i * 32 + 1];
		}
		return values;
	}

	/** Starts the server stand-in on a free port and points the app's server setting at it. */
	public static DictationServer startServer(File storage) throws IOException {
		Properties accounts = new Properties();
		// The path is read relative to the working directory.
		try (FileInputStream in = new FileInputStream("stubs/accounts.properties")) {
			accounts.load(in);
		}
		// Port 0 lets the system pick a free port, which getAddress then reports.
		DictationServer server = new DictationServer(0, accounts, storage);
		server.start();
		NetworkUtils.setServer(server.getAddress());
		return server;
	}
}
