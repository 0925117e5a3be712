/*
 * Reports analytics events by filling URL templates with placeholder values and sending one
 * request per configured API key, driven by app notifications through a lazily created singleton.
 * sharedInstance() registers the notification handlers; startup-settings and UDID updates run
 * setup(), which caches the UDID, starts a one-time advertising-id lookup and starts a repeating
 * heartbeat. Every event path ends in _logDetailedEvent, which checks isEnabled(), builds Base64
 * web-safe JSON of caller data plus standard fields, validates it, substitutes placeholders in
 * replaceKTKeywords and hands each URL to sendEvent. Pause logs install (once per persisted flag)
 * and user info and stops the heartbeat; resume restarts it.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.analytics.session.PeltabexSessionCallbacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Helper class for logging Kontagent specific events.
 */
public class bfgKontagent implements PeltabexSessionCallbacks {
    private static final String TAG = "bfgKontagent";

    /**
     * Placeholder tokens searched for literally in the URL templates below; replaceKTKeywords and
     * the per-key loop in _logDetailedEvent swap them for real values, so a token must change in
     * both places together.
     */
    private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
    private static final String VAR_KT_NAME = "VAR_KT_NAME";
    private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
    private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
    private static final String VAR_KT_ST1 = "VAR_KT_ST1";
    private static final String VAR_KT_ST2 = "VAR_KT_ST2";
    private static final String VAR_KT_ST3 = "VAR_KT_ST3";
    private static final String VAR_KT_DATA = "VAR_KT_DATA";
    private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
    private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
    private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";

    /**
     * Default server, used when the settings table has no "server" entry; replaceKTKeywords
     * substitutes it for VAR_KT_SERVER.
     */
    private static final String KT_SERVER                = "https://api.geo.kontagent.net";
    private static final String DEBUG_KT_SERVER          = "http://test-server.kontagent.com";
    /**
     * Keys inside the "kontagent" settings table; each non-empty API key gets its own copy of
     * every event.
     */
    private static final String KT_SETTING_API_KEY1      = "api_key1";
    private static final String KT_SETTING_API_KEY2      = "api_key2";
    private static final String KT_SETTING_APP_VERSION   = "appVersion";
    private static final String KT_SETTING_APP_BUILD_VERSION	= "build";
    public static final String KT_HEARTBEAT_TAG          = "heartbeat";
    /**
     * Event URL templates: server, version path, key and endpoint, with query values left as
     * tokens. Install and user-info stamp the session start time; custom, revenue and heartbeat
     * stamp the current time.
     */
    private static final String KT_INSTALL               = VAR_KT_SERVER + "/api/v1/" + VAR_KT_API_KEY + "/apa/?s=VAR_USERID&ts=" + VAR_KT_START_TIME_EPOCH + "&data=" + VAR_KT_DATA;
    private static final String KT_USER_INFO             = VAR_KT_SERVER + "/api/v1/" + VAR_KT_API_KEY + "/cpu/?s=VAR_USERID&ts=" + VAR_KT_START_TIME_EPOCH + "&v_maj=" + "VAR_APP_VERSION" + "&os=Android&d=" + "VAR_DEVICE_MODEL" + "&m=" + "VAR_DEVICE_BRAND" + "&data=" + VAR_KT_DATA;
    private static final String KT_CUSTOM                = VAR_KT_SERVER + "/api/v1/" + VAR_KT_API_KEY + "/evt/?s=VAR_USERID&ts=" + VAR_KT_TIME_EPOCH + "&n=" + VAR_KT_NAME + "&v=" + VAR_KT_VALUE + "&l=" + VAR_KT_LEVEL +  "&st1=" + VAR_KT_ST1 + "&st2=" + VAR_KT_ST2 + "&st3=" + VAR_KT_ST3 + "&data=" + VAR_KT_DATA;
    private static final String KT_REVENUE               = VAR_KT_SERVER + "/api/v1/" + VAR_KT_API_KEY + "/mtu/?s=VAR_USERID&ts=" + VAR_KT_TIME_EPOCH + "&v=" + VAR_KT_VALUE + "&tu=direct&st1=" + VAR_KT_ST1 + "&st2=" + VAR_KT_ST2 + "&st3=" + VAR_KT_ST3 + "&data=" + VAR_KT_DATA;
    private static final String KT_HEARTBEAT             = VAR_KT_SERVER + "/api/v1/" + VAR_KT_API_KEY + "/pgr/?s=VAR_USERID&ts=" + VAR_KT_TIME_EPOCH + "&data=" + VAR_KT_DATA;

    /**
     * Persisted bfgSettings flag that limits the install event to the first app pause that finds
     * it unset.
     */
    private static final String KT_FIRST_LAUNCH_KEY      = "KTInstall";

    /**
     * Inclusive range checked against an event's level in verifyEventParams; a level outside it is
     * only logged.
     */
    private static final int KT_MIN_LEVEL_VALUE		  = 0;
    private static final int KT_MAX_LEVEL_VALUE		  = 255;
    private static final int KT_MAX_STRING			   = 32;
    /**
     * Upper bound on the Base64 data string in verifyDataJSON and on the assembled URL in
     * _logDetailedEvent.
     */
    private static final int KT_MAX_DATA_JSON		  = 2000;
    /**
     * Delay between heartbeat events; the runnable multiplies it by 1000, giving 90000 ms.
     */
    private static final int KT_HEARTBEAT_INTERVAL_SECONDS   = 90;

    /**
     * User attribute names written in onStart.
     */
    private static final String PELTABEX_BFGUDID = "bfgUDID";
    private static final String PELTABEX_RAVE = "RaveID";

    private static bfgKontagent z_sharedInstance = null;
    private List<String> heartBeatTags = new ArrayList<String>();
    private HeartbeatThread heartbeatThread;
    /**
     * Static, so the cached UDID outlives destroy(). Filled by setup() or lazily by
     * addStandardParamsToTable; verifyEventParams refuses to send while it is null.
     */
    private static String currBFGUDID;
    /**
     * Written by getGoogleAidTask on its background thread; added to event data as "GAID" once
     * present.
     */
    private static String googleAdvertisingId;
    private static Boolean isLimitAdTrackingEnabled;
    /**
     * Set true by setup() once a usable UDID is seen; nothing here sets it back to false.
     */
    private boolean readyForPeltabex = false;

    /**
     * Creates the instance and registers its handlers only on the first call after startup or
     * destroy(); later calls return the same object, so handlers are registered once per instance.
     */
    public static bfgKontagent sharedInstance() {
        if ( z_sharedInstance == null ) {
            z_sharedInstance = new bfgKontagent();

            // setup observers when first instantiated
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_app_resume", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_app_pause", "bfg_app_pause", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_reachability_changed", "kBFGReachabilityChangedNotification", null);
        }
        return z_sharedInstance;
    }

    /**
     * Sets up the Kontagent reporting system.
     */
    public static void initialize() {
        // The kontagent object is lazily created, this will force it to be created
        sharedInstance();
    }

    /**
     * Unregisters the instance and drops it; the static logCustomEvent then does nothing until
     * sharedInstance() builds and registers a fresh instance.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
    }

    /**
     * Public entry for custom events; silently ignored when no instance exists.
     */
    public static void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        if (z_sharedInstance != null) {
            z_sharedInstance._logCustomEvent(name, value, level, details1, details2, details3, data);
        }
    }

    /**
     * Falls back to defaultValue when the "kontagent" table is missing or holds no non-null value
     * for the key. Callers cast the result, so a stored value of another type throws
     * ClassCastException there.
     */
    public static Object getKTSetting(String key, Object defaultValue) {
        Object retValue = defaultValue;
        Hashtable<String, Object> ktSettings = (Hashtable<String,Object>)bfgSettings.get("kontagent");
        if ( ktSettings != null && ktSettings.get(key) != null ) {
            retValue = ktSettings.get(key);
        }
        return retValue;
    }

    /**
     * Runs on startup-settings updates and on UDID changes. Heartbeat and Peltabex push start only
     * when a usable UDID exists. When reporting is disabled, any running heartbeat is stopped.
     */
    private void setup() {
        // Keeps the previously cached UDID when the utility currently returns null.
        if (isEnabled()) {
            if(bfgUtils.bfgUDID() != null){
                currBFGUDID =  bfgUtils.bfgUDID();
            }

            // The task can run only once; later setups keep the id it fetched.
            if (getGoogleAidTask.getStatus() == AsyncTask.Status.PENDING) {
                getGoogleAidTask.execute();
            }

            if (!TextUtils.isEmpty(currBFGUDID) && !currBFGUDID.equals("0000000000000000000000000000000000000000")) {
                readyForPeltabex = true;
                startHeartBeat();
                // Push setup additionally requires Play Services to be available for the current
                // parent view controller.
                if (bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
                    bfgPushManager.setupPeltabexPush();
                }
            }

        } else {
            // Disabling stops only the heartbeat; the cached UDID and advertising id stay.
            stopHeartBeat();
        }

    }



    /**
     * True only when bfgUtils.isDateEnabled accepts the configured start/end strings and at least
     * one API key is non-null; every event send checks it first.
     */
    public boolean isEnabled() {

        String beginDateString = (String)getKTSetting("start_datetime", null);
        String endDateString = (String)getKTSetting("end_datetime", null);
        String apiKey1 = (String)getKTSetting(KT_SETTING_API_KEY1, null);
        String apiKey2 = (String)getKTSetting(KT_SETTING_API_KEY2, null);
        return bfgUtils.isDateEnabled(beginDateString, endDateString) && (apiKey1 != null || apiKey2 != null);
    }

    public boolean isReadyForPeltabex() {
        return readyForPeltabex;
    }

    /**
     * Writes standard fields into the given table in place, overwriting same-named caller entries:
     * session id, app version and build (settings first, package values as default), platform,
     * UDID, advertising id and Rave id. A null table is left alone.
     */
    protected void addStandardParamsToTable(Hashtable<String,Object> baseParams) {
        if ( baseParams != null ) {
            String sessionId = (String)bfgSettings.get("session_id", "");
            baseParams.put("sessionId", sessionId);

            String appVersion = (String)getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionName());
            baseParams.put(KT_SETTING_APP_VERSION, appVersion);

            String appBuildVersion = (String)getKTSetting(KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionCode());
            baseParams.put(KT_SETTING_APP_BUILD_VERSION, appBuildVersion);

            baseParams.put("platform", "android");

            // This runs before verifyEventParams, so filling the UDID here can make an event
            // sendable even if setup() never cached one.
            if(currBFGUDID == null){
                currBFGUDID =  bfgUtils.bfgUDID();
            }

            baseParams.put("bfgudid", currBFGUDID);

            // The advertising id arrives asynchronously, so events sent before the lookup finishes
            // omit GAID.
            if (googleAdvertisingId != null) {
                baseParams.put("GAID", googleAdvertisingId);
            }

            String raveId = bfgReporting.sharedInstance().getRaveId();
            if(raveId != null && !raveId.equals("")){
                baseParams.put("raveID", raveId);
            }
        }
    }

    /**
     * Works on a shallow clone so the caller's table never gains the standard fields; null data
     * yields only the standard fields.
     */
    protected String generateStandardParamsJSON(Hashtable<String,Object> data) {
        Hashtable<String,Object> modifiedData;
        if ( data == null ) {
            modifiedData = new Hashtable<String,Object>();
        } else {
            modifiedData = (Hashtable<String, Object>) data.clone();
        }

        addStandardParamsToTable(modifiedData);

        String dataJson = bfgSettings.writeToJSON(modifiedData);
        return dataJson;
    }

    private void logRevenueEvent(String productId) {
        Hashtable<String,Object> pInfo = bfgPurchase.sharedInstance().productInformation(productId);
        String price = null;
        if ( pInfo != null ) {
            price = (String)pInfo.get("price");
        }

        String priceMicros = null;
        if ( pInfo != null ) {
            priceMicros = (String)pInfo.get("priceMicros");
        }

        // Grab the price from the price override setting, priceMicros or price passed in from Google Play and convert it to cents.
        int cents = 0;
        String settingsPriceOverride = bfgSettings.getString("reporting_price_override", null);

        // Precedence is override setting, then priceMicros, then price; the override is taken as
        // cents already. Examples: priceMicros "995000" / 10000 = 99 cents (integer division
        // truncates); price "2.50" * 100.0 = 250. A non-numeric string throws
        // NumberFormatException out of this handler.
        if( settingsPriceOverride != null){
            cents = Integer.parseInt(settingsPriceOverride);
        }else if(priceMicros != null){
            int microsInCent = 10000;  // 1 micros = 10^-6 USD
            cents = Integer.parseInt(priceMicros) / microsInCent;
        }else if(price != null){
            cents = (int)(Double.parseDouble(price) * 100.0);
        }

        // cents goes in as both value and level, so a price above 255 cents also triggers the
        // level-range log.
        _logDetailedEvent(KT_REVENUE, null, cents, cents, productId, null, null, null);
    }

    private void logInstallEvent() {
        _logSimpleEvent(KT_INSTALL);
    }

    private void logUserInfoEvent() {
        _logSimpleEvent(KT_USER_INFO);
    }

    private void _logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        _logDetailedEvent(KT_CUSTOM, name, value, level, details1, details2, details3, data);
    }

    /**
     * Shared by install, user-info and heartbeat events: value and level 0, no name, details or
     * caller data.
     */
    private void _logSimpleEvent(String url) {
        _logDetailedEvent(url, null, 0, 0, null, null, null, null);
    }

    /**
     * Single send path for all events: check enabled, normalise details, encode data, verify, fill
     * tokens, then send once per non-empty API key.
     */
    private void _logDetailedEvent(String url, String name, Object value, Object level, String details1, String details2, String details3, Hashtable<String,Object> data) {
        if(isEnabled()) {

            // Keeps details positional: a later field being set forces earlier null ones to "".
            // E.g. details3 "x" with the others null: details2 becomes "", then details1 becomes
            // "" because details2 is no longer null.
            if(details3 != null && details2 == null){
                details2 = "";
            }

            if(details2 != null && details1 == null){
                details1 = "";
            }

            // Standard params are added first, which may fill currBFGUDID before verifyEventParams
            // checks it.
            String dataJson = generateStandardParamsJSON(data);
            // Encoded from the platform-default byte form of the JSON; the length limit in
            // verifyEventParams applies to this encoded string, not the raw JSON.
            dataJson = Base64.encodeWebSafe(dataJson.getBytes(), true);

            if(verifyEventParams(name, value, level, details1, details2, details3, dataJson)) {
                String finalURL = replaceKTKeywords(url, name, value, level, details1, details2, details3, dataJson);
                // Keys are read again from settings here, and empty ones are skipped, so with both
                // keys set each event is sent twice.
                Hashtable<String, Object> ktSettings = (Hashtable<String, Object>) bfgSettings.get("kontagent", new Hashtable<String, Object>());
                String[] apiKeys = {(String) ktSettings.get(KT_SETTING_API_KEY1), (String) ktSettings.get(KT_SETTING_API_KEY2)};
                for (String key : apiKeys) {
                    if (!TextUtils.isEmpty(key)) {
                        String finalURLForKey = finalURL.replace(VAR_KT_API_KEY, key);
                        // Measures the URL before the key is inserted; an over-limit URL is logged
                        // and not sent for that key.
                        if (finalURL.length() > KT_MAX_DATA_JSON) {
                            String errorTooLong = String.format("Event URL is too long. %s URL length = %d KT_MAX_URL = %d", finalURL, finalURL.length(), KT_MAX_STRING);
                            Log.e(TAG, errorTooLong);
                        } else {
                            sendEvent(finalURLForKey);
                        }
                    }
                }
            }
        }
    }

    protected boolean verifyDataJSON(String dataJson) {
        return dataJson == null || dataJson.length() <= KT_MAX_DATA_JSON;
    }

    /**
     * Only a null cached UDID or oversized data makes this false; the level and details checks
     * afterwards only log and never change the result or the values.
     */
    private boolean verifyEventParams(String name, Object value, Object level, String details1, String details2, String details3, String dataJson) {
        boolean verifyResult = false;

        if(currBFGUDID == null) {
            Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
        } else if(!verifyDataJSON(dataJson)) {
            Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");
        } else {
            verifyResult = true;
            // Range checks apply only to Integer and Double levels; e.g. 300 logs an error and is
            // passed on unchanged.
            if( level != null &&
                    ( ( level instanceof Integer && ((Integer)level < KT_MIN_LEVEL_VALUE || (Integer)level > KT_MAX_LEVEL_VALUE) ) ||
                      ( level instanceof Double && ((Double) level < KT_MIN_LEVEL_VALUE || (Double) level > KT_MAX_LEVEL_VALUE) ) ) ) {
                Log.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
            }
            if((details1 != null && details1.length() > KT_MAX_STRING) || (details2 != null && details2.length() > KT_MAX_STRING) || (details3 != null && details3.length() > KT_MAX_STRING)) {
                Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
            }
        }

        return verifyResult;
    }

    /**
     * Starts from the string returned by bfgUtils.replaceURLKeywords, then fills server,
     * timestamps, name, value, level, details, data and user id; VAR_KT_API_KEY is left for the
     * per-key loop in _logDetailedEvent.
     */
    private String replaceKTKeywords(String url, String name, Object value, Object level, String details1, String details2, String details3, String extraData) {
        String finalURL = bfgUtils.replaceURLKeywords(null, null, url, null);
        finalURL = finalURL.replace(VAR_KT_SERVER, (String)getKTSetting("server", KT_SERVER));

        Date sessionStart = new Date();
        // Session start is stored in milliseconds and defaults to now; dividing by 1000 gives
        // whole seconds, e.g. 12345678 ms becomes "12345".
        sessionStart.setTime(bfgSettings.getLong("session_starttime", sessionStart.getTime()));
        String formattedStart = Long.toString(sessionStart.getTime() / 1000);
        finalURL = finalURL.replace(VAR_KT_START_TIME_EPOCH, formattedStart);

        String formattedNow = Long.toString((new Date()).getTime() / 1000);
        finalURL = finalURL.replace(VAR_KT_TIME_EPOCH, formattedNow);

        finalURL = finalURL.replace(VAR_KT_NAME, (name == null ? "" : Uri.encode(name)));
        // Only Integer and Double values are substituted; any other value, null included, leaves
        // the token text in the URL. Level follows the same rule.
        if(value instanceof Integer) {
            finalURL = finalURL.replace(VAR_KT_VALUE, Integer.toString((Integer) value));
        } else if(value instanceof Double) {
            finalURL = finalURL.replace(VAR_KT_VALUE, Double.toString((Double) value));
        }

        if( level instanceof Integer) {
            finalURL = finalURL.replace(VAR_KT_LEVEL, Integer.toString((Integer) level));

        } else if(level instanceof Double) {
            finalURL = finalURL.replace(VAR_KT_LEVEL, Double.toString((Double) level));

        }

        // Details are URI-encoded; null or empty details become empty query values. The data
        // string goes in as already encoded.
        finalURL = finalURL.replace(VAR_KT_ST1, (TextUtils.isEmpty(details1) ? "" : Uri.encode(details1)));
        finalURL = finalURL.replace(VAR_KT_ST2, (TextUtils.isEmpty(details2) ? "" : Uri.encode(details2)));
        finalURL = finalURL.replace(VAR_KT_ST3, (TextUtils.isEmpty(details3) ? "" : Uri.encode(details3)));

        finalURL = finalURL.replace(VAR_KT_DATA, (TextUtils.isEmpty(extraData) ? "" : extraData));
        finalURL = finalURL.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

        return finalURL;
    }

    /**
     * Posts the URL from a background AsyncTask and, once that attempt returns, starts the
     * bfgCachedQueueRunner service regardless of the outcome.
     */
    protected void sendEvent(final String eventString) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                bfgCachedQueueRunner.sendURLAndCacheOnFailure(eventString, bfgManager.getBaseContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent sendQueueIntent = new Intent(bfgManager.getBaseContext(), bfgCachedQueueRunner.class);
                bfgManager.getBaseContext().startService(sendQueueIntent);
            }
        }.execute();
    }

    /**
     * At most one heartbeat thread is held; after stopHeartBeat clears the field, the next call
     * starts a fresh thread.
     */
    protected void startHeartBeat() {
        if ( heartbeatThread == null ) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }
    }

    /**
     * Cancelling sets a flag, so the pending callback stops rescheduling, and quits the thread's
     * looper.
     */
    protected void stopHeartBeat() {
        if ( heartbeatThread != null ) {
            heartbeatThread.cancel();
            heartbeatThread = null;
        }
    }

    /**
     * Background looper thread that logs a heartbeat immediately and then every 90 seconds until
     * cancelled.
     */
    private class HeartbeatThread extends HandlerThread {

        /**
         * volatile so a cancel() from another thread is seen by the looper thread's runnable.
         */
        private volatile boolean cancelled = false;
        private Handler handler;

        public HeartbeatThread() {
            super("KT Heartbeat");
        }

        public void cancel() {
            cancelled = true;
            quit();
        }

        /**
         * Runs on the new thread once its Looper exists, so the no-argument Handler binds to this
         * thread rather than to whichever thread constructed it.
         */
        @Override
        protected void onLooperPrepared() {
            handler = new Handler();
            startHeartbeat();
        }

        private void startHeartbeat() {
            // The runnable re-posts itself, so every heartbeat event and its send call starts from
            // this thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        _logSimpleEvent(KT_HEARTBEAT);
                        handler.postDelayed(this, KT_HEARTBEAT_INTERVAL_SECONDS * 1000);
                    }
                }
            });
        }
    }

    /**
     * Looks up the advertising id off the main thread and stores it in the static fields; lookup
     * errors are printed and leave the fields unchanged.
     */
    AsyncTask<Void, Void, Void> getGoogleAidTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            AdvertisingIdClient.Info idInfo = null;
            try
            {
                bfgManager.sharedInstance();
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
            }
            catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException |  IOException e)
            {
                e.printStackTrace();
            }

            try {
                // Both fields are updated together and only for a non-null id, so a failed lookup
                // keeps any earlier values.
                if (idInfo != null && idInfo.getId() != null) {
                    googleAdvertisingId = idInfo.getId();
                    isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }

            return null;
        }
    };

    //**************************************************************************************
    //
    // NOTIFICATIONS
    //
    //**************************************************************************************

    public void notification_startup_settings_updated(NSNotification notification)
    {
        setup();
    }

    /**
     * The notification object carries the verified product id.
     */
    public void notification_verification_succeeded(NSNotification notification) {
        String productid = (String) notification.getObject();
        logRevenueEvent(productid);
    }

    /**
     * startHeartBeat does nothing if a heartbeat thread already runs, so repeated resumes don't
     * stack threads.
     */
    public void notification_app_resume(NSNotification notification) {
        if (isEnabled()) {
            startHeartBeat();
        } else {
            stopHeartBeat();
        }
    }

    public void notification_app_pause(NSNotification notification) {
        // The flag is stored before logging, so install is attempted once per stored flag even if
        // that send fails. Every pause also logs user info and stops the heartbeat until the next
        // resume.
        if(!bfgSettings.getBoolean(KT_FIRST_LAUNCH_KEY, false)) {
            bfgSettings.set(KT_FIRST_LAUNCH_KEY, true);
            bfgKontagent.sharedInstance().logInstallEvent();
        }
        bfgKontagent.sharedInstance().logUserInfoEvent();
        stopHeartBeat();
    }

    public void notification_bfgudid_updated(NSNotification notification) {
        setup();
    }

    public void notification_reachability_changed(NSNotification notification) {

        // Starts the same bfgCachedQueueRunner service that sendEvent starts after each send.
        Intent sendQueueIntent = new Intent(bfgManager.getBaseContext(), bfgCachedQueueRunner.class);
        bfgManager.getBaseContext().startService(sendQueueIntent);

    }

    /**
     * Peltabex session start. The UDID and Rave id are attached as user attributes only when set,
     * using the same UDID test as setup().
     */
    @Override
    public void onStart(PeltabexContext peltabexContext) {
        if (!TextUtils.isEmpty(currBFGUDID) && !currBFGUDID.equals("0000000000000000000000000000000000000000")) {
            PeltabexUserAttributes.put(peltabexContext, PELTABEX_BFGUDID, currBFGUDID);
        }

        // Reads the Rave id from bfgReporting twice: once to test it, once to store it.
        if (!TextUtils.isEmpty(bfgReporting.sharedInstance().getRaveId())) {
            PeltabexUserAttributes.put(peltabexContext, PELTABEX_RAVE, bfgReporting.sharedInstance().getRaveId());
        }
    }
}
