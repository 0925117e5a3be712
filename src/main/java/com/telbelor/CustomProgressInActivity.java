package com.telbelor;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** The loading indicator as a spinner laid over the middle of the activity's own content. */
public class CustomProgressInActivity implements IProgress {

	private static final String TAG = "CustomProgressInActivity";
	private Activity activity;
	private ProgressBar progressBar = null;

	public CustomProgressInActivity(Activity activity, String sName) {
		Log.d(TAG, "CustomProgressInActivity name = " + sName);
		this.activity = activity;
	}

	@Override
	public void show() {
		// The spinner is added to the activity the first time it is shown, and only made visible after that.
		if (progressBar == null) {
			progressBar = new ProgressBar(activity);
			// The FrameLayout gravity centres it over the existing content. Adding it again would
			// stack a second spinner.
			activity.addContentView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		if (progressBar != null) {
			// GONE keeps the view for the next show(). A hide before any show does nothing.
			progressBar.setVisibility(View.GONE);
		}
	}
}
