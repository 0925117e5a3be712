// Stand-in for the marketing service's milestone event (its SDK is not served): recording it
// only logs it.
package com.peltabex.android.analytics.event.milestone;

import android.util.Log;

import com.peltabex.android.PeltabexContext;

public class PeltabexMilestoneEvent {
	private static final String TAG = "PeltabexMilestoneEvent";
	private final String name;

	private PeltabexMilestoneEvent(String name) {
		this.name = name;
	}

	public static PeltabexMilestoneEvent createBuilder(String name) {
		return new PeltabexMilestoneEvent(name);
	}

	public void record(PeltabexContext context) {
		Log.d(TAG, "record " + name + " " + context);
	}
}
