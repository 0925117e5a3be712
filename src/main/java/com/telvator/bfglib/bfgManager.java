package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.UUID;

/**
 * Joins the library: start-up loads the settings, starts a session, sets up the notification UI,
 * reporting, placements and reachability, computes the UDID, and on a cold start shows the
 * branding screen. The activities forward their resume, pause and stop here.
 */
public class bfgManager {

	private static final String TAG = "bfgManager";

	private static bfgManager instance = null;
	/**
	 * The application context, so holding it statically keeps no activity alive; destroy() leaves
	 * it set.
	 */
	private static Context baseContext = null;
	private static Activity parentActivity = null;
	/**
	 * The last activity resumed. stop() compares against it to tell leaving the screen from being
	 * covered.
	 */
	private static Activity topActivity = null;
	private static boolean initialized = false;
	private static boolean stopped = false;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized bfgManager sharedInstance() {
		if (instance == null) {
			instance = new bfgManager();
		}
		return instance;
	}

	/**
	 * Without saved state this is a cold start: the branding screen runs, and posts the start-up
	 * notifications when it shows. A restored activity gets them at once.
	 */
	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG, "initializeWithActivity");
		baseContext = activity.getApplicationContext();
		parentActivity = activity;
		// Settings are loaded before the session values below are set in them.
		bfgSettings.load(baseContext);
		// Each initialization starts a new session id and start time.
		bfgSettings.set("session_id", UUID.randomUUID().toString());
		bfgSettings.set("session_starttime", System.currentTimeMillis());
		// Registered with the application context; a second initialization does not register
		// again.
		bfgReachability.reachabilityForInternetConnection().startNotifier(baseContext);
		bfgNotificationUI.initialize();
		bfgKontagent.initialize();
		bfgPlacementsInternal.initialize();
		bfgUtils.bfgUDID();
		initialized = true;
		// A fresh initialization is not a return from the background.
		stopped = false;
		if (savedInstanceState == null) {
			sharedInstance().showView(bfgBrandingViewController.class);
		} else {
			postStartupNotifications();
		}
	}

	static void postStartupNotifications() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// The UDID notification carries the UDID string as its object.
		nc.postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", bfgUtils.bfgUDID()), 0);
		nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
	}

	public static void activityCreated(Activity activity) {
		Log.d(TAG, "activityCreated " + activity.getClass().getSimpleName());
		// Later showView() calls start from this activity.
		parentActivity = activity;
	}

	/**
	 * Clears the activity references and the instance. baseContext and stopped stay as they are,
	 * and initializeWithActivity must run again before further use.
	 */
	public static void destroy() {
		Log.d(TAG, "destroy");
		bfgReachability.reachabilityForInternetConnection().stopNotifier();
		bfgNotificationUI.destroy();
		bfgPlacementsInternal.destroy();
		initialized = false;
		parentActivity = null;
		topActivity = null;
		instance = null;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static Activity getParentViewController() {
		return parentActivity;
	}

	public static Context getBaseContext() {
		return baseContext;
	}

	/**
	 * A resume after a stop is the app coming back: the warm-start notification and the start-up
	 * notifications again (so that what was created since hears them) follow the plain resume.
	 */
	public static void resume(Activity activity) {
		Log.d(TAG, "resume " + activity.getClass().getSimpleName());
		topActivity = activity;
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
		// The delivery order is bfg_app_resume, then APPLICATION_RESUMED, then the UDID and
		// settings notifications.
		if (stopped) {
			stopped = false;
			nc.postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null), 0);
			postStartupNotifications();
		}
		bfgPlacements.sharedInstance().onResume(activity);
	}

	public static void pause(Activity activity) {
		Log.d(TAG, "pause " + activity.getClass().getSimpleName());
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0);
		bfgPlacements.sharedInstance().onPause();
	}

	/**
	 * Only the stop of the activity in front (the last one resumed) is the app leaving the screen;
	 * an activity covered by the app's next screen stops too.
	 */
	public static void stop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
		if (activity == topActivity) {
			stopped = true;
		}
	}

	public static void post(Runnable runnable) {
		handler.post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delay) {
		handler.postDelayed(runnable, delay);
	}

	public void showView(Class<?> activityClass) {
		Log.d(TAG, "showView " + activityClass.getSimpleName());
		// Needs initializeWithActivity first; with neither context set, this throws.
		Context from = parentActivity != null ? parentActivity : baseContext;
		Intent intent = new Intent(from, activityClass);
		// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity
		// context.
		if (!(from instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		from.startActivity(intent);
	}

	public Activity getTopMostViewController() {
		return topActivity;
	}

	/**
	 * Without a connection this answers false and, when asked, tells the user so.
	 */
	public boolean checkForInternetConnection(boolean showAlert) {
		// Wifi and any other connected network both count as connected.
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.NotReachable) {
			return true;
		}
		if (showAlert) {
			// The alert is posted and this returns false at once. With no live top activity, the
			// alert is dropped.
			post(new Runnable() {
				@Override
				public void run() {
					Activity top = getTopMostViewController();
					if (top != null && !top.isFinishing()) {
						new AlertDialog.Builder(top)
								.setTitle(bfgUtils.getStringFromRes("bfg_no_connection_title"))
								.setMessage(bfgUtils.getStringFromRes("bfg_no_connection_message"))
								.setPositiveButton("OK", null)
								.show();
					}
				}
			});
		}
		return false;
	}

	public void showWebBrowser(String url) {
		openBrowser(url, null);
	}

	/**
	 * The in-app browser: a full-screen dialog holding a WebView over the top activity. When it
	 * closes, the given notification (if any) is posted.
	 */
	private void openBrowser(final String url, final String closedNotification) {
		Log.d(TAG, "openBrowser " + url);
		// Without a connection nothing opens, and the no-connection alert is shown instead.
		if (!checkForInternetConnection(true)) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				Activity top = getTopMostViewController();
				if (top == null || top.isFinishing()) {
					return;
				}
				// Built on the main thread over the top activity. If there is none, or it is
				// finishing, the page is not opened.
				Dialog dialog = new Dialog(top, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				WebView webView = new WebView(top);
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url);
				dialog.setContentView(webView);
				// Any dismissal, back included, posts the notification once per dialog.
				if (closedNotification != null) {
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(closedNotification, null), 0);
						}
					});
				}
				dialog.show();
			}
		});
	}

	/**
	 * Opens the page outside the app, in the device's browser.
	 */
	public void navigateToURL(String url) {
		Log.d(TAG, "navigateToURL " + url);
		if (!checkForInternetConnection(true)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because baseContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		baseContext.startActivity(intent);
	}

	private void showSettingsPage(String key, String closedNotification) {
		// The URL is read from settings under the key, and its keywords are replaced before it
		// opens.
		openBrowser(bfgUtils.replaceURLKeywords(null, null, bfgSettings.getString(key, ""), null), closedNotification);
	}

	public void showPrivacy() {
		showSettingsPage("privacy_url", null);
	}

	public void showTerms() {
		showSettingsPage("terms_url", null);
	}

	public void showSupport() {
		showSettingsPage("support_url", null);
	}

	/**
	 * The more-games page stands for the promo dashboard: closing it sends the game back to its
	 * main menu.
	 */
	public void showMoreGames() {
		showSettingsPage("moregames_url", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
	}

	public void setSessionEndEvent(String event) {
		Log.d(TAG, "setSessionEndEvent " + event);
	}

	public String userID() {
		return bfgUtils.bfgUDID();
	}
}
