package com.telbelor;

/**
 * An activity that PlacementController tells when placement content opens and closes.
 */
public interface IPlacementActivity {
	/**
	 * Called on the main thread, where notifications are delivered.
	 */
	void onPlacementContentLoaded();
	void onPlacementContentClosed();
}
