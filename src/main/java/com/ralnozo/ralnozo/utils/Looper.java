/*
 * Runs an Iteration repeatedly on a new daemon thread, so the loop never keeps the process alive.
 */
package com.ralnozo.ralnozo.utils;

/**
 * Repeats an iteration on its own thread.
 */
public class Looper {

	public interface Iteration {
		boolean iterate();
	}

	/**
	 * Calls iterate() every periodMillis, off the caller's thread, until it returns false.
	 */
	public static void loop(final Iteration iteration, final long periodMillis) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					do {
						// The sleep comes first, so iterate runs one period after loop is called.
						// An interrupt during a sleep ends the loop.
						Thread.sleep(periodMillis);
					} while (iteration.iterate());
				} catch (InterruptedException e) {
					// stop looping
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
