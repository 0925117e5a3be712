// Stands in for the store's licence server, which the downloader service asks whether this install may
// fetch its expansion files. The server can't be reached here, so the stand-in refuses every request.
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

class LicenceServer {
	private static final String TAG = "LicenceServer";

	static boolean isLicensed(String packageName, String publicKey) {
		Log.d(TAG, "isLicensed " + packageName + ": refused");
		return false;
	}
}
