/*
 * Drives the game's reporting calls through a ReportingHarness and checks two outputs: milestone
 * lines kept by the Robolectric log under the milestone tag, and the request paths the harness
 * receives. A fresh harness is made before each test and stopped after it. The placement test
 * reaches the billboard's handler by reflection to open and close placement content, which shows
 * that game events are held while content is open. The launch tests reset the library and give it
 * reporting settings before an AppStart launch.
 */
package com.telbelor;

import static com.telvator.bfglib.bfgreporting.ReportingHarness.idle;
import static org.junit.Assert.*;

import android.content.Intent;

import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexBillboardHandlers;
import com.peltabex.android.marketing.PeltabexPurchase;
import com.peltabex.android.marketing.PeltabexReward;
import com.telvator.bfglib.LibReset;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.ReportingHarness;
import com.telvator.bfglib.bfgreporting.bfgKontagent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GameReportingJobsTest {
	private ReportingHarness h;

	@Before
	public void setUp() throws Exception {
		h = new ReportingHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	/**
	 * Takes the second space-separated word of each milestone log line, in log order; a line
	 * without a space would make the index throw.
	 */
	private static List<String> milestones() {
		List<String> names = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PeltabexMilestoneEvent")) names.add(item.msg.split(" ")[1]);
		return names;
	}

	private static String log(String tag) {
		return ShadowLog.getLogsForTag(tag).toString();
	}

	@Test
	public void gameEventsReachReportingAndPlacements() throws Exception {
		h.startGame(null);
		// Clears what startGame logged, so only the calls below can match the expected list.
		ShadowLog.clear();
		NeActivity.logEvents(8);
		NeActivity.logMinigame(8, "x");
		NeActivity.logHo(5, "x");
		for (int code : new int[] {0, 1, 2, 3, 4, 9, 10, 11, 206}) NeActivity.logEvents(code);
		for (int code : new int[] {5, 6, 7}) NeActivity.logMinigame(code, "m");
		NeActivity.logHo(12, "l");
		NeActivity.logHo(13, "l");
		NeActivity.achievReg("a");
		NeActivity.registerGamePlay();
		// Compared as an ordered list, so a missing, extra or reordered milestone fails, and any
		// call above without a matching name must log no milestone.
		assertEquals(Arrays.asList("rate_game", "end_paywall_opened", "mainmenu_shown", "options_shown", "mainmenu_paywall_opened",
				"game_hint", "mainmenu_paywall_closed", "end_paywall_closed", "minigame_started", "minigame_finished", "minigame_skipped",
				"level_started", "level_finished", "achievement_earned", "game_completed"), milestones());
		Set<String> reported = new HashSet<String>();
		// Takes reported paths until next gives null, passing 1000 as its wait. Everything from
		// the udid parameter on is cut so the device id stays out of the comparison, and a set is
		// used because arrival order is not checked.
		for (String hit; (hit = h.next("^/log\\?", 1000)) != null; ) reported.add(hit.replaceAll("&udid=.*", ""));
		assertEquals(new HashSet<String>(Arrays.asList("id=1&data=", "id=2&data=paywall", "id=4&data=", "id=5&data=", "id=6&data=",
				"id=8&data=", "id=7&data=", "id=3&data=paywall", "id=9&data=m", "id=10&data=m", "id=11&data=m", "id=12&data=l",
				"id=13&data=l", "id=14&data=a", "id=15&data=").stream().map(s -> "/log?" + s).toList()), reported);
	}

	@Test
	public void placementContentQueuesGameEventsUntilClosed() throws Exception {
		h.startGame(null);
		NeActivity.obbProgressHide();
		NeActivity.logEvents(2);
		assertTrue(milestones().contains("mainmenu_shown"));
		// mBillboard is private, so its handler is reached by reflection and driven here in place
		// of the billboard itself.
		Field f = bfgPlacements.sharedInstance().getClass().getDeclaredField("mBillboard");
		f.setAccessible(true);
		PeltabexBillboardHandlers.DefaultHandler handler = ((PeltabexBillboard) f.get(bfgPlacements.sharedInstance())).getHandler();

		handler.onAttach("mainmenu_shown");
		idle();
		assertTrue(PlacementController.isPlacementContentOpened);
		assertTrue(NeActivity.isDialogShow());
		// Logged while placement content is open, so no level_started milestone may appear yet.
		NeActivity.logHo(12, "l1");
		assertFalse(milestones().contains("level_started"));
		handler.onDetach();
		idle();
		assertFalse(PlacementController.isPlacementContentOpened);
		assertFalse(NeActivity.isDialogShow());
		// Closing the content releases the held event, which then reaches both the milestone log
		// and the reporting server.
		assertTrue(milestones().contains("level_started"));
		assertNotNull(h.next("^/log\\?id=12&data=l1&"));

		handler.onRewards(Arrays.asList(new PeltabexReward(null, 2, null)));
		handler.onPurchases(Arrays.asList(new PeltabexPurchase("sku1", 1)));
		idle();
		assertTrue(log("PurchaseController").contains("purchase productID: sku1"));
		// After the purchase, a verification success for the same product id is posted, and the
		// IAP event log must then name it.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1"), 0);
		idle();
		assertTrue(log("PeltabexMonetizationIapEvent").contains(" sku1 "));
	}

	private AppStart launchWithReporting(String placementsStart) {
		LibReset.reset();
		// Reporting goes to the harness server with a start time in the past; the placements start
		// time comes from the caller, so a future one leaves placements off.
		bfgSettings.set("kontagent", ReportingHarness.table("api_key1", "key1", "server", h.base, "start_datetime", "2000-01-01 00:00:00"));
		bfgSettings.set("playhaven", ReportingHarness.table("start_datetime", placementsStart));
		AppStart device = new AppStart();
		device.launch();
		return device;
	}

	/** A first launch is no warm start: game_launched alone; a return from the background adds game_resumed. */
	@Test
	public void firstLaunchLogsGameLaunchedOnce() throws Exception {
		AppStart device = launchWithReporting("2000-01-01 00:00:00");
		assertEquals(Arrays.asList("game_launched"), milestones());
		// Takes the activity on top of the stack through a trip to the background and back.
		device.stack.get(device.stack.size() - 1).pause().stop().restart().resume();
		idle();
		assertEquals(Arrays.asList("game_launched", "game_resumed"), milestones());
	}

	/** With placements off, only the library's start-up creates bfgKontagent before the start-up notifications. */
	@Test
	public void firstLaunchSetsUpReportingWithPlacementsOff() throws Exception {
		launchWithReporting("2999-01-01 00:00:00");
		assertTrue(bfgKontagent.sharedInstance().isReadyForPeltabex());
		assertNotNull(h.next("^/api/v1/key1/pgr/"));
	}

	@Test
	public void pushOpenIsReported() throws Exception {
		// A push_id extra on the launch intent must be reported as event 28 with that id as data.
		h.startGame(new Intent(RuntimeEnvironment.getApplication(), NeActivity.class).putExtra("push_id", "p7"));
		assertNotNull(h.next("^/log\\?id=28&data=p7&"));
	}
}
