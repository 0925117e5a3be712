/*
 * Runs a native game inside a NativeActivity and gives the native side static Java entry points
 * for store, rating, logging, screen, loading-UI and expansion-file services. onCreate stores the
 * instance in sNeActivity and builds the static helpers (ExternalTools, PlacementController,
 * Progressor, AppScreenManager) that most static methods forward to, so those methods rely on
 * onCreate having run first. At startup it checks for the main OBB file and shows either the
 * loading screen or the OBB download progress. startObbDownload creates the downloader stub, and
 * that stub is connected and disconnected in onStart and onStop. Download state and progress go to
 * both the Progressor and the native Callback.
 */
package com.telbelor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NeActivity extends NativeActivity implements IDownloaderClient, IPlacementActivity {
	
	/**
	 * Log tag for most messages; error paths log under "NE" instead.
	 */
	private static final String TAG = "NeActivity";

    private static final int BUILD_TYPE = 1;
    private static final int BT_AMAZON = 0;
    private static final int BT_GOOGLE = 1;
    
    /**
     * Minimum byte length at which obbExists accepts the main OBB file as complete; a shorter file
     * counts as missing.
     */
    private static final long OBB_SIZE = 550000000; // NOT-XAPK 550M
		
	static {
		// Both native libraries load at class initialization, before NativeActivity's onCreate
		// starts the native code, with bass loaded ahead of notgame.
		System.loadLibrary("bass");		
		System.loadLibrary("notgame");
	}

	/**
	 * Set first thing in onCreate; every static method reaches the activity through this field.
	 */
	private static NeActivity sNeActivity;
	private static Progressor progressor = null;
	private static NotObbReader obbReader;
	
	/**
	 * Stays null unless startObbDownload found that a download is required, which is why onStart
	 * and onStop check it before connecting.
	 */
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	
	private static Window currentWindow;
	private View mDecorView;
	BroadcastReceiver screenReceiver;
	/**
	 * Starts true, is set false near the end of onStart and true again at the end of onStop.
	 */
	private boolean bStopped = true;
	public boolean isStopped() {return bStopped;}
		
	/**
	 * Empty consumable list and one non-consumable SKU; both go to PurchaseController.setupService
	 * in onCreate.
	 */
	private static List<String> _consumable_skus = Arrays.asList();
	private static List<String> _nonconsumable_skus = Arrays.asList("ceunlock");
	
	@Override
    public void onPlacementContentLoaded() {
		Log.i(TAG, "onPlacementContentLoaded");
		// Placement content covers the game, so the loading screen is shown until
		// onPlacementContentClosed hides it.
		showLoading();
	}
	  
	@Override
	public void onPlacementContentClosed() {
		Log.i(TAG, "onPlacementContentClosed");
		tools.onPlacementContentClosed();
		hideLoading();
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		if (newConfig != null) {
			Log.d(TAG, "onConfigurationChanged newConfig.orientation = " + newConfig.orientation);
			// portrait is reported as landscape
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// The orientation is rewritten in the incoming object before super sees it, so the
				// native side is always told landscape.
				newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
    @SuppressLint({ "NewApi", "InlinedApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState){
		Log.d(TAG, "onCreate");
    	try {
    		// Must come before the debug info below, because getBuildVersion reads the package
    		// manager through sNeActivity.
    		sNeActivity = NeActivity.this;
    		
    		//debug info
    		String sDebugInfo = "Debug-info:";
    		sDebugInfo+= "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL+ ")";
    		sDebugInfo+= "\n\t android.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE;    		
    		sDebugInfo+= "\n\t android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT;
    		sDebugInfo+= "\n OS API Level: " + Build.VERSION.SDK;
    		sDebugInfo+= "\n Device: " + Build.DEVICE;
    		sDebugInfo+= "\n Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")";
    		sDebugInfo+= "\n Manufacture: " + Build.MANUFACTURER;
    		sDebugInfo+= "\n Hardware: " + Build.HARDWARE;
    		sDebugInfo+= "\n Display: " + Build.DISPLAY;
    		sDebugInfo+= "\n Brand: " + Build.BRAND;
    		sDebugInfo+= "\n Build version: " + getBuildVersion();
    		Log.d("NE", sDebugInfo);
    		    		
    		currentWindow = getWindow();
    		mDecorView = currentWindow.getDecorView();    		
    		appScreenManager = new AppScreenManager(this);
    		// Screen flags are applied before super.onCreate creates the native surface;
    		// onWindowFocusChanged applies them again later.
    		appScreenManager.setUiFlagLayoutHideNavigation(false);
    		appScreenManager.run();
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		   
    		tools = new ExternalTools(sNeActivity);
    		
    		placementController = new PlacementController(sNeActivity, "sNeActivity");
  	    	// The Progressor must exist before obbExists decides below, because showLoading and
  	    	// the OBB progress calls do nothing while progressor is null.
  	    	progressor = new Progressor(sNeActivity, "sNeActivity", Progressor.PROGRESS_DIALOG);
  	    	
			boolean bExists = obbExists();
			// With the OBB present only the loading screen is needed; otherwise the OBB progress
			// dialog is shown and the download is left to startObbDownload.
			if(bExists) {
				showLoading();
			}else{
				progressor.setObbProgressTitle();
				progressor.obbProgressShow();
			}
  	    	
			super.onCreate(savedInstanceState);
			  
			mDecorView.setBackgroundColor(Color.TRANSPARENT);
		 
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    	filter.addAction(Intent.ACTION_SCREEN_OFF);
	    	screenReceiver = new bfgScreenReceiver();
	    	// Screen on and off broadcasts go to bfgScreenReceiver; onDestroy unregisters this
	    	// receiver.
	    	registerReceiver(screenReceiver, filter);
						
			bfgManager.activityCreated(sNeActivity);		
			bfgPushManager.reportPush(sNeActivity, getIntent().getExtras());		
			bfgKontagent.initialize();
			// Purchases are set up with the SKU lists, then the service is started;
			// onActivityResult later hands billing results to the same singleton.
			PurchaseController.getInstance().setupService(sNeActivity, _consumable_skus, _nonconsumable_skus);
			PurchaseController.getInstance().startUsingService();
			
			if (bfgManager.isInitialized()) {
				// The observer is registered only once bfgManager reports it is initialized, and
				// it calls _bfgUDID_Updated by name.
				NSNotificationCenter.defaultCenter().addObserver(this, "_bfgUDID_Updated", "BFUDID_NOTIFICATION_UPDATED", null);
			}
			else{
				Log.d(TAG, "Attempting to add observer, but bfgManager not initialized.");
			}
			Log.d(TAG, "onCreate - end");
			
		}
    	catch (Exception e){			
			Log.e("NE", "NeActivity - onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
		}
	}

	public void _bfgUDID_Updated(NSNotification notification)
	{
		Log.e(TAG, "UDIDUpdated");
	}
	
	protected void onResume(){
		Log.d(TAG, "onResume");
		// Static flag shared with isDialogShow's log; it is set before super so it changes even if
		// super throws.
		isPaused = false;
		
		try {
			super.onResume();
			bfgManager.resume(sNeActivity);  
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
		}
	}  
	
	
	protected void onPause(){
		Log.d(TAG, "onPause");
		isPaused = true;
		
		try {
			super.onPause();	
			bfgManager.pause(sNeActivity);
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
		}
	}
	
	public static boolean isPaused = false;
		
	protected void onStart() {
		Log.d(TAG, "onStart");
		
		try {
			RateActivity.OnStartActivity();    
			// RateActivity.OnStartActivity updates the rate state first, so IsActive is current
			// when deciding whether to show the loading screen.
			if(!RateActivity.IsActive && obbExists()){ //while the rate activity is active the loading screen is not shown
				showLoading();
			}
			
			super.onStart();
			
			if (mDownloaderClientStub != null) {
				// When startObbDownload ran while the activity was stopped, it only created the
				// stub, so the connection is made here.
				mDownloaderClientStub.connect(sNeActivity);
			}		
			bStopped = false;
		
			tools.requestPurchaseStateUpdate();
			
			// isStarted is read by startObbDownload to decide whether to connect the new stub at
			// once.
			isStarted = true;
		} 
		catch (Exception e){
			Log.e("NE", "NeActivity - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
		}		
	}
	
	public static boolean isStarted  = false;
	
	@Override
    protected void onStop() {
		Log.d(TAG, "onStop");
		isStarted = false;
		
		// Each stop step has its own try, so a failed downloader disconnect or super.onStop does
		// not skip bfgManager.stop or the bStopped update.
		try {
			if (mDownloaderClientStub != null) {
				mDownloaderClientStub.disconnect(sNeActivity);
			}
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onStop:" + (e.getMessage() == null ? "onStop failed disconnect downloader" : e.getMessage()));
		}
				
		try {
			super.onStop();
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onStop:" + (e.getMessage() == null ? "onStop failed call super onStop" : e.getMessage()));
		}
			
		try {
			bfgManager.stop(sNeActivity);
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
		}
		
		Log.d(TAG, "Stopped");
		bStopped = true;
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	}

	@Override
    protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		try {
			bfgKontagent.destroy();
			unregisterReceiver(screenReceiver); // throws if the receiver was never registered
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
		}

		// Outside the try so the platform teardown runs even when bfgKontagent.destroy or
		// unregistering fails.
		super.onDestroy();	
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		
		try {
			// The billing result is passed on first, and then every owned purchase is consumed.
			PurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
			PurchaseController.getInstance().consumeAllPurchases();
		}
		catch (Exception e){
			Log.e("NE", "NeActivity - onActivityResult:" + (e.getMessage() == null ? "onActivityResult failed!" : e.getMessage()));
		}
	}
    
    @Override 
    public void onBackPressed() { 
         super.onBackPressed();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && appScreenManager!=null) {		
			// Regaining focus, such as after a dialog or returning from another app, reapplies the
			// screen settings from AppScreenManager.
			appScreenManager.run();
		}
	}

	@TargetApi(19)
	@Override
	public void onTrimMemory(int level) {
		Log.d(TAG, "onTrimMemory");
		
		super.onTrimMemory(level);
		// TRIM_MEMORY_RUNNING_LOW and every higher trim level release native resources.
		if(level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			try {
				Log.d(TAG, "cleanResource");
				Callback.cleanResource();
			} 
			catch (Exception e){
				Log.e("NE", "NeActivity - onTrimMemory:" + (e.getMessage() == null ? "onTrimMemory failed!" : e.getMessage()));
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged width = " + width + "; height = " + height);
		super.surfaceChanged(holder, format, width, height);
	}

	public static NeActivity getInstance() {
		return sNeActivity;
	}

	/**
	 * Only logs; it does no other work when the game starts.
	 */
	public static void onGameStart() {
		Log.d("NE", "onApplicationStart");
	}
	  
	/**
	 * Sends the user to the home screen without finishing the activity; NEW_TASK is set because a
	 * home intent launches outside this task.
	 */
	public static void goHome() {
		try {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sNeActivity.startActivity(startMain);
		}
		catch (Exception e){
			Log.e("NE", "goHome:" + (e.getMessage() == null ? "goHome failed!" : e.getMessage()));
		}
	}

	/**
	 * Goes to the home screen, finishes every activity with this affinity, then kills the process;
	 * the isExitAction extra marks the home intent as coming from this exit.
	 */
	public static void exit() {
		Log.d(TAG, "exit");
		
		try {			
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
		    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    homeIntent.putExtra("isExitAction", true);
		    sNeActivity.startActivity(homeIntent);			    
		    sNeActivity.finishAffinity();
		    
		    // kill the process shortly after leaving to the home screen
		    bfgManager.getParentViewController().runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
		    		try {                   
		    			Thread.sleep(100);
		    			Log.d(TAG, "exit::runOnUiThread productid");
		    			android.os.Process.killProcess(android.os.Process.myPid());
		    			System.exit(0);
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    			
		    			android.os.Process.killProcess(android.os.Process.myPid());
		    			System.exit(0);
		    		}                       
		    	}
		    });
		} catch (Exception e) {
			Log.e("NE", "exit:" + (e.getMessage() == null ? "exit failed!" : e.getMessage()));
			
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	private static ExternalTools tools = null;
	private static PlacementController placementController = null;

	private static AppScreenManager appScreenManager = null;
	
	/**
	 * Every static method from here that calls tools forwards straight to ExternalTools and needs
	 * onCreate to have set tools first.
	 */
	public static void openURL(String sURL) {
		tools.openURL(sURL);
	}
	
	// Legal
	public static void showPrivacy() {
		tools.showPrivacy();
	}
		
	public static void showTerms() {
    	tools.showTerms();
	}
	
	// Support
	public static void showSupport()
	{
		tools.showSupport();
	}
	
	public static void achievReg(String achievID) {
		tools.achievReg(achievID);
	}

	public static void iSplashPress() {
		tools.iSplashPress();
	}

	public static boolean isiSplashSubscr() {
		return tools.isiSplashSubscr();
	}

	@SuppressWarnings("unused")
	public static boolean canShowTellAFriend() {
		return tools.canShowTellAFriend();
	}

	@SuppressWarnings("unused")
	public static void tellFriendPress() {
		tools.tellFriendPress();
	}
	
	public static void moreGamesPress() {
		tools.moreGamesPress();
	}

	public static void ratePress() {
		tools.ratePress();
	}

	@SuppressWarnings("unused")
	public static void feedbackPress() {
		tools.feedbackPress();
	}

	public static boolean isRatedFunc() {
		return tools.isRatedFunc();
	}

	public static void rateMe() {
		Log.d(TAG, "rateMe");
		tools.rateMe();
	}

	public static boolean isFullBought() {
		return tools.isFullBought();
	}
	

	public static void buyPress() {
		tools.buyPress();
	}
	
	public static void testBuyPress() {
		tools.testBuyPress();
	}
	
	public static void restorePurchase() {
		tools.restorePurchase();
    }
	
	@SuppressWarnings("unused")
	public static void registerGamePlay() {
		tools.registerGamePlay();
	}

	@SuppressWarnings("unused")
	public static void firstLaunch() {
		tools.firstLaunch();
	}

	public static void logEvents(int logType) {
		tools.logEvents(logType);
	}

	public static void logMinigame(int cmd, String id) {
		tools.logMinigame(cmd, id);
	}

	public static void logHo(int cmd, String id) {
		tools.logHo(cmd, id);
	}

	public static void AndroidSaveToPhotos(final String sFileNamePath, final byte[] pBuf) throws IOException {
		tools.AndroidSaveToPhotos(sFileNamePath, pBuf);
	}

	public static void AndroidSaveToMusics(final String sFileName, final byte[] pBuf) throws IOException {
		tools.AndroidSaveToMusics(sFileName, pBuf);
	}
	
	public static void enableMultitouch(boolean _isMultiTouchEnabled){
		tools.enableMultitouch(_isMultiTouchEnabled);
	}
	
	public static boolean isGameFinderInstalled() {
		return tools.isGameFinderInstalled();
	}
	
	public static void installGameFinder() {
		tools.installGameFinder();
	}
		
	public static String getLang() {
		return tools.getLang();
	}
	
	@SuppressWarnings("unused")
	public static boolean internetConnection() {
		return tools.internetConnection();
	}
	
	public static boolean isGameAppInstalled() {
		return tools.isGameAppInstalled();
	}
	
	public static void installGameApp() {
		tools.installGameApp();
	}
	
	public static void launchGameApp() {
		tools.launchGameApp();
	}
	
	public static void launchGameAppMoreGames() {
		tools.launchGameAppMoreGames();
	}
	
	public static boolean isTablet() {
		// Falls back to false, and getParadigm and getOrientation fall back to "undefined", when
		// called before onCreate created appScreenManager.
		return (appScreenManager != null) ? appScreenManager.isTablet() : false;
	}
	
	public static boolean isDialogShow(){
		Log.d(TAG, "isDialogShow isPaused = " + isPaused);
		// Returns false when there is no Progressor yet; otherwise the Progressor decides.
		return progressor == null ? false : progressor.isDialogShow();
	}

	public static void showLoading() {
		if (progressor != null) progressor.showLoading();
	}
	
	public static void showLoading2() {
		// Calls the Progressor's async variant, while showLoading calls its direct showLoading.
		if (progressor != null) progressor.showLoadingAsync();
	}
	
	public static void hideLoading() {
		if (progressor != null) progressor.hideLoading();
	}
	
	/**
	 * Always returns an empty string.
	 */
	public static String getBfgudid() {
		return "";
	}
	
	public static String getParadigm() {
		return (appScreenManager != null) ? appScreenManager.getParadigm() : "undefined";
	}
	
	public static String getOrientation() {
		return (appScreenManager != null) ? appScreenManager.getOrientation() : "undefined";
	}
	
	/**
	 * Reads versionCode from this package's PackageInfo; returns 0 if the lookup throws.
	 */
	public static int getBuildVersion() {
		int iBuild = 0;		
		try {
			PackageManager manager = sNeActivity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(sNeActivity.getPackageName(), 0);
			iBuild = info.versionCode;
		} catch (Exception e) {
			Log.e("NE", "getBuildVersion:" + (e.getMessage() == null ? "getBuildVersion failed!" : e.getMessage()));
		}		
		return iBuild;
	}
	
	public static String getObbFilePath() {
		
		String sObbPath="";

		try {
			PackageManager packageManager = sNeActivity.getPackageManager();
			PackageInfo pInfo = packageManager.getPackageInfo(sNeActivity.getPackageName(), 0);
			String baseObbPath = sNeActivity.getObbDir().getAbsolutePath();
			// Path is the OBB directory plus main.<versionCode>.<package>.obb; for example version
			// 12 of package com.telbelor gives .../main.12.com.telbelor.obb.
			sObbPath = baseObbPath + "/main." + pInfo.versionCode + "." + sNeActivity.getPackageName() + ".obb";
		}
		catch (Exception e) {
			Log.e("NE", "getObbFilePath:" + (e.getMessage() == null ? "getObbFilePath failed!" : e.getMessage()));
		}
		
		// Returns an empty string when the lookup failed.
		return sObbPath;
	}
	
	public static void obbProgressHide() {
		if (progressor != null)
			progressor.obbProgressHide();
	}
	
	/**
	 * Free bytes on the data partition are found by multiplying block size by available blocks;
	 * for example 4096 bytes times 1,000,000 blocks gives 4,096,000,000.
	 */
	public static long hasFreeSpace() {		
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize*availableBlocks;
	}
	
	//region downloader begin
	public static void startObbDownload() {
		// The whole request runs on the UI thread because it builds intents and the stub from the
		// activity.
		Log.i(TAG, "startObbDownload::obb does not exist");
    	sNeActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	 
		    	 Intent notifierIntent = sNeActivity.getIntent();
		    	 
		    	 // Clicking the download notification reopens this activity with the same action
		    	 // and categories as the intent that started it, and CLEAR_TOP brings back the
		    	 // running instance.
		    	 Intent intentToLaunchThisActivityFromNotification = new Intent(sNeActivity, sNeActivity.getClass());
		         intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		         intentToLaunchThisActivityFromNotification.setAction(notifierIntent.getAction());
		         
		         if (notifierIntent.getCategories() != null)
		         {
		        	 for (String category : notifierIntent.getCategories())
		        	 {
		        		 intentToLaunchThisActivityFromNotification.addCategory(category);
		        	 }
		         }
		 
		         // Build PendingIntent used to open this activity from
		         // Notification
		         PendingIntent pendingIntent = PendingIntent.getActivity(sNeActivity
		                 .getApplicationContext(), 0, intentToLaunchThisActivityFromNotification,
		                 PendingIntent.FLAG_UPDATE_CURRENT);
		 
		         // Request to start the download
		         try {
		        	 int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(sNeActivity.getApplicationContext(),
		                     pendingIntent, NotDownloaderService.class);
		        	 
		        	 Log.i(TAG, "startResult: " + startResult);
		        	 
		        	 // When a download is required the stub is created; it connects now only if
		        	 // onStart has already run, and otherwise onStart connects it.
		        	 if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
		        		 Log.i(TAG, "obb downloading is started sNeActivity.isStarted = " + NeActivity.isStarted);
		        		 
		        		 sNeActivity.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(sNeActivity, NotDownloaderService.class);
		        		 if (NeActivity.isStarted) {
		        			 sNeActivity.mDownloaderClientStub.connect(sNeActivity);
		        		 }
		        	 }
		         } catch (Exception downloaderException) {
		        	 Log.e("NE", "downloaderException: " + (downloaderException.getMessage() == null ? "obb downloaderException failed!" : downloaderException.getMessage()));
		         }
			}
		});		
	}
	
	/**
	 * True only when the file exists and is at least OBB_SIZE bytes long; a missing file, a short
	 * file or any exception gives false.
	 */
	private static boolean obbExists() {
		boolean bExists = false;
		try {
			File f = new File(getObbFilePath());
			if (f.exists()) {
				long len = f.length();
				Log.d(TAG, "obbExists len = " + len);
				bExists = len >= OBB_SIZE;
			}
			else {
				Log.d(TAG, "obbExists f.exists() false");
			}
		} catch (Exception e) {
			Log.e(TAG, "obbExists:" + (e.getMessage() == null ? "obbExists failed!" : e.getMessage()));
		}
		return bExists;
	}
	
	/**
	 * Examples: manufacturer acme and model acme x1 give "Acme X1"; manufacturer HTC, matched in
	 * any case, gives "HTC " plus the model unchanged; any other manufacturer is capitalized and
	 * put before the model.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive, so a model starting with the manufacturer in another case
		// goes to the later branches.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			return "HTC " + model;
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Uppercases the first letter at the start and after each whitespace; a non-letter does not
	 * reset the flag, so "9abc x" becomes "9Abc X". Null or empty input is returned as it is.
	 */
	private static String capitalize(String str) {
	    if (TextUtils.isEmpty(str)) {
	        return str;
	    }
	    char[] arr = str.toCharArray();
	    boolean capitalizeNext = true;
	    
	    String phrase = "";
	    
	    for (char c : arr) {
	        if (capitalizeNext && Character.isLetter(c)) {
	            phrase += Character.toUpperCase(c);
	            capitalizeNext = false;
	            continue;
	        } else if (Character.isWhitespace(c)) {
	            capitalizeNext = true;
	        }
	        phrase += c;
	    }

	    return phrase;
	}
	
	/**
	 * Doubles from 1 until it reaches val: 300 gives 512, 512 gives 512, and any val of 1 or less
	 * gives 1.
	 */
	private static int getNearestPOT(int val) {
        int newDim = 1;
        while (val > newDim) newDim*=2;
    	return newDim;
    }
		
	@SuppressWarnings("deprecation")
	@Override
	public void onServiceConnected(Messenger m) {
		Log.i(TAG, "onServiceConnected");
		// Wraps the service messenger in a proxy and gives it this client's stub messenger, so the
		// service sends state and progress back here; the stub must already exist.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.i(TAG, "onDownloadStateChanged - newState: " + newState);    			
		
		// States 15 to 18 are the failure and cancel states in getDownloaderMessageFromState, so
		// they are logged as errors.
		if (newState > 14) {
			Log.e(TAG, "onDownloadStateChanged - message = " + getDownloaderMessageFromState(newState));
		}
		else {
			Log.i(TAG, "onDownloadStateChanged - message = " + getDownloaderMessageFromState(newState));
		}
				
		// The native side gets every state; only STATE_COMPLETED also reports completion and
		// closes the OBB progress dialog.
		Callback.onObbDownloadStateChanged(newState);
		if (newState == IDownloaderClient.STATE_COMPLETED) {
			Callback.onObbDownloadCompleted();
			obbProgressHide();
		}
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.i(TAG, "onDownloadProgress - progress.mOverallTotal = " + progress.mOverallTotal + "; progress.mOverallProgress = " + progress.mOverallProgress);
		
		if (sNeActivity != null && progressor != null) {
			// Overall progress and total are turned into the notification-style progress text that
			// the OBB dialog shows.
			String sMsg = Helpers.getDownloadProgressStringNotification(progress.mOverallProgress, progress.mOverallTotal);
			Log.i(TAG, "onDownloadProgress sMsg = " + sMsg);
			progressor.setObbProgress(sMsg);
		}
		
		// Native code gets the raw totals, the remaining time and the speed whether or not the
		// dialog could be updated.
		Callback.onObbDownloadProgress(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);
	}
	
	static String getDownloaderMessageFromState(int state) {
	    switch (state) {
	        case 1:
	        	return "Waiting for download to start";
	        case 2:
	        	return "Looking for resources to download";
	        case 3:
	        	return "Connecting to the download server";
	        case 4:
	        	return "Downloading resources";
	        case 5:
	        	return "Download finished";
	        case 6:
	        	return "Download paused because no network is available";
	        case 7:
	        	return "Download paused";
	        case 8:
	        // States 8 and 10 share a message, as do 9 and 11.
	        case 10:
	        	return "Download paused because wifi is disabled";
	        case 9:
	        case 11:
	        	return "Download paused because wifi is unavailable";
	        case 12:
	        	return "Download paused because you are roaming";
	        case 13:
	        	return "Download paused. Test a website in browser";
	        case 14:
	        	return "Download paused because the external storage is unavailable";
	        case 15:
	        	return "Download failed because you may not have purchased this app";
	        case 16:
	        	return "Download failed because the resources could not be found";
	        case 17:
	        	return "Download failed because the external storage is full";
	        case 18:
	        	return "Download cancelled";
	    }
	    // Any state not listed, such as 0, gives "Starting...".
	    return "Starting...";
	}
	//endregion downloader end
}
