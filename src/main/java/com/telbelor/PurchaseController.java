/*
 * Wraps the shared bfgPurchase service for the app and keeps a per-SKU purchase count in the
 * parent activity's private preferences. setupService builds the full SKU ids, opens the
 * preferences and must run before any count, buy-wall or consume method, because the lists and
 * preferences stay null until then. The constructor subscribes handlers for billing notifications,
 * which form a chain: billing init success requests product information, and product information
 * consumes the consumables and then starts a restore. The restore and purchase handlers set the
 * shared buy-wall flag, adjust the stored counts and report results to Callback or GameBridge. The
 * first nonconsumable SKU is treated as the buy wall.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/*
 * This class sets up and tears down the purchase service, starts watching for
 * billing notifications, and keeps the local inventory counts.
 */
public class PurchaseController {
    /**
     * Created lazily by getInstance and kept for the process, even when the constructor returned
     * early without subscribing anything.
     */
    private static PurchaseController instance = null;
    
    private static final String TAG = "PurchaseController";
    
    /**
     * Evaluated once, when the class is first loaded, so bfgManager must already have a base
     * context by then. Each short id passed to setupService gets this prefix; for example, package
     * "pkg.name" and id "unlock" give "pkg.name.unlock".
     */
    public static String _sku_prefix = bfgManager.getBaseContext().getPackageName()+".";
    /**
     * Holds all nonconsumable SKUs followed by all consumable ones. Promotion purchases are also
     * appended to it, so it can grow and can hold repeats.
     */
    private static List<String> _skus = null;
    public static List<String> _consumable_skus = null;
    public static List<String> _nonconsumable_skus = null;

    /**
     * Set when a purchase starts from buy or a promotion, and cleared again by the purchase
     * success and failure handlers.
     */
    private static boolean _user_triggered_purchase = false;
    /**
     * True once a restore or any successful purchase reports the buy wall in this run.
     * isBuyWallPurchased also accepts it when no count has been stored.
     */
    private static boolean _buy_wall_sku_restored = false;
    
    private Activity _activity;

    private static SharedPreferences _shared_preferences;
    private static SharedPreferences.Editor _preferences_editor;

    // Used for enabling/disabling purchasing once initialization has successfully completed
    private boolean _billing_initialize_succeeded = false;
    /**
     * Set by requestPurchaseStateUpdate and cleared only by updatePurchaseState once billing init
     * has succeeded, so a request made earlier waits for the next updatePurchaseState call.
     */
    private boolean _purchase_state_update_requested = false;
 
    public static synchronized PurchaseController getInstance() 
    {
        if(instance == null)
        {
            instance = new PurchaseController();
        }
        return instance;
    }

    public static String getStoreName() {
        return bfgPurchase.sharedInstance().getAppstoreName();
    }
    public static boolean isStoreGoogle() {
        return bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google");
    }

    /**
     * Each addObserver call pairs a notification name with the handler method of the same name
     * declared below. If bfgManager is not initialized, nothing is registered, and because
     * getInstance still keeps this object, no later call registers the handlers.
     */
    private PurchaseController() {
       
        if (!bfgManager.isInitialized()) {
        	Log.e(TAG,"bfgManager not initialized.  Finishing.");
        	return;
        }        
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded",   "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED",   null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_failed",      "NOTIFICATION_BILLING_INITIALIZE_FAILED",      null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation",        "NOTIFICATION_PURCHASE_PRODUCTINFORMATION",        null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation_failed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser",        "NOTIFICATION_PURCHASE_ASKUSER",        null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed",    "NOTIFICATION_PURCHASE_FAILED",    null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded",  "NOTIFICATION_RESTORE_SUCCEEDED",  null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed",     "NOTIFICATION_RESTORE_FAILED",     null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed",  "NOTIFICATION_RESTORE_COMPLETED",     null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_consume_succeeded", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_consume_failed", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", null);        
    }

    private void initializeInventory()
    {
        // Both lists must already be filled by setupService; addAll on a null list throws.
        _skus = new ArrayList<String>();
        _skus.addAll(_nonconsumable_skus);
        _skus.addAll(_consumable_skus);

        // getPreferences returns the preferences file of the parent activity, so the counts
        // persist across launches of that activity.
        _shared_preferences=bfgManager.getParentViewController().getPreferences(Context.MODE_PRIVATE);
        _preferences_editor = _shared_preferences.edit();

        Log.d(TAG, "initializeInventory end");
    }

    //
    // A purchased inventory item has been aquired!
    // 
    public void incrementInventoryCount( String sku )
    {
        Log.i(TAG, "incrementInventoryCount sku = "+sku);
        // Counts are stored under the lowercased id, using the default locale's case rules.
        sku = sku.toLowerCase(Locale.getDefault());
        
        int currentCount = _shared_preferences.getInt(sku, 0);
        Log.i(TAG, "incrementInventoryCount sku = "+sku+"; count = "+currentCount);

        ++currentCount;
        _preferences_editor.putInt(sku, currentCount);
        // commit writes synchronously before returning; its boolean result is ignored.
        _preferences_editor.commit();
        
        Log.d(TAG, "incrementInventoryCount end");
    }

    public void decrementInventoryCount( String sku )
    {
        Log.i(TAG, "decrementInventoryCount sku = "+sku);
        sku = sku.toLowerCase(Locale.getDefault());

        int currentCount = _shared_preferences.getInt(sku, 0);
        Log.i(TAG, "decrementInventoryCount sku = "+sku+"; count = "+currentCount);

        // A count of zero is left unchanged, so stored counts never go negative and nothing is
        // written in that case.
        if(currentCount > 0)
        {
            --currentCount;
            _preferences_editor.putInt(sku, currentCount);
            _preferences_editor.commit();
        }
        Log.d(TAG, "decrementInventoryCount end");
    }
    public String getBuyWallSku()
    {
    	// Returns an empty string when setupService was given no nonconsumables; otherwise the buy
    	// wall is the first nonconsumable in the order given.
    	if (_nonconsumable_skus.size() == 0) return "";
        return _nonconsumable_skus.get(0);
    }

    public boolean isBuyWallPurchased()
    {
        // True when a restore or purchase set the flag during this run, or when a positive count
        // was stored earlier.
        return ( _buy_wall_sku_restored || getPurchasedCount( getBuyWallSku() ) > 0 );
    }

    public final Hashtable<String, Object> getProductInfo( String purchase_id )
    {
        return bfgPurchase.sharedInstance().productInformation( purchase_id );
    }

    //returns 0 if no count has been stored for this id
    public int getPurchasedCount( String purchase_id )
    {
        // Reads the key exactly as given, with no lowercasing.
        return _shared_preferences.getInt(purchase_id, 0);
    }
    public void buy(final String productid)
    {
		Log.i(TAG, "buy productid = "+productid);
        // Set before the request is posted, so the handlers see it even if the result notification
        // arrives quickly.
        _user_triggered_purchase = true;

        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "buy::runOnUiThread productid = "+productid);
	            // A false return means the request did not start. The wait indicator is hidden and
	            // the failure dialog is shown; otherwise the outcome arrives later through the
	            // purchase notifications.
	            if( !bfgPurchase.sharedInstance().beginPurchase(productid) ) {
	                Log.d(TAG, "bfgPurchase.beginPurchase return false");
                    Callback.fullHideWait();
	                purchaseFailedDialog();
	            }
            }});
    }
    public void purchaseFailedDialog()
    {
    	// Uses the activity stored by setupService as the dialog's owner.
    	AlertDialogBuilder.operationFailedDialog(_activity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_purchase_failed"), Callback.getStringById("common_cancel"));
    }
    //
    // BFG STUFF
    //

    public final void setupService(Activity activity, List<String> consumable_skus, List<String> nonconsumable_skus)
    {
        // Must be called before buy and the other methods that read the SKU lists or preferences.
        _activity = activity;
        bfgPurchase.sharedInstance().setupService(activity);
        Log.d(TAG, " - onCreate: setupService -> _sku_prefix = "+_sku_prefix);
        
        _consumable_skus = new ArrayList<String>();
        for (String sku_postfix : consumable_skus) 
        {
            _consumable_skus.add(_sku_prefix+sku_postfix);
        }
        _nonconsumable_skus = new ArrayList<String>();
        for (String sku_postfix : nonconsumable_skus) 
        {
            _nonconsumable_skus.add(_sku_prefix+sku_postfix);
        }

        // Runs after both lists are built, because it copies them into _skus.
        initializeInventory();

        // For the Google store the flag is set only by notification_billing_init_succeeded; for
        // other stores it is set here.
        if (!isStoreGoogle()) {
            _billing_initialize_succeeded = true;
        }
    }

    public final void startUsingService()
    {
        boolean bSucc = bfgPurchase.sharedInstance().startUsingService();
        if(!bSucc)
        {
            Log.e(TAG, "startUsingService is failed");
        }
    }

    public final void resumeUsingService()
    {
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    public final void stopUsingService()
    {
        bfgPurchase.sharedInstance().stopUsingService();
    }

    public final void cleanupService()
    {
        bfgPurchase.sharedInstance().cleanupService();
    }
    //--------------------------------------------------------------------------------
    public final void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG,"handleActivityResult requestCode = "+requestCode+"; resultCode = "+resultCode);
        bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
    }
    //------------------------------------------------------------------------------
    public final void consumeAllPurchases()
    {
        // When there are no consumables, nothing is posted.
        if(_consumable_skus.size() == 0) return;
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                for (String sku : _consumable_skus) 
                {
                    // One consume request is sent per consumable SKU; the results come back
                    // through the consume notifications, which only log them.
                    bfgPurchase.sharedInstance().consumePurchase(sku);
                }
            }
        });
    }
    //--------------------------------------------------------------------------------
    // Product Information
    public final boolean updateProductInfo()
    {
        // The SKU is only logged here; processGetInfo looks it up again on the UI thread.
        String sID = PurchaseController.getInstance().getBuyWallSku();
        Log.i(TAG, "Call: updateProductInfo sID = "+sID);
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "Call: updateProductInfo runOnUiThread");
                PurchaseController.getInstance().processGetInfo();
            }
        });
        // Always returns true, because the request is only posted and its outcome is not known
        // here.
        return true;
    }
    
    //--------------------------------------------------------------
    // Requests product information for the buy wall sku
    public void processGetInfo()
    {
        String sID = PurchaseController.getInstance().getBuyWallSku();
        Log.i(TAG, "processGetInfo sID = "+sID);
        // Success or failure of the lookup arrives later through the product information
        // notifications; a false return here is only logged.
        boolean bSucc = bfgPurchase.sharedInstance().acquireProductInformation(sID);
        if(!bSucc)
        {
            Log.e(TAG, "acquireProductInformation is failed");
        }
    }

    //--------------------------------------------------------------
    public void updatePurchaseState()
    {
        Log.i(TAG, "UpdatePurchaseState _billing_initialize_succeeded = "+_billing_initialize_succeeded+"; _purchase_state_update_requested = "+_purchase_state_update_requested);
        if (_billing_initialize_succeeded && _purchase_state_update_requested) 
        {
            // Cleared before the connectivity check, so a request made while offline is dropped
            // rather than retried.
            _purchase_state_update_requested = false;
            Log.i(TAG, "UpdatePurchaseState _billing_initialize_succeeded....");
            if(bfgManager.sharedInstance().checkForInternetConnection(true))
            {
                getInstance().processGetInfo();
            }
        }
    }

    public void requestPurchaseStateUpdate() 
    {
        Log.i(TAG, "RequestPurchaseStateUpdate");
        // If billing has not succeeded yet, the flag stays set and the request runs on a later
        // updatePurchaseState call.
        _purchase_state_update_requested = true;
        updatePurchaseState();
    }

    public void restorePurchase()
    {
        Log.d(TAG,"restorePurchase");
        // Only the Google store is restored here; for other stores this returns without resetting
        // the flag.
        if(!isStoreGoogle()) return;
        // Reset so that only the coming restore notifications can mark the buy wall as owned
        // again.
        _buy_wall_sku_restored = false;

        String sID = getBuyWallSku();
        Log.d(TAG,"restorePurchase for google sID = " + sID);
        bfgPurchase.sharedInstance().restorePurchase();
    }

    public void restoreBuyWallPurchase() 
    {
        Log.d(TAG,"Restore buy wall Purchase");
        _buy_wall_sku_restored = false;

        if( bfgPurchase.sharedInstance() != null ) 
        {
            String sId = getBuyWallSku();
            Log.d(TAG, "Restore Purchase for sID = " + sId);
            // The restore request is sent only if the product information request was accepted.
            boolean bInfoRequestAccepted = bfgPurchase.sharedInstance().acquireProductInformation( sId );
            if( !bInfoRequestAccepted ) 
            {
               Log.e(TAG, "Can't find Bay wall (Unlock game) in app store"); 
            } 
            else 
            {
                bfgPurchase.sharedInstance().restorePurchase( sId );
                Log.d(TAG, "Restore BuyWall Purchase request sended"+ sId );
            }    
        }      
    }
    //------------------------------------------------------------------------------
    // Purchase Observer
    //(Notifications from the BFG Purchase manager)
    public void notification_playhaven_virtual_good_promotion(NSNotification notification){
        Log.i(TAG, "Call: Notification playhaven virtual good promotion");
        // The notification object is expected to be a table holding a "purchaseProductID" entry; a
        // missing entry throws on toString.
        final Hashtable<?, ?> info = (Hashtable<?, ?>) notification.getObject();
        final String pID = info.get("purchaseProductID").toString();
        Log.d(TAG, "Notifcation Start Purchase from Playhaven: called; purchase productID: " + pID);
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                // Product information is requested before the purchase begins, in the same
                // UI-thread task.
                bfgPurchase.sharedInstance().acquireProductInformation(pID);
                bfgPurchase.sharedInstance().beginPurchase( pID ); 
            }});

        // This runs on the notifying thread, not inside the posted task, so the id is added before
        // the purchase starts.
        _skus.add(pID);
        _user_triggered_purchase = true; // Promotion-triggered purchase
    }

    public void notification_billing_init_succeeded( NSNotification notification )
    {
        Log.i(TAG,"Call: Notification billing init succeeded.");
        _billing_initialize_succeeded = true;
        // Continues the startup chain: the product information reply reaches
        // notification_productinformation.
        updateProductInfo();
    }
    public void notification_billing_init_failed( NSNotification notification )
    {
        Log.e(TAG,"Call: Notification billing init failed.");
        _billing_initialize_succeeded = false;
    }

    public void notification_productinformation( NSNotification notification )
    {
        Log.i(TAG,"Call: Notification product information");
        // The game is told only when there are consumables to price.
        if(_consumable_skus.size() != 0)
        {
            GameBridge.productInformationAvailable();
        }
        // Consume any purchased-but-not-consumed purchases
        consumeAllPurchases();
      
        if(_nonconsumable_skus.size() != 0)
        {
            // A restore follows the consume requests, so its restore notifications come after
            // them.
            PurchaseController.getInstance().restorePurchase();
        }
    }
    public void notification_productinformation_failed( NSNotification notification )
    {
        Log.e(TAG,"Call: Notification product information failed");
    }

    public void notification_application_resumed( NSNotification notification )
    {
        Log.i(TAG,"Call: Notification application resumed.");
        // Reconnects the purchase service each time the app sends its resume notification.
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    public void notification_restore_succeeded( NSNotification notification )
    {
        Log.d(TAG, "Call: Notification restore succeeded.");
    	if(_nonconsumable_skus.size() 		!= 0)
    	{
            // The object is the restored SKU. The buy wall is matched ignoring case, and other
            // SKUs leave the flag as it was.
            String restoredSKU = (String)notification.getObject();
            if(restoredSKU != null)
            {
                Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU);
                if(restoredSKU.equalsIgnoreCase( getBuyWallSku() ))
                {
                    _buy_wall_sku_restored = true;
                }
            }
            Log.d(TAG, "Call: Notification restore succeeded _buy_wall_sku_restored = "+_buy_wall_sku_restored);
    		// Reports the flag as it stands, so once an earlier restore set it, later restores in
    		// the same run still report true.
    		Callback.purchaseResult(_buy_wall_sku_restored);
    	}
    }
    public void notification_restore_failed( NSNotification notification )
    {
        Log.d(TAG,"Notification Restore Failed: called.");
        Callback.fullHideWait();
    }
    public void notification_restore_completed( NSNotification notification )
    {
        Log.i(TAG,"Call: Notification restore completed.");

        // Reconciles the stored count with the outcome of the restore.
        if(_nonconsumable_skus.size() !=0)
        {
            if(_buy_wall_sku_restored)
            {
                if (getPurchasedCount( getBuyWallSku() ) == 0) // count it only once
                {
                    // The count is raised only from zero, so repeated restores keep it at 1.
                    incrementInventoryCount( getBuyWallSku() );
                }
                Callback.purchaseResult(true);
            }
            else
            {
                if(getPurchasedCount( getBuyWallSku() ) != 0)
                {
                    // Lowers the count only once, so a stored count of 2 becomes 1, not 0.
                    decrementInventoryCount( getBuyWallSku() );
                }
                Callback.purchaseResult(false);
            }
        }
    }
    public void notification_purchase_succeeded( NSNotification notification )
    {
        Log.d(TAG,"Purchase Succeeded.");
        String productId = (String)notification.getObject();
        _user_triggered_purchase = false;  

        Log.d(TAG, "Call: Purchase Succeeded _buy_wall_sku_restored = "+_buy_wall_sku_restored);
        // Set for any successful product, consumables included.
        _buy_wall_sku_restored = true;
        Log.d(TAG, "Call: Purchase Succeeded end _buy_wall_sku_restored = "+_buy_wall_sku_restored);
        //update our stored inventory count
        this.incrementInventoryCount(productId);

        GameBridge.purchaseResult(true, productId);
        // GameBridge is told about the result first and the inventory change second.
        GameBridge.persistentInventoryUpdated();
    }
    
    public void notification_purchase_failed( NSNotification notification )
    {
        String productId = (String)notification.getObject();
        Log.e(TAG,"Purchase Failed. product id: " + productId);
        if(_user_triggered_purchase)
        {
        }
        _user_triggered_purchase = false;  
        // The wait indicator is hidden whether or not the user started the purchase.
        Callback.fullHideWait();
    }
    
    public void notification_askuser( NSNotification notification )
    {
        Log.d(TAG,"Call: Notification askuser..");
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                // The notification object is read as the SKU to complete, on the UI thread.
                String sID = (String)notification.getObject();
                Log.d(TAG,"Call: Notification askuser::runOnUiThread sID = "+sID);
                bfgPurchase.sharedInstance().completePurchase(sID);
            }
        });
    }
    public void notification_get_user_id_succeeded( NSNotification notification )
    {
        Log.d(TAG,"Call: Notification get user id succeeded.");

         // Clears the buy-wall flag, so ownership must be shown again by a later restore or
         // purchase.
         _buy_wall_sku_restored = false;
    }

    public void notification_consume_succeeded(NSNotification notification){
        Log.i(TAG,"Notification consuming succeeded ");
    }
    public void notification_consume_failed(NSNotification notification){
        Log.i(TAG,"Notification consuming failed.");
    }
}
