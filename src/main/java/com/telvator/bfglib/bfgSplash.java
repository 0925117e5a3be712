package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.telvator.bfglib.bfgreporting.bfgCachedQueueRunner;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The newsletter sign-up; whether one was sent is kept in the settings under newsletter_sent.
 */
public class bfgSplash {
	private static final String TAG = "bfgSplash";
	private static final String NEWSLETTER_SENT = "newsletter_sent";

	/**
	 * Shows the newsletter sign-up dialog on the activity's UI thread (the game calls from its own).
	 */
	public static void displayNewsletter(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final EditText email = new EditText(activity);
				email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				new AlertDialog.Builder(activity)
					.setTitle(bfgUtils.getStringFromRes("bfg_newsletter_title"))
					.setMessage(bfgUtils.getStringFromRes("bfg_newsletter_message"))
					.setView(email)
					.setPositiveButton(bfgUtils.getStringFromRes("bfg_newsletter_signup"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The application context outlives the dialog and its activity while
							// the send runs.
							signUp(activity.getApplicationContext(), email.getText().toString().trim());
						}
					})
					.setNegativeButton(bfgUtils.getStringFromRes("bfg_newsletter_cancel"), null)
					.show();
			}
		});
	}

	/**
	 * Sends the address to the newsletter_url setting off the main thread (a failed send is
	 * cached and sent later) and records the sign-up. An empty address sends nothing.
	 */
	private static void signUp(final Context context, String address) {
		if (address.length() == 0) {
			Log.d(TAG, "signUp: no address given");
			return;
		}
		// Uri.encode turns "a+b@x" into "a%2Bb%40x" before it is appended to the setting as it
		// stands.
		final String url = bfgSettings.getString("newsletter_url", "") + Uri.encode(address);
		new Thread() {
			public void run() {
				bfgCachedQueueRunner.sendURLAndCacheOnFailure(url, context);
			}
		}.start();
		// Recorded as soon as the send starts, not when it succeeds; a failed send is kept and
		// sent later.
		bfgSettings.set(NEWSLETTER_SENT, true);
	}

	public static boolean getNewsletterSent() {
		return bfgSettings.getBoolean(NEWSLETTER_SENT, false);
	}
}
