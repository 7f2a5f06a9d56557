/*
 * Stores string settings in the app's default shared preferences; commit writes synchronously, so
 * a read right after the call sees the value.
 */
package com.selrivio.sipco.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/** Keeps the app's settings in its default shared preferences. */
public class PreferencesProviderWrapper {

	private final Context context;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
	}

	public void setPreferenceStringValue(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, value).commit();
	}
}
