/*
 * Follows StartActivity from launch to the game view under Robolectric, with the library reset
 * before each test. With storage permission granted, the library starts and the branding screen is
 * started, followed by NeActivity after a 2000 ms delay. Without the permission, the answers to
 * the permission prompt lead either to the game or to a failure dialog. The last tests cover a
 * warm start after a later grant and the library's teardown on destroy.
 */
package com.telbelor;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.telvator.bfglib.LibReset;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

	private static final String[] PERMS = {READ_EXTERNAL_STORAGE};
	private ShadowApplication app;

	@Before
	public void setUp() {
		LibReset.reset();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	private String nextStarted() {
		Intent i = app.getNextStartedActivity();
		// Class name of the next activity started through the application, or null when none is
		// queued.
		return i == null ? null : i.getComponent().getClassName();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs each task due by then; 0 runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void grantedLaunchRunsBrandingThenShowsGame() {
		app.grantPermissions(PERMS);
		Robolectric.buildActivity(StartActivity.class).setup();
		assertTrue(bfgManager.isInitialized());
		assertNotNull(bfgSettings.get("session_id"));
		// The device id is 40 lowercase hex characters.
		assertTrue(bfgUtils.bfgUDID().matches("[0-9a-f]{40}"));
		// Observers added only now hear nothing StartActivity posted; they count what the branding
		// screen's start posts.
		LibReset.Recorder r = new LibReset.Recorder();
		NSNotificationCenter.defaultCenter().addObserver(r, "on", "BFUDID_NOTIFICATION_UPDATED", null);
		NSNotificationCenter.defaultCenter().addObserver(r, "on", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		assertEquals(bfgBrandingViewController.class.getName(), nextStarted());

		bfgBrandingViewController branding = Robolectric.buildActivity(bfgBrandingViewController.class).setup().get();
		idleFor(0);
		// Both notifications arrive once the branding screen is set up, but the game is not
		// started before the delay ends.
		assertEquals(2, r.heard.size());
		assertNull(nextStarted());
		idleFor(2000);
		assertTrue(branding.isFinishing());
		assertEquals(NeActivity.class.getName(), nextStarted());
	}

	@Test
	public void promptAnsweredAllowShowsGame() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Without a grant the start asks for permission under request code 198, and that code is
		// used for the answers below.
		assertEquals(198, shadowOf(start).getLastRequestedPermission().requestCode);
		// 0 and -1 in the results are PackageManager's granted and denied values.
		start.onRequestPermissionsResult(198, PERMS, new int[] {0});
		assertEquals(NeActivity.class.getName(), nextStarted());
	}

	@Test
	public void promptAnsweredDenyShowsFailedDialogWhoseButtonEndsTheApp() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
		start.onRequestPermissionsResult(198, PERMS, new int[] {-1});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage permission denied", shadowOf(dialog).getTitle());
		assertEquals("The game needs access to storage to read its resources.", shadowOf(dialog).getMessage());

		// With no rationale to show, the message instead points the user to the system settings.
		shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
		start.onRequestPermissionsResult(198, PERMS, new int[] {-1});
		final AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(last).getMessage().toString().endsWith(" Go to the Application Manager and allow the permission for this game"));

		// Clicked off the main thread: the process end it queues there never runs.
		Message msg = ReflectionHelpers.getField(ReflectionHelpers.getField(last, "mAlert"), "mButtonPositiveMessage");
		// The positive button's listener is taken from the private alert controller, where the
		// dialog keeps it as the message's obj.
		final DialogInterface.OnClickListener ok = (DialogInterface.OnClickListener) msg.obj;
		Thread t = new Thread(() -> ok.onClick(last, DialogInterface.BUTTON_POSITIVE));
		t.start();
		t.join();
		assertTrue(start.isFinishing());
		// A task still pending on the main looper shows the process end was queued there and not
		// run.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void warmStartAfterPermissionGrantedMeanwhileShowsGame() {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		// The user leaves while the branding screen is in front.
		Robolectric.buildActivity(bfgBrandingViewController.class).setup().pause().stop();
		idleFor(2000);
		start.pause().stop();
		app.grantPermissions(PERMS);
		app.clearNextStartedActivities();
		// On return the start sees the grant made while it was stopped and starts the game.
		start.restart().resume();
		idleFor(0);
		assertEquals(NeActivity.class.getName(), nextStarted());
	}

	@Test
	public void destroyRemovesObserversAndEndsLibrary() {
		Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
		assertFalse(bfgManager.isInitialized());
		app.clearNextStartedActivities();
		// After destroy, the branding-completed notification starts nothing, so the start's
		// observers are gone.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGBRANDING_NOTIFICATION_COMPLETED", null), 0);
		idleFor(0);
		assertNull(nextStarted());
	}
}
