/*
 * Starts the app: onCreate initializes bfgManager, sets up the purchase service with one
 * non-consumable SKU and registers notification handlers that open NeActivity. On API 23 and
 * above, onStart asks for READ_EXTERNAL_STORAGE; a grant opens NeActivity, and a denial shows a
 * dialog whose reason-0 click comes back through execute to finish and kill the process. The flags
 * bPermissionGranted, bFirstStarted and bFolding are written by lifecycle callbacks and read by
 * the cold-start and warm-start handlers to decide whether NeActivity is shown.
 */
package com.telbelor;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends bfgActivity implements AlertDialogBuilder.IClickHandler {

	/**
	 * Stays 0 until onStart runs, so a cold-start notification arriving earlier sees 0 < M and
	 * shows NeActivity without a permission check.
	 */
	private int sdkInt = 0;
	private static final String TAG = "StartActivity";
	private boolean bFirstStarted = false;
	private boolean bPermissionGranted = false;
	/**
	 * Set in onStop to true when permission was not granted at that moment; the warm-start handler
	 * requires it, so it shows NeActivity only when the app was stopped before the grant and the
	 * grant arrived later.
	 */
	private boolean bFolding = false;
	
	/**
	 * Matched in onRequestPermissionsResult; any other request code falls through to default and
	 * is ignored.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 198;
	
	/**
	 * Holds the latest created instance; the permission calls and the denial dialog use it instead
	 * of this.
	 */
	public static StartActivity sStartActivity = null;

	private static List<String> _consumable_skus = Arrays.asList();

	// non-consumable skus
	private static List<String> _nonconsumable_skus = Arrays.asList("ceunlock");

	static {
		// Runs once when the class is initialized, before any instance exists; if the library
		// cannot be loaded, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary( "bfgCrypto" );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sStartActivity = this;
		Log.d(TAG, "onCreate");
		// Steps run in order and share one catch, so an exception in any step skips the rest (for
		// example, no observers get registered) and is only logged.
		try {
			bfgManager.initializeWithActivity(this, savedInstanceState);
			bfgManager.activityCreated(this);
			
			PurchaseController.getInstance().setupService(this, _consumable_skus, _nonconsumable_skus);
            PurchaseController.getInstance().startUsingService();
			
			// Handlers are named by string and must match the public methods below that take an
			// NSNotification.
			NSNotificationCenter.defaultCenter().addObserver(this, "_handlePurchaseStarted", "NOTIFICATION_PURCHASE_STARTED", null);
			NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
			NSNotificationCenter.defaultCenter().addObserver(this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
			NSNotificationCenter.defaultCenter().addObserver(this, "_handleMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
			NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onCreate failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onCreate:" + err);
		}
		
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		try {
			super.onStart();
			String packageName = getPackageName();
			sdkInt = Build.VERSION.SDK_INT;

			Log.d(TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt);
			// Below M no runtime request is made and bPermissionGranted stays false; the
			// cold-start handler covers this case through its sdkInt check.
			if (sdkInt >= Build.VERSION_CODES.M) {
				String sPermission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
				if (ContextCompat.checkSelfPermission(sStartActivity, sPermission) != PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
					// onRequestPermissionsResult matches on the request code only.
					ActivityCompat.requestPermissions(sStartActivity, new String[]{sPermission},
							MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
				} else {
					Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
					bPermissionGranted = true;
				}
			}
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onStart failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onStart:" + err);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		try {
			super.onResume();
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onResume failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onResume:" + err);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		try {
			super.onPause();
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onPause failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onPause:" + err);
		}
	}

	/**
	 * Volatile because the exit runnable in execute polls it while onDestroy sets it.
	 */
	private volatile boolean _bDestroyed = false;

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		try {
			Log.d(TAG, "On destroy - Remove observers");
			// Observers are removed on every destroy, also when the activity is rebuilt for a
			// configuration change, because onCreate registers the new instance. The purchase
			// service is torn down only on a real destroy; onCreate hands it the new instance.
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if (nc != null) nc.removeObserver(this);
			if (!this.isChangingConfigurations()) {
				PurchaseController.getInstance().cleanupService();
			}

			Log.d(TAG, "onDestroy - call bfgManager.destroy");
			bfgManager.destroy();
			Log.d(TAG, "onDestroy - bfgManager.destroy is called");
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onDestroy failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onDestroy:" + err);
		}
		
		try {
			Log.d(TAG, "onDestroy - Destroy Activity");
			// Set before super.onDestroy so the waiting loop in execute can stop as early as
			// possible.
			_bDestroyed = true;
			super.onDestroy();
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onDestroy failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onDestroy:" + err);
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		try {
			super.onStop();
			// Example: permission still pending when the permission dialog stops the activity
			// gives bFolding true; after a later grant, a warm start can show NeActivity.
			bFolding = !bPermissionGranted;
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "onStop failed!" : e.getMessage();
			Log.e("NE", "StartActivity - onStop:" + err);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
				Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
				// An empty result array, as when the request is cancelled, does nothing: no view
				// and no dialog.
				if (grantResults.length > 0) {
					Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						bPermissionGranted = true;
						bfgManager.sharedInstance().showView(NeActivity.class);
					} else {
						// permission denied
						Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");
						// Android returns false here when the user chose not to be asked again, so
						// that branch adds a hint to enable the permission in settings.
						boolean showRationale = shouldShowRequestPermissionRationale( permissions[0] );
						if (showRationale) {
							AlertDialogBuilder.showFailedDialog(sStartActivity, bfgUtils.getStringFromRes("permlab_denied_extStorage"),
								bfgUtils.getStringFromRes("permdesc_denied_extStorage"), "OK", sStartActivity);
						} else {
							AlertDialogBuilder.showFailedDialog(sStartActivity, bfgUtils.getStringFromRes("permlab_denied_extStorage"),
									bfgUtils.getStringFromRes("permdesc_denied_extStorage") +
											" " + "Go to the Application Manager and allow the permission for this game", "OK", sStartActivity);
						}
					}
				}
				return;
			}
			default:
				break;
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void execute( int reason ) {
		Log.d(TAG, "execute: reason = " + reason);
		// Only reason 0 acts; any other value is just logged.
		if (reason == 0) {
			sStartActivity.finish();
			// Waits for onDestroy in steps of 100 ms; the loop ends once _bDestroyed is true or
			// after the tenth sleep (count 10 > 9), about one second at most, then ends the
			// process either way.
			bfgManager.getParentViewController().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "execute::runOnUiThread sStartActivity._bDestroyed = " + sStartActivity._bDestroyed);
					try {
						int count = 0;
						while (!_bDestroyed) {
							Thread.sleep( 100 );
							++count;
							if( count > 9 ) break;
						}
						Log.d(TAG, "execute::runOnUiThread call exit sStartActivity._bDestroyed = " + sStartActivity._bDestroyed);
						Process.killProcess(Process.myPid());
						System.exit(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Process.killProcess(Process.myPid());
						System.exit(0);
					}
				}
			});
		}
	}
	
	public void _handlePurchaseStarted( NSNotification notification ) {
		Log.d(TAG, "_handlePurchaseStarted" );
		// The notification object is expected to be a String; any other type throws
		// ClassCastException here, since this handler has no catch.
		String sku = (String)notification.getObject();
		Log.d(TAG, "_handlePurchaseStarted sku = " + sku );
	}

	public void _handleColdStart( NSNotification notification ) {
		Log.i(TAG, "_handleColdStart" );
		try {
			// Shows NeActivity when permission is granted or the device is below M; bFirstStarted
			// is set either way so later warm starts can qualify.
			if( bPermissionGranted || sdkInt < Build.VERSION_CODES.M )
				bfgManager.sharedInstance().showView(NeActivity.class);
			bFirstStarted = true;
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "_handleColdStart failed!" : e.getMessage();
			Log.e("NE", "StartActivity - _handleColdStart:" + err);
		}
	}

	public void _handleWarmStart( NSNotification notification ) {
		Log.i(TAG, "_handleWarmStart bFirstStarted = " + bFirstStarted + "; bPermissionGranted = " + bPermissionGranted +
				"; sdkInt = " + sdkInt + "; bFolding = " + bFolding);
		try {
			// All four conditions are needed: e.g. bFolding true, bFirstStarted true,
			// bPermissionGranted true and sdkInt 23 shows the view, while any false flag shows
			// nothing.
			if( bFolding && bFirstStarted && bPermissionGranted && sdkInt >= Build.VERSION_CODES.M)
				bfgManager.sharedInstance().showView(NeActivity.class);
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "_handleWarmStart failed!" : e.getMessage();
			Log.e("NE", "StartActivity - _handleWarmStart:" + err);
		}
	}

	public void _handleMainMenu( NSNotification notification ) {
		Log.d(TAG, "_handleMainMenu" );
		// Forwards straight to Callback, with no try block, so an exception there is not caught
		// here.
		Callback.goToMainMenu();
	}

	public void _handleBrandingComplete( NSNotification notification ) {
		Log.d(TAG, "_handleBrandingComplete" );
		try {
			// Unlike the cold-start path, this shows NeActivity without checking the permission
			// flags.
			bfgManager.sharedInstance().showView( NeActivity.class );
		} catch (Exception e) {
			String err = (e.getMessage() == null) ? "_handleBrandingComplete failed!" : e.getMessage();
			Log.e("NE", "StartActivity - _handleBrandingComplete:" + err);
		}
	}

	@Override
	public boolean isChangingConfigurations() {
		// Below Honeycomb the super method is not used; any nonzero changing-configuration mask
		// counts as a configuration change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.isChangingConfigurations();
		} else {
			return getChangingConfigurations() != 0;
		}
	}
	
}
