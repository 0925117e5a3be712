/*
 * Resets the library's static state by reflection, nulling singletons and manager flags, then
 * reloads bfgSettings, so each test starts from a fresh library. Recorder is a plain observer that
 * logs the name of each notification it receives.
 */
package com.telvator.bfglib;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

import com.telbelor.PurchaseController;
import com.telvator.bfglib.bfgreporting.bfgKontagent;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Clears the library's singletons left by an earlier test in this JVM. */
public class LibReset {

	public static void reset() {
		setStaticField(NSNotificationCenter.class, "instance", null);
		setStaticField(bfgReachability.class, "instance", null);
		setStaticField(bfgNotificationUI.class, "instance", null);
		setStaticField(bfgPlacements.class, "z_sharedInstance", null);
		setStaticField(bfgKontagent.class, "z_sharedInstance", null);
		setStaticField(bfgManager.class, "instance", null);
		setStaticField(bfgManager.class, "initialized", false);
		setStaticField(bfgManager.class, "stopped", false);
		setStaticField(bfgManager.class, "topActivity", null);
		setStaticField(bfgManager.class, "parentActivity", null);
		// The base context is set to the Application rather than cleared, so the library has a
		// context before any activity initializes it.
		setStaticField(bfgManager.class, "baseContext", RuntimeEnvironment.getApplication());
		setStaticField(PurchaseController.class, "instance", null);
		// Runs last, after the base context is in place.
		bfgSettings.load(RuntimeEnvironment.getApplication());
	}

	/** An observer that keeps the names it heard. */
	public static class Recorder {
		public final List<String> heard = new java.util.ArrayList<String>();

		/**
		 * Tests register this method by the selector name "on".
		 */
		public void on(NSNotification n) {
			heard.add(n.getName());
		}
	}
}
