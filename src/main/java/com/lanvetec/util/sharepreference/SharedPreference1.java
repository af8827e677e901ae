/*
 * Binds the shared-preference base class to the store named "mydemo".
 */
package com.lanvetec.util.sharepreference;

import android.content.Context;

public class SharedPreference1 extends AbstractSharedPreference {

	
	private final static String STORE_NAME = "mydemo";
	public SharedPreference1(Context context) {
		super(context, STORE_NAME);
	}
}
