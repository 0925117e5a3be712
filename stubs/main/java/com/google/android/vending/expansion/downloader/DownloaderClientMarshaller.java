// Stands in for the expansion downloader library's client marshaller (not served anywhere): it starts
// the download service, and carries the service's state changes and progress to the client through the
// stub's messenger.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderClientMarshaller {
	private static final String TAG = "DownloaderClientMarshaller";
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	private static final int DOWNLOAD_STARTED = 1;
	private static final int MSG_STATE_CHANGED = 10;
	private static final int MSG_PROGRESS = 11;

	/**
	 * The stand-in keeps no record of a finished download (its licence server refuses every request),
	 * so, like the library on a first run, it always answers that a download is required and starts the
	 * service; the caller asks only when its own check finds the file missing or short. This stand-in
	 * shows no notification, so notificationClient is not used.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		Log.d(TAG, "startDownloadServiceIfRequired");
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_STARTED;
	}

	/** The service's side: each call becomes a message to the client's stub. */
	public static IDownloaderClient CreateProxy(final Messenger clientMessenger) {
		return new IDownloaderClient() {
			@Override
			public void onServiceConnected(Messenger m) {
				// The stub tells its client of the connection itself.
			}

			@Override
			public void onDownloadStateChanged(int newState) {
				send(Message.obtain(null, MSG_STATE_CHANGED, newState, 0));
			}

			@Override
			public void onDownloadProgress(DownloadProgressInfo progress) {
				Message msg = Message.obtain(null, MSG_PROGRESS);
				Bundle data = new Bundle();
				data.putLongArray("progress", new long[] {progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining});
				data.putFloat("speed", progress.mCurrentSpeed);
				msg.setData(data);
				send(msg);
			}

			private void send(Message msg) {
				try {
					clientMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "send:" + e.getMessage());
				}
			}
		};
	}

	/** The client's side: messages to the stub's messenger reach the client on the main thread. */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_STATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				} else if (msg.what == MSG_PROGRESS) {
					long[] values = msg.getData().getLongArray("progress");
					client.onDownloadProgress(new DownloadProgressInfo(values[0], values[1], values[2], msg.getData().getFloat("speed")));
				}
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return new IStub() {
			private boolean bBound = false;

			@Override
			public void connect(Context c) {
				if (!bBound) {
					bBound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
				}
			}

			@Override
			public void disconnect(Context c) {
				if (bBound) {
					c.unbindService(connection);
					bBound = false;
				}
			}

			@Override
			public Messenger getMessenger() {
				return messenger;
			}
		};
	}
}
