/*
 * Keeps one bfgAmazonVerification, made on the first call under the class lock; bfgPurchaseAmazon
 * sends paid purchases to it.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * The verification queue of paid Amazon purchases.
 */
public class bfgAmazonVerification extends bfgVerification {
	private static bfgAmazonVerification z_sharedInstance = null;

	public static synchronized bfgAmazonVerification sharedInstance() {
		if (z_sharedInstance == null) z_sharedInstance = new bfgAmazonVerification();
		return z_sharedInstance;
	}
}
