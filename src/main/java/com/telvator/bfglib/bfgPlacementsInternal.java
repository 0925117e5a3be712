/*
 * Reports game placements, milestones and in-app purchases to the billboard analytics library and
 * relays its content callbacks to the game. onResume keeps the current activity and opens a push
 * billboard, onPause tears it down, and logPlacement opens a billboard for a named placement and
 * records a milestone. Startup-settings and purchase-verification notifications from the base
 * class drive a launch-or-resume placement and a purchase event. All of these do nothing unless
 * isEnabled and the reporting side is ready. The nested handler turns billboard callbacks into
 * notifications for the game.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.event.milestone.PeltabexMilestoneEvent;
import com.peltabex.android.analytics.event.monetization.PeltabexMonetizationIapEvent;
import com.peltabex.android.googlepushservices.PeltabexPushBillboard;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexBillboardHandlers;
import com.peltabex.android.marketing.PeltabexPurchase;
import com.peltabex.android.marketing.PeltabexReward;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class bfgPlacementsInternal extends bfgPlacements {
	private static final String TAG = "bfgPlacements";
	/**
	 * Set on the first settings update that finds a UDID, and never cleared, so game_launched is
	 * logged at most once per instance.
	 */
	private String currBFGUDID;
	/**
	 * Set on resume and cleared on pause; logPlacement needs it to build a billboard.
	 */
	private Activity currentActivity;
	/**
	 * Created from the first activity seen by logPlacement and reused afterwards.
	 */
	private PeltabexContext mPeltabex;
	/**
	 * At most one billboard is held; each replacement destroys the previous one first.
	 */
	private PeltabexBillboard mBillboard;
	
	public static void initialize() {
		// reference sharedInstance to trigger setup.
		sharedInstance();
	}
	
	/**
	 * Unsubscribes and drops the instance, so the next sharedInstance call builds and subscribes a
	 * fresh one.
	 */
	public static void destroy() {
		if (null != z_sharedInstance) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}
	
	@Override
	public void onResume(Activity resumingActivity) {
		currentActivity = resumingActivity;
		
	    if (bfgPlacements.sharedInstance().isEnabled() && bfgKontagent.sharedInstance().isReadyForPeltabex()) {
	    	if (null != mBillboard) {
	    		mBillboard.destroy();
	    	}
	    	// The push billboard gets its own context made from this activity, not mPeltabex.
	    	mBillboard = PeltabexPushBillboard.create(Peltabex.createContext(currentActivity), new bfgBillboardHandler(currentActivity));
	    }
	}

	@Override
	public void onPause() {
		if (null != mBillboard) {
    		mBillboard.destroy();
    		mBillboard = null;
    	}
		
		currentActivity = null;
	}
	
	@Override
	public boolean isEnabled() {
		// With no start datetime the feature is on; otherwise bfgUtils.isDateEnabled decides from
		// the start and end strings, and the end may be null.
		String beginDateString = (String)getPHSetting("start_datetime", null);
		String endDateString = (String)getPHSetting("end_datetime", null);
		return null == beginDateString || bfgUtils.isDateEnabled(beginDateString, endDateString);
	}
	
	@Override
	public void logPlacement(String placementName)	{
		if ((Boolean)bfgSettings.get("play_haven_debug", Boolean.valueOf(false))) {
		}
		// the debug UI stays off whatever the setting says
		boolean use_play_haven_debug = false;
		
		if (use_play_haven_debug) {
			bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
		} else if (isEnabled() && bfgKontagent.sharedInstance().isReadyForPeltabex()) {
	    	// Without a resumed activity the placement is only logged as an error, not recorded.
	    	if (null != currentActivity) {
	    		// The Peltabex context is made from the first resumed activity and reused after
	    		// that.
	    		if (null == mPeltabex) {
	    			mPeltabex = Peltabex.createContext(currentActivity);
	    		}
	    		if (null != mBillboard) {
	    			mBillboard.destroy();
	    		}
	    		mBillboard = PeltabexBillboard.create(mPeltabex, placementName, new bfgBillboardHandler(currentActivity));
	    		// The milestone event uses the placement name as its name.
	    		PeltabexMilestoneEvent.createBuilder(placementName).record(mPeltabex);
	    	} else {
	    		Log.e(TAG, "Can't log placement, no resumed activity");
	    	}
	    }
	}
	
	/**
	 * The first update that finds a UDID logs game_launched; any update before that, with a null
	 * UDID, or after it logs game_resumed.
	 */
	public void notification_startup_settings_updated(NSNotification notification) {
		if (isEnabled()) {
			final String newBFGUDID = bfgUtils.bfgUDID();
			String placement = BFG_PLACEMENT_GAME_RESUMED;
			if (null == currBFGUDID && null != newBFGUDID) {
				currBFGUDID = newBFGUDID;
				placement = BFG_PLACEMENT_GAME_LAUNCHED;
			}
			logPlacement(placement);
		}
	}
	
	public void notification_verification_succeeded(NSNotification notification) {
		if (isEnabled()) {
			// The notification's object is the product ID; product information supplies currency
			// ("" when there is none) and price strings.
			String productid = (String)notification.getObject();
			String currency; 
			String price;
			String priceMicros;
			
			Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
			if (null != pInfo) {
				currency = (String)pInfo.get("currency");
			} else {
				currency = "";
			}
			if (null != pInfo) {
				price = (String)pInfo.get("price");
			} else {
				price = null;
			}
			if (null != pInfo) {
				priceMicros = (String)pInfo.get("priceMicros");
			} else {
				priceMicros = null;
			}
			
			String settingsPriceOverride = bfgSettings.getString("reporting_price_override", null);
			double parsedPrice = 0;
			
			// Price precedence is the reporting_price_override setting, then priceMicros divided
			// by one million, then price, else 0; for example a priceMicros of "1990000" gives
			// 1.99.
			if(settingsPriceOverride!=null)
			{
				parsedPrice = Double.parseDouble(settingsPriceOverride);
			}
			else if(priceMicros != null)
			{
				parsedPrice = Double.parseDouble(priceMicros) /1000000.0;
			}
			else if(price != null)
			{
				parsedPrice = Double.parseDouble(price);
			}
			
			trackPurchase(productid, currency, parsedPrice);
		}
	}
	
	/**
	 * Repeats the enabled and readiness check, then records one unit with cost and real cost both
	 * set to the parsed price.
	 */
	private void trackPurchase(String productid, String currency, double parsedPrice) {
		if (isEnabled() && bfgKontagent.sharedInstance().isReadyForPeltabex()) {
			final String store = bfgPurchase.sharedInstance().getAppstoreName();
			PeltabexMonetizationIapEvent.createBuilder(store, new JSONObject(), parsedPrice/*cost*/, parsedPrice/*realCost*/, 1, currency, productid).record(Peltabex.createContext(bfgManager.getBaseContext()));
		}
	}
	
	@Override
	public void trackPurchaseDebug(String placement) {
		if (isEnabled() && bfgKontagent.sharedInstance().isReadyForPeltabex()) {
			final String store = bfgPurchase.sharedInstance().getAppstoreName();
			PeltabexMonetizationIapEvent.createBuilder(store, new JSONObject(), 0.0/*cost*/, 0.0/*realCost*/, 1, "USD", placement).record(Peltabex.createContext(bfgManager.getBaseContext()));
		}
	}
	
	/**
	 * Relays billboard lifecycle, purchase and reward callbacks to the game as notifications, each
	 * posted with a delay of 0.
	 */
	private static class bfgBillboardHandler extends PeltabexBillboardHandlers.DefaultHandler {

		private bfgBillboardHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			// Posted after the default detach handling, with an empty dictionary.
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED, new Hashtable<String, Object>()), 0);
		}
		
		@Override
		public PeltabexBillboard.AttachParameters onAttach(String scope) {
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if (null != nc) { 
				Hashtable<String, Object> notificationDictionary = new Hashtable<String, Object>();
				notificationDictionary.put(BFG_PLACEMENT_CONTENT_NAME_KEY, scope);
				nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, notificationDictionary), 0);
			}
			return super.onAttach(scope);
		}
		
		@Override
		public void onPurchases(List<PeltabexPurchase> purchases) {
			// One start-purchase notification per purchase, with the quantity sent as a string.
			for (PeltabexPurchase peltabexPurchase : purchases) {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				if (null != nc) {
					String product_id = peltabexPurchase.getProduct();
					String product_quantity = Integer.toString(peltabexPurchase.getQuantity());
			        Hashtable<String, Object> purchaseDictionary = new Hashtable<String, Object>();
			        if (null != product_id) {
			        	purchaseDictionary.put(BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY, product_id);
			        }
			        if (null != product_quantity) {
			        	purchaseDictionary.put(BFG_PLACEMENT_PURCHASE_QUANTITY_KEY, product_quantity);
			        }
					nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE, purchaseDictionary), 0);
				}
	        }
		}
		
		@Override
		public void onRewards(List<PeltabexReward> rewards) {
			// One reward notification per reward; the quantity goes in as an Integer, and name and
			// receipt are added only when present.
			for (PeltabexReward peltabexReward : rewards) {
	            int quantity = peltabexReward.getQuantity();
	            String product = peltabexReward.getProduct();
	            JSONObject signature = peltabexReward.getSignatureData();
	            Hashtable<String, Object> rewardDictionary = new Hashtable<String, Object>();
	            if (null != product) {
	            	rewardDictionary.put(BFG_PLACEMENT_REWARD_NAME_KEY, product);
	            }
	            rewardDictionary.put(BFG_PLACEMENT_REWARD_QUANTITY_KEY, quantity);
	            if (null != signature) {
	            	rewardDictionary.put(BFG_PLACEMENT_REWARD_RECEIPT_KEY, signature);
	            }
	            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD, rewardDictionary), 0);
	        }
		}
	}
}
