/*
 * Maps each game moment to a fixed event id with optional text, sends that through
 * bfgReporting.logData and then logs the matching placement with bfgPlacements. logCustomEvent
 * works differently: it hands everything to bfgKontagent and logs no placement.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;

/**
 * The game's events: each is reported through bfgReporting with the id or name it is given, and
 * logs the placement bfgPlacements names for it.
 */
public class bfgGameReporting {
	/**
	 * These ids are what the reporting URL carries, so renumbering one changes what the server
	 * sees; logLevelStart("3") sends id=12 with data=3.
	 */
	private static final int EVENT_RATE_MAINMENU_CANCELED = 1;
	private static final int EVENT_PAYWALL_SHOWN = 2;
	private static final int EVENT_PAYWALL_CLOSED = 3;
	private static final int EVENT_MAINMENU_SHOWN = 4;
	private static final int EVENT_OPTIONS_SHOWN = 5;
	private static final int EVENT_MAINMENU_PAYWALL_SHOWN = 6;
	private static final int EVENT_MAINMENU_PAYWALL_CLOSED = 7;
	private static final int EVENT_GAME_HINT = 8;
	private static final int EVENT_MINIGAME_STARTED = 9;
	private static final int EVENT_MINIGAME_FINISHED = 10;
	private static final int EVENT_MINIGAME_SKIPPED = 11;
	private static final int EVENT_LEVEL_STARTED = 12;
	private static final int EVENT_LEVEL_FINISHED = 13;
	private static final int EVENT_ACHIEVEMENT_EARNED = 14;
	private static final int EVENT_GAME_COMPLETED = 15;

	/**
	 * The instance holds no fields, so every method acts the same on any instance.
	 */
	private static bfgGameReporting z_sharedInstance = null;

	public static bfgGameReporting sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}

	/**
	 * The placement is logged even when logData returns early because no reporting server is set;
	 * null data is sent as an empty value.
	 */
	private void log(int eventId, String data, String placement) {
		bfgReporting.sharedInstance().logData(eventId, data);
		bfgPlacements.sharedInstance().logPlacement(placement);
	}

	/**
	 * Every argument goes straight to bfgKontagent; no event id applies.
	 */
	public void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
		bfgKontagent.logCustomEvent(name, value, level, details1, details2, details3, data);
	}

	public void logRateMainMenuCanceled() {
		log(EVENT_RATE_MAINMENU_CANCELED, null, bfgPlacements.BFG_PLACEMENT_RATE_GAME);
	}

	/**
	 * The paywall name is the data, URL-encoded by bfgReporting, so "Full game" arrives as
	 * Full+game.
	 */
	public void logPurchasePayWallShown(String name) {
		log(EVENT_PAYWALL_SHOWN, name, bfgPlacements.BFG_PLACEMENT_END_PAYWALL_OPENED);
	}

	public void logPurchasePayWallClosed(String name) {
		log(EVENT_PAYWALL_CLOSED, name, bfgPlacements.BFG_PLACEMENT_END_PAYWALL_CLOSED);
	}

	public void logMainMenuShown() {
		log(EVENT_MAINMENU_SHOWN, null, bfgPlacements.BFG_PLACEMENT_MAINMENU_SHOWN);
	}

	public void logOptionsShown() {
		log(EVENT_OPTIONS_SHOWN, null, bfgPlacements.BFG_PLACEMENT_OPTIONS_SHOWN);
	}

	/**
	 * Unlike logPurchasePayWallShown, the main-menu paywall events carry no name.
	 */
	public void logPurchaseMainMenuShown() {
		log(EVENT_MAINMENU_PAYWALL_SHOWN, null, bfgPlacements.BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED);
	}

	public void logPurchaseMainMenuClosed() {
		log(EVENT_MAINMENU_PAYWALL_CLOSED, null, bfgPlacements.BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED);
	}

	public void logGameHintRequested() {
		log(EVENT_GAME_HINT, null, bfgPlacements.BFG_PLACEMENT_GAME_HINT);
	}

	/**
	 * The caller's id becomes the data value; the level and achievement methods below pass theirs
	 * the same way.
	 */
	public void logMiniGameStart(String id) {
		log(EVENT_MINIGAME_STARTED, id, bfgPlacements.BFG_PLACEMENT_MINIGAME_STARTED);
	}

	public void logMiniGameFinished(String id) {
		log(EVENT_MINIGAME_FINISHED, id, bfgPlacements.BFG_PLACEMENT_MINIGAME_FINISHED);
	}

	public void logMiniGameSkipped(String id) {
		log(EVENT_MINIGAME_SKIPPED, id, bfgPlacements.BFG_PLACEMENT_MINIGAME_SKIPPED);
	}

	public void logLevelStart(String id) {
		log(EVENT_LEVEL_STARTED, id, bfgPlacements.BFG_PLACEMENT_LEVEL_STARTED);
	}

	public void logLevelFinished(String id) {
		log(EVENT_LEVEL_FINISHED, id, bfgPlacements.BFG_PLACEMENT_LEVEL_FINISHED);
	}

	public void logAchievementEarned(String id) {
		log(EVENT_ACHIEVEMENT_EARNED, id, bfgPlacements.BFG_PLACEMENT_ACHEIVEMENT_EARNED);
	}

	/**
	 * Ids 1 through 15 are each used by exactly one method here.
	 */
	public void logGameCompleted() {
		log(EVENT_GAME_COMPLETED, null, bfgPlacements.BFG_PLACEMENT_GAME_COMPLETED);
	}
}
