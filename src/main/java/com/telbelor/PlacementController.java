package com.telbelor;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacements;

/**
 * Follows the placement content loaded and closed notifications for one activity. Only the newest
 * controller observes, so a recreated activity does not hear each notification twice.
 */
public class PlacementController {
	private static final String TAG = "PlacementController";
	/**
	 * Static, so it keeps the last open or close event after the controller is replaced.
	 */
	public static boolean isPlacementContentOpened = false;
	private static PlacementController current = null;
	private IPlacementActivity activity;
	private String sName;

	/**
	 * The activity is kept as an IPlacementActivity, so NeActivity must implement it.
	 */
	public PlacementController(NeActivity activity, String sName) {
		Log.d(TAG, "PlacementController name = " + sName);
		this.activity = activity;
		this.sName = sName;
		// This removes every entry of the old controller, for both names.
		if (current != null) {
			NSNotificationCenter.defaultCenter().removeObserver(current);
		}
		current = this;
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_placement_content_loaded", bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_placement_content_closed", bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED, null);
	}

	public void notification_placement_content_loaded(NSNotification notification) {
		Log.d(TAG, "placement content loaded name = " + sName);
		// Set before the activity is told, so it already sees the content as open.
		isPlacementContentOpened = true;
		activity.onPlacementContentLoaded();
	}

	/**
	 * The flag is cleared before the activity hears of the close, so the event it replays is
	 * reported, not queued again.
	 */
	public void notification_placement_content_closed(NSNotification notification) {
		Log.d(TAG, "placement content closed name = " + sName);
		isPlacementContentOpened = false;
		activity.onPlacementContentClosed();
	}
}
