/*
 * Keeps one bfgGoogleVerification, made on the first call under the class lock; bfgPurchaseGoogle
 * sends paid purchases to it.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * The verification queue of paid Google purchases.
 */
public class bfgGoogleVerification extends bfgVerification {
	private static bfgGoogleVerification z_sharedInstance = null;

	public static synchronized bfgGoogleVerification sharedInstance() {
		if (z_sharedInstance == null) z_sharedInstance = new bfgGoogleVerification();
		return z_sharedInstance;
	}
}
