package com.cyrazo.androidtmobile.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Single class to handle all incoming broadcasts that interest us: updated pending reminders,
 * updated appointments and device boot.
 */
public class NotificationServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast is forwarded as a service intent, and the service handles them one at a
        // time. Boot restarts the schedule, since alarms do not survive a reboot.
        if (intent.getAction().equals("com.cyrazo.androidtmobile.actions.PENDING_REMINDERS_UPDATED")) {
            CoziNotificationService.sendShowNotificationIntent(context);
        } else if (intent.getAction().equals("com.cyrazo.androidtmobile.actions.APPOINTMENT_UPDATED")) {
            CoziNotificationService.sendCalendarChangedIntent(context);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            CoziNotificationService.initTimer(context);
        }
    }
}
