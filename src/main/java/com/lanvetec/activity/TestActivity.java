/*
 * Test screen that runs UserFavoriteManager against the shared preference store and logs the
 * favorites XML after each step; its button logs every stored preference. The steps run in order
 * during onCreate: add four entries, delete one present and one absent id, delete a batch, then
 * clear all.
 */
package com.lanvetec.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lanvetec.R;
import com.lanvetec.controller.UserFavoriteManager;
import com.lanvetec.util.sharepreference.AbstractSharedPreference;
import com.lanvetec.util.sharepreference.SharedPreference1;
import com.lanvetec.util.sharepreference.SharedPreferenceFactory;

import java.util.HashMap;

public class TestActivity extends BaseActivity {
	private Button myButton =null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		myButton = (Button)findViewById(R.id.button1);
		myButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	            //读SharedPreference
				AbstractSharedPreference asp = SharedPreferenceFactory.getSharedPreference(getApplicationContext(),SharedPreference1.class);
				// Dumps every stored key and value, including the cookies and favorites written
				// elsewhere in the app.
				Log.e("test",asp.readAll().toString());
				
			}
			
		});
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		AbstractSharedPreference asp = SharedPreferenceFactory.getSharedPreference(getApplicationContext(),SharedPreference1.class);
		UserFavoriteManager userFavoriteManager = new UserFavoriteManager(asp);
		userFavoriteManager.addFavorite("1", "测试1");
		userFavoriteManager.addFavorite("2", "测试2");
		userFavoriteManager.addFavorite("3", "测试3");
		userFavoriteManager.addFavorite("4", "测试4");
		String XML = userFavoriteManager.readFavorite();
		Log.e("Xml", XML);
		

		
		userFavoriteManager.deleteOneFavorite("2");
		// Id 5 was never added, so this step shows what deleting an absent entry does; the return
		// value is ignored here.
		userFavoriteManager.deleteOneFavorite("5");
		String XML1 = userFavoriteManager.readFavorite();
		Log.e("Xml", XML1);
		
		// The ids are joined with | as deleteBatchFavorite expects, so this removes 1 and 3,
		// leaving only 4 after the earlier delete of 2.
		userFavoriteManager.deleteBatchFavorite("1|3");
		String XML2 = userFavoriteManager.readFavorite();
		Log.e("Xml", XML2);
		
		// Clears every favorite, so the last log shows the XML produced for an empty list.
		userFavoriteManager.deleteAllFavorite();
		String XML3 = userFavoriteManager.readFavorite();
		Log.e("Xml", XML3);
		
	}

}
