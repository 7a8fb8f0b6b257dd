/*
 * Drives a Task from a Handler: each run calls doTask and posts itself again only when doTask
 * returns true.
 */
package com.ralnozo.ralnozo.utils;

import android.os.Handler;

/**
 * Runs a task on a handler every delay for as long as the task returns true. It posts itself
 * when built: after the delay, or at once when asked to.
 */
public class PeriodicTask implements Runnable {

	public interface Task {
		boolean doTask();
	}

	private final Handler mHandler;
	private final Task mTask;
	private final long mDelay;

	public PeriodicTask(Handler handler, Task task, long delay) {
		this(handler, task, delay, false);
	}

	public PeriodicTask(Handler handler, Task task, long delay, boolean startNow) {
		mHandler = handler;
		mTask = task;
		mDelay = delay;
		if (startNow) {
			mHandler.post(this);
		} else {
			mHandler.postDelayed(this, mDelay);
		}
	}

	@Override
	public void run() {
		if (mTask.doTask()) {
			// The delay counts from the end of one run, so the runs drift by the task's own
			// duration. Returning false ends the cycle.
			mHandler.postDelayed(this, mDelay);
		}
	}
}
