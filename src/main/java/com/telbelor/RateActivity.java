/*
 * A short-lived activity that shows a bfgRating prompt when it resumes and closes itself when that
 * prompt's cycle ends. The intent's message selects the prompt: "mainMenuGiveFeedback" opens the
 * feedback survey, and any other value reports a significant event. The alert-opened and
 * alert-closed notifications, together with focus changes, update the volatile flags that
 * finishIfNeeded checks before it calls finish. A static reference lets OnStartActivity set
 * bLockFinish, which holds back a single finish unless the close conditions apply.
 */
package com.telbelor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgRating;

public class RateActivity extends FragmentActivity {
	private static final String		TAG			= "RateActivity";

	/**
	 * Static and shared by all instances: set by onResume and cleared by onPause or by
	 * finishIfNeeded just before it finishes.
	 */
	public static  boolean              IsActive = false;

	/**
	 * Points to the most recently created instance; OnStartActivity and finishIfNeeded use it.
	 */
	private static RateActivity sRateActivity = null;
	
	private String sCommand = "";
	/**
	 * finishIfNeeded clears it on every call, so it holds back at most one finish attempt.
	 */
	private boolean bLockFinish = false;

	private volatile boolean bAlertOpened = false;
	private volatile boolean bAlertClosed = false;
	
	private volatile boolean bRatingEnabled = true;
	private volatile boolean bSurvey = false;
	/**
	 * Refreshed on each resume from canShowMainMenuRateButton, whereas bRatingEnabled is refreshed
	 * only when an alert closes.
	 */
	private volatile boolean bRatingEnabledIfSurvey = true;

	private volatile boolean bHasFocus = false;
	private volatile boolean bAlertClosing = false;

    //-----------------------------------------------------------------------------------------
	public static void OnStartActivity( )
    {
		// Has an effect only while a rating alert is open: it then locks the next finish attempt.
		Log.d(TAG, "OnStartActivity");
		if(sRateActivity != null)
		{
			if(sRateActivity.bAlertOpened)
			{
				Log.d(TAG, "OnStartActivity sRateActivity.bLockFinish = "+sRateActivity.bLockFinish);
				sRateActivity.bLockFinish = true;
			}
		}
    }

    //------------------------------------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		sRateActivity = this;
		try
		{
			Intent intent = getIntent();
			String message = intent.getStringExtra(ExternalTools.EXTRA_MESSAGE);
			Log.d(TAG, "onCreate message = "+message);
			// A missing extra leaves sCommand null. onResume then throws at compareTo and logs the
			// error without showing a prompt.
			sCommand = message;
         
			// Register Notifications here
            NSNotificationCenter.defaultCenter().addObserver(this, "_ratingAlertOpened",    "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "_ratingAlertClosed",    "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
		} 
		catch(Exception e) 
		{
			Log.e(TAG, " - onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
		}
	}

    //------------------------------------------------------------------------------------------
    @Override
    protected void onStart() 
    {
		Log.d(TAG, "onStart");
    	try 
    	{
    		super.onStart();
    	} 
    	catch(Exception e) 
    	{
    		Log.e(TAG, " - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
    	}
    }
    	
    //------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
		Log.d(TAG, "onResume");
		try
		{
            super.onResume();
            IsActive = true;
           	bRatingEnabledIfSurvey = bfgRating.sharedInstance().canShowMainMenuRateButton();
			Log.d(TAG, "onResume sCommand = "+sCommand+"; bRatingEnabledIfSurvey = "+bRatingEnabledIfSurvey);
           	// The feedback path also sets bSurvey, so the next focus gain calls finishIfNeeded
           	// instead of only setting bSurvey.
           	if(sCommand.compareTo("mainMenuGiveFeedback") == 0)
           	{
	            bfgRating.sharedInstance().mainMenuGiveFeedback(sRateActivity);
	            bSurvey = true;
           	}
           	else
           	{
           		bfgRating.sharedInstance().userDidSignificantEvent(sRateActivity);
           	}
        } 
   		catch(Exception e) 
   		{
        	Log.e(TAG, " - onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
    	}
    }
    
    //------------------------------------------------------------------------------------------
    @Override
    protected void onPause() 
    {
		Log.d(TAG, "onPause");
    	try 
    	{
    		super.onPause();
    		IsActive = false;
    	} 
    	catch(Exception e) 
    	{
    		Log.e(TAG, " - onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
    	}
    }
    	
    //------------------------------------------------------------------------------------------
	@Override
    protected void onDestroy() 
    {
		Log.d(TAG, "onDestroy");
        try 
        {
        	Log.d(TAG, "On destroy - Destroy Activity");
        	NSNotificationCenter.defaultCenter().removeObserver(this);
    		super.onDestroy();
         } 
        catch(Exception e) 
        {
        	Log.e(TAG, " - onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    protected void onStop() 
    {
		Log.d(TAG, "onStop");
    	try 
    	{
    		super.onStop();
    	} 
    	catch(Exception e) 
    	{
    		Log.e(TAG, " - onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
    	}
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() 
    {
    	Log.d(TAG, "onBackPressed");
		super.onBackPressed();
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
 		Log.d(TAG, "onWindowFocusChanged hasFocus = "+hasFocus);
 		if(hasFocus)
 		{
 			Log.d(TAG, "onWindowFocusChanged bRatingEnabled = "+bRatingEnabled+ " bSurvey = "+bSurvey);
 			// When neither a survey nor the rating button is enabled, the first focus gain only
 			// sets bSurvey, and later focus gains call finishIfNeeded.
 			if(bSurvey == false && bRatingEnabled == false)
 			{
		        bSurvey = true;
 			}
 			else
 			{
 				finishIfNeeded();
 			}
 		}
		// Updated after the call above, so finishIfNeeded sees the focus state from before this
		// change.
		bHasFocus = hasFocus;
    }

    //------------------------------------------------------------------------------------------
    public void _ratingAlertOpened( final NSNotification notification )
    {
		Log.d(TAG, "_ratingAlertOpened");    	
    	bAlertOpened = true;
    }
    
    //------------------------------------------------------------------------------------------
    public void _ratingAlertClosed( final NSNotification notification )
    {
		// Set before the check below, so finishIfNeeded can close through its alert-closing branch
		// while bAlertClosed is still false.
		bAlertClosing = true;
		bRatingEnabled = bfgRating.sharedInstance().canShowMainMenuRateButton();
		Log.d(TAG, "_ratingAlertClosed bRatingEnabled = "+bRatingEnabled);		
 		if(bRatingEnabled)
		{
            finishIfNeeded();
		}
 		bAlertClosed = true;
    }
 
    //------------------------------------------------------------------------------------------
    @Override
    public boolean isChangingConfigurations() 
    {
    	boolean bChanging = false;
        // Before Honeycomb, any nonzero changing-configuration mask counts as a configuration
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
        	bChanging = super.isChangingConfigurations();
        } 
        else 
        {
            int change = getChangingConfigurations();
            bChanging = (change != 0);
        }
    	return bChanging;
    }
    
    //------------------------------------------------------------------------------------------
    private void finishIfNeeded()
    {
		Log.d(TAG, "finishIfNeeded bAlertOpened = "+bAlertOpened+"; bAlertClosed = "+bAlertClosed);    	

		boolean bCloseIfNeeded = false;
		boolean bStopped = false;
		// The activity counts as stopped whenever IsActive is false, for example after onPause.
		if(IsActive == false) bStopped = true;
		Log.d(TAG, "finishIfNeeded bStopped = "+bStopped+"; bLockFinish = "+bLockFinish);
		Log.d(TAG, "finishIfNeeded bRatingEnabled = "+bRatingEnabled+"; bRatingEnabledIfSurvey = "+bRatingEnabledIfSurvey+"; bHasFocus = "+bHasFocus);
		// Closes when a paused activity without focus has survey rating disabled, or when both
		// rating checks are false.
		if(   (bStopped && (bHasFocus == false) && (bRatingEnabledIfSurvey == false))
		   || ( (bRatingEnabled == false) && (bRatingEnabledIfSurvey == false) ) )
		{
	        bCloseIfNeeded = true;
		}
		if(bCloseIfNeeded == false)
		{
		    // Otherwise closes after an alert has closed and the rating button is gone while
		    // survey rating still allows it, or while an alert is closing with the rating button
		    // available.
		    if(   (bAlertClosed && (bRatingEnabled == false) && (bRatingEnabledIfSurvey == true) )
			   || (bAlertClosing && (bRatingEnabled == true)) )
			{
		        bCloseIfNeeded = true;		
			}
        }
		// Finishes only while active and after an alert has opened or closed. A pending lock
		// blocks a finish unless a close condition above held; for example, when the lock is set
		// and no condition held, nothing finishes and the lock is cleared for the next call.
		if( (bCloseIfNeeded || (bLockFinish==false))
			&&
			(bStopped == false)
			&&
			(bAlertOpened || bAlertClosed) )
		{
			bAlertOpened = false;
			bAlertClosed = false;

            // IsActive is cleared before the finish task is posted, so a second call before finish
            // runs sees the activity as stopped and does nothing.
            IsActive = false;
			sRateActivity.runOnUiThread(new Runnable() {
	            public void run() {
	        	    RateActivity.this.finish();
	            }});
		}     	
	    bLockFinish = false;
    }
       
}
