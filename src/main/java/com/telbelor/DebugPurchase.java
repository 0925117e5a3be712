package com.telbelor;

import android.app.Activity;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

/**
 * The test purchase of the buy wall: it buys through the store like any purchase, and counts as
 * bought only when the store reports the purchase succeeded or restores it.
 */
public class DebugPurchase {
	private static final String TAG = "DebugPurchase";
	private static DebugPurchase instance = null;

	private String sku = null;
	/**
	 * Set only by a confirmation and cleared only by restore(); buy() leaves it as it is.
	 */
	private boolean bought = false;

	public static synchronized DebugPurchase getInstance() {
		if (instance == null) {
			instance = new DebugPurchase();
			// Observers are added once, with the instance, so each confirmation is heard once.
			NSNotificationCenter.defaultCenter().addObserver(instance, "notification_store_confirmed", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
			NSNotificationCenter.defaultCenter().addObserver(instance, "notification_store_confirmed", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		}
		return instance;
	}

	public boolean isBought() {
		return bought;
	}

	public void buy(Activity activity, String sku) {
		Log.d(TAG, "buy sku = " + sku);
		// Only the latest sku counts; a confirmation for an earlier one is ignored.
		this.sku = sku;
		if (!bfgPurchase.sharedInstance().beginPurchase(sku)) {
			Log.d(TAG, "buy: the store started no purchase");
			Callback.fullHideWait();
		}
	}

	// Asks the store again; bought stays only if the store restores the purchase.
	public void restore(String sku) {
		Log.d(TAG, "restore sku = " + sku);
		this.sku = sku;
		bought = false;
		bfgPurchase.sharedInstance().restorePurchase(sku);
	}

	// A purchase of sku that the store reports succeeded or restores.
	public void notification_store_confirmed(NSNotification notification) {
		// A notification without an object throws here. The notification center logs it, and
		// bought stays unchanged.
		if (notification.getObject().equals(sku)) bought = true;
	}
}
