package com.telvator.bfglib;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The branding screen of a cold start: a logo shown briefly. It posts the start-up notifications
 * as it opens and, when it ends, BFGBRANDING_NOTIFICATION_COMPLETED and then
 * BFGPROMODASHBOARD_NOTIFICATION_CONTINUE.
 */
public class bfgBrandingViewController extends bfgActivity {

	private static final String TAG = "bfgBranding";
	/**
	 * 2000 ms: the logo stays for two seconds before the screen finishes.
	 */
	static final long BRANDING_TIME_MS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView logo = new ImageView(this);
		logo.setImageResource(bfgUtils.getResourceId(this, "drawable", "bfg_branding_logo"));
		logo.setBackgroundColor(Color.BLACK);
		setContentView(logo);
		// A screen rebuilt from saved state already posted these.
		if (savedInstanceState == null) {
			// Posted at once, so observers hear them while the logo still shows.
			bfgManager.postStartupNotifications();
			bfgManager.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "branding completed");
					// Finishes before posting. Both notifications are delivered later on the main
					// thread, COMPLETED before CONTINUE.
					finish();
					NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
					nc.postNotification(NSNotification.notificationWithName("BFGBRANDING_NOTIFICATION_COMPLETED", null), 0);
					nc.postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null), 0);
				}
			}, BRANDING_TIME_MS);
		}
	}
}
