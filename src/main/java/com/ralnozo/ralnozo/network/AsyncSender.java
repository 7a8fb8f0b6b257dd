/*
 * Runs one HttpPostUploader upload on its own thread and keeps a synchronized status code that
 * callers poll. Callers configure it first with setJob and, if needed, setAccount and
 * setDestination, and then start the thread. setJob and setAccount throw while running. Uploader
 * callbacks can move the status to ERROR or DONE during the upload, and abort can move it to
 * ABORT. On success the job gets its returned number, submit date and submitted status, and is
 * saved.
 */
package com.ralnozo.ralnozo.network;

import com.ralnozo.ralnozo.jobs.Job;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

public class AsyncSender extends Thread implements HttpPostUploader.StatusListener{

	public static final int STATUS_SENDING = 1;
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_ABORT = 3;
	public static final int STATUS_ERROR = 4;
	private File mJobFile;
	private Job mJob;
	public HttpPostUploader mUploader;
	private boolean mRunning = false;
	/**
	 * Moves from WAITING to SENDING, then ends as DONE, ERROR or ABORT.
	 */
	private int mStatus = STATUS_WAITING;
	/**
	 * Read only when run starts, so setDestination must come before start.
	 */
	private String mDestId;

	public AsyncSender(String accountNumber, String pin) {
		mUploader = new HttpPostUploader(accountNumber, pin);
		mUploader.setStatusListener(this);
	}

	public synchronized int getStatus(){
		return mStatus;
	}

	private synchronized void setStatus(int status){
		mStatus = status;
	}

	public void setJob(Job job, String customFileName) throws InvalidStateException{			
		if(getRunning())
			throw new InvalidStateException();

		mJob = job;
		// Takes the file and photo list from the job now, so later changes to the job are not seen
		// by the uploader.
		mJobFile = job.getFileToSubmit();
		mUploader.setCustomFileName(customFileName);
		mUploader.setFile(mJobFile);
		mUploader.setPhotos(mJob.photos);
	}

	public synchronized void setAccount(String accountNumber, String pin) throws InvalidStateException{
		if(getRunning())
			throw new InvalidStateException();

		mUploader.setAccountNumber(accountNumber);
		mUploader.setPin(pin);
	}

	public synchronized int getUploadProgress(){
		return mUploader.getFileProgress();
	}

	public synchronized int getUploadTotal(){
		return mUploader.getFileSize();
	}

	public synchronized int getUploaderStatus(){
		return mUploader.status;
	}

	private synchronized void setRunning(boolean isRunning){
		mRunning = isRunning;
	}

	public synchronized boolean getRunning(){
		return mRunning;
	}
	public void run() {
		try{
			// The running flag goes up first, so setJob and setAccount refuse changes once the
			// upload begins.
			setRunning(true);
			setStatus(STATUS_SENDING);
			mUploader.setDestination(mDestId);
			mUploader.upload();
		}
		catch(Exception ex){
			ex.printStackTrace();
			// An abort has already set its own status.
			if(getStatus() == STATUS_SENDING)
				setStatus(STATUS_ERROR);
		}
		finally{
			// An error or abort reported during the upload keeps its status; otherwise STATUS_DONE
			// is set once upload() returns.
			setRunning(false);
			if(getStatus() == STATUS_SENDING)
				setStatus(STATUS_DONE);
		}

	}


	/**
	 * Once DONE nothing changes; otherwise ABORT is set before the uploader is stopped, so run's
	 * catch and finally keep it.
	 */
	public void abort(){
		if(getStatus() != STATUS_DONE){
			setRunning(false);
			setStatus(STATUS_ABORT);

			try {
				mUploader.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onStatusChanged(HttpPostUploader uploader, int status) {}
	@Override
	public void onError(HttpPostUploader uploader, String message) {
		setStatus(STATUS_ERROR);
	}
	@Override
	public void onProgressChanged(HttpPostUploader uploader, int progress,
			int total) {}

	@Override
	public void onSuccess(HttpPostUploader uploader, String jobNumber) {
		// With a null number the job is left unchanged, the status stays SENDING, and run's
		// finally then sets DONE.
		if(jobNumber != null){
			setStatus(STATUS_DONE);

			mJob.customerJobNumber = jobNumber;
			mJob.submitDate = new GregorianCalendar();
			mJob.status = Job.STATUS_SUBMITTED;
			// A failed save is only printed, and the status stays DONE.
			try {
				mJob.save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}

	@Override
	public void onError(HttpPostUploader uploader, int errorCode) {
		setStatus(STATUS_ERROR);

	}

	public void setDestination(String id) {
		this.mDestId = id;
	}
}
