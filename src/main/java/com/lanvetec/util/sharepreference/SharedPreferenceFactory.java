/*
 * Creates a store subclass by reflection through its public (Context) constructor; any failure,
 * including a missing constructor, becomes an IllegalArgumentException named after the class.
 */
package com.lanvetec.util.sharepreference;

import android.content.Context;

public class SharedPreferenceFactory {

	/**
	 * An instance of the given store class on the given context.
	 */
	public static AbstractSharedPreference getSharedPreference(Context context,
			Class<? extends AbstractSharedPreference> storeClass) {
		try {
			return storeClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			throw new IllegalArgumentException(storeClass.getName(), e);
		}
	}
}
