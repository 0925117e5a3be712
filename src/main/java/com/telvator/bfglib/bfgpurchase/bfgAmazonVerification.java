package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.store.AppStore;

import java.util.Vector;

/**
 * Checks a paid Amazon purchase with the store before it counts; the queue holds the purchases
 * still being checked.
 */
public class bfgAmazonVerification {
	private static bfgAmazonVerification z_sharedInstance = null;
	private final Vector<String> queue = new Vector<String>();

	public static synchronized bfgAmazonVerification sharedInstance() {
		if (z_sharedInstance == null) z_sharedInstance = new bfgAmazonVerification();
		return z_sharedInstance;
	}

	public boolean isVerificationQueueEmpty() {
		return queue.isEmpty();
	}

	void verifyPurchase(final String productId) {
		queue.add(productId);
		bfgManager.post(new Runnable() {
			public void run() {
				queue.remove(productId);
				bfgPurchase.sharedInstance().purchaseEnded(productId, AppStore.owns(productId));
			}
		});
	}
}
