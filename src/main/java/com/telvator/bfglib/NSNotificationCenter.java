package com.telvator.bfglib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Delivers notifications by name to the observers that asked for that name. Each observer names
 * a public method taking one NSNotification; it is found by reflection at delivery time.
 */
public class NSNotificationCenter {

	private static final String TAG = "NSNotificationCenter";
	private static NSNotificationCenter instance = null;

	private static class Entry {
		final Object observer;
		final String methodName;
		final String name;

		Entry(Object observer, String methodName, String name) {
			this.observer = observer;
			this.methodName = methodName;
			this.name = name;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized NSNotificationCenter defaultCenter() {
		if (instance == null) {
			instance = new NSNotificationCenter();
		}
		return instance;
	}

	/**
	 * The object argument is kept for the callers' form; every caller passes null, so no
	 * notification is filtered on its object.
	 */
	public synchronized void addObserver(Object observer, String methodName, String notificationName, Object object) {
		// There is no duplicate check: the same observer, method and name added twice is called
		// twice per notification.
		entries.add(new Entry(observer, methodName, notificationName));
	}

	public synchronized void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	/**
	 * Removes the observer's entries for that name, or all of its entries when the name is null.
	 */
	public synchronized void removeObserver(Object observer, String notificationName, Object object) {
		// Walks backwards so that remove(i) does not skip the entry that shifts into its place.
		for (int i = entries.size() - 1; i >= 0; --i) {
			Entry e = entries.get(i);
			if (e.observer == observer && (notificationName == null || notificationName.equals(e.name))) {
				entries.remove(i);
			}
		}
	}

	/**
	 * Delivery always happens on the main thread, after the delay in milliseconds. Observers are
	 * those registered at delivery time; an exception in one is logged and the others still run.
	 * An observer that is a destroyed Activity is dropped and hears nothing more.
	 */
	public void postNotification(final NSNotification notification, long delay) {
		// Even with delay 0, delivery goes through the queue. Posts with equal delay are delivered
		// in posting order.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deliver(notification);
			}
		}, delay);
	}

	private void deliver(NSNotification notification) {
		// Targets are copied under the lock and called outside it, so an observer may add or
		// remove observers while being notified.
		List<Entry> targets = new ArrayList<Entry>();
		synchronized (this) {
			for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
				Entry e = it.next();
				if (e.observer instanceof Activity && ((Activity) e.observer).isDestroyed()) {
					it.remove();
				} else if (e.name.equals(notification.getName())) {
					targets.add(e);
				}
			}
		}
		for (Entry e : targets) {
			try {
				// getMethod finds only public methods taking exactly one NSNotification. A missing
				// method is logged as NoSuchMethodException; an observer's own exception arrives
				// wrapped in InvocationTargetException.
				Method m = e.observer.getClass().getMethod(e.methodName, NSNotification.class);
				// Needed when the method is public but its class is not.
				m.setAccessible(true);
				m.invoke(e.observer, notification);
			} catch (Exception ex) {
				Log.e(TAG, "observer " + e.methodName + " failed for " + e.name + ": " + ex);
			}
		}
	}
}
