/*
 * Binds the shared-preference base class to the store named "mydemo2".
 */
package com.lanvetec.util.sharepreference;

import android.content.Context;

public class SharedPreference2 extends AbstractSharedPreference {
	private final static String STORE_NAME = "mydemo2";

	public SharedPreference2(Context context) {
		super(context, STORE_NAME);
	}
}
