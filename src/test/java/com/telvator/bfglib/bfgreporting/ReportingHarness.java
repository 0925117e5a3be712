/*
 * Records every request to a local HTTP server and starts the library and game with reporting
 * aimed at it. The constructor clears leftover singletons and binds a free loopback port.
 * startLibrary and startGame set the settings and start things up, next filters the recorded
 * requests, and stop shuts everything down in reverse. While down is set, the server answers 503
 * and records nothing, which lets tests push events into the failure queue.
 */
package com.telvator.bfglib.bfgreporting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telbelor.NeActivity;
import com.telbelor.PlacementController;
import com.telbelor.PurchaseController;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** A local server that records every request, and an app started with reporting pointed at it. */
public class ReportingHarness {
	/**
	 * Server threads add to this queue, and next polls it on the test thread.
	 */
	public final LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
	/**
	 * Written by the test thread and read by the server's handler threads, hence volatile.
	 */
	public volatile boolean down = false;
	public final String base;
	private final HttpServer server;

	/** Drops the singletons earlier tests left, which observe an old notification center. */
	public ReportingHarness() throws Exception {
		for (Class<?> c : new Class<?>[] {NSNotificationCenter.class, bfgReachability.class}) clear(c, "instance");
		if (bfgManager.getBaseContext() != null) clear(PurchaseController.class, "instance"); // its class needs a context
		for (Class<?> c : new Class<?>[] {bfgPurchase.class, bfgPlacements.class, bfgKontagent.class}) clear(c, "z_sharedInstance");
		// A static flag on PlacementController, also reset here so no earlier test's state
		// remains.
		PlacementController.isPlacementContentOpened = false;
		// Port 0 lets the system choose a free port. base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The URI is recorded before the response is sent, and only while the server is up.
			if (!down) hits.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(down ? 503 : 200, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Library started as StartActivity does, with reporting on (or off) and settings aimed here. */
	public void startLibrary(boolean enabled) {
		bfgManager.initializeWithActivity(Robolectric.buildActivity(Activity.class).create().get(), new Bundle());
		// A 2000 start puts now inside the window. A 2999 start has not begun yet, which turns
		// reporting off.
		bfgSettings.set("kontagent", table("api_key1", "key1", "server", base, "start_datetime", enabled ? "2000-01-01 00:00:00" : "2999-01-01 00:00:00"));
		bfgSettings.set("reporting", table("server", base));
		// initialize runs after both settings are stored.
		bfgKontagent.initialize();
	}

	public ActivityController<NeActivity> startGame(Intent intent) {
		startLibrary(true);
		ActivityController<NeActivity> c = Robolectric.buildActivity(NeActivity.class, intent).setup();
		idle();
		return c;
	}

	/** Next request matching the pattern (others are skipped), or null after the wait. */
	public String next(String pattern, long ms) throws InterruptedException {
		// Each poll waits up to ms, so the wait restarts after every skipped hit, and skipped hits
		// are removed from the queue. find matches anywhere in the URI.
		for (String hit; (hit = hits.poll(ms, TimeUnit.MILLISECONDS)) != null; ) {
			if (Pattern.compile(pattern).matcher(hit).find()) return hit;
		}
		return null;
	}

	public String next(String pattern) throws InterruptedException {
		return next(pattern, 5000);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the arguments as key, value pairs, with keys cast to String.
	 */
	public static Hashtable<String, Object> table(Object... kv) {
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
		return t;
	}

	public void stop() throws Exception {
		// The server stops first, then the heartbeat, reporting and the manager are shut down.
		server.stop(0);
		bfgKontagent.sharedInstance().stopHeartBeat();
		bfgKontagent.destroy();
		bfgManager.destroy();
	}

	private static void clear(Class<?> c, String name) throws Exception {
		// The null target in set means only static fields can be cleared.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}
}
