/*
 * Reports whether any network listed by ConnectivityManager is in the CONNECTED state. It prints
 * each checked entry's index, state and type to standard output.
 */
package com.lanvetec.util.internet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Internet {
	public boolean IsNetworkAvailable(Activity activity) {

		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity == null) {
			// With no connectivity service available, the device is treated as offline.
			return false;
		} else {
			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					System.out.println(i + "===状态===" + info[i].getState());
					System.out.println(i + "===类型===" + info[i].getTypeName());
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						// Stops at the first connected entry, so later entries are neither checked
						// nor printed.
						return true;
					}
				}
			}

		}

		return false;
	}

}
