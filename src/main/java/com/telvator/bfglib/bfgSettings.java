/*
 * Keeps two static tables behind the class lock: settings, the merged view that every getter
 * reads, and stored, which holds only what set() was given and is written out whole on each set().
 * load() must run first, because it supplies the context that persistence needs; fromJSON and
 * toJSON convert between org.json trees and these tables.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The library's settings: the bundled res/raw/bfg_settings.json, overlaid with every value set()
 * stored. Stored values are kept as JSON in the app's private preferences, so they survive a
 * restart. JSON objects become Hashtable and arrays Vector.
 */
public class bfgSettings {

	private static final String TAG = "bfgSettings";
	private static final String PREFS_NAME = "bfg_settings";
	/**
	 * All stored values share this one key as a single JSON object string, so each set() rewrites
	 * every stored value.
	 */
	private static final String PREFS_KEY = "stored";

	private static Hashtable<String, Object> settings = new Hashtable<String, Object>();
	private static Hashtable<String, Object> stored = new Hashtable<String, Object>();
	/**
	 * Null until load(), so a set() made before then changes values for this run only.
	 */
	private static Context context = null;

	/**
	 * Reads the bundled file and then what set() stored before; called by bfgManager on start-up.
	 */
	static synchronized void load(Context ctx) {
		context = ctx.getApplicationContext();
		settings = new Hashtable<String, Object>();
		try {
			// A missing raw resource gives id 0, which makes openRawResource throw; the catch then
			// leaves only the stored values.
			InputStream in = context.getResources().openRawResource(bfgUtils.getResourceId(context, "raw", "bfg_settings"));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				data.write(buf, 0, n);
			}
			in.close();
			// A parse error is logged inside readFromJSON and leaves settings empty, not partly
			// filled.
			readFromJSON(data.toString("UTF-8"), settings);
		} catch (Exception e) {
			Log.e(TAG, "bundled settings not read: " + e);
		}
		stored = readFromJSON(prefs().getString(PREFS_KEY, "{}"), null);
		// Stored values win on a shared key: a bundled app_store of "google" with a stored
		// "amazon" reads back as "amazon".
		settings.putAll(stored);
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized Object get(String key) {
		return settings.get(key);
	}

	/**
	 * Since set() removes on null and fromJSON drops JSON nulls, the default is returned only for
	 * an absent key.
	 */
	public static synchronized Object get(String key, Object defaultValue) {
		Object value = settings.get(key);
		return value == null ? defaultValue : value;
	}

	public static String getString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public static synchronized boolean getBoolean(String key, boolean defaultValue) {
		return bfgUtils.readBooleanFromDictionary(settings, key, defaultValue);
	}

	/**
	 * A Number is truncated (3.9 gives 3); text is parsed, so "12" gives 12 and "abc" gives the
	 * default.
	 */
	public static long getLong(String key, long defaultValue) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Sets the value for this run and stores it; a null value removes the stored one.
	 */
	public static synchronized void set(String key, Object value) {
		// Removing also hides a bundled value of that key for this run; the next load() reads it
		// from the bundled file again.
		if (value == null) {
			settings.remove(key);
			stored.remove(key);
		} else {
			settings.put(key, value);
			stored.put(key, value);
		}
		if (context != null) {
			prefs().edit().putString(PREFS_KEY, writeToJSON(stored)).apply();
		}
	}

	/**
	 * Parses a JSON object into the given table (a new one when null). Unparsable text leaves the
	 * table as it was and is logged.
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, Object> readFromJSON(String json, Hashtable<String, Object> into) {
		Hashtable<String, Object> table = (into == null) ? new Hashtable<String, Object>() : into;
		try {
			// A JSONObject always converts to a Hashtable, and the whole tree converts before
			// putAll, so a failure merges nothing.
			table.putAll((Hashtable<String, Object>) fromJSON(new JSONObject(json)));
		} catch (Exception e) {
			Log.e(TAG, "readFromJSON failed: " + e);
		}
		return table;
	}

	public static String writeToJSON(Hashtable<String, Object> table) {
		return toJSON(table).toString();
	}

	private static Object fromJSON(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Hashtable cannot hold null values, so JSON nulls are dropped and their keys read
				// as absent.
				if (!obj.isNull(key)) {
					table.put(key, fromJSON(obj.get(key)));
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			Vector<Object> vector = new Vector<Object>();
			for (int i = 0; i < arr.length(); ++i) {
				vector.add(fromJSON(arr.get(i)));
			}
			return vector;
		}
		return value;
	}

	private static Object toJSON(Object value) {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				try {
					obj.put(e.getKey().toString(), toJSON(e.getValue()));
				} catch (Exception ex) {
					Log.e(TAG, "writeToJSON skipped " + e.getKey() + ": " + ex);
				}
			}
			return obj;
		}
		if (value instanceof Iterable) {
			JSONArray arr = new JSONArray();
			for (Object item : (Iterable<?>) value) {
				arr.put(toJSON(item));
			}
			return arr;
		}
		return value;
	}
}
