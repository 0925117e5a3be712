package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.store.AppStore;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The purchase service of one app store, chosen by the "app_store" setting. Results reach the
 * app as NOTIFICATION_* notifications, each carrying the product id it is about.
 */
public abstract class bfgPurchase {
	private static final String TAG = "bfgPurchase";
	private static bfgPurchase z_sharedInstance = null;

	protected boolean connected = false;
	// Purchases begun and not yet ended as succeeded or failed.
	protected final Vector<String> activePurchases = new Vector<String>();

	/**
	 * The store is chosen once: changing app_store later has no effect until the process restarts.
	 * Any value but "amazon", in any case, gives Google.
	 */
	public static synchronized bfgPurchase sharedInstance() {
		if (z_sharedInstance == null) {
			if (bfgSettings.getString("app_store", "google").equalsIgnoreCase("amazon")) {
				z_sharedInstance = new bfgPurchaseAmazon();
			} else {
				z_sharedInstance = new bfgPurchaseGoogle();
			}
		}
		return z_sharedInstance;
	}

	public abstract String getAppstoreName();

	public abstract boolean startUsingService();

	abstract void verifyPurchase(String productId);

	static void post(String name, Object object) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
	}

	public void setupService(Activity activity) {
		Log.d(TAG, "setupService " + getAppstoreName());
	}

	public void resumeUsingService() {
		// Connects only when not connected, so repeated resumes do not connect again.
		if (!connected) startUsingService();
	}

	public void stopUsingService() {
		connected = false;
	}

	public void cleanupService() {
		connected = false;
		// Purchases still running are forgotten, so the same products can be begun again after
		// reconnecting.
		activePurchases.clear();
	}

	// The stand-in store answers a purchase flow directly, so no activity result carries one.
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "handleActivityResult requestCode = " + requestCode);
	}

	// null when the store knows no such product
	public Hashtable<String, Object> productInformation(String productId) {
		return AppStore.productInfo(productId);
	}

	public boolean acquireProductInformation(String productId) {
		if (!connected) return false;
		// True whenever connected: the answer comes as a notification, not as the return value.
		post(productInformation(productId) != null ? "NOTIFICATION_PURCHASE_PRODUCTINFORMATION" : "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", productId);
		return true;
	}

	public boolean canStartPurchase(String productId) {
		// One purchase per product at a time; a second begin for the same id is refused while the
		// first runs.
		return connected && productInformation(productId) != null && !activePurchases.contains(productId);
	}

	// The user is asked (NOTIFICATION_PURCHASE_ASKUSER) and completePurchase runs the store's flow.
	public boolean beginPurchase(String productId) {
		if (!canStartPurchase(productId)) return false;
		// Marked active before posting, so a listener that calls beginPurchase again for this id
		// gets false.
		activePurchases.add(productId);
		post("NOTIFICATION_PURCHASE_STARTED", productId);
		post("NOTIFICATION_PURCHASE_ASKUSER", productId);
		return true;
	}

	public void completePurchase(String productId) {
		Log.d(TAG, "completePurchase " + productId);
		// A paid purchase ends only after verification; an unpaid one ends at once as failed.
		if (AppStore.purchase(productId)) {
			verifyPurchase(productId);
		} else {
			purchaseEnded(productId, false);
		}
	}

	void purchaseEnded(String productId, boolean paid) {
		// Removed before posting, so listeners may begin the same product again.
		activePurchases.remove(productId);
		if (paid) {
			post("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
			// A paid purchase posts both, succeeded first, and only after verification.
			post("NOTIFICATION_VERIFICATION_SUCCEEDED", productId);
		} else {
			post("NOTIFICATION_PURCHASE_FAILED", productId);
		}
	}

	public void consumePurchase(String productId) {
		post(AppStore.consume(productId) ? "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED" : "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
	}

	public void restorePurchase() {
		restorePurchase(null);
	}

	// Restores the store's owned purchases (only productId's when given), then posts completed.
	public void restorePurchase(String productId) {
		if (!connected) {
			// A restore while disconnected posts failed and never completed.
			post("NOTIFICATION_RESTORE_FAILED", productId);
			return;
		}
		for (String sku : AppStore.ownedPurchases()) {
			if (productId == null || productId.equals(sku)) post("NOTIFICATION_RESTORE_SUCCEEDED", sku);
		}
		// Completed carries the id asked for (null for a full restore) and is posted even when
		// nothing matched.
		post("NOTIFICATION_RESTORE_COMPLETED", productId);
	}
}
