// Stand-in for a reward the marketing service's billboard grants (its SDK is not served).
package com.peltabex.android.marketing;

import org.json.JSONObject;

public class PeltabexReward {
	private final String product;
	private final int quantity;
	private final JSONObject signatureData;

	public PeltabexReward(String product, int quantity, JSONObject signatureData) {
		this.product = product;
		this.quantity = quantity;
		this.signatureData = signatureData;
	}

	public String getProduct() {
		return product;
	}

	public int getQuantity() {
		return quantity;
	}

	public JSONObject getSignatureData() {
		return signatureData;
	}
}
