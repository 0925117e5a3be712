package com.telbelor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

/** The loading indicator as a spinner in its own untitled, transparent dialog that cannot be cancelled. */
public class CustomProgressDialog extends Dialog implements IProgress {

	private static final String TAG = "CustomProgressDialog";

	public CustomProgressDialog(Activity activity, String sName) {
		super(activity);
		Log.d(TAG, "CustomProgressDialog name = " + sName);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back and outside taps cannot close it; only hide() or dismiss() does.
		setCancelable(false);
		setContentView(new ProgressBar(activity));
		// The transparent background leaves only the spinner showing.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** Dismisses the dialog, so isShowing() follows the indicator; show() brings it back. */
	@Override
	public void hide() {
		dismiss();
	}
}
