/*
 * Receives push messages and turns each one into a system notification whose tap opens
 * NotificationDialogActivity with all of the message's extras. onMessage logs the address, channel
 * and time fields, then hands the intent to dealWithRecvNotification, which picks the notification
 * builder that suits the running Android release. A static counter shared by all calls cycles the
 * notification id and pending-intent request code through 0 to 9. An eleventh message therefore
 * reuses the first one's id and replaces it if it is still showing.
 */
package com.jalsaria.droidguard.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalsaria.constants.MyApp;
import com.jalsaria.droidguard.ui.NotificationDialogActivity;
import com.jalsaria.system.DebugMessage;
import com.google.android.gcm.GcmBaseIntentService;

import java.util.List;

public class GCMIntentService extends GcmBaseIntentService {
	MyApp appSetting = null;
	private static int id = 0;

	public GCMIntentService() {
		// The project number is passed to the base service as the sender id whose messages it
		// accepts.
		super(MyApp.PROJECT_NUMBER);
		appSetting = (MyApp) getApplication();
		Log.d("GcmBaseIntentService", "GCMIntentService init");
	}

	@Override
	protected void onError(Context context, String msg) {
		Log.d("GcmBaseIntentService", "Error: " + msg);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		DebugMessage.getInstance().debug("GCM message received.", DebugMessage.DEBUG_NOTIFICATION);
		DebugMessage.getInstance().debug(
				"\naddress:" + intent.getStringExtra("address") + "\nchannel:"
						+ intent.getStringExtra("ch") + "\npbTime:"
						+ intent.getStringExtra("time"), DebugMessage.DEBUG_NOTIFICATION);
		dealWithRecvNotification(context, intent);

	}

	private void dealWithRecvNotification(Context context, Intent intent) {
		Notification noti;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		String ticker = this.getResources().getString(
				R.string.show_notification);
		String targetMsg = intent.getStringExtra("msg");

		DebugMessage.getInstance().debug(targetMsg, DebugMessage.DEBUG_NOTIFICATION);
		Intent dialogIntent = new Intent(context, NotificationDialogActivity.class);

		Bundle data = intent.getExtras();
		dialogIntent.putExtras(data);
		// The request code is the rotating id, so with FLAG_UPDATE_CURRENT a new message
		// overwrites the extras of the pending intent in the same slot rather than creating
		// another.
		PendingIntent pending = PendingIntent.getActivity(context, id, dialogIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Payload
		String title = data.getString("address");
		// The channel is optional: address cam1 with ch 3 gives the title cam1 @ CH3, otherwise
		// the title is just the address.
		if (data.getString("ch") != null) {
			title += " @ CH" + data.getString("ch");
		}
		// Android 8.0 and later need a channel id on the notification builder, here guardchannel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			noti = new NotificationCompat.Builder(this)
					.setContentTitle(title).setContentText(targetMsg)
					.setSmallIcon(R.drawable.notification).setAutoCancel(true)
					.setWhen(when).setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(pending).setTicker(ticker).build();
			notificationManager.notify(id, noti);
		} else {
			noti = new Notification.Builder(this, "guardchannel")
					.setContentTitle(title).setContentText(targetMsg)
					.setSmallIcon(R.drawable.notification).setAutoCancel(true)
					.setWhen(when).setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(pending).setTicker(ticker).build();
			notificationManager.notify(id, noti);
		}
		// Pre-increment then modulo: id 9 becomes 10 and is stored as 0, keeping ids within 0 to
		// 9.
		id = ++id % 10;
	}

	@Override
	protected void onRegistered(Context context, String device_token) {
		Log.d("GcmBaseIntentService", device_token);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	/**
	 * True when any running task's base activity belongs to this app's package, compared ignoring
	 * case.
	 */
	public boolean isRunning(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		for (RunningTaskInfo task : tasks) {
			if (ctx.getPackageName().equalsIgnoreCase(
					task.baseActivity.getPackageName()))
				return true;
		}
		return false;
	}
}
