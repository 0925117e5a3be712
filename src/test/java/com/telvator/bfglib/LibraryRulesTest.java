/*
 * Covers rules of the library's shared parts: notification matching, removal and delayed delivery,
 * settings that keep stored values over bundled ones, JSON conversion, the bfgUtils date window,
 * and the pasteboard's fallback to an empty table. Every test starts from LibReset.reset.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	@Before
	public void setUp() {
		LibReset.reset();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void post(String name, long delay) {
		// Posts a notification with no object, delayed by the given milliseconds.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null), delay);
	}

	@Test
	public void observersAreMatchedByNameRemovedAndReachedAfterTheDelay() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		LibReset.Recorder a = new LibReset.Recorder();
		LibReset.Recorder b = new LibReset.Recorder();
		// b's selector "absent" names no method on Recorder. b never records "one", and the post
		// does not fail the test.
		nc.addObserver(b, "absent", "one", null);
		nc.addObserver(a, "on", "one", null);
		nc.addObserver(a, "on", "two", null);
		nc.addObserver(b, "on", "two", null);
		// "one" with no delay arrives on idleFor(0). "two", delayed 1000 ms, reaches a and b only
		// after the clock moves 1000 ms.
		post("one", 0);
		post("two", 1000);
		idleFor(0);
		assertEquals(Arrays.asList("one"), a.heard);
		assertTrue(b.heard.isEmpty());
		idleFor(1000);
		assertEquals(Arrays.asList("one", "two"), a.heard);
		assertEquals(Arrays.asList("two"), b.heard);

		// The three-argument form drops only a's "one" registration. The one-argument form drops
		// every registration of b.
		nc.removeObserver(a, "one", null);
		nc.removeObserver(b);
		post("one", 0);
		post("two", 0);
		idleFor(0);
		assertEquals(Arrays.asList("one", "two", "two"), a.heard);
		assertEquals(Arrays.asList("two"), b.heard);
	}

	@Test
	public void settingsKeepStoredValuesOverTheBundledOnesAndRoundTripJson() {
		// The bundled app_store is "google". After reload, the stored "amazon" and rating_happened
		// win, and bundled tables such as kontagent stay.
		assertEquals("google", bfgSettings.getString("app_store", null));
		bfgSettings.set("app_store", "amazon");
		bfgSettings.set("rating_happened", true);
		bfgSettings.load(RuntimeEnvironment.getApplication());
		assertEquals("amazon", bfgSettings.getString("app_store", null));
		assertTrue(bfgSettings.getBoolean("rating_happened", false));
		assertTrue(bfgSettings.get("kontagent") instanceof Hashtable);

		// Objects come back as Hashtable, arrays as Vector and the number as Integer. Writing this
		// table reproduces the exact input string.
		String json = "{\"a\":{\"b\":[1,{\"c\":\"d\"}]}}";
		Hashtable<String, Object> table = bfgSettings.readFromJSON(json, null);
		Vector<?> b = (Vector<?>) ((Hashtable<?, ?>) table.get("a")).get("b");
		assertEquals(1, b.get(0));
		assertEquals("d", ((Hashtable<?, ?>) b.get(1)).get("c"));
		assertEquals(json, bfgSettings.writeToJSON(table));
	}

	@Test
	public void dateWindowNeedsABeginAndHoldsNowInside() {
		DateFormat f = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
		// Begin and end are formatted one hour either side of now with the same current-zone
		// formatter the check uses.
		String past = f.format(new Date(System.currentTimeMillis() - 3600000));
		String future = f.format(new Date(System.currentTimeMillis() + 3600000));
		// A null begin disables, a null end leaves the window open, now after the end disables,
		// and an unparseable begin disables.
		assertFalse(bfgUtils.isDateEnabled(null, future));
		assertTrue(bfgUtils.isDateEnabled(past, null));
		assertTrue(bfgUtils.isDateEnabled(past, future));
		assertFalse(bfgUtils.isDateEnabled(future, null));
		assertFalse(bfgUtils.isDateEnabled(past, past));
		assertFalse(bfgUtils.isDateEnabled("not a date", null));
	}

	@Test
	public void pasteboardReadsAnEmptyTableWhenNothingOrGarbageWasStored() {
		// A missing key and a stored value that is not valid JSON both read as an empty table.
		assertTrue(bfgUtils.getPasteboardItem("notificationsshown.pb").isEmpty());
		RuntimeEnvironment.getApplication().getSharedPreferences("bfg_pasteboard", Context.MODE_PRIVATE)
				.edit().putString("notificationsshown.pb", "{broken").commit();
		assertTrue(bfgUtils.getPasteboardItem("notificationsshown.pb").isEmpty());
	}
}
