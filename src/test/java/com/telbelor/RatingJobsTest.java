/*
 * Covers the rating, store-page, feedback and newsletter actions NeActivity exposes, and
 * RateActivity's rules for when it finishes itself. Each test starts from reset library singletons
 * and a started NeActivity, with its start-up intents drained, so started() returns only intents
 * the test caused. tearDown clears the stored bfg_settings preferences. The rating and feedback
 * prompts are launched from another thread, so promptShown waits, checks the command in
 * EXTRA_MESSAGE, builds RateActivity from that same intent and then drives its alert buttons.
 */
package com.telbelor;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.LibReset;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RatingJobsTest {

	/**
	 * The Google Play page expected when app_store is not "amazon".
	 */
	private static final String STORE = "market://details?id=com.telbelor";

	@Before
	public void setUp() {
		LibReset.reset();
		Robolectric.buildActivity(NeActivity.class).setup();
		// After idling, the loop below pops every intent the start-up produced.
		idle();
		while (started() != null);
	}

	/** Leaves no stored setting of these tests to later test classes. */
	@After
	public void tearDown() {
		// commit writes the cleared preferences at once, removing values such as rating_happened,
		// app_store and newsletter_url before the next test class runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("bfg_settings", 0).edit().clear().commit();
		LibReset.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started() {
		// Each call removes one intent from the application's started-activity record, returning
		// null once none are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** rateMe and feedbackPress start RateActivity from a thread after 100 ms. */
	private static Intent startedLater() throws Exception {
		// 300 ms covers the 100 ms delay plus thread start-up. idle then runs whatever that thread
		// posted to the main looper.
		Thread.sleep(300);
		idle();
		return started();
	}

	private static ActivityController<RateActivity> rateActivity(String command) {
		// Builds RateActivity directly with a command, skipping the delayed launch, so its
		// finishing rules can be driven on their own.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class).putExtra(ExternalTools.EXTRA_MESSAGE, command);
		return Robolectric.buildActivity(RateActivity.class, intent).setup();
	}

	private static ActivityController<RateActivity> promptShown(String command) throws Exception {
		Intent intent = startedLater();
		assertEquals(command, intent.getStringExtra(ExternalTools.EXTRA_MESSAGE));
		ActivityController<RateActivity> c = Robolectric.buildActivity(RateActivity.class, intent).setup();
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return c;
	}

	private static void click(int button) {
		// idle after the click lets the handler's posted work run before assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void rateFromMainMenu() {
		assertFalse(NeActivity.isRatedFunc());
		// ratePress opens the store page synchronously, with no prompt or delay, and marks the
		// game rated.
		NeActivity.ratePress();
		assertEquals(STORE, started().getDataString());
		assertTrue(NeActivity.isRatedFunc());
	}

	@Test
	public void amazonStorePage() {
		// With app_store set to "amazon" the page link switches to the amzn scheme.
		bfgSettings.set("app_store", "amazon");
		NeActivity.ratePress();
		assertEquals("amzn://apps/android?p=com.telbelor", started().getDataString());
	}

	@Test
	public void ratingPromptRate() throws Exception {
		NeActivity.rateMe();
		ActivityController<RateActivity> c = promptShown("userDidSignificantEvent");
		// Rate opens the store page and closes the prompt. RateActivity finishes only after the
		// focus sequence below, and the game is then marked rated.
		click(BUTTON_POSITIVE);
		assertEquals(STORE, started().getDataString());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Focus returns as the prompt closes; the store page covers the activity and gives it back.
		c.windowFocusChanged(true).pause().resume().windowFocusChanged(true);
		assertTrue(c.get().isFinishing());
		assertTrue(NeActivity.isRatedFunc());
	}

	@Test
	public void ratingPromptNotNow() throws Exception {
		NeActivity.rateMe();
		ActivityController<RateActivity> c = promptShown("userDidSignificantEvent");
		// Not now finishes the activity without marking the game rated.
		click(BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
		assertFalse(NeActivity.isRatedFunc());
	}

	/** The first prompt's activity, closed and destroyed, no longer hears the second prompt. */
	@Test
	public void secondPromptNotNowClosesToo() throws Exception {
		NeActivity.rateMe();
		ActivityController<RateActivity> c = promptShown("userDidSignificantEvent");
		click(BUTTON_NEGATIVE);
		// The first activity is fully destroyed before the second prompt, whose own Not now must
		// still finish it.
		c.pause().stop().destroy();
		NeActivity.rateMe();
		ActivityController<RateActivity> second = promptShown("userDidSignificantEvent");
		click(BUTTON_NEGATIVE);
		assertTrue(second.get().isFinishing());
	}

	@Test
	public void ratingPromptNotStarted() throws Exception {
		// No prompt starts when the game is already rated, nor when there is no active network.
		bfgSettings.set("rating_happened", true);
		NeActivity.rateMe();
		assertNull(startedLater());
		bfgSettings.set("rating_happened", false);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		NeActivity.rateMe();
		assertNull(startedLater());
	}

	@Test
	public void feedback() throws Exception {
		// Feedback uses the "mainMenuGiveFeedback" command and closes on the negative button.
		NeActivity.feedbackPress();
		ActivityController<RateActivity> c = promptShown("mainMenuGiveFeedback");
		click(BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void newsletter() throws Exception {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies 200 with no body and records the raw query after closing the exchange. The test
		// thread waits on the queue for it.
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
			got.add(ex.getRequestURI().getRawQuery());
		});
		server.start();
		try {
			bfgSettings.set("newsletter_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/signup?email=");
			NeActivity.iSplashPress();
			// OK with an empty field does not subscribe. The final isEmpty check shows only the
			// second, filled-in OK sent a request.
			click(BUTTON_POSITIVE);
			assertFalse(NeActivity.isiSplashSubscr());
			NeActivity.iSplashPress();
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("me@example.com");
			click(BUTTON_POSITIVE);
			assertTrue(NeActivity.isiSplashSubscr());
			// poll waits up to 10 seconds for the request to reach the server.
			assertEquals("email=me%40example.com", got.poll(10, TimeUnit.SECONDS));
			assertTrue(got.isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noFinishWithoutAnAlert() {
		// An already rated game shows no alert, so gaining focus does not finish the activity.
		bfgSettings.set("rating_happened", true);
		ActivityController<RateActivity> c = rateActivity("userDidSignificantEvent");
		c.windowFocusChanged(true);
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void lockFromOnStartActivityHoldsOneFinish() {
		ActivityController<RateActivity> c = rateActivity("userDidSignificantEvent");
		// OnStartActivity holds off one finish. The first focus gain is absorbed and the second
		// one finishes.
		RateActivity.OnStartActivity();
		c.windowFocusChanged(true);
		assertFalse(c.get().isFinishing());
		c.windowFocusChanged(true);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void alertClosedWhilePausedDoesNotFinish() {
		ActivityController<RateActivity> c = rateActivity("userDidSignificantEvent");
		// The alert is dismissed before the pause, and the activity is still not finishing after
		// idling.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		c.pause();
		idle();
		assertFalse(c.get().isFinishing());
	}
}
