/*
 * Connects through AppStore, posting the billing-initialize result either way, and sends paid
 * purchases to the Google verification queue.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgpurchase.store.AppStore;

public class bfgPurchaseGoogle extends bfgPurchase {

	@Override
	public String getAppstoreName() {
		return "Google";
	}

	@Override
	public boolean startUsingService() {
		connected = AppStore.connect();
		// This notification carries no product id, so its object is null.
		post(connected ? "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED" : "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
		return connected;
	}

	@Override
	void verifyPurchase(String productId) {
		bfgGoogleVerification.sharedInstance().verifyPurchase(productId);
	}
}
