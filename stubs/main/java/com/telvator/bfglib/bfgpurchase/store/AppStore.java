// Stands in for the app stores behind bfgPurchaseGoogle and bfgPurchaseAmazon (the Google Play
// Billing library and the Amazon Appstore SDK, which can't be had). It answers as a store whose
// user has not paid: it knows no product, owns no purchase, a purchase flow ends unpaid and no
// Amazon user is signed in. Only a test's own call (addProduct, own, setPaying, signIn) changes that.
package com.telvator.bfglib.bfgpurchase.store;

import java.util.Hashtable;
import java.util.Vector;

public class AppStore {
	private static final Hashtable<String, Hashtable<String, Object>> products = new Hashtable<String, Hashtable<String, Object>>();
	private static final Vector<String> owned = new Vector<String>();
	private static boolean paying = false;
	private static String user = "";

	public static boolean connect() {
		return true;
	}

	// null for a product the store doesn't know
	public static Hashtable<String, Object> productInfo(String sku) {
		return products.get(sku);
	}

	public static Vector<String> ownedPurchases() {
		return new Vector<String>(owned);
	}

	public static boolean owns(String sku) {
		return owned.contains(sku);
	}

	// A purchase flow; it ends paid (and the purchase owned) only when a test made the store pay.
	public static boolean purchase(String sku) {
		if (!paying || !products.containsKey(sku)) return false;
		owned.add(sku);
		return true;
	}

	public static boolean consume(String sku) {
		return owned.remove(sku);
	}

	// The signed-in Amazon user, "" for none.
	public static String currentUser() {
		return user;
	}

	// For tests only.
	public static void addProduct(String sku, Hashtable<String, Object> info) {
		products.put(sku, info);
	}

	public static void own(String sku) {
		owned.add(sku);
	}

	public static void setPaying(boolean pays) {
		paying = pays;
	}

	public static void signIn(String userId) {
		user = userId;
	}

	public static void reset() {
		products.clear();
		owned.clear();
		paying = false;
		user = "";
	}
}
