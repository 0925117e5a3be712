// Stand-in for a purchase the marketing service's billboard offers (its SDK is not served).
package com.peltabex.android.marketing;

public class PeltabexPurchase {
	private final String product;
	private final int quantity;

	public PeltabexPurchase(String product, int quantity) {
		this.product = product;
		this.quantity = quantity;
	}

	public String getProduct() {
		return product;
	}

	public int getQuantity() {
		return quantity;
	}
}
