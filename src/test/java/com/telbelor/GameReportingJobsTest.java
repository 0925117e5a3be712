package com.telbelor;

import static com.telvator.bfglib.bfgreporting.ReportingHarness.idle;
import static org.junit.Assert.*;

import android.content.Intent;

import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexBillboardHandlers;
import com.peltabex.android.marketing.PeltabexPurchase;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgreporting.ReportingHarness;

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
		assertEquals(Arrays.asList("rate_game", "end_paywall_opened", "mainmenu_shown", "options_shown", "mainmenu_paywall_opened",
				"game_hint", "mainmenu_paywall_closed", "end_paywall_closed", "minigame_started", "minigame_finished", "minigame_skipped",
				"level_started", "level_finished", "achievement_earned", "game_completed"), milestones());
		Set<String> reported = new HashSet<String>();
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
		Field f = bfgPlacements.sharedInstance().getClass().getDeclaredField("mBillboard");
		f.setAccessible(true);
		PeltabexBillboardHandlers.DefaultHandler handler = ((PeltabexBillboard) f.get(bfgPlacements.sharedInstance())).getHandler();

		handler.onAttach("mainmenu_shown");
		idle();
		assertTrue(PlacementController.isPlacementContentOpened);
		assertTrue(NeActivity.isDialogShow());
		NeActivity.logHo(12, "l1");
		assertFalse(milestones().contains("level_started"));
		handler.onDetach();
		idle();
		assertFalse(PlacementController.isPlacementContentOpened);
		assertFalse(NeActivity.isDialogShow());
		assertTrue(milestones().contains("level_started"));
		assertNotNull(h.next("^/log\\?id=12&data=l1&"));

		handler.onPurchases(Arrays.asList(new PeltabexPurchase("sku1", 1)));
		idle();
		assertTrue(log("PurchaseController").contains("purchase productID: sku1"));
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1"), 0);
		idle();
		assertTrue(log("PeltabexMonetizationIapEvent").contains(" sku1 "));
	}

	@Test
	public void pushOpenIsReported() throws Exception {
		h.startGame(new Intent(RuntimeEnvironment.getApplication(), NeActivity.class).putExtra("push_id", "p7"));
		assertNotNull(h.next("^/log\\?id=28&data=p7&"));
	}
}
