// Stand-in for the marketing service's in-app purchase event (its SDK is not served): recording
// it only logs it.
package com.peltabex.android.analytics.event.monetization;

import android.util.Log;

import com.peltabex.android.PeltabexContext;

import org.json.JSONObject;

public class PeltabexMonetizationIapEvent {
	private static final String TAG = "PeltabexMonetizationIapEvent";
	private final String text;

	private PeltabexMonetizationIapEvent(String text) {
		this.text = text;
	}

	public static PeltabexMonetizationIapEvent createBuilder(String store, JSONObject receipt, double cost, double realCost, int quantity, String currency, String productId) {
		return new PeltabexMonetizationIapEvent(store + " " + receipt + " " + cost + " " + realCost + " " + quantity + " " + currency + " " + productId);
	}

	public void record(PeltabexContext context) {
		Log.d(TAG, "record " + text + " " + context);
	}
}
