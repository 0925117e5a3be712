/*
 * Connects to the Amazon store through AppStore and, beyond the base checks, lets a purchase start
 * only while a store user is signed in; paid purchases go to the Amazon verification queue.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgpurchase.store.AppStore;

public class bfgPurchaseAmazon extends bfgPurchase {

	@Override
	public String getAppstoreName() {
		return "Amazon";
	}

	@Override
	public boolean startUsingService() {
		connected = AppStore.connect();
		// Posted only after a successful connect with a signed-in user.
		if (connected && !getCurrentUser().isEmpty()) post("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", getCurrentUser());
		return connected;
	}

	// "" when no user is signed in to the store
	public String getCurrentUser() {
		return AppStore.currentUser();
	}

	public boolean isPurchaseActive(String productId) {
		return activePurchases.contains(productId);
	}

	@Override
	public boolean canStartPurchase(String productId) {
		return !getCurrentUser().isEmpty() && super.canStartPurchase(productId);
	}

	@Override
	void verifyPurchase(String productId) {
		bfgAmazonVerification.sharedInstance().verifyPurchase(productId);
	}
}
