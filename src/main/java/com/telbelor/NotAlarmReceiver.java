package com.telbelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/** The alarm receiver NotDownloaderService names: an alarm starts the download service again while the expansion file is missing. */
public class NotAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "NotAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		// Any failure is only logged, so the broadcast ends normally. An exception without a
		// message logs a fixed text.
		try {
			// The downloader shows no notification, so no activity is given for one to open.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, null, NotDownloaderService.class);
		} catch (Exception e) {
			Log.e(TAG, "onReceive:" + (e.getMessage() == null ? "onReceive failed!" : e.getMessage()));
		}
	}
}
