/*
 * Drives the rating and feedback prompts. A persisted rating_happened setting gates both the rate
 * prompt and the main-menu rate button, and it is set as soon as the store link is launched. Both
 * prompts go through showPrompt, which posts the opened and closed notifications around the
 * dialog. Their positive buttons open the store page, or the support page through bfgManager.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

public class bfgRating {
	private static final String TAG = "bfgRating";

	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";
	private static final String RATING_HAPPENED = "rating_happened";

	private static bfgRating instance = null;

	/**
	 * Holds no state of its own; the rating flag lives in bfgSettings, so any instance gives the
	 * same answer.
	 */
	public static bfgRating sharedInstance() {
		if (instance == null) {
			instance = new bfgRating();
		}
		return instance;
	}

	/**
	 * The rate button is offered until the user has rated.
	 */
	public boolean canShowMainMenuRateButton() {
		return !bfgSettings.getBoolean(RATING_HAPPENED, false);
	}

	/**
	 * Opens this app's page in the store named by the app_store setting and records the rating.
	 */
	public void mainMenuRateApp() {
		Context context = bfgManager.getBaseContext();
		String uri;
		if (bfgSettings.getString("app_store", "google").equalsIgnoreCase("amazon")) {
			uri = "amzn://apps/android?p=" + context.getPackageName();
		} else {
			uri = "market://details?id=" + context.getPackageName();
		}
		Log.d(TAG, "mainMenuRateApp " + uri);
		// Set before the launch, so even a failed launch below counts as rated and hides the rate
		// button for good.
		bfgSettings.set(RATING_HAPPENED, true);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NEW_TASK is needed because the application context, not an activity, starts it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no store app to take the link, startActivity throws ActivityNotFoundException; it
		// is only logged, so the user sees nothing.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "mainMenuRateApp: no store app");
		}
	}

	public void userDidSignificantEvent(Activity activity) {
		// Once rated, no prompt appears and neither the opened nor the closed notification is
		// posted.
		if (!canShowMainMenuRateButton()) {
			Log.d(TAG, "userDidSignificantEvent: already rated");
			return;
		}
		showPrompt(activity, "bfg_rating_title", "bfg_rating_message", "bfg_rating_rate", "bfg_rating_later", new Runnable() {
			public void run() {
				mainMenuRateApp();
			}
		});
	}

	/**
	 * Not gated by rating, so feedback can be offered any number of times.
	 */
	public void mainMenuGiveFeedback(Activity activity) {
		showPrompt(activity, "bfg_feedback_title", "bfg_feedback_message", "bfg_feedback_send", "bfg_feedback_cancel", new Runnable() {
			public void run() {
				bfgManager.sharedInstance().showSupport();
			}
		});
	}

	/**
	 * Shows a two-button dialog over the activity; the positive button runs onYes. Opening and
	 * closing (by either button or by back) are posted for RateActivity.
	 */
	private void showPrompt(Activity activity, String title, String message, String yes, String no, final Runnable onYes) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(bfgUtils.getStringFromRes(title))
			.setMessage(bfgUtils.getStringFromRes(message))
			.setPositiveButton(bfgUtils.getStringFromRes(yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onYes.run();
				}
			})
			.setNegativeButton(bfgUtils.getStringFromRes(no), null)
			.create();
		// The dialog is made with create rather than show, so this listener is attached before the
		// dialog can close.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// A button dismisses the dialog after its listener runs, so this also follows a
				// rate or send press.
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0L);
			}
		});
		dialog.show();
		// Posted right after show; delivery is queued on the main thread in post order, so
		// observers hear opened before closed.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0L);
	}
}
