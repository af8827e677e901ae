/*
 * Robolectric tests that drive MainActivity through its WebView client, its key handling and the
 * JavaScript bridge object registered as "AndroidInterface". They check loaded URLs, shown
 * dialogs, toasts, started intents and the "mydemo" preference store. The helpers are static so
 * other test classes reuse them, and the main looper is idled after each step that posts work, so
 * dialogs and loads have happened before the asserts run.
 */
package com.lanvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvetec.activity.BaseActivity;
import com.lanvetec.activity.MainActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as the app starts it, with the page's calls made on its "AndroidInterface". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity launch() {
		// setup() takes the activity through create, start and resume; the idle then runs whatever
		// it posted to the main looper at start-up.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.webview);
	}

	static MainActivity.WebAppInterface bridge(MainActivity activity) {
		// Looks the object up by the name the page calls it under; the cast fails if MainActivity
		// registers another type there.
		return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("AndroidInterface");
	}

	static Map<String, ?> store() {
		// Reads the store straight from the application, so asserts see what the app committed
		// rather than what its own accessors report.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mydemo", Context.MODE_PRIVATE).getAll();
	}

	static void storeVersion(String version) {
		// Committed before launch, so the activity finds the version when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("mydemo", Context.MODE_PRIVATE).edit()
				.putString(BaseActivity.VERSION_INFO, version).commit();
	}

	/** The dialog shown last that is not the loading dialog. */
	static AlertDialog latestAlert() {
		AlertDialog latest = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so the loading dialog is skipped. The last
			// match in show order wins, and null means no such dialog was shown during the test.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				latest = (AlertDialog) dialog;
			}
		}
		return latest;
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a page's call on a thread of its own, as the WebView's bridge thread does, then runs the main looper. */
	static void fromPage(Runnable call) throws InterruptedException {
		// An exception on another thread would not fail the test, so it is captured and asserted
		// null after join. The looper is idled only after the call returns, so any work it posted
		// to the main thread is there to run.
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread bridgeThread = new Thread(call);
		bridgeThread.setUncaughtExceptionHandler((thread, e) -> thrown.set(e));
		bridgeThread.start();
		bridgeThread.join();
		assertNull(thrown.get());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchLoadsHomeWithLoadingDialogUntilPageFinished() {
		MainActivity activity = launch();
		WebView webView = webView(activity);
		assertEquals(BaseActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
		// The loading dialog comes up at launch and the WebView stays disabled until
		// onPageFinished, which dismisses the dialog and re-enables the view; with a network
		// present, no toast appears.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("数据加载中，请稍后。。。", shadowOf(loading).getMessage().toString());
		assertFalse(webView.isEnabled());

		shadowOf(webView).getWebViewClient().onPageFinished(webView, BaseActivity.HOME_URL);
		assertFalse(loading.isShowing());
		assertTrue(webView.isEnabled());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void launchWithoutNetworkSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before launch, so the start-up network check already sees no active default network.
		shadowOf(cm).setDefaultNetworkActive(false);
		launch();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageErrorShowsNoInternetPageAndNetworkDialogThenGoesBack() throws InterruptedException {
		MainActivity activity = launch();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		MainActivity.WebAppInterface bridge = bridge(activity);
		// Before any page has failed, GoLastURL loads HOME_URL.
		fromPage(bridge::GoLastURL);
		assertEquals(BaseActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());

		webView.loadUrl(BaseActivity.HOME_URL + "/list");
		// Error -2 on /list replaces the page with the NoInternet asset and offers network
		// settings; the positive button starts the wireless settings screen.
		client.onReceivedError(webView, -2, "offline", BaseActivity.HOME_URL + "/list");
		assertEquals("file:///android_asset/NoInternet.html", shadowOf(webView).getLastLoadedUrl());
		AlertDialog networkDialog = latestAlert();
		assertEquals("开启网络服务", shadowOf(networkDialog).getTitle().toString());
		click(networkDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		client.onPageFinished(webView, "file:///android_asset/NoInternet.html");
		assertTrue(webView.isEnabled());

		// GoLastURL now reloads the page that failed, not the asset, and brings the loading dialog
		// back.
		fromPage(bridge::GoLastURL);
		assertEquals(BaseActivity.HOME_URL + "/list", shadowOf(webView).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		fromPage(bridge::GoHomeURL);
		assertEquals(BaseActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksOffThePortalOpenOutsideTheAppsWebView() {
		MainActivity activity = launch();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A link under HOME_URL stays in the WebView (false); any other URL goes to an ACTION_VIEW
		// intent carrying the same URL (true).
		assertFalse(client.shouldOverrideUrlLoading(webView, BaseActivity.HOME_URL + "/list?id=1"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.example.com/notice.html"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/notice.html", browser.getDataString());
	}

	@Test
	public void backOnHomePageAsksBeforeExit() {
		MainActivity activity = launch();
		// HOME_URL + "/" counts as the home page, so back asks before exiting. The negative button
		// only closes the dialog, and the positive one kills the process.
		webView(activity).loadUrl(BaseActivity.HOME_URL + "/");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog exit = latestAlert();
		assertEquals("确定要退出吗?", shadowOf(exit).getMessage().toString());
		click(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void bridgeStoresCookiesIntervalAndVersion() {
		MainActivity.WebAppInterface bridge = bridge(launch());
		bridge.SetCookies("张三", "13800000000");
		bridge.SetMsgSleepTime("60000");
		bridge.setAppVesionInfo("3");
		assertEquals("张三", store().get(BaseActivity.USERNAME));
		assertEquals("13800000000", store().get(BaseActivity.HANDSET));
		assertEquals("60000", store().get(BaseActivity.MSG_SLEEP_TIME));
		assertEquals("3", store().get(BaseActivity.VERSION_INFO));

		// ClearCookies removes only the user name and handset; the message interval stays.
		bridge.ClearCookies();
		assertFalse(store().containsKey(BaseActivity.USERNAME));
		assertFalse(store().containsKey(BaseActivity.HANDSET));
		assertEquals("60000", store().get(BaseActivity.MSG_SLEEP_TIME));
	}

	@Test
	public void favouritesThroughTheBridge() throws InterruptedException {
		MainActivity activity = launch();
		MainActivity.WebAppInterface bridge = bridge(activity);
		bridge.addFavorite("1", "招标<公告> & \"甲\" '乙'");
		bridge.addFavorite("2", "乙");
		bridge.addFavorite("3", "丙");
		bridge.addFavorite("4", "丁");
		// deleteBatchFavorite takes ids joined by '|' and, like deleteOneFavorite, returns 1 for
		// the call, not the number of entries removed.
		assertEquals(1, bridge.deleteOneFavorite("2"));
		assertEquals(1, bridge.deleteBatchFavorite("3|4"));
		fromPage(bridge::readFavorite);
		String js = shadowOf(webView(activity)).getLastLoadedUrl();
		// readFavorite answers through loadUrl with a javascript: call. In the text, < > & become
		// entities, double quotes become ^ and single quotes get a backslash, so the check for ^2^
		// looks for the deleted id in quotes.
		assertTrue(js, js.startsWith("javascript:readFavorite('") && js.endsWith("')"));
		assertTrue(js, js.contains("招标&lt;公告&gt; &amp; ^甲^ \\'乙\\'"));
		assertFalse(js, js.contains("^2^") || js.contains("丙") || js.contains("丁"));

		assertEquals(1, bridge.deleteAllFavorite());
		fromPage(bridge::readFavorite);
		// After deleteAllFavorite, the call carries an empty string.
		assertEquals("javascript:readFavorite('')", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void launchWithNewerStoredVersionOffersUpdate() {
		// "2" is above the installed versionCode, so launch offers the update dialog.
		storeVersion("2");
		launch();
		AlertDialog update = latestAlert();
		assertEquals("软件更新", shadowOf(update).getTitle().toString());
		assertEquals("更新", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("稍后更新", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void launchWithSameOrUnreadableVersionOffersNone() {
		// Both launches run in one test, and latestAlert covers every dialog shown in it. So
		// neither "1" (not above the installed versionCode) nor "v2" (not a number) may show one;
		// together with the previous test, this pins the installed versionCode at 1.
		storeVersion("1");
		launch();
		storeVersion("v2");
		launch();
		assertNull(latestAlert());
	}
}
