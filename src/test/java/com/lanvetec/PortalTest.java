/*
 * Runs the app's network paths end to end against PortalServer, started on a free port with a
 * temporary folder: notice counts come from handset text files there, and the download serves the
 * apk placed there. System proxy properties send every plain-HTTP connection the app opens to that
 * server. within() pumps the main looper while background threads do the network work and post
 * results back.
 */
package com.lanvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanvetec.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/** Message push and software update against the portal stand-in, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer portal;

	@Before
	public void startPortal() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		portal = PortalServer.start(0, folder.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
	}

	@After
	public void stopPortal() {
		// Cleared so later tests in the same JVM connect directly again; stop(0) shuts down
		// without waiting for open exchanges.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		portal.stop(0);
	}

	/** Runs the main looper until the condition holds or the time is up. */
	static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the deadline, so it gets one last look after time runs
		// out. It returns false rather than throwing, so a test can also assert that something did
		// not happen.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	static NotificationManager notifications(MainActivity activity) {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	void notices(String handSet, int count) throws Exception {
		// One line per notice; PortalServer counts non-blank lines, so count 3 is answered as 3.
		Files.write(new File(folder.getRoot(), handSet + ".txt").toPath(), "招标公告\n".repeat(count).getBytes("UTF-8"));
	}

	@Test
	public void pushNotifiesTheNoticesWaitingForTheStoredHandset() throws Exception {
		// The first launch only stores the handset; the second launch reads it at start-up and
		// asks for the count.
		MainActivityTest.bridge(MainActivityTest.launch()).SetCookies("user", "13900000001");
		notices("13900000001", 3);
		MainActivity next = MainActivityTest.launch();
		assertTrue(within(5000, () -> shadowOf(notifications(next)).getNotification(0) != null));
		assertEquals("有3条您所关注的招标信息", OtherComponentsTest.text2(shadowOf(notifications(next)).getNotification(0)));
	}

	@Test
	public void pageIntervalMakesTheAppAskAgainWithinIt() throws Exception {
		MainActivity.WebAppInterface bridge = MainActivityTest.bridge(MainActivityTest.launch());
		bridge.SetCookies("user", "13900000002");
		bridge.SetMsgSleepTime("1000");
		MainActivity next = MainActivityTest.launch();
		// With no file, the count is 0 and no notification may appear for 1.5 seconds; notices
		// written afterwards must be reported within the 1000 ms interval plus slack.
		assertFalse(within(1500, () -> shadowOf(notifications(next)).size() > 0));
		notices("13900000002", 2);
		assertTrue(within(3000, () -> shadowOf(notifications(next)).getNotification(0) != null));
		assertEquals("有2条您所关注的招标信息", OtherComponentsTest.text2(shadowOf(notifications(next)).getNotification(0)));
	}

	/** Presses update in the update dialog; answers the download dialog that follows. */
	static AlertDialog startUpdate(MainActivity activity) {
		// Pressing update dismisses the notice and shows the download dialog.
		MainActivityTest.click(MainActivityTest.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog downloading = MainActivityTest.latestAlert();
		assertEquals("正在更新", shadowOf(downloading).getTitle().toString());
		return downloading;
	}

	@Test
	public void updateSavesTheWholeApkAndStartsTheInstaller() throws Exception {
		byte[] apk = new byte[200_000];
		// A fixed seed gives the same bytes on every run, and the saved file is compared byte for
		// byte with what was served.
		new Random(7).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
		MainActivityTest.storeVersion("2");
		MainActivity activity = MainActivityTest.launch();
		AlertDialog downloading = startUpdate(activity);
		assertTrue(within(5000, () -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The finish message dismisses the download dialog before the installer is started.
		assertFalse(downloading.isShowing());
	}

	@Test
	public void cancelledUpdateDropsThePartialFile() throws Exception {
		try (RandomAccessFile apk = new RandomAccessFile(new File(folder.getRoot(), "app.apk"), "rw")) {
			// A 64 MiB sparse file keeps the download running long enough for the cancel to land
			// mid-copy, and it takes count*100 past the int range.
			apk.setLength(64 << 20);
		}
		MainActivityTest.storeVersion("2");
		MainActivity activity = MainActivityTest.launch();
		MainActivityTest.click(startUpdate(activity), DialogInterface.BUTTON_NEGATIVE);
		File saved = new File(Environment.getExternalStorageDirectory(), "download/update.apk");
		// The folder existing shows the download began; the file then being gone shows the cancel
		// path deleted it.
		assertTrue(within(3000, () -> saved.getParentFile().isDirectory() && !saved.exists()));
		// Waits another half second with the looper running, so a late write or finish message
		// would show up.
		within(500, () -> false);
		assertFalse(saved.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
