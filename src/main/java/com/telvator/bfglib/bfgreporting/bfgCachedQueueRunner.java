package com.telvator.bfglib.bfgreporting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends report URLs with an HTTP GET. A URL whose send fails is kept (in shared preferences), and
 * every start of this service sends the kept URLs again, keeping those that fail once more.
 */
public class bfgCachedQueueRunner extends Service {
	private static final String TAG = "bfgCachedQueueRunner";
	private static final String PREFS = "bfgCachedQueue";
	private static final String KEY_URLS = "urls";

	/**
	 * Does network work, so callers run it off the main thread.
	 */
	public static void sendURLAndCacheOnFailure(String url, Context context) {
		if (!sendURL(url)) {
			// Read, add and write under one lock, so two failing sends cannot overwrite each
			// other's URLs.
			synchronized (bfgCachedQueueRunner.class) {
				List<String> urls = readQueue(context);
				urls.add(url);
				writeQueue(context, urls);
			}
		}
	}

	/**
	 * A send fails when no answer comes or the server answers with an error of its own (5xx); any
	 * other answer means the server took the URL.
	 */
	private static boolean sendURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			connection.disconnect();
			Log.d(TAG, "sent " + url + " code = " + code);
			// For example 404 counts as sent and is dropped, while 503 is kept for the next run.
			return code < 500;
		} catch (IOException e) {
			Log.d(TAG, "send failed " + url + ": " + e);
			return false;
		}
	}

	private static List<String> readQueue(Context context) {
		String stored = prefs(context).getString(KEY_URLS, "");
		// URLs are joined by newlines, so a URL must hold none; an empty store gives an empty
		// list, not one empty URL.
		return TextUtils.isEmpty(stored) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(stored.split("\n")));
	}

	private static void writeQueue(Context context, List<String> urls) {
		// commit writes before returning; this runs only off the main thread.
		prefs(context).edit().putString(KEY_URLS, TextUtils.join("\n", urls)).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Takes the kept URLs out of the queue at once, so two runs never send the same URL; each send
	 * keeps its URL again if it fails.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> urls;
				synchronized (bfgCachedQueueRunner.class) {
					urls = readQueue(context);
					// Emptied under the lock, so a URL that fails during this run goes into the
					// new queue instead of being lost.
					writeQueue(context, new ArrayList<String>());
				}
				Log.d(TAG, "sending " + urls.size() + " kept URLs");
				for (String url : urls) {
					sendURLAndCacheOnFailure(url, context);
				}
				// Stops the service only if no later start has come in since this one.
				stopSelf(startId);
			}
		}).start();
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
