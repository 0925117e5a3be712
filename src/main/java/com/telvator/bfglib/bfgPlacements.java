/*
 * Declares the notification names, placement names and dictionary keys that placement reporting
 * shares with the game, and hands out one shared implementation. sharedInstance creates a
 * bfgPlacementsInternal on first use and subscribes it to startup-settings and
 * purchase-verification notifications, which call handlers by their method names. getPHSetting
 * gives subclasses values from the "playhaven" settings table, with a fallback.
 */
package com.telvator.bfglib;

import android.app.Activity;

import java.util.Hashtable;

	public abstract class bfgPlacements {
		/**
		 * Posted to the game when placement content closes, loads, asks to start a purchase or
		 * grants a reward.
		 */
		public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
		public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
		public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
		public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
		
		/**
		 * Placement names passed to logPlacement.
		 */
		public static final String BFG_PLACEMENT_GAME_LAUNCHED = "game_launched";
		public static final String BFG_PLACEMENT_GAME_RESUMED = "game_resumed";
		public static final String BFG_PLACEMENT_MINIGAME_SKIPPED ="minigame_skipped";
		public static final String BFG_PLACEMENT_MINIGAME_STARTED ="minigame_started";
		public static final String BFG_PLACEMENT_MINIGAME_FINISHED = "minigame_finished";
		public static final String BFG_PLACEMENT_LEVEL_STARTED ="level_started";
		public static final String BFG_PLACEMENT_LEVEL_FINISHED ="level_finished";
		public static final String BFG_PLACEMENT_GAME_COMPLETED ="game_completed";
		public static final String BFG_PLACEMENT_GAME_HINT = "game_hint";
		public static final String BFG_PLACEMENT_RATE_GAME = "rate_game";
		public static final String BFG_PLACEMENT_MOREGAMES_OPENED = "moregames_opened";
		public static final String BFG_PLACEMENT_MOREGAMES_CLOSED = "moregames_closed";
		public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED = "achievement_earned";
		public static final String BFG_PLACEMENT_OPTIONS_SHOWN = "options_shown";
		public static final String BFG_PLACEMENT_END_PAYWALL_OPENED = "end_paywall_opened";
		public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED = "end_paywall_closed";
		public static final String BFG_PLACEMENT_MAINMENU_SHOWN = "mainmenu_shown";
		public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED = "mainmenu_paywall_opened";
		public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED = "mainmenu_paywall_closed";
		
		/**
		 * Keys of the dictionaries posted with the content notifications above.
		 */
		public static final String BFG_PLACEMENT_CONTENT_NAME_KEY = "contentName";
		public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY = "purchaseProductID";
		public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY = "purchaseQuantity";
		public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY = "purchaseItem";
		public static final String BFG_PLACEMENT_REWARD_NAME_KEY = "rewardName";
		public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY = "rewardQuantity";
		public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY = "rewardReceipts";
		
		/**
		 * Protected so the subclass's destroy can unsubscribe and clear it.
		 */
		protected static bfgPlacements z_sharedInstance = null;
		/**
		 * The handler names given as strings must match methods on bfgPlacementsInternal; a call
		 * after destroy creates and subscribes a new instance.
		 */
		public static bfgPlacements sharedInstance() {
			if (null == z_sharedInstance) {
				z_sharedInstance = new bfgPlacementsInternal();
				NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
				NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
			}
			return z_sharedInstance;
		}
		
		/**
		 * Returns defaultValue when the "playhaven" table is missing or holds no value for the
		 * key; for example getPHSetting("start_datetime", null) with no such table gives null.
		 */
		protected static Object getPHSetting(String key, Object defaultValue) {
			Object retValue = defaultValue;
			Hashtable<String, Object> phSettings = (Hashtable<String, Object>)bfgSettings.get("playhaven");
			if (null != phSettings && phSettings.get(key) != null) {
				retValue = phSettings.get(key);
			}
			return retValue;
		}
		
		/**
		 * Lifecycle hooks; onPause clears the activity that placement logging depends on.
		 */
		public abstract void onResume(Activity activity);
		public abstract void onPause();
		
		public abstract boolean isEnabled();
		
		public abstract void logPlacement(String strPlacement);
		
		public abstract void trackPurchaseDebug(String debugProductId);
	}
