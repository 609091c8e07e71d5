package com.cyrazo.androidsony.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Receiver that handles incoming intents, broadcasts that have been
 * listed in AndroidManifest.xml to get a non-activity / non-service
 * class in the application picking up Intents.
 */
public class NotificationServiceReceiver extends BroadcastReceiver {
    /**
     * Each broadcast only forwards to the service, so the notification preference and login checks
     * all run there.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.cyrazo.androidsony.actions.PENDING_REMINDERS_UPDATED")) {
            // The receiver that will pick up the last update time action
            // and simply fire off the notification service to deal with it.
            // We do it this way so that the service can be cancelled
            // if the user does not want notifications.
            CoziNotificationService.sendShowNotificationIntent(context);
         // This is the receiver that will
         // notify the service that something has changed and it needs to
         // refresh / show the last notifications of the day.
        } else if (intent.getAction().equals("com.cyrazo.androidsony.actions.APPOINTMENT_UPDATED")) {
            CoziNotificationService.sendCalendarChangedIntent(context);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	CoziNotificationService.initTimer(context);
        }
    }
}
