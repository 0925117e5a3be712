// Stands in for the expansion downloader library's text helpers (not served anywhere).
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
	/** Bytes done and in all, in megabytes: "12.50MB / 550.00MB". */
	public static String getDownloadProgressStringNotification(long overallProgress, long overallTotal) {
		float mb = 1024f * 1024f;
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / mb, overallTotal / mb);
	}
}
