package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.peltabex.android.Peltabex;

/**
 * Push notifications come through the marketing service. An activity opened from one carries the
 * push id in its intent's extras.
 */
public class bfgPushManager {
	private static final String TAG = "bfgPushManager";
	private static final String PUSH_ID_KEY = "push_id";
	/**
	 * The event type that logData records for a push open.
	 */
	private static final int EVENT_PUSH_OPENED = 28;

	/**
	 * Reports that the app was opened from a push; extras without a push id report nothing.
	 */
	public static void reportPush(Activity activity, Bundle extras) {
		// Bundle.getString also gives null for a push_id stored as a non-string, so such extras
		// report nothing.
		if (extras != null && extras.getString(PUSH_ID_KEY) != null) {
			Log.d(TAG, "reportPush " + extras.getString(PUSH_ID_KEY) + " " + activity);
			bfgReporting.sharedInstance().logData(EVENT_PUSH_OPENED, extras.getString(PUSH_ID_KEY));
		}
	}

	/**
	 * Registers for the marketing service's pushes, with bfgKontagent as the session callbacks.
	 */
	public static void setupPeltabexPush() {
		// Needs bfgManager initialized first, for its base context.
		Peltabex.registerPush(bfgManager.getBaseContext(), bfgKontagent.sharedInstance());
	}
}
