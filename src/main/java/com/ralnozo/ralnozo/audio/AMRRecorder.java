/*
 * Wraps an Android MediaRecorder that writes AMR narrowband from a chosen audio source, the
 * microphone by default. setOutputFile must come before startRecording, because it resets,
 * configures and prepares the recorder. The recording flag follows start and stop calls, and
 * release stops the recorder and then frees it.
 */
package com.ralnozo.ralnozo.audio;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class AMRRecorder {

	/**
	 * Get an instance of a recorder with default settings.
	 */
	public static AMRRecorder getRecorder() {
		return new AMRRecorder(MediaRecorder.AudioSource.MIC);
	}

	private MediaRecorder recorder;
	private boolean recording;
	private int audioSource;

	public AMRRecorder(int audioSource) {
		super();
		this.audioSource = audioSource;
		recorder = new MediaRecorder();
		recording = false;
	}

	public void setOutputFile(File path) throws IOException {
		 setOutputFile(path.getAbsolutePath());
	}

	public void setOutputFile(String path) throws IOException {
		if (!isRecording()) {
			// MediaRecorder needs this order: source, format, encoder, output file, then prepare.
			// It is skipped while recording.
			recorder.reset();
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
		}
	}

	public void startRecording() {
		if (!isRecording()) {
			// The flag guards against a second start on an already running recorder.
			recording = true;
			recorder.start();
		}
	}

	public void stopRecording() {
		if (isRecording()) {
			recorder.stop();
			recording = false;
	    }
	}

	public boolean isRecording() {
		return recording && recorder != null;
	}

	public int getMaxAmplitude(){
		// Returns the peak amplitude sampled since the previous call, or 0 once the recorder is
		// released.
		return recorder!=null ?recorder.getMaxAmplitude() : 0;
	}

	public void release() {
		stopRecording();
		recorder.release();
		recorder = null;
		recording = false;
	}

}
