package com.telbelor;

/**
 * Calls into the native game (libnotgame, loaded by NeActivity): the game implements each method.
 */
public class Callback {

	/**
	 * Each method is implemented in the native library; calling one before it is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void goToMainMenu();

	public static native void cleanResource();

	public static native void onObbDownloadStateChanged(int newState);

	public static native void onObbDownloadCompleted();

	public static native void onObbDownloadProgress(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed);

	public static native String getStringById(String id);

	public static native void fullHideWait();

	public static native void purchaseResult(boolean bought);
}
