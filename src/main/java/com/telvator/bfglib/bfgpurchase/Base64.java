package com.telvator.bfglib.bfgpurchase;

/**
 * Web-safe Base64 (- and _ instead of + and /) on one line, handed on to android.util.Base64.
 */
public class Base64 {
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		// NO_WRAP keeps the output on one line; URL_SAFE swaps + and / for - and _.
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding) {
			// Without padding, one byte encodes as 2 characters instead of 4 ending in "==".
			flags |= android.util.Base64.NO_PADDING;
		}
		return android.util.Base64.encodeToString(source, flags);
	}
}
