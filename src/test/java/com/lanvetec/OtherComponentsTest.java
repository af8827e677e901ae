/*
 * Robolectric tests for TestActivity, which edits favourites at creation and logs each stage under
 * the "Xml" tag, and for NotificationService, which is driven by command extras on its control
 * action.
 */
package com.lanvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvetec.activity.TestActivity;
import com.lanvetec.service.NotificationService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** TestActivity and NotificationService, as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class OtherComponentsTest {

	/** The second line of a notification's own layout, as the status bar would show it. */
	static String text2(Notification notification) {
		Context context = RuntimeEnvironment.getApplication();
		// Inflates the notification's RemoteViews into a throwaway parent so the text2 view can be
		// read as it would be displayed.
		return ((TextView) notification.contentView.apply(context, new FrameLayout(context))
				.findViewById(R.id.text2)).getText().toString();
	}

	@Test
	public void testActivityEditsFavouritesAndItsButtonReadsTheStore() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		List<ShadowLog.LogItem> xml = ShadowLog.getLogsForTag("Xml");
		// Four snapshots: the entries after adding, then one after each of two removals, then
		// empty once everything is gone.
		assertEquals(4, xml.size());
		assertTrue(xml.get(0).msg, xml.get(0).msg.contains("测试2") && xml.get(0).msg.contains("测试4"));
		assertTrue(xml.get(1).msg, !xml.get(1).msg.contains("测试2") && xml.get(1).msg.contains("测试3"));
		assertTrue(xml.get(2).msg, !xml.get(2).msg.contains("测试3") && xml.get(2).msg.contains("测试4"));
		assertEquals("", xml.get(3).msg);

		activity.findViewById(R.id.button1).performClick();
		// button1 logs the whole store, in which the favourites key is left with an empty value.
		assertEquals("{My_Favorite_XML=}", ShadowLog.getLogsForTag("test").get(0).msg);
	}

	@Test
	public void notificationServiceShowsMsgInForegroundAndRemovesIt() {
		// Msg is static and goes into the shown text, so it is set before the service starts.
		NotificationService.Msg = "5";
		Intent show = new Intent(NotificationService.ACTION_NOTIFICATION_CONTROL)
				.putExtra(NotificationService.COMMAND_KEY, NotificationService.KEY_COMMAND_SHOW);
		NotificationService service = Robolectric.buildService(NotificationService.class, show)
				.create().startCommand(0, 1).get();
		assertEquals(NotificationService.NOTIFICATIN_ID, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("5条您关注的招标信息", text2(shadowOf(service).getLastForegroundNotification()));
		// A sticky service that the system restarts gets no intent.
		service.onStartCommand(null, 0, 2);

		// The remove command leaves the foreground state and stops the service itself.
		service.onStartCommand(new Intent(NotificationService.ACTION_NOTIFICATION_CONTROL)
				.putExtra(NotificationService.COMMAND_KEY, NotificationService.KEY_COMMAND_REMOVE), 0, 3);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
