package com.cyrazo.androidtmobile.notificationservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.ViewCalendarItem;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.PendingRemindersProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.PendingReminders;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The main notification service class - waits to be awakened by a timer to check
 * for notifications the user needs to see. When it sees a notification, push into the
 * Android OS so the user can see it.
 *
 * When we are awakened, we will
 * 1) Refresh the local calendar for now and for two weeks ahead.
 * 2) Query for any upcoming reminders; schedule an intent to see the next reminder.
 * 3) If it is time to show any reminders, figure out what they are and send them up
 *    to Android.
 *
 * Note that only one instance of this service can run at any time; if a service is already
 * running when an intent is received, that intent will be queued up for processing when
 * the current notification service action is done.
 */
public class CoziNotificationService extends IntentService {

    private static final String LOG_TAG = "CoziNotificationService";

    /** Intents that might be received */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyrazo.androidtmobile.actions.SHOW_NOTIFICATION";
    public static final String ACTION_REFRESH_PENDING_NOTIFICATIONS = "com.cyrazo.androidtmobile.actions.REFRESH_PENDING_NOTIFICATIONS";
    public static final String ACTION_REFRESH_DATA = "com.cyrazo.androidtmobile.actions.REFRESH_DATA";
    public static final String ACTION_INIT_TIMER = "com.cyrazo.androidtmobile.actions.INIT_TIMER";
    public static final String KEY_APPOINTMENT_ID = "calDate";

    /**
     * The default interval at which to refresh the calendar, if the settings say not to use
     * a custom value.
     *
     * 3600000 ms = 1 hour
     */
    private static final int INITIAL_INTERVAL = 3600000;

    /**
     * The name given to IntentService names its worker thread.
     */
    public CoziNotificationService() {
        super(CoziNotificationService.class.getName());
    }

    /**
     * Note that this method isn't re-entrant; only one intent handled at a time.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Log out etc. - stop handing messages, short-circuiting to prevent us from waking
        // up the world
        if (new AccountFacade().checkCredentials(this) == null) {
            LogUtils.d(this, LOG_TAG, "User is logged out, stopping.");
            // Cancelling both alarms keeps a logged-out device from being woken again by this
            // service.
            stopRefreshIntent();
            return;
        }

        // Unknown actions fall through and do nothing. Both refresh actions re-fetch reminders,
        // but only ACTION_REFRESH_DATA also refreshes the calendar.
        String action = workIntent.getAction();
        LogUtils.d(this, LOG_TAG, "Handling intent: " + action);

        if (ACTION_SHOW_NOTIFICATION.equals(action)) {
            showNotifications();
        } else if (ACTION_REFRESH_DATA.equals(action)
                || (ACTION_REFRESH_PENDING_NOTIFICATIONS.equals(action))){

            // User has turned off notifications explicitly; never do anything
            boolean notificationsTurnedOn = PreferencesUtils.getBoolean(this,
                    PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
            if (!notificationsTurnedOn) {
                LogUtils.d(this, LOG_TAG, "User has notifications off, stopping intent");
                // The alarms are cancelled too, so the service stays idle until an
                // ACTION_INIT_TIMER intent arrives.
                stopRefreshIntent();
                return;
            }
            refreshData(ACTION_REFRESH_DATA.equals(action));

        } else if (ACTION_INIT_TIMER.equals(action)) {
            LogUtils.d(this, LOG_TAG, "Initializing timer");
            initTimerAndRefresh();
        }
    }

    /**
     * Parses the UTC date time from the service.
     */
    private static final SimpleDateFormat UTC_CONVERTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        // The trailing Z is matched as a literal, not read as a zone, so UTC must be set here or
        // the device zone would be used.
        UTC_CONVERTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Returns null when the text doesn't match the pattern; callers skip the reminder or fall back
     * on null.
     */
    private Date convertUTCTime(String utcDate) {
        Date calendarDate = null;
        try {
            calendarDate = UTC_CONVERTER.parse(utcDate);
        } catch (ParseException e) {
            LogUtils.e(this, LOG_TAG, "Failed to convert date: " + utcDate, e);
        }
        return calendarDate;
    }

    /**
     * Formats the date to show the time of the calendar event.
     */
    private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER = new SimpleDateFormat("M'/'d' 'h:mm' 'a");
    /**
     * Month/day then time, such as "3/5 5:30 PM", or "3/5 17:30" in 24-hour mode.
     */
    private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER_24_HOUR = new SimpleDateFormat("M'/'d' 'H:mm");

    /**
     * Delivers every reminder due after the last delivery and before now, then sets one alarm for
     * the next future reminder. Reminders must arrive in ascending time order, since the loop
     * stops at the first future one.
     */
    private void showNotifications() {

        // Only reminders later than the last delivered one are shown
        long lastReminderTime = PreferencesUtils.getLong(this,
                PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 0);
        LogUtils.d(this, LOG_TAG, "Displaying notifications and scheduling next show, lst reminder time: "
                + lastReminderTime);

        String memberId = PreferencesUtils.getString(this,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
        LogUtils.d(this, LOG_TAG, "Member ID to deliver: " + memberId);
        // Returning here leaves the stored delivery time untouched, so due reminders are still
        // shown once a member ID is set.
        if (StringUtils.isNullOrEmpty(memberId)) {
            LogUtils.d(this, LOG_TAG, "No member ID, giving up!");
            return;
        }

        PendingReminders reminders = PendingRemindersProvider.getInstance(this).getPendingReminders();
        if (reminders != null) {
            List<PendingReminders.Reminder> rawReminders = reminders.getReminders();
            long currentTime = System.currentTimeMillis();

            // Go through all the reminders, and for everything up to right now, update its date
            long lastDeliverySet = lastReminderTime;
            for (PendingReminders.Reminder r : rawReminders) {
                Date reminderTime = convertUTCTime(r.getUtcTime());
                // Unparseable reminders are skipped and never move the delivery time.
                if (reminderTime == null) {
                    LogUtils.d(this, LOG_TAG, "Failed to convert date: " + r.getUtcTime());
                    continue;
                }

                // Skip any date that is earlier than the last time we delivered.
                long reminderDeliveryTime = reminderTime.getTime();
                // Strictly later only, so a reminder at exactly the last delivery time is not
                // shown twice.
                if (reminderDeliveryTime <= lastReminderTime) {
                    continue;
                }

                // Everything from now, and from the last-delivered time, needs to be sent to Android.
                if (reminderDeliveryTime < currentTime) {
                    // Example: last delivery 9:00, now 10:00, reminders at 9:30 and 10:15. The
                    // 9:30 one is delivered here, and 10:15 gets an alarm 900000 ms (15 minutes)
                    // away.
                    deliverNotification(r, reminderTime, memberId);

                    // Update the delivered time so the the next time we get awakened we won't
                    // redeliver the same notifications.
                    lastDeliverySet = reminderDeliveryTime;
                } else {
                    // Schedule the next notification to happen at the appropriate time.
                    long offset = reminderDeliveryTime - currentTime;
                    // The offset is applied to elapsed realtime, so wall-clock changes do not move
                    // the alarm. createShowIntent yields an equal PendingIntent each time, so this
                    // replaces any earlier show alarm.
                    AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmMan.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + offset, createShowIntent());
                    LogUtils.d(this, LOG_TAG, "Before setting new wakeup time, offset: " + offset + ", systemTime: " + SystemClock.elapsedRealtime());
                    LogUtils.d(this, LOG_TAG, "Setting new wakeup time: " + SystemClock.elapsedRealtime() + offset);

                    // We have to break out of the loop since we're only delivering one thing per
                    // instance.
                    break;
                }
            }

            // Store the new delivery time, in case we're waiting for the timer.
            PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, lastDeliverySet);
        }
    }

    /**
     * Finds the calendar item for the given reminder and sends a notification for it,
     * unless the item doesn't include the given member.
     */
    private void deliverNotification(PendingReminders.Reminder reminder, Date reminderTime, String memberId) {
        // If the matched item lacks the member, this returns without notifying while the caller
        // still advances the delivery time, so that reminder is never retried. If no item matches,
        // a generic title and text are sent with no event ID.
        CalendarProvider calProvider = CalendarProvider.getInstance(getApplicationContext());

        // Reminder time isn't really going to indicate the proper place to find the item we need to display,
        // if the reminder was something like "1 hour before". Do our best to pull back all items for
        // today, then find the one we need
        Date eventTime = convertUTCTime(reminder.getUtcEventTime());
        // Looked up by event time when present, since a reminder set ahead of the event may fall
        // on another day.
        Date dateToUse = (eventTime != null) ? eventTime : reminderTime;
        Day calendarDay = calProvider.getDay(dateToUse, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);

        List<CalendarItem> items = calendarDay.getCalendarItems();
        String title = getString(R.string.label_notification_title);
        String description = getString(R.string.label_default_notification_text);
        String eventId = null;
        if (items != null) {
            for (CalendarItem item : items) {
                if (item.getId().equals(reminder.getCalendarItemId())) {
                    // Does not contain the member we need.
                    if (!item.hasAttendeeOrIsAll(memberId)) {
                        LogUtils.d(this, LOG_TAG, "Item found, doesn't contain member ID: description: " + item.getDescription());
                        return;
                    }
                    SimpleDateFormat formatToUse = NOTIFICATION_DATE_CONVERTER;
                    if (DateFormat.is24HourFormat(this)) {
                        formatToUse = NOTIFICATION_DATE_CONVERTER_24_HOUR;
                    }
                    title = formatToUse.format(item.getStartDateTime());
                    description = getString(R.string.label_reminder) + ": " + item.getDescription();
                    eventId = item.getId();
                }
            }
        }
        // With a null eventTime the notification links to the list screen, even if an item
        // matched.
        sendNotificationToAndroid(title, description, eventTime, eventId);
    }

    private void sendNotificationToAndroid(String displayTitle, String description, Date calItemDate, String eventId) {
        // The notification id is description.hashCode(), so a later notification with the same
        // text replaces the earlier one.
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.icon, displayTitle, System.currentTimeMillis());
        notification.number = 0; // Hopefully stops position numbers from showing up.

        // Set the device to use the default sound and vibration
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The flags assignment above drops any previous flags; FLAG_AUTO_CANCEL removes the
        // notification once tapped.
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        Intent notifIntent;
        int requestHash = 0;

        // Pick the proper activity the intent should link us to. If we have the calendar item ID,
        // jump right to the view item activity. Otherwise, go to the main screen.
        if (calItemDate != null && !StringUtils.isNullOrEmpty(eventId)) {
            notifIntent = new Intent (getApplicationContext(), ViewCalendarItem.class);
            notifIntent.putExtra(CalendarItem.class.getName(), eventId);
            notifIntent.putExtra(Day.class.getName(), calItemDate);
            notifIntent.putExtra("mSelectedCalView", ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW.ordinal());
            // Adding the id hash to the time-based request code keeps codes for different items
            // apart. With flag 0 a matching PendingIntent would be reused with its old extras.
            requestHash = eventId.hashCode();
        } else {
            notifIntent = new Intent (getApplicationContext(), ViewCalendarItemList.class);
            notifIntent.putExtra("ExtraCreationContext", "Notification");
        }

        // Unique every time to make sure the pending intent acts as we expect
        PendingIntent waitIntent = PendingIntent.getActivity(getApplicationContext(), ((int)System.currentTimeMillis()) + requestHash, notifIntent, 0);
        notification.setLatestEventInfo(getApplicationContext(), displayTitle, description, waitIntent);
        notifManager.notify(description.hashCode(), notification);
    }

    /**
     * Acts only while the initialized flag is false. The flag is cleared when init finds
     * notifications off, so re-enabling starts from now and skips reminders that fell due
     * meanwhile.
     */
    private void initializeLastDeliveryTime() {
        // There's some noise around having the last delivery time initialized at 0, which is
        // the default if preferences are empty. Set it to the right time if this number has
        // never been explicitly set, so that people don't get notifications that were due
        // long before they turned notifications on.
        boolean lastDeliveryTimeInitialized = PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, false);

        if (!lastDeliveryTimeInitialized) {
            PreferencesUtils.putLong(this,
                    PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, System.currentTimeMillis());

            PreferencesUtils.putBoolean(this,
                    PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, true);
        }
    }

    private void initTimerAndRefresh() {
        LogUtils.d(this, LOG_TAG, "Init timer stopping intent.");
        // Alarms are cancelled first, so none remain when notifications are off.
        stopRefreshIntent();
        boolean notificationsTurnedOn = PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        if (notificationsTurnedOn) {
            LogUtils.d(this, LOG_TAG, "Pref is enabled, scheduling intent.");
            // The delivery time is initialized before showNotifications so a first run never
            // delivers reminders from before notifications were enabled. showNotifications also
            // re-arms the show alarm just cancelled. It uses the reminders held now, before the
            // refresh below.
            initializeLastDeliveryTime();
            scheduleRefreshIntent();
            showNotifications();
            refreshData(true);
        } else {
            PreferencesUtils.putBoolean(this,
                    PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, false);
        }
    }

    /***************
     * Util methods - use to schedule the underlying service
     ***************/

    /** Initializes the timer, e.g. on boot */
    static public void initTimer(Context context) {
        // Sent on boot; the service then schedules the hourly refresh and shows due reminders.
        Intent serviceIntent = new Intent(context, CoziNotificationService.class);
        serviceIntent.setAction(CoziNotificationService.ACTION_INIT_TIMER);
        context.startService(serviceIntent);
    }

    /** Informs the main service to check to show new notifications. Called when
     * the pending reminders have been updated.
     */
    static public void sendShowNotificationIntent(Context context) {
        Intent serviceIntent = new Intent(context, CoziNotificationService.class);
        serviceIntent.setAction(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
        context.startService(serviceIntent);
    }

    static public void sendCalendarChangedIntent(Context context) {
        // Pending reminders are strangely dependent on the state of the calendar - if we have
        // an item change in one of the API calls, that means we need to get the pending reminders
        // again.
        Intent serviceIntent = new Intent(context, CoziNotificationService.class);
        serviceIntent.setAction(CoziNotificationService.ACTION_REFRESH_PENDING_NOTIFICATIONS);
        context.startService(serviceIntent);
    }

    private void refreshCalendar() {
        CalendarProvider calProvider = CalendarProvider.getInstance(getApplicationContext());

        Calendar now = Calendar.getInstance();
        Calendar nextTwoWeeks = Calendar.getInstance();
        // Example: from the 25th of a 31-day month, 14 days ahead is the 8th of the next month, so
        // both months are refreshed. From the 5th, the 19th is in the same month and one refresh
        // is made.
        nextTwoWeeks.add(Calendar.DATE, 14); // two weeks

        LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + now.toString());
        calProvider.refresh(now.getTime(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);

        // Refresh the next month only if it's different from this month; otherwise one call should suffice.
        if (now.get(Calendar.MONTH) != nextTwoWeeks.get(Calendar.MONTH)) {
            LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + nextTwoWeeks.toString());
            calProvider.refresh(nextTwoWeeks.getTime(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        }
    }

    /**
     * Cancels the refresh alarm and any pending show-notification alarm.
     */
    private void stopRefreshIntent() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // cancel matches any equal PendingIntent (same service, action and request code 0), so a
        // newly built one cancels the scheduled alarm.
        alarmMan.cancel(createRefreshIntent());
        cancelPendingNotificationAlarms();
    }

    private PendingIntent createRefreshIntent() {

        // Generate the intent itself.
        Intent refreshIntent = new Intent(this, CoziNotificationService.class);
        refreshIntent.setAction(CoziNotificationService.ACTION_REFRESH_DATA);
        // Fixed action and request code 0 make every call return an equivalent PendingIntent,
        // which scheduling and cancelling rely on.
        return PendingIntent.getService(getApplicationContext(), 0, refreshIntent, 0);
    }

    private void scheduleRefreshIntent() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // By default, run the alarm at @link INITIAL_INTERVAL - hook into the settings to
        // customize that for debugging purposes.
        long refreshInterval = PreferencesUtils.getLong(this,
                    PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 0);
        boolean overrideNotificationRefreshInterval = PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false);
        // The debug interval applies only when the override is on and the value is positive;
        // otherwise the interval is hourly. The first run is one interval from now, and inexact
        // repeating lets the system shift it.
        if (overrideNotificationRefreshInterval && (refreshInterval > 0)) {
            alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + refreshInterval, refreshInterval, createRefreshIntent());
        } else {
            alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INITIAL_INTERVAL, INITIAL_INTERVAL, createRefreshIntent());
        }
    }

    /**
     * Generates an intent to wake up the notification service where it will determine
     * what to send up to Android.
     */
    private PendingIntent createShowIntent() {

        // Generate the intent itself.
        Intent showIntent = new Intent(this, CoziNotificationService.class);
        showIntent.setAction(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
        // Same fixed request code, so there is only ever one show alarm to replace or cancel.
        return PendingIntent.getService(getApplicationContext(), 0, showIntent, 0);
    }

    private void cancelPendingNotificationAlarms() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMan.cancel(createShowIntent());
    }

    /**
     * Refresh the interesting data - optionally the current calendar, and the current reminders.
     */
    private void refreshData(boolean needToRefreshCalendar) {
        if (needToRefreshCalendar) {
            refreshCalendar();
        }
        LogUtils.d(this, LOG_TAG, "Refreshing reminders");
        // The returned reminders are discarded; the call is made only for its effect.
        PendingRemindersProvider.getInstance(this).getPendingReminders();
    }
}
