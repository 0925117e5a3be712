/*
 * Both public entry points log the title and hand their dialog to show, which builds and shows it
 * on the activity's UI thread, so they may be called from other threads. The failed dialog cannot
 * be cancelled and routes its button to a handler. The operation-failed dialog is cancelable and
 * its button only closes it.
 */
package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Plain message dialogs, built and shown on the activity's UI thread.
 */
public class AlertDialogBuilder {

	private static final String TAG = "AlertDialogBuilder";

	public interface IClickHandler {
		/**
		 * reason is whatever the dialog passes; showFailedDialog always passes 0.
		 */
		void execute(int reason);
	}

	/**
	 * A dialog that can only be closed by its button, which calls handler.execute(0).
	 */
	public static void showFailedDialog(Activity activity, String title, String message, String button, final IClickHandler handler) {
		Log.d(TAG, "showFailedDialog " + title);
		show(activity, title, message, button, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index of the pressed button is ignored; handler must not be null, or the
				// click throws.
				handler.execute(0);
			}
		});
	}

	public static void operationFailedDialog(Activity activity, String title, String message, String button) {
		Log.d(TAG, "operationFailedDialog " + title);
		// A null listener means the button only dismisses the dialog; being cancelable, back
		// closes it too.
		show(activity, title, message, button, true, null);
	}

	private static void show(final Activity activity, final String title, final String message, final String button,
			final boolean cancelable, final DialogInterface.OnClickListener listener) {
		// Off the UI thread this runs later, so show returns before the dialog exists; on the UI
		// thread it runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(cancelable)
						.setPositiveButton(button, listener)
						.show();
			}
		});
	}
}
