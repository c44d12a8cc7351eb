/*
 * Wraps the app's default SharedPreferences behind one process-wide instance. getInstance returns
 * null until init has run, and each call to init replaces the instance. Writes use apply, so a get
 * made right after a put already sees the new value.
 */
package com.quanotra.datareader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the wallpaper's settings in the app's default SharedPreferences, under the names that
 * PreferencesManager reads them by.
 */
public class SharedPreferenceHelper {
	private static SharedPreferenceHelper instance;
	private final SharedPreferences preferences;

	private SharedPreferenceHelper(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void init(Context context) {
		instance = new SharedPreferenceHelper(context);
	}

	public static SharedPreferenceHelper getInstance() {
		return instance;
	}

	public void putBoolean(String key, boolean value) {
		// A new editor is opened and applied for each single value.
		preferences.edit().putBoolean(key, value).apply();
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}
}
