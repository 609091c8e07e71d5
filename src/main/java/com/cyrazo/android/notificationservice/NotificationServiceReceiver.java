/*
 * Routes broadcasts to the notification service: updated reminders trigger showing notifications,
 * an updated appointment triggers a reminder re-fetch, and boot completion re-initializes the
 * alarms. Any other action is ignored.
 */
package com.cyrazo.android.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.cyrazo.android.actions.PENDING_REMINDERS_UPDATED")) {
			CoziNotificationService.sendShowNotificationIntent(context);
		} else if (intent.getAction().equals("com.cyrazo.android.actions.APPOINTMENT_UPDATED")) {
			CoziNotificationService.sendCalendarChangedIntent(context);
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			CoziNotificationService.initTimer(context);
		}
	}
}
