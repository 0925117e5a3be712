package com.telbelor;

/**
 * The native game's purchase and inventory side (libnotgame, loaded by NeActivity).
 */
public class GameBridge {

	/**
	 * Implemented in the native library, which must be loaded before any call.
	 */
	public static native void productInformationAvailable();

	public static native void purchaseResult(boolean success, String productId);

	public static native void persistentInventoryUpdated();
}
