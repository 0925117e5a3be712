package com.telvator.bfglib.bfgreporting;

import android.os.AsyncTask;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Reports library and game events by number. Each event is sent as one URL to the "server" of
 * the "reporting" settings; without a server, events are only logged.
 */
public class bfgReporting {
	private static final String TAG = "bfgReporting";
	private static bfgReporting z_sharedInstance = null;

	public static bfgReporting sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgReporting();
		}
		return z_sharedInstance;
	}

	/**
	 * The send runs off the calling (main) thread; a failed send is kept by bfgCachedQueueRunner.
	 */
	public void logData(int eventId, String data) {
		Log.d(TAG, "logData " + eventId + " " + data);
		// reporting must be a JSON object in the settings so that it reads as a Hashtable.
		Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("reporting");
		if (settings == null || settings.get("server") == null) {
			return;
		}
		try {
			// For server S, event 4 and no data: "S/log?id=4&data=&udid=U&session=" plus the
			// encoded session_id.
			final String url = settings.get("server") + "/log?id=" + eventId
					+ "&data=" + URLEncoder.encode(data == null ? "" : data, "UTF-8")
					+ "&udid=" + bfgUtils.bfgUDID()
					+ "&session=" + URLEncoder.encode((String) bfgSettings.get("session_id", ""), "UTF-8");
			// The pool keeps the network call off the calling thread.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					bfgCachedQueueRunner.sendURLAndCacheOnFailure(url, bfgManager.getBaseContext());
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "logData: " + e);
		}
	}

	/**
	 * This build signs in to no Rave account, so there is no Rave id.
	 */
	public String getRaveId() {
		return "";
	}
}
