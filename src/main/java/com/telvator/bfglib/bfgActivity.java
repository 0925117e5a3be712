package com.telvator.bfglib;

import android.app.Activity;

/**
 * An Activity that tells bfgManager when it resumes, pauses and stops.
 */
public class bfgActivity extends Activity {

	@Override
	protected void onResume() {
		// Each hook calls super first, then reports this activity to bfgManager.
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		bfgManager.stop(this);
	}
}
