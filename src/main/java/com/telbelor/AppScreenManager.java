package com.telbelor;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/** Puts an activity's window in full screen and tells what kind of screen it is on. */
public class AppScreenManager {

	private static final String TAG = "AppScreenManager";
	private Activity activity;
	private boolean bLayoutHideNavigation = false;

	public AppScreenManager(Activity activity) {
		this.activity = activity;
	}

	/** When set, the content is also laid out under the navigation bar. */
	public void setUiFlagLayoutHideNavigation(boolean bValue) {
		bLayoutHideNavigation = bValue;
	}

	/** Hides the status and navigation bars; a swipe shows them only for a moment. */
	public void run() {
		// LAYOUT_STABLE with LAYOUT_FULLSCREEN keeps the content's layout the same whether or not
		// the status bar is showing.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if (bLayoutHideNavigation) {
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		}
		Log.d(TAG, "run flags = " + flags);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/** A screen whose shorter side is at least 600 dp counts as a tablet. */
	public boolean isTablet() {
		// smallestScreenWidthDp does not change with rotation, so both orientations give the same
		// answer.
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public String getParadigm() {
		return isTablet() ? "tablet" : "phone";
	}

	public String getOrientation() {
		int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		// Any other value, such as ORIENTATION_UNDEFINED, gives "undefined".
		return orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined";
	}
}
