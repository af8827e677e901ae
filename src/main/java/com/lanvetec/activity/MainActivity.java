/*
 * Shows the portal site in a WebView, connects page JavaScript to local preferences and favorites,
 * and polls the server for a message count that it shows as a status-bar notification. onCreate
 * runs the network and update check, which also creates the UI-thread Handler, then builds the
 * WebView and starts a background thread that runs run(). That thread reads the stored interval,
 * calls GetMsgCount and posts the count to the Handler, which calls setUpNotification. loadUrl and
 * the WebViewClient callbacks share progressDialog and lastWebviewURL: they block input while a
 * page loads and let the offline page return to the last page.
 */
package com.lanvetec.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanvetec.R;
import com.lanvetec.controller.UserFavoriteManager;
import com.lanvetec.soft.update.UpdateManager;
import com.lanvetec.util.httputil.HttpUtil;
import com.lanvetec.util.internet.Internet;
import com.lanvetec.util.sharepreference.AbstractSharedPreference;
import com.lanvetec.util.sharepreference.SharedPreference1;
import com.lanvetec.util.sharepreference.SharedPreferenceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity implements Runnable {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Appended to the app's files directory and used as both the WebView database path and its
	 * application cache path.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";//缓存目录
	private WebView myWebView = null;
	ProgressDialog progressDialog = null;//程序加载数据条
	/**
	 * Set in onReceivedError to the URL shown before the offline page, and read by GoLastURL; null
	 * means GoLastURL falls back to HOME_URL.
	 */
	String lastWebviewURL = null;//用于“没有网络”时点击按钮到最后浏览网址
	private Thread thread;
	private Handler handler;
	private Notification mNotification;
	/**
	 * A single notification id, so each new count replaces the earlier notification instead of
	 * adding another.
	 */
	private static final int ONGOING_ID = 0;
	NotificationManager mNotificationManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    //设置默认方向竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    //初始化
		initCheck();
		//初始化主要内容
		setContentView(R.layout.main);
	    //初始化webview			
		InitWebview();
		//启动信息推送,启动子线程
		thread = new Thread(this);
		// Started after initCheck, so the handler field that run() posts to already exists;
		// ExitDialog interrupts this thread to stop polling.
		thread.start();
	}

   /**
    * 初始化方法；主要检测网络和版本更新
    */
    public void initCheck(){
    	// The update check runs only when the network is up and a non-empty version string is
    	// stored, which the page sets through setAppVesionInfo; when offline, only a toast is
    	// shown.
    	if(IsAccessNet()){
    		//检测版本更新情况
			AbstractSharedPreference asp = SharedPreferenceFactory.getSharedPreference(getApplicationContext(),SharedPreference1.class);
			Object versionInfo = asp.readAll().get(VERSION_INFO);
			//版本变化再更新
			if( versionInfo!=null && !versionInfo.equals("")){
				UpdateManager man = new UpdateManager(this);
				String versionInfoString = versionInfo.toString();
				man.checkUpdate(versionInfoString);
			}
		}
		else{
		  Toast.makeText(getApplicationContext(),"网络未连接", Toast.LENGTH_SHORT).show();
		}
		
		// Created here on the UI thread, so messages posted from the polling thread run
		// setUpNotification on the UI thread; msg.what carries the message count.
		handler =new Handler(){

			@Override
			public void handleMessage(Message msg) {
				int msgnum = msg.what;
				setUpNotification(msgnum);
				super.handleMessage(msg);
			}
		  
		  };
    	
    }
	
	/**
	 * 初始化webView
	 */
	public void InitWebview() {
	    //设置首页地址			
		myWebView = (WebView) findViewById(R.id.webview);
		//javascript接口，方便页面上js调用标海后台服务或操作
        myWebView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
		//webSetting设置
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// When online, pages load normally; when offline, cached copies are used even if stale,
		// and the network is tried only when nothing is cached.
		if(IsAccessNet()){
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		else{
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		//支持HTML5 localStorage
		webSettings.setDomStorageEnabled(true);
		//设置字符编码
		webSettings.setDefaultTextEncodingName("GBK");
		//支持HTML5本地数据库
		webSettings.setDatabaseEnabled(true);
		// The database and the app cache share this one directory under the app-private files
		// directory.
		String cacheDirPath = getFilesDir().getAbsolutePath()+APP_CACAHE_DIRNAME; 
		myWebView.getSettings().setDatabasePath(cacheDirPath); 
		myWebView.getSettings().setAppCachePath(cacheDirPath);
		myWebView.getSettings().setAppCacheEnabled(true);
		
		//门户的页面在当前页面打开，其它网址交给浏览器，其页面不能调用AndroidInterface
		myWebView.setWebViewClient(new MyWebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				//隐藏提示进度条
				if(progressDialog != null && progressDialog.isShowing()){
					// The WebView is enabled again only if a load dialog was still showing, which
					// matches the setEnabled(false) that loadUrl performs when it creates the
					// dialog.
					progressDialog.dismiss();
					progressDialog = null;
					//页面加载完成后再可以操作
					myWebView.setEnabled(true);
					
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// getUrl still returns the page shown before the local offline page is loaded, and
				// GoLastURL later reloads that page; the settings prompt opens on every load
				// error.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Cleared even when the dialog was not showing, so the next loadUrl creates a new
				// dialog.
				progressDialog = null;
				//获得最后加载成功页面
				lastWebviewURL = myWebView.getUrl();
				//显示没有网络信息页面
				loadUrl("file:///android_asset/NoInternet.html");
				//打开网络设置页面
				openNetworkSettings();

			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only links whose host matches HOME_URL's host stay in the WebView and return
				// false. Links to other hosts, and URLs with no host (getHost gives null, so
				// equals fails), open through ACTION_VIEW in another app.
				if(Uri.parse(HOME_URL).getHost().equals(Uri.parse(url).getHost())){
					return false;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;

			}
		});
		
		//加载主页
		loadUrl(HOME_URL);
		//缓存记录
		if(IsAccessNet()){
			// When online, the WebView cache, including its disk files, is cleared right after the
			// home page load starts.
			if(myWebView!=null){
				//清除缓存
				myWebView.clearCache(true);
			}
		}

	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu is empty.
		return true;
	}
	
	//back后退按钮处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean disposed = true;
		String curURL = myWebView.getUrl();
		String home_url = HOME_URL+"/";
		// With history, back goes to the previous page and also asks to exit if the page being
		// left was home. Without history, a first back press on home asks to exit, and elsewhere
		// it is consumed with no action. Repeated presses and other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			myWebView.goBack(); // goBack()表示返回WebView的上一页面
			//如果是主页则退出
			if(home_url.equals(curURL)){
			  ExitDialog();
			}
		}else if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount()==0)) {
			//如果是主页则退出
			if(home_url.equals(curURL)){
				  ExitDialog();
			}
		}
		else {
			disposed = super.onKeyDown(keyCode, event);
		}
		//返回继续处理后续
		return disposed; 
	}
	
	protected void ExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Shutdown order: dismiss the dialog, destroy the WebView, stop the
						// polling thread, remove the notification if one was shown, then kill the
						// process.
						dialog.dismiss();
						myWebView.destroy();
						//结束信息推送，子线程
						if(thread.isAlive()){
							thread.interrupt();
						}
						// mNotificationManager stays null until the first notification is shown,
						// so nothing is cancelled if none was ever shown.
						if(mNotificationManager!=null){
							//取消消息提醒显示
							mNotificationManager.cancel(ONGOING_ID);
						}
						//程序退出
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	
   /**
    * loadurl方法的封装，用于处理加载提示条
    */ 
	public void loadUrl(String URLStr){
		// Only one progress dialog exists per load. A new one is created only after onPageFinished
		// or onReceivedError has dismissed and nulled the previous one, and the WebView stays
		// disabled until onPageFinished.
		if(myWebView!=null){
			myWebView.loadUrl(URLStr);
		}
		//加载提示条
		if(progressDialog==null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("数据加载中，请稍后。。。");
			progressDialog.show();
			//加载前不能点击
			myWebView.setEnabled(false);
		}
		
	}
	
    /**
     * 检测是否通网
     */
		public boolean IsAccessNet(){
			// A new Internet helper is made for each check; this is called from both the UI thread
			// and the polling thread.
			Internet myInternet = new Internet();
			return myInternet.IsNetworkAvailable(MainActivity.this);
		}
		
	/**
	 * 点击手机网络设置
	 */
	private void openNetworkSettings() {
		       new AlertDialog.Builder(this).setTitle("开启网络服务")     
		           .setMessage("本软件需要使用网络资源，是否开启网络？")     
		            .setPositiveButton("确定",new DialogInterface.OnClickListener() {     
		               public void onClick(DialogInterface dialog, int whichButton) {     
		                    //转到手机网络设置界面     
		                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS); //设置网络     
		                    // Opens the system wireless settings screen; the app does not check
		                    // afterwards whether the network came up.
		                    startActivity(intent);     
		                    dialog.cancel();     
		                }      
		            }).setNegativeButton("否",new DialogInterface.OnClickListener() {     
		                        @Override     
		                        public void onClick(DialogInterface dialog, int which) {     
		                            //恢复主页面
		                            dialog.cancel();     
		                        }     
		            }).show();     
		    }  
		
  /**
   * 通过Notification显示信息总数。
   * @param nummsg－信息总数
   */
	private void setUpNotification(int nummsg){
		//获取系统服务 从系统服务中获取通知管理器
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		//创建新的Notification
		mNotification = new Notification();
		//Notification的图标
		mNotification.icon = R.drawable.logo_launcher; 
		//一直进行，比如音乐一直播放，知道用户响应
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		//在通知栏上点击此通知后自动清除此通知
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		/*添加声音、震动、lED灯 (需要<uses-permission android:name="android.permission.VIBRATE" /> 权限)*/
		//设置默认声音
		mNotification.defaults |= Notification.DEFAULT_SOUND; 
		//设置默认LED灯     
		mNotification.defaults |= Notification.DEFAULT_LIGHTS;
		//设置默认震动   
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		
		//点击“状态条”后转向
		Intent intent = new Intent(MainActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification starts MainActivity through this PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);
		mNotification.contentIntent = pendingIntent;
		
		//设置Notification的捕捉视图
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification_layout);
	    contentView.setImageViewResource(R.id.icon, R.drawable.logo_launcher);
		mNotification.contentView = contentView;
		
		//设置信息数据
		String _Msg = "有"+ nummsg + "条您所关注的招标信息";
		String noticeTitle = "标海通提醒您";
			
		// 设置文本
		mNotification.contentView.setTextViewText(R.id.text1, noticeTitle);
		mNotification.contentView.setTextViewText(R.id.text2, _Msg);
				
		//ID相同的通知将被覆盖
		mNotificationManager.notify(ONGOING_ID, mNotification);
		

	}
    
	/**
	 * 信息推送
	 */
	@Override
	public void run() {
		//sleepTime(单位ms) 读取信息推送时间间隔
		long sleepTime = 120000;
		// The stored interval is in milliseconds and must parse as an int; for example "60000"
		// polls once a minute. Without it the default is 120000, two minutes.
		Object msgTime = ReadSharedPreference(MSG_SLEEP_TIME);
		if(msgTime!=null){
		sleepTime = Integer.parseInt(msgTime.toString());
		}
		boolean CheckMessage = true;
		// The loop ends only when a sleep is interrupted, as ExitDialog does; while offline it
		// waits 180000 ms, three minutes, before checking again.
		while (CheckMessage) {
			try {
				//获取推送信息总条数
				if(IsAccessNet()){
					Message m = handler.obtainMessage();
					int msgNum = GetMsgCount();
					//有信息则处理进行中通知
					if(msgNum>0){
						m.what = msgNum;
						handler.sendMessage(m);
					}
					Thread.sleep(sleepTime);
				}
				else{
					Thread.sleep(180000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				CheckMessage = false;
			}
		}
		
	}
	
	/**
	 * 从服务器获得推送信息数目
	 * @return -推送信息数目
	 */
	public int GetMsgCount(){

        int retInt = 0;
        // Sent as text with a leading 1; for example, a millisecond value of 12345 gives "112345".
        String timeStamp = "1"+System.currentTimeMillis();//时间戳
		String POST_URL = HOME_URL+getString(R.string.msg_post_url);
		AbstractSharedPreference asp = SharedPreferenceFactory.getSharedPreference(getApplicationContext(),SharedPreference1.class);
		Map<String, ?> preMap = asp.readAll();
		Object userNameObj = preMap.get(USERNAME);
		Object handSetObj = preMap.get(HANDSET);
		// Without a stored handset the server is not contacted and the count is 0; a missing user
		// name is sent as an empty string.
		if(handSetObj!=null){
			String handSetStr = handSetObj.toString();
			String getNum = "";
			List<NameValuePair> ListParam = new ArrayList<NameValuePair>();
			ListParam.add(new BasicNameValuePair("type", "getMsgNum"));
			ListParam.add(new BasicNameValuePair("userName", userNameObj == null ? "" : userNameObj.toString()));
			ListParam.add(new BasicNameValuePair("handSet", handSetStr));
			ListParam.add(new BasicNameValuePair("timeStamp", timeStamp));
			try {
				// Any exception from the POST, or a reply that is not a plain integer, gives 0, so
				// no notification is shown.
				getNum = HttpUtil.doPost(POST_URL, ListParam);
				retInt = Integer.parseInt(getNum);
			} 
			catch (Exception e) {
				e.printStackTrace();
				retInt = 0;//默认为0，不产生提醒
			}
		}
		
		return retInt;
	}

	/**
	 * WebAppInterface类页面JavaScript调用的接口<br/>
	 * 在android端提供方法给js调用，js通过
	 *window.AndroidInterface.方法名()
	 */
	public class WebAppInterface {
		Context mContext;
		/**
		 * These initializers run when InitWebview builds the interface object. The map is reused
		 * across SetCookies calls, and each batch write carries both keys.
		 */
		AbstractSharedPreference asp = SharedPreferenceFactory.getSharedPreference(getApplicationContext(),SharedPreference1.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		UserFavoriteManager userFavoriteManager = new UserFavoriteManager(asp);

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** 设置用户cookies数据 方便后续推送 */
		public void SetCookies(String userName, String handset) {
			map.put(USERNAME, userName);
			map.put(HANDSET, handset);
			asp.batchWrite(map);
		}

		/** 清除用户cookies数据 方便后续推送 */
		public void ClearCookies() {
			// Removing the handset makes GetMsgCount skip the server until SetCookies runs again.
			asp.remove(USERNAME);
			asp.remove(HANDSET);
		}
		
		/**设置用户信息推送间隔时间**/
		public void SetMsgSleepTime(String Time) {
			// Must be a decimal millisecond count; run() reads it once when the thread starts, so
			// a change applies only when run() starts again.
			asp.write(MSG_SLEEP_TIME, Time);
		}
		
		/**设置当前app的版本信息**/
		public void setAppVesionInfo(String versionInfo) {
			// Read by initCheck on the next start to decide whether to run the update check.
			asp.write(VERSION_INFO, versionInfo);
		}
		
		/** 利用Javascript跳转到 首页*/
		public void GoHomeURL() {
			// Calls from page JavaScript arrive off the UI thread, so WebView work is posted with
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					loadUrl(HOME_URL);
				}
			});
		}
		
		/** 利用Javascript跳转到最后一个有效页面*/
		public void GoLastURL() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (lastWebviewURL != null)
						loadUrl(lastWebviewURL);
					else
						loadUrl(HOME_URL);
				}
			});
		}

		/**
		 * 收藏网页中某个标题
		 * @param noticeID---网页中某个标题的文疚字符串,作为主键
		 * @param title--网页中某个标题
		 */
		public void addFavorite(String noticeID, String title) {
			userFavoriteManager.addFavorite(noticeID, title);
		}
		
		/**
		 * 删除缓存中的noticeID为主键的单条记录
		 * 
		 * @param noticeID--某个标题的文疚字符串,作为主键
		 */
		public int deleteOneFavorite(String noticeID) {
			return userFavoriteManager.deleteOneFavorite(noticeID);
		}
		
		/**
		 * 删除缓存中的noticeID数组包括的那些记录
		 * @param noticeIDS 标题ID用|进行分割。
		 */
		public int deleteBatchFavorite(String noticeIDS) {
			return userFavoriteManager.deleteBatchFavorite(noticeIDS);
		}
		
		/**
		 * 清空收藏信息
		 */
		public int deleteAllFavorite() {
			return userFavoriteManager.deleteAllFavorite();
		}

		/**
		 * 读取收藏中的XML文字返回到网页中去
		 */
		public void readFavorite() {
			//注意js参数是通过\进行转义的，但是能转移成字符的过少了，而xml文字中又存在”所以将xml文字的”替换成^
			String XML = userFavoriteManager.readFavorite();
			// Double quotes become ^ first, so the XML declaration is then free of quotes and
			// matches the next replace; the page receives attribute quotes as ^.
			XML = XML.replace("\"", "^");
			XML = XML.replace("<?xml version=1.0 encoding=UTF-8?>", "");
			//转义后才能安全地放入js单引号字符串
			XML = XML.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\r", "\\r").replace("\n", "\\n");

			// Backslashes are escaped before quotes and line breaks, so the added backslashes
			// aren't doubled; for example, a title It's reaches the script as It\'s inside the
			// single-quoted argument.
			final String script = "javascript:readFavorite('"+XML+"')";
			runOnUiThread(new Runnable() {
				public void run() {
					myWebView.loadUrl(script);//调用js中的函数readFavorite
				}
			});
		}
	}
	
	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//使当前跳转页面在当前位置打开
			view.loadUrl(url);
			// Returning true after loading in the same view keeps every link inside it; the
			// anonymous client in InitWebview overrides this with its host check.
			return true;
		}	
	}



}
