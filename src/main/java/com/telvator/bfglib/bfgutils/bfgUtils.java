package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class bfgUtils {

	private static final String TAG = "bfgUtils";
	private static final String PASTEBOARD_PREFS = "bfg_pasteboard";
	private static final String UDID_KEY = "bfgudid";
	private static bfgUtils instance = null;

	public static synchronized bfgUtils sharedInstance() {
		if (instance == null) {
			instance = new bfgUtils();
		}
		return instance;
	}

	/**
	 * The library's date form, read and written in the device's time zone.
	 */
	public DateFormat getDateFormatterCurrentZone() {
		// A new formatter each call: one SimpleDateFormat must not be used by two threads at once.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getDefault());
		return format;
	}

	public static int getResourceId(Context context, String type, String name) {
		// 0 when the app has no resource of that type and name.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * The app's string of that name, or an empty string when there is none.
	 */
	public static String getStringFromRes(String name) {
		Context context = bfgManager.getBaseContext();
		int id = getResourceId(context, "string", name);
		// 0 means the app has no such string.
		return id == 0 ? "" : context.getString(id);
	}

	public static String getAppIdentifier() {
		return bfgManager.getBaseContext().getPackageName();
	}

	public static String getAppVersionName() {
		try {
			Context context = bfgManager.getBaseContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "getAppVersionName: " + e);
			// An empty string when the package info cannot be read.
			return "";
		}
	}

	public static String getAppVersionCode() {
		try {
			Context context = bfgManager.getBaseContext();
			return Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			Log.e(TAG, "getAppVersionCode: " + e);
			// An empty string when the package info cannot be read.
			return "";
		}
	}

	private static SharedPreferences pasteboard() {
		return bfgManager.getBaseContext().getSharedPreferences(PASTEBOARD_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A stored table; a missing or unreadable item reads as an empty table.
	 */
	public static Hashtable<String, Object> getPasteboardItem(String name) {
		// Each item is the JSON text of one table, kept under its own key in the bfg_pasteboard
		// preferences.
		return bfgSettings.readFromJSON(pasteboard().getString(name, "{}"), null);
	}

	public static void setPasteboardItem(String name, Hashtable<String, Object> value) {
		pasteboard().edit().putString(name, bfgSettings.writeToJSON(value)).apply();
	}

	public static boolean readBooleanFromDictionary(Hashtable<String, Object> table, String key, boolean defaultValue) {
		Object value = table.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Numbers count by their int value: 1 is true, 0 false, and 0.5 false because it cuts
			// to 0.
			return ((Number) value).intValue() != 0;
		}
		// Text is true only for "true" in any case; "yes" or "1" as text reads false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	public static int readIntFromDictionary(Hashtable<String, Object> table, String key, int defaultValue) {
		Object value = table.get(key);
		if (value instanceof Number) {
			// A Double is cut toward zero: 3.7 gives 3.
			return ((Number) value).intValue();
		}
		try {
			// Text such as "12" is parsed; "1.5" or "abc" gives the default.
			return value == null ? defaultValue : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True when now is at or after begin and, if an end is given, not after it. A missing or
	 * unreadable begin means the feature was never switched on, so it reads as false.
	 */
	public static boolean isDateEnabled(String begin, String end) {
		if (begin == null) {
			return false;
		}
		try {
			DateFormat format = sharedInstance().getDateFormatterCurrentZone();
			Date now = new Date();
			// Both ends count as inside: now equal to begin or to end is enabled. An unreadable
			// end also reads as false.
			return !now.before(format.parse(begin)) && (end == null || !now.after(format.parse(end)));
		} catch (Exception e) {
			Log.e(TAG, "isDateEnabled: " + e);
			return false;
		}
	}

	/**
	 * 40 hex digits, made once from a random source and kept in the settings for this install.
	 */
	public static synchronized String bfgUDID() {
		String udid = bfgSettings.getString(UDID_KEY, null);
		if (udid == null) {
			// 20 random bytes give 40 hex digits, two per byte.
			byte[] bytes = new byte[20];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// A negative byte prints as unsigned: -1 gives "ff".
				sb.append(String.format("%02x", b));
			}
			udid = sb.toString();
			// Stored through set, so the same id survives restarts; the method is synchronized, so
			// two first calls cannot make two ids.
			bfgSettings.set(UDID_KEY, udid);
		}
		return udid;
	}

	public static boolean checkPlayServices(Activity activity) {
		try {
			// Any exception reads as Play services unavailable.
			return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
		} catch (Exception e) {
			Log.e(TAG, "checkPlayServices: " + e);
			return false;
		}
	}

	/**
	 * Fills the app and device tokens of a URL template. Every caller passes null for the other
	 * three arguments, which are kept for their call form.
	 */
	public static String replaceURLKeywords(Object context, Object keywords, String url, Object extra) {
		// Every occurrence of a token is replaced, each value encoded: a model "A B" becomes
		// "A%20B".
		return url.replace("VAR_APP_VERSION", Uri.encode(getAppVersionName()))
				.replace("VAR_DEVICE_MODEL", Uri.encode(Build.MODEL))
				.replace("VAR_DEVICE_BRAND", Uri.encode(Build.BRAND));
	}
}
