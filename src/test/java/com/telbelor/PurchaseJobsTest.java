/*
 * Drives the game's purchase flow through NeActivity's static entry points against a scripted
 * AppStore. It checks the effects the game sees: calls recorded in ShadowCallback and
 * ShadowGameBridge, PurchaseController's counts, and the alert shown on failure. reset runs both
 * before and after every test, so store contents, the app_store setting and the purchase,
 * verification and debug singletons do not carry over between tests. Each action is followed by
 * idle, so work posted to the main looper has run before the assertions.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgAmazonVerification;
import com.telvator.bfglib.bfgpurchase.bfgGoogleVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.store.AppStore;

import notgame.host.ShadowCallback;
import notgame.host.ShadowGameBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

	/**
	 * The product id PurchaseController is expected to pick as the buy-wall SKU when setupService
	 * has not been called with other lists.
	 */
	private static final String SKU = "com.telbelor.ceunlock";

	/**
	 * Swaps a private static field by reflection and returns the previous value, so the caller can
	 * unregister an old singleton as an observer. Reflection failures are rethrown unchecked, so
	 * tests need no throws clause.
	 */
	private static Object setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			Object old = f.get(null);
			f.set(null, value);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	@After
	public void reset() {
		AppStore.reset();
		bfgSettings.set("app_store", null);
		// The old DebugPurchase instance is removed as an observer before it is dropped, so an
		// instance from an earlier test cannot react to this test's notifications.
		NSNotificationCenter.defaultCenter().removeObserver(setStatic(DebugPurchase.class, "instance", null));
		for (Class<?> c : Arrays.asList(bfgPurchase.class, bfgGoogleVerification.class, bfgAmazonVerification.class)) {
			// Clearing the shared instances makes each test, and amazonBuyFailures after changing
			// app_store, get a new purchase or verification object.
			setStatic(c, "z_sharedInstance", null);
		}
		// Puts the consumable list back to empty, because
		// startGetsProductInfoThenConsumesAndRestores replaces it.
		setStatic(NeActivity.class, "_consumable_skus", Collections.emptyList());
	}

	// As StartActivity would, the library is started before the game's activity.
	private NeActivity start() {
		// The library is initialized with the not-yet-created activity, so it is already running
		// when setup drives NeActivity's lifecycle.
		ActivityController<NeActivity> c = Robolectric.buildActivity(NeActivity.class);
		bfgManager.initializeWithActivity(c.get(), null);
		// The controller singleton is unregistered and cleared, and its restored flag reset, after
		// library init but before setup, so the activity's start builds its state from scratch.
		NSNotificationCenter.defaultCenter().removeObserver(setStatic(PurchaseController.class, "instance", null));
		setStatic(PurchaseController.class, "_buy_wall_sku_restored", false);
		// idle then runs the work the start posted, such as the product information, consume and
		// restore steps that startGetsProductInfoThenConsumesAndRestores checks.
		c.setup();
		idle();
		return c.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses buy with an empty callback log and checks that the latest alert carries the given
	 * message. It also checks that the failure path still called fullHideWait().
	 */
	private static void assertBuyPressShows(String message) {
		ShadowCallback.calls.clear();
		NeActivity.buyPress();
		idle();
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowCallback.calls.contains("fullHideWait()"));
	}

	@Test
	public void buyEndsUnpaidUntilTheStorePays() {
		// An empty Hashtable is enough product detail for the store to offer SKU.
		AppStore.addProduct(SKU, new Hashtable<String, Object>());
		start();
		ShadowCallback.calls.clear();
		NeActivity.buyPress();
		idle();
		// While the store is not paying, a buy only hides the wait indicator and the game stays
		// unbought.
		assertEquals(Arrays.asList("fullHideWait()"), ShadowCallback.calls);
		assertFalse(NeActivity.isFullBought());

		// Once paying, the same press completes. The SKU is counted once, and the bridge gets
		// purchaseResult(true, sku) and then persistentInventoryUpdated(), in that order.
		AppStore.setPaying(true);
		NeActivity.buyPress();
		idle();
		assertTrue(NeActivity.isFullBought());
		assertEquals(1, PurchaseController.getInstance().getPurchasedCount(SKU));
		assertEquals(Arrays.asList("purchaseResult(true, " + SKU + ")", "persistentInventoryUpdated()"), ShadowGameBridge.calls);
	}

	@Test
	public void restoreOfUnpaidStoreReportsNotBought() {
		start();
		ShadowCallback.calls.clear();
		// With nothing owned in the store, restore reports purchaseResult(false) to the game.
		NeActivity.restorePurchase();
		idle();
		assertEquals(Arrays.asList("purchaseResult(false)"), ShadowCallback.calls);
		assertFalse(NeActivity.isFullBought());
	}

	@Test
	public void startGetsProductInfoThenConsumesAndRestores() {
		// The consumable "coins" is owned in the store as "com.telbelor.coins", so the package
		// prefix is added to the short name. Start consumes it, which is why owns is false
		// afterwards.
		setStatic(NeActivity.class, "_consumable_skus", Arrays.asList("coins"));
		AppStore.addProduct(SKU, new Hashtable<String, Object>());
		AppStore.own("com.telbelor.coins");
		start();
		assertTrue(ShadowGameBridge.calls.contains("productInformationAvailable()"));
		assertFalse(AppStore.owns("com.telbelor.coins"));
		assertTrue(ShadowCallback.calls.contains("purchaseResult(false)"));
	}

	@Test
	public void testPurchaseEndsUnpaid() {
		AppStore.addProduct(SKU, new Hashtable<String, Object>());
		start();
		ShadowCallback.calls.clear();
		// The test-purchase path ends the same way as an unpaid buy: only fullHideWait() and no
		// purchase.
		NeActivity.testBuyPress();
		idle();
		assertEquals(Arrays.asList("fullHideWait()"), ShadowCallback.calls);
		assertFalse(NeActivity.isFullBought());
	}

	@Test
	public void buyWallSkuIsFirstNonConsumableWithPackagePrefix() {
		NeActivity a = start();
		PurchaseController pc = PurchaseController.getInstance();
		assertEquals(SKU, pc.getBuyWallSku());
		// The second list holds the non-consumables. Its first entry, "full", becomes
		// "com.telbelor.full", and an empty list gives an empty buy-wall SKU.
		pc.setupService(a, Arrays.asList("coins"), Arrays.asList("full", "extra"));
		assertEquals("com.telbelor.full", pc.getBuyWallSku());
		pc.setupService(a, Arrays.asList("coins"), Collections.<String>emptyList());
		assertEquals("", pc.getBuyWallSku());
	}

	@Test
	public void restoreCountsBuyWallOnceAndNeverBelowZero() {
		// The SKU is already owned. Two restores leave its count at 1, not 2.
		AppStore.own(SKU);
		start();
		PurchaseController pc = PurchaseController.getInstance();
		for (int i = 0; i < 2; i++) {
			NeActivity.restorePurchase();
			idle();
		}
		assertEquals(1, pc.getPurchasedCount(SKU));
		assertTrue(NeActivity.isFullBought());

		// After the store consumes it, two more restores and one decrement bring the count to 0,
		// and the full game reads as not bought.
		AppStore.consume(SKU);
		for (int i = 0; i < 2; i++) {
			NeActivity.restorePurchase();
			idle();
		}
		pc.decrementInventoryCount(SKU);
		assertEquals(0, pc.getPurchasedCount(SKU));
		assertFalse(NeActivity.isFullBought());
	}

	@Test
	public void googleBuyFailures() {
		NeActivity a = start();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the buy shows the no-connection message. With the network back
		// but no product in the store, it shows the generic purchase error.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertBuyPressShows("str_no_internet_connection");
		shadowOf(cm).setActiveNetworkInfo(network);
		assertBuyPressShows("str_purchase_error");

		// The product exists but the store does not pay, so a started purchase ends as failed.
		AppStore.addProduct(SKU, new Hashtable<String, Object>());
		bfgPurchase.sharedInstance().beginPurchase(SKU);
		assertBuyPressShows("str_purchase_failed");
		AppStore.setPaying(true);
		// A purchase begun and completed while paying makes the next buy press report that a
		// purchase is processing.
		bfgPurchase.sharedInstance().beginPurchase(SKU);
		bfgPurchase.sharedInstance().completePurchase(SKU);
		assertBuyPressShows("str_purchase_is_processing");
	}

	@Test
	public void amazonBuyFailures() {
		start();
		// Switching app_store and dropping the shared purchase instance makes the next
		// sharedInstance() use the Amazon path.
		bfgSettings.set("app_store", "amazon");
		setStatic(bfgPurchase.class, "z_sharedInstance", null);
		bfgPurchase.sharedInstance().startUsingService();
		// Not signed in gives the Amazon login message. Signed in without the product gives
		// failed, and a begun purchase gives processing.
		assertBuyPressShows("str_no_logged_in_amazon");
		AppStore.signIn("user");
		assertBuyPressShows("str_purchase_failed");
		AppStore.addProduct(SKU, new Hashtable<String, Object>());
		bfgPurchase.sharedInstance().beginPurchase(SKU);
		assertBuyPressShows("str_purchase_is_processing");
	}
}
