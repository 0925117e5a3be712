// Stand-in for the marketing service's entry point (its SDK is not served): it logs what it is
// given and holds no campaigns.
package com.peltabex.android;

import android.content.Context;
import android.util.Log;

import com.peltabex.android.analytics.session.PeltabexSessionCallbacks;

public class Peltabex {
	private static final String TAG = "Peltabex";

	public static PeltabexContext createContext(Context context) {
		Log.d(TAG, "createContext " + context);
		return new PeltabexContext();
	}

	public static void registerPush(Context context, PeltabexSessionCallbacks callbacks) {
		Log.d(TAG, "registerPush " + context + " " + callbacks);
	}
}
