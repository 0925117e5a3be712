// Stand-in for the marketing service's user attributes (its SDK is not served): it only logs them.
package com.peltabex.android.analytics.provider;

import android.util.Log;

import com.peltabex.android.PeltabexContext;

public class PeltabexUserAttributes {
	private static final String TAG = "PeltabexUserAttributes";

	public static void put(PeltabexContext context, String key, String value) {
		Log.d(TAG, "put " + key + " = " + value + " " + context);
	}
}
