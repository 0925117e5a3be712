// Stand-in for the marketing service's billboard handlers (its SDK is not served): the default
// handler only logs what it is given.
package com.peltabex.android.marketing;

import android.app.Activity;
import android.util.Log;

import java.util.List;

public class PeltabexBillboardHandlers {
	public static class DefaultHandler {
		private static final String TAG = "PeltabexBillboard";

		public DefaultHandler(Activity activity) {
			Log.d(TAG, "handler for " + activity);
		}

		public PeltabexBillboard.AttachParameters onAttach(String scope) {
			Log.d(TAG, "onAttach " + scope);
			return new PeltabexBillboard.AttachParameters();
		}

		public void onDetach() {
			Log.d(TAG, "onDetach");
		}

		public void onPurchases(List<PeltabexPurchase> purchases) {
			Log.d(TAG, "onPurchases " + purchases);
		}

		public void onRewards(List<PeltabexReward> rewards) {
			Log.d(TAG, "onRewards " + rewards);
		}
	}
}
