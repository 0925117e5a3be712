package com.telbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The start: Robolectric is the app's host here, and this class does the device's part and no
 * more. It starts the activity that the manifest names as launcher, answers the storage permission
 * prompt with Allow, starts every activity that the app starts (a one-instance activity that is
 * already running gets the intent as a new intent), runs the main looper until the app is idle and
 * prints the app's log to stdout. Run by the README's start command; its name keeps it out of the
 * plain test run. LaunchTest starts the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static final String TAG = "AppStart";
	/** The app's time that the start runs at most, in steps of 100 ms. */
	private static final int MAX_STEPS = 600;

	/** The running activities, the one in front last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Activities that another start covered; they need restart before resume when they come back.
	 */
	private final Set<Activity> stopped = new HashSet<Activity>();
	/**
	 * Requests already answered: the shadow keeps returning the last request, and each is answered
	 * once.
	 */
	private final Set<Object> answered = new HashSet<Object>();
	/**
	 * Intents the app started and not yet handled, oldest first.
	 */
	private final LinkedList<Intent> started = new LinkedList<Intent>();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() {
		// Sends the app's log to stdout.
		ShadowLog.stream = System.out;
		Activity front = launch();
		Log.i(TAG, "idle; in front: " + (front == null ? "nothing" : front.getClass().getName()));
	}

	/** Starts the launcher activity, runs the app until it is idle and answers the activity in front. */
	public Activity launch() {
		// The device's shared storage, where the obb folder and the public folders live.
		ShadowEnvironment.addExternalDir("sdcard");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Log.i(TAG, "launching " + launcher.getComponent().getClassName());
		start(launcher);
		runUntilIdle();
		return front();
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public void runUntilIdle() {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int step = 0; step < MAX_STEPS; step++) {
			// Runs everything due now on the main looper.
			looper.idle();
			// A start or close posts new work without moving the app's time, so the loop goes
			// round again at once.
			if (startNextActivity() || closeFinishedActivity()) {
				continue;
			}
			if (looper.getNextScheduledTaskTime().isZero()) {
				// Nothing is scheduled: give the app's own threads a moment to post their results.
				sleep(100);
				looper.idle();
				// Idle only when the threads posted nothing and no start is waiting.
				if (looper.getNextScheduledTaskTime().isZero() && started.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) {
					return;
				}
			} else {
				// Moves the app's time 100 ms, running what falls due; MAX_STEPS of these is 60
				// seconds.
				looper.idleFor(Duration.ofMillis(100));
			}
		}
	}

	private boolean startNextActivity() {
		// Robolectric hands back the newest start first; the device starts them in order.
		int end = started.size();
		for (Intent newer; (newer = shadowOf(app).getNextStartedActivity()) != null; ) {
			// Each newer intent goes in at the same index: handed back as C, B, A, they end up
			// queued as A, B, C.
			started.add(end, newer);
		}
		// One intent per call, so the looper runs between starts.
		Intent intent = started.poll();
		if (intent == null) return false;
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			answerPermissionPrompt();
		} else {
			start(intent);
		}
		return true;
	}

	/** The system's prompt: the user answers Allow, and the activity that asked hears it. */
	private void answerPermissionPrompt() {
		for (ActivityController<? extends Activity> controller : stack) {
			Activity activity = controller.get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// Every activity is checked, since the one that asked need not be in front.
			if (request == null || !answered.add(request)) continue;
			Log.i(TAG, "permission prompt: Allow " + String.join(", ", request.requestedPermissions));
			boolean inFront = activity == front();
			// The prompt covers the activity in front while it asks, as on a device.
			if (inFront) controller.pause();
			shadowOf(app).grantPermissions(request.requestedPermissions);
			// All zeros: PERMISSION_GRANTED is 0, so every permission reads as granted.
			int[] results = new int[request.requestedPermissions.length];
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			if (inFront) controller.resume();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		// Implicit intents and other apps' activities are only logged.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			Log.i(TAG, "left to the device (not this app's activity): " + intent);
			return;
		}
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
			ActivityController<? extends Activity> running = find(component.getClassName());
			ActivityController<? extends Activity> front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// Any launch mode other than standard counts as one-instance here.
			if (running != null && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
				Log.i(TAG, "new intent for the running " + component.getShortClassName());
				// front is not null here, since the running instance is in the stack.
				front.pause();
				// The running instance comes to the front; what stood above it is finished.
				while (stack.get(stack.size() - 1) != running) {
					ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
					// An activity already stopped is not stopped again; the others are stopped
					// before destroy.
					if (!stopped.remove(above.get())) above.stop();
					above.destroy();
				}
				running.newIntent(intent);
				bringBack(running);
				return;
			}
			Log.i(TAG, "starting " + component.getShortClassName());
			if (front != null) front.pause();
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			// The intent is passed so that the new activity's getIntent returns it.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(controller);
			controller.setup();
			// The old front stops only after the new activity is resumed, as on a device.
			if (front != null) {
				front.stop();
				stopped.add(front.get());
			}
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			Log.e(TAG, "cannot start " + intent + ": " + e);
		}
	}

	private boolean closeFinishedActivity() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			// Searched from the front; one finished activity is closed per call.
			if (!controller.get().isFinishing()) continue;
			Log.i(TAG, "closing the finished " + controller.get().getClass().getSimpleName());
			boolean inFront = i == stack.size() - 1;
			stack.remove(i);
			if (inFront) {
				controller.pause();
				// The activity below comes back before the finished one is stopped, as on a
				// device.
				if (!stack.isEmpty()) bringBack(stack.get(stack.size() - 1));
			}
			if (!stopped.remove(controller.get())) controller.stop();
			controller.destroy();
			return true;
		}
		return false;
	}

	private void bringBack(ActivityController<? extends Activity> controller) {
		// A stopped activity is restarted before it resumes.
		if (stopped.remove(controller.get())) controller.restart();
		controller.resume();
	}

	private ActivityController<? extends Activity> find(String className) {
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller.get().getClass().getName().equals(className)) return controller;
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
