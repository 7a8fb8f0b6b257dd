/*
 * Forwards the media-mounted broadcast to one callback held in a static field, always passing
 * state 1.
 */
package com.ralnozo.ralnozo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the registered callback when external storage is mounted.
 */
public class SDCardMountReceiver extends BroadcastReceiver {

	public interface SDCardMountReceiverCallback {
		void SDCardCallback(int state);
	}

	/**
	 * The field is static because the system makes a new receiver for each broadcast; null means
	 * nobody is listening.
	 */
	private static SDCardMountReceiverCallback sCallback;

	public static void setCallback(SDCardMountReceiverCallback callback) {
		sCallback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The field is read once, so a callback cleared by another thread between the check and
		// the call is never invoked as null.
		SDCardMountReceiverCallback callback = sCallback;
		if (callback != null && Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			callback.SDCardCallback(1);
		}
	}
}
