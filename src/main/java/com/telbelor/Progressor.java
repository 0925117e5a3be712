/*
 * Controls two loading indicators for an activity: a general one, either an in-activity bar or a
 * dialog chosen by the style argument, and a separate spinner dialog for expansion-file loading.
 * Every visible change is posted to the UI thread with runOnUiThread. Volatile flags record what
 * is shown, so repeated show or hide calls do nothing. Showing adds the window's keep-screen-on
 * flag and hiding clears it. showLoadingAsync adds a 2-second delay thread whose pending show
 * hideLoading can cancel, and the expansion dialog's message stays empty until setObbProgressTitle
 * loads its text.
 */
package com.telbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class Progressor {
	
	private final String TAG						= "Progressor";
	private Activity activity 						= null;
	private Window currentWindow					= null;
	private IProgress progress 						= null;
	private Toast toast 							= null;
	private String sName 							= "";
	/**
	 * Read and written from the caller, delay and UI threads, hence volatile; set on show and
	 * cleared on hide.
	 */
	private volatile boolean bProgressVisible		= false;
	/**
	 * True from the start of a delayed show until the show fires or hideLoading clears it.
	 */
	private volatile boolean bProgressShowPending 	= false;
	private Thread showLoadingThread 				= null;
	private ProgressDialog obbProgress 				= null;
	private volatile boolean bObbProgressVisible 	= false;
	private String sObbFileLoadingText 				= "";
	public static final int PROGRESS_DIALOG			= 0;
	public static final int PROGRESS_BAR			= 1;
    private static final String APP_LOADING_OBB = "app_loadingobb";
    
    public Progressor(Activity activity, String sName, int iProgressStyle) {
    	Log.d(TAG, "Progressor name = " + sName);
    	this.activity		= activity;
    	this.sName 			= sName;
		currentWindow = activity.getWindow();
		// Any style value other than PROGRESS_BAR falls back to the dialog.
		if( iProgressStyle == Progressor.PROGRESS_BAR ) {
			progress = new CustomProgressInActivity(activity, this.sName);
		} else {
	    	progress = new CustomProgressDialog(activity, this.sName);
		}
		Log.d(TAG, "Progressor end");
    }
    
    public boolean isDialogShow() {
    	Log.d(TAG, "isDialogShow name = " + sName + "; bProgressVisible = " + bProgressVisible + "; bObbProgressVisible = " + bObbProgressVisible);
    	return bProgressVisible || bObbProgressVisible;
    }
    
    public void showLoading() {
    	Log.d(TAG, "showLoading name = " + sName);
    	activity.runOnUiThread(new Runnable() {
    		public void run() 
            {
            	Log.d(TAG, "showLoading progress runOnUiThread bProgressVisible = " + bProgressVisible);
    		    // The check runs on the UI thread, so two quick calls show the indicator only
    		    // once.
    		    if( !bProgressVisible )
    		    {
                	if( progress != null ) {
                		bProgressVisible = true;
                		currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
                		Log.d(TAG, "showLoading progress show");
    		    		progress.show();
    		    	}
    		    	if( toast != null ) {
    		    		Log.d(TAG, "showLoading toast show");
    		    		toast.show();
    		    	}
    		    	// Set even when no indicator object exists, so a later hideLoading still
    		    	// resets it.
    		    	bProgressVisible = true;
    		    }
            	Log.d(TAG, "showLoading end");
    		}
    	});
    }  
    
    /** Shows the progress after a 2 second delay unless it was hidden meanwhile. */
    public void showLoadingAsync() {
    	Log.d(TAG, "showLoadingAsync name = " + sName + "; showLoadingThread = " + showLoadingThread);
    	if( showLoadingThread == null ) {
    		showLoadingThread = new Thread( new Runnable() {
    			@Override
    			public void run() {
					try
					{
						Log.d(TAG, "showLoadingThread starting...");
						// An interrupt only cuts the wait short; the show is still posted.
						Thread.sleep(2000, 0);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
	    			activity.runOnUiThread(new Runnable() {
	            		public void run() 
	                    {
	                    	Log.d(TAG, "showLoadingAsync progress runOnUiThread bProgressShowPending = " + bProgressShowPending);
	                    	// Skips the show when hideLoading ran during the delay; if showLoading
	                    	// already showed the indicator, it is left as is and only the pending
	                    	// mark is cleared.
	                    	if( bProgressShowPending ) {
	                	    	if( !bProgressVisible ) {
	                	    		Log.d(TAG, "showLoadingAsync progress show");
	                	    		bProgressVisible = true;
	                	    		currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		    		
	                	    		progress.show();
	                	    	}
	                			bProgressShowPending = false;
	                    		Log.d(TAG, "showLoadingAsync end");
	                    	}
	                	}
	            	});
	    		}
	    	});
    		// Set by the caller, before the wait starts, so that hideLoading, called at any time
    		// during the delay, can clear it and cancel the pending show.
    		bProgressShowPending = true;
    		showLoadingThread.start();
    	} else {
    		// A finished Thread cannot be started again, so run() reuses its Runnable on the
    		// calling thread, which then sleeps the 2 seconds itself. While the thread is still
    		// waiting or a show is pending, nothing new is queued.
    		boolean bAlive = showLoadingThread.isAlive();
    		Log.d(TAG, "showLoadingAsync bAlive = " + bAlive + "; bProgressShowPending = " + bProgressShowPending);
    		if( !bAlive && !bProgressShowPending ) {
    			bProgressShowPending = true;
    			showLoadingThread.run();
    		}
    	}
    }

    /** Disable progress indicator. */
    public void hideLoading()
    {
    	Log.d(TAG, "hideLoading name = " + sName);
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
            	Log.d(TAG, "hideLoading runOnUiThread bProgressVisible = " + bProgressVisible + "; bProgressShowPending = " + bProgressShowPending);
		    	// Also cancels a pending delayed show, whether or not the indicator is visible yet.
		    	bProgressShowPending = false;
		    	if( bProgressVisible ) {
	    	    	if( progress != null ) {
	    	    		Log.d(TAG, "hideLoading progress hide");
	    	    		currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	    		progress.hide();
	    	    	}
	    	    	if( toast != null ) {
	    	    		Log.d(TAG, "hideLoading toast cancel");
	    	    		toast.cancel();
	    	    	}
	    	    	bProgressVisible = false;
		    	}
            	Log.d(TAG, "hideLoading end");
	    	}
    	});
    }

    public void obbProgressShow() {
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
            	Log.d(TAG, "obbProgressShow runOnUiThread bObbProgressVisible = " + bObbProgressVisible);
		    	if( bObbProgressVisible == false ) {
		    		bObbProgressVisible = true;
		    		currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    		// Built on the first show and kept afterwards, since hide does not discard it;
		    		// later shows reuse it with progress reset to 0.
		    		if (obbProgress == null)
		    		{
		    			obbProgress = new ProgressDialog(activity);
		    			obbProgress.setMax(100);
		    			obbProgress.setCancelable(false);
		    			obbProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    			obbProgress.setIndeterminate(false);
		    		}
		    		obbProgress.setMessage(sObbFileLoadingText);
		    		obbProgress.setProgress(0);
		    		obbProgress.show();
                    Log.d(TAG, "obbProgressShow progress show");
		        }
	    	}
    	});
    }
    
    public void obbProgressHide() {
    	Log.d(TAG, "obbProgressHide");
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
            	Log.d(TAG, "obbProgressHide runOnUiThread bObbProgressVisible = " + bObbProgressVisible);
		    	if( bObbProgressVisible ) {
		    		bObbProgressVisible = false;
                	if( obbProgress != null ) {
                		Log.d(TAG, "obbProgressHide progress hide");
                		// Keep-screen-on is one window flag shared with the general indicator, so
                		// clearing it here also clears it while that indicator is shown.
                		currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                	    obbProgress.hide();
                	}
		    	}
	    	}
    	});
    }
    
    public void setObbProgress(final int value)
    {
        Log.d(TAG, "setObbProgress val = " + value);
    	activity.runOnUiThread(new Runnable() {
    		public void run() 
            {
                	// Updates sent before the first obbProgressShow are dropped because the dialog
                	// does not exist yet. With text Loading and value 42, the message reads
                	// Loading: 42 %.
                	if( obbProgress != null )
                	{
		    			obbProgress.setProgress(value);
		    			obbProgress.setMessage(sObbFileLoadingText + ": " + value + " %");
                	}
	    	}
    	});
    }
    
    public void setObbProgress(final String value)
    {
        Log.d(TAG, "setObbProgress val = " + value);
    	activity.runOnUiThread(new Runnable() {
    		public void run() 
            {
                	if( obbProgress != null )
                	{
		    			// Replaces the percent text with a free-form suffix and leaves the bar
		    			// position unchanged.
		    			obbProgress.setMessage(sObbFileLoadingText + ": " + value);
                	}
	    	}
    	});
    }
    
    public void setObbProgressTitle() {
    	Log.d(TAG, "setObbProgressTitle");
        // The text for obb progress dialog is in the strings file of the game.
        int stringID = bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", APP_LOADING_OBB);
        Log.d(TAG, "setObbProgressTitle stringID = " + stringID);
        // A non-positive id keeps the previous text, which is empty by default.
        if (stringID > 0)
        {
        	sObbFileLoadingText = bfgManager.getBaseContext().getResources().getString(stringID);
        	Log.d(TAG, "setObbProgressTitle sObbFileLoadingText = " + sObbFileLoadingText);
        }
    	// Also refreshes an already open dialog, so this call may come before or after
    	// obbProgressShow.
    	activity.runOnUiThread(new Runnable() {
    		public void run() 
            {
                	if( obbProgress != null )
                	{
                    	obbProgress.setMessage(sObbFileLoadingText);
                	}
	    	}
    	});
    }    

}
