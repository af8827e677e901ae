/*
 * Shows a foreground notification whose text is built from the static Msg. It is driven by start
 * intents that carry ACTION_NOTIFICATION_CONTROL, a command extra and a boolean extra. The show
 * and update commands both call createNotification, which builds the Notification once for each
 * service instance and then only refreshes its two text views. The remove command drops the
 * notification from the foreground and stops the service. Other code must set Msg before sending
 * show or update.
 */
package com.lanvetec.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvetec.R;
import com.lanvetec.activity.MainActivity;

/**
 * custome notification
 */
public class NotificationService extends Service {
	private static final String TAG = "NotificationService";
	Context context;
	public static final String ACTION_NOTIFICATION_CONTROL = "action_notification_control";
	public static final int NOTIFICATIN_ID = 100;
	private Notification mNotification;
	/**
	 * Static, so it is shared by every instance. Other code sets it and it is read on each show or
	 * update.
	 */
	public static String Msg = null;

	public static final String COMMAND_KEY = "cmd_key";
	public static final String TIME_KEY = "time_key";

	public static final String KEY_COMMAND_SHOW = "show_notification";
	public static final String KEY_COMMAND_UPDATE = "update_notification";
	public static final String KEY_COMMAND_REMOVE = "remove_notification";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service. That case falls into the
		// error log below.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_NOTIFICATION_CONTROL.equals(action)) {
			String cmd = intent.getStringExtra(COMMAND_KEY);
			boolean isStart = intent.getBooleanExtra(TIME_KEY, false);
			Log.i(TAG, "[onStartCommand] action:" + action + ",cmd:" + cmd
					+ ",isStart:" + isStart);
			if (KEY_COMMAND_SHOW.equals(cmd)) {
				this.showNotification(isStart);
			} else if (KEY_COMMAND_UPDATE.equals(cmd)) {
				this.updateNotification(isStart);
			} else if (KEY_COMMAND_REMOVE.equals(cmd)) {
				this.removeNotification();
			}
		} else {
			Log.e(TAG, "illegality action:" + action);
		}
		// Returns whatever the base Service returns. No restart mode is chosen here.
		return super.onStartCommand(intent, flags, startId);
	}

	private void showNotification(boolean enableTime) {
		createNotification(enableTime);
	}

	private void updateNotification(boolean started) {
		createNotification(started);
	}

	public void removeNotification() {
		stopForeground(true);
		// mTime is cleared when the notification goes away.
		mTime = 0;
		stopSelf();
	}

	private long mTime;

	public void createNotification(boolean started) {
		// Built only once, so the icon, defaults, tap intent and layout keep their first values.
		// Later calls change only the title and text.
		if (mNotification == null) {
			mNotification = new Notification();
			mNotification.icon = R.drawable.logo_launcher;
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			Intent in = new Intent(NotificationService.this, MainActivity.class);
			// A tap opens MainActivity in a new task. Request code 0 and flags 0 are used for the
			// PendingIntent.
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					NotificationService.this, 0, in, 0);
			mNotification.contentIntent = contentIntent;
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification_layout);
			contentView.setImageViewResource(R.id.icon,
					R.drawable.logo_launcher);
			mNotification.contentView = contentView;
		}
		// Nothing is shown while Msg is null. The fixed suffix is added to the shown text only, so
		// Msg stays as it was set.
		if (Msg != null) {
			// For example, Msg "3" gives the text "3" followed by the fixed suffix.
			String text = Msg + "条您关注的招标信息";
			String title = "标海通提醒您";
			mNotification.contentView.setTextViewText(R.id.text1, title);
			mNotification.contentView.setTextViewText(R.id.text2, text);
			// The same id is used on every call, so each update replaces the shown notification
			// instead of adding one.
			startForeground(NOTIFICATIN_ID, mNotification);
		}

	}

	public String getServerMessage() {
		return "YES!";
	}
}
