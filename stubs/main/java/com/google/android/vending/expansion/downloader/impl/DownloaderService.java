// Stands in for the expansion downloader library's download service (not served anywhere). It asks the
// licence server (LicenceServer, a stand-in that always refuses) for the expansion files and tells its
// client each state change through the client's stub.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";
	private int mState = IDownloaderClient.STATE_IDLE;
	private IDownloaderClient mClient = null;

	// A client that connects is told the current state at once, then every change.
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
				mClient = DownloaderClientMarshaller.CreateProxy(msg.replyTo);
				mClient.onDownloadStateChanged(mState);
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// A licensed answer would name the files to fetch; the stand-in server refuses, so nothing is fetched.
		if (!LicenceServer.isLicensed(getPackageName(), getPublicKey())) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
		return START_NOT_STICKY;
	}

	private void setState(int newState) {
		Log.d(TAG, "setState " + newState);
		mState = newState;
		if (mClient != null) {
			mClient.onDownloadStateChanged(newState);
		}
	}
}
