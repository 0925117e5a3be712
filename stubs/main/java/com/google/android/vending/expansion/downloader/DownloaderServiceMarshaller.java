// Stands in for the expansion downloader library's service marshaller (not served anywhere): it turns
// a client's calls to the downloader service into messages to the service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
	private static final String TAG = "DownloaderServiceMarshaller";
	public static final int MSG_CLIENT_UPDATED = 1;

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
				msg.replyTo = clientMessenger;
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "onClientUpdated:" + e.getMessage());
				}
			}
		};
	}
}
