/*
 * Base activity for the app's screens that holds the preference key names and the portal address.
 * It reads single values from the shared preference store returned by SharedPreferenceFactory, and
 * subclasses use these keys when they read and write.
 */
package com.lanvetec.activity;

import android.app.Activity;

import com.lanvetec.util.sharepreference.AbstractSharedPreference;
import com.lanvetec.util.sharepreference.SharedPreference1;
import com.lanvetec.util.sharepreference.SharedPreferenceFactory;

import java.util.Map;

public class BaseActivity extends Activity {
	 /**cookie*，存放userName**/
	 public static final String USERNAME = "userName";
	 /**cookie*，存放handSet**/
	 public static final String HANDSET = "handSet";
	 /**首页地址**/
	 public static final String HOME_URL = "http://m.portal.example";
	 /**错误请求**/
	 public static final String ERROR = "-1";
	 /*网页XML存放地址*/
	 public static final String MY_FAVORITE_XML  = "My_Favorite_XML";
	 /*信息推送时间间隔*/
	 public static final String MSG_SLEEP_TIME = "MsgSleepTime";
	 /*版本信息键*/
	 public static final String VERSION_INFO = "Version_Info";
	 
	 public Object ReadSharedPreference(String key_Str){
		

		Object Obj = null;
		// The whole store is read and then one key is picked. A missing key and a null map both
		// give null, so callers must check for null before calling toString.
		AbstractSharedPreference asp = SharedPreferenceFactory.getSharedPreference(getApplicationContext(),SharedPreference1.class);
		Map<String, ?> result = asp.readAll();
		if(result != null){
		Obj = result.get(key_Str);
		}
		return Obj;
	}

}
