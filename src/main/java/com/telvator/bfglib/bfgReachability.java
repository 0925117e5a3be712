/*
 * Reads the active network from ConnectivityManager whenever a status is asked for. While
 * registered for connectivity broadcasts, it compares each new status with the last one seen and
 * posts only on a real change, with itself as the object. bfgManager must already hold a base
 * context, since every status read uses it.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * The device's connection state: 0 none, 1 wifi, 2 any other network. While started, a change of
 * that state posts kBFGReachabilityChangedNotification.
 */
public class bfgReachability extends BroadcastReceiver {

	private static final String TAG = "bfgReachability";
	public static final int NotReachable = 0;
	public static final int ReachableViaWiFi = 1;
	public static final int ReachableViaWWAN = 2;

	private static bfgReachability instance = null;
	/**
	 * Seeded in startNotifier, so the first broadcast after registration posts only if the state
	 * actually moved.
	 */
	private int lastStatus = NotReachable;
	private Context registeredWith = null;

	public static synchronized bfgReachability reachabilityForInternetConnection() {
		if (instance == null) {
			instance = new bfgReachability();
		}
		return instance;
	}

	public int currentReachabilityStatus() {
		ConnectivityManager cm = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return NotReachable;
		}
		// Mobile data or ethernet, for example, both give 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? ReachableViaWiFi : ReachableViaWWAN;
	}

	void startNotifier(Context context) {
		// A second start is skipped; the context is kept so stopNotifier unregisters from the same
		// one.
		if (registeredWith == null) {
			lastStatus = currentReachabilityStatus();
			registeredWith = context;
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	void stopNotifier() {
		if (registeredWith != null) {
			registeredWith.unregisterReceiver(this);
			registeredWith = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = currentReachabilityStatus();
		// Broadcasts that leave the three-way state unchanged, such as a move between two wifi
		// networks, post nothing.
		if (status != lastStatus) {
			Log.d(TAG, "reachability changed to " + status);
			lastStatus = status;
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("kBFGReachabilityChangedNotification", this), 0);
		}
	}
}
