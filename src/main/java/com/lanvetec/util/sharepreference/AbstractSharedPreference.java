/*
 * Wraps one private SharedPreferences store of string values: reads return the stored string or
 * the caller's default, and every write method commits synchronously before returning.
 */
package com.lanvetec.util.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * One private SharedPreferences store of the app; subclasses only name it. Writes are committed at
 * once.
 */
public abstract class AbstractSharedPreference {
	private SharedPreferences sharedPreferences;

	public AbstractSharedPreference(Context context, String storeName) {
		sharedPreferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
	}

	public Map<String, ?> readAll() {
		return sharedPreferences.getAll();
	}

	public String read(String key, String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	public void write(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}

	/**
	 * All entries go through one editor and one commit. A non-string value is stored as its
	 * toString(), so Integer 5 is later read back as "5".
	 */
	public void batchWrite(Map<String, Object> map) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			editor.putString(entry.getKey(), value == null ? null : value.toString());
		}
		editor.commit();
	}

	public void remove(String key) {
		sharedPreferences.edit().remove(key).commit();
	}
}
