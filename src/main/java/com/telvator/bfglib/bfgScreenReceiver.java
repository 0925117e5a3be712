package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hears the screen going on and off while the game view is up.
 */
public class bfgScreenReceiver extends BroadcastReceiver {

	private static final String TAG = "bfgScreenReceiver";

	/**
	 * Only logs the action it hears; no state changes, so screen events may come in any order or
	 * repeat.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive " + intent.getAction());
	}
}
