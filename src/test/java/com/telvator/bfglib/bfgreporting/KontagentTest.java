/*
 * Checks event reporting against the local server from ReportingHarness. Starting the game sends a
 * /pgr/ request with the UDID, and a pause sends /apa/ and /cpu/. A verified purchase sends /mtu/,
 * and custom events send /evt/ with a base64 JSON data parameter. Requests that fail are kept in
 * the bfgCachedQueue preferences until bfgCachedQueueRunner resends them. Other tests cover the
 * heartbeat thread, warnings that do not block an event, limits that do, and the date window.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.ReportingHarness.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.telbelor.ExternalTools;
import com.telbelor.NeActivity;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KontagentTest {
	private ReportingHarness h;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		h = new ReportingHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	private String kept() {
		// The queued URLs kept in preferences, or "" when none are queued.
		return app.getSharedPreferences("bfgCachedQueue", Context.MODE_PRIVATE).getString("urls", "");
	}

	private static String log(String tag) {
		// All log entries for the tag as one string, so a test can check for a message with
		// contains.
		return ShadowLog.getLogsForTag(tag).toString();
	}

	@Test
	public void kontagentReportsToTheSettingsServer() throws Exception {
		ActivityController<NeActivity> c = h.startGame(null);
		// key1 is the api_key1 the harness stores, and s is the device's UDID.
		assertNotNull(h.next("^/api/v1/key1/pgr/\\?s=" + bfgUtils.bfgUDID()));
		c.pause();
		idle();
		assertNotNull(h.next("/apa/"));
		assertNotNull(h.next("/cpu/"));
		// After a resume, the next pause's first /apa/ or /cpu/ request is /cpu/.
		c.resume().pause();
		idle();
		assertTrue(h.next("/apa/|/cpu/").contains("/cpu/"));

		// A verification notification whose object is the SKU produces an /mtu/ request with st1
		// set to that SKU.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1"), 0);
		idle();
		assertTrue(h.next("/mtu/").contains("&st1=sku1&"));

		ExternalTools tools = new ExternalTools(c.get());
		// Arguments map to n, v, l and st1 to st3. The given JSON is merged with platform,
		// sessionId and bfgudid, then sent URL-safe base64 encoded in data.
		tools.logCustomEvent("quest", 5, 3, "a", "b", "c", "{\"k\":\"v\"}");
		String hit = h.next("/evt/");
		assertTrue(hit.contains("&n=quest&v=5&l=3&st1=a&st2=b&st3=c&"));
		JSONObject data = new JSONObject(new String(android.util.Base64.decode(Uri.parse(hit).getQueryParameter("data"), android.util.Base64.URL_SAFE)));
		assertEquals("v", data.get("k"));
		assertEquals("android", data.get("platform"));
		assertEquals(bfgSettings.get("session_id"), data.get("sessionId"));
		assertEquals(bfgUtils.bfgUDID(), data.get("bfgudid"));
		// Spaces, & and = in the name and st1 are encoded, so the parsed query gives them back
		// unchanged.
		tools.logCustomEvent("a b&c=d", 1, 1, "x&y=z", "", "", "{}");
		Uri sent = Uri.parse(h.next("/evt/"));
		assertEquals("a b&c=d", sent.getQueryParameter("n"));
		assertEquals("x&y=z", sent.getQueryParameter("st1"));

		// With the server answering 503 the event is queued. The loop waits up to 50 × 100 ms = 5
		// s because the send does not finish before logCustomEvent returns.
		h.down = true;
		tools.logCustomEvent("offline", 1, 1, "", "", "", "{}");
		for (int i = 0; i < 50 && !kept().contains("n=offline"); i++) Thread.sleep(100);
		assertTrue(kept().contains("n=offline"));
		h.down = false;
		// The loop below pops services already started. The connectivity broadcast, even with no
		// active network, then starts bfgCachedQueueRunner, whose start command resends the kept
		// URL.
		idle();
		while (shadowOf(app).getNextStartedService() != null) ;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(bfgCachedQueueRunner.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(bfgCachedQueueRunner.class, started).create().startCommand(0, 1);
		assertNotNull(h.next("&n=offline&"));
	}

	/** A pause ends the heartbeat's thread; a later UDID update starts a new heartbeat. */
	@Test
	public void pauseEndsHeartbeatThreadAndUdidUpdateStartsItAgain() throws Exception {
		ActivityController<NeActivity> c = h.startGame(null);
		assertNotNull(h.next("/pgr/"));
		// Reads the private heartbeat thread, which must end within 5 s of the pause. The
		// UDID-updated notification then starts another /pgr/ request.
		Thread beat = ReflectionHelpers.getField(bfgKontagent.sharedInstance(), "heartbeatThread");
		c.pause();
		idle();
		beat.join(5000);
		assertFalse(beat.isAlive());
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", null), 0);
		idle();
		assertNotNull(h.next("/pgr/"));
	}

	@Test
	public void keptUrlIsSentOnceAndDroppedAfterSuccess() throws Exception {
		h.down = true;
		// With the server down, the failed URL becomes the whole kept value.
		bfgCachedQueueRunner.sendURLAndCacheOnFailure(h.base + "/kept", app);
		assertEquals(h.base + "/kept", kept());
		h.down = false;
		// Two start commands send the kept URL once. No second request arrives within 500 ms, and
		// the queue is then empty.
		Robolectric.buildService(bfgCachedQueueRunner.class).create().startCommand(0, 1).startCommand(0, 2);
		assertNotNull(h.next("/kept"));
		assertNull(h.next("/kept", 500));
		assertEquals("", kept());
	}

	@Test
	public void levelAndLengthWarningsDoNotBlockAnEvent() throws Exception {
		h.startLibrary(true);
		String longDetail = "0123456789012345678901234567890123456789";
		// Level 300 is outside 0–255 and the 40-character detail is over KT_MAX_STRING. Both only
		// log warnings, the event goes out unchanged, and null details are sent empty.
		bfgKontagent.logCustomEvent("warned", 1, 300, longDetail, null, null, null);
		assertTrue(h.next("/evt/").contains("&n=warned&v=1&l=300&st1=" + longDetail + "&st2=&st3=&"));
		assertTrue(log("bfgKontagent").contains("level isn't between 0 and 255"));
		assertTrue(log("bfgKontagent").contains("details length > KT_MAX_STRING"));
	}

	@Test
	public void tooLongUrlOrDataIsNotSent() throws Exception {
		h.startLibrary(true);
		// A 2100-character name makes the URL too long, and 1600 characters of data make the JSON
		// too long. Because the first /evt/ hit is "ok", neither of the two earlier events was
		// sent.
		bfgKontagent.logCustomEvent(new String(new char[2100]).replace('\0', 'n'), 1, 1, null, null, null, null);
		bfgKontagent.logCustomEvent("big", 1, 1, null, null, null, ReportingHarness.table("k", new String(new char[1600]).replace('\0', 'd')));
		bfgKontagent.logCustomEvent("ok", 1, 1, null, null, null, null);
		assertTrue(h.next("/evt/").contains("&n=ok&"));
		assertTrue(log("bfgKontagent").contains("Event URL is too long"));
		assertTrue(log("bfgKontagent").contains("Not sent - JSON representation of data"));
	}

	@Test
	public void dateWindowDisablesReporting() throws Exception {
		h.startLibrary(false);
		// "early" falls before the 2999 start, and "late" falls after the 2001 end. Only "ok",
		// with no end date, reaches the server, as the first /evt/ hit shows.
		bfgKontagent.logCustomEvent("early", 1, 1, null, null, null, null);
		bfgSettings.set("kontagent", ReportingHarness.table("api_key1", "key1", "server", h.base, "start_datetime", "2000-01-01 00:00:00", "end_datetime", "2001-01-01 00:00:00"));
		bfgKontagent.logCustomEvent("late", 1, 1, null, null, null, null);
		bfgSettings.set("kontagent", ReportingHarness.table("api_key1", "key1", "server", h.base, "start_datetime", "2000-01-01 00:00:00"));
		bfgKontagent.logCustomEvent("ok", 1, 1, null, null, null, null);
		assertTrue(h.next("/evt/").contains("&n=ok&"));
	}
}
