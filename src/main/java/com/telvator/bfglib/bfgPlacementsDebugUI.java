package com.telvator.bfglib;

import android.util.Log;

/**
 * The placements debug UI. bfgPlacementsInternal keeps it switched off, so it only logs.
 */
public class bfgPlacementsDebugUI {
	private static final String TAG = "bfgPlacementsDebugUI";

	/**
	 * Only logs the name; no placement takes user input here.
	 */
	public static void requestPlacementHandlingUserInput(String placementName) {
		Log.d(TAG, "requestPlacementHandlingUserInput " + placementName);
	}
}
