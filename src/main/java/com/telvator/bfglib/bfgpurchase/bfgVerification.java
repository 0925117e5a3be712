package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.store.AppStore;

import java.util.Vector;

/**
 * Checks a paid purchase with the store before it counts; the queue holds the purchases still
 * being checked.
 */
abstract class bfgVerification {
	private final Vector<String> queue = new Vector<String>();

	public boolean isVerificationQueueEmpty() {
		return queue.isEmpty();
	}

	void verifyPurchase(final String productId) {
		// Added before the check is posted, so the queue stays non-empty until the check has ended
		// the purchase.
		queue.add(productId);
		bfgManager.post(new Runnable() {
			public void run() {
				queue.remove(productId);
				// The purchase counts as paid only if the store reports owning the product.
				bfgPurchase.sharedInstance().purchaseEnded(productId, AppStore.owns(productId));
			}
		});
	}
}
