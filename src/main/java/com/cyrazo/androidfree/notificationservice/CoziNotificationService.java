package com.cyrazo.androidfree.notificationservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.ViewCalendarItem;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.PendingRemindersProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.PendingReminders;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This service handles refreshing the notification data and displaying the actual notifications.
 * When this service is started with {@link #ACTION_INIT_TIMER} action, it will setup a repeating alarm (every hour,
 * unless an alternative interval is enabled in {@link PreferencesUtils}) with an action {@link #ACTION_REFRESH_DATA}.
 * The timer can be reset by sending the service an intent with a {@link #ACTION_INIT_TIMER} action again.
 * <p />
 * This service is also responsible for the actual displaying of notifications. When showing notifications, due
 * reminders are delivered and a wakeup alarm with {@link #ACTION_SHOW_NOTIFICATION} as the action is set for the next
 * pending reminder.
 * <p />
 * An intent with {@link #ACTION_REFRESH_PENDING_NOTIFICATIONS} refreshes the pending reminders without refreshing the
 * calendar.
 */
public class CoziNotificationService extends IntentService {
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyrazo.androidfree.actions.SHOW_NOTIFICATION";
    public static final String ACTION_REFRESH_DATA = "com.cyrazo.androidfree.actions.REFRESH_DATA";
    public static final String ACTION_REFRESH_PENDING_NOTIFICATIONS =
            "com.cyrazo.androidfree.actions.REFRESH_PENDING_NOTIFICATIONS";
    public static final String ACTION_INIT_TIMER = "com.cyrazo.androidfree.actions.INIT_TIMER";

    private static final String LOG_TAG = "CoziNotificationService";
    /**
     * The pattern treats 'T' and 'Z' as literal characters, so the zone comes only from the
     * setTimeZone call in the static block. Without that call, a time such as 10:00:00Z would be
     * read in the device zone.
     */
    private static final SimpleDateFormat UTC_CONVERTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // For Android notifications, we use a slight different format
    private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER = new SimpleDateFormat("M'/'d' 'h:mm' 'a");
    private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER_24_HOUR = new SimpleDateFormat("M'/'d' "
            + "'H:mm");

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    private static final int INITIAL_INTERVAL = 1000 * 60 * 60;

    public final static String KEY_APPOINTMENT_ID = "calDate";

    static {
        UTC_CONVERTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public CoziNotificationService() {
        // IntentService needs a no-argument constructor. The name given here becomes the name of
        // its worker thread.
        super(CoziNotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent coziIntent) {
        AccountFacade accFacade = new AccountFacade();
        // If the user is not logged in, forget this whole thing!
        if (accFacade.checkCredentials(this) != null) {
            final String action = coziIntent.getAction();
            LogUtils.d(this, LOG_TAG, "Handling intent: " + action);

            // Show notifications
            if (ACTION_SHOW_NOTIFICATION.equals(action)) {
                showNotifications();
                // Refresh data and timer
            } else if (ACTION_REFRESH_DATA.equals(action) || ACTION_REFRESH_PENDING_NOTIFICATIONS.equals(action)) {
                // If the preference for notifications isn't enabled, don't bother.
                if (!PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
                    LogUtils.d(this, LOG_TAG, "User has notifications off, stopping intent");
                    stopRefreshIntent();
                    // Refresh the data
                } else {
                    // Only ACTION_REFRESH_DATA reloads the calendar.
                    // ACTION_REFRESH_PENDING_NOTIFICATIONS reloads just the reminders.
                    refreshData(ACTION_REFRESH_DATA.equals(action));
                }
            } else if (ACTION_INIT_TIMER.equals(action)) {
                LogUtils.d(this, LOG_TAG, "Initializing timer");
                initTimerAndRefresh();
            }
            // If the user is logged out, stop refreshing
        } else {
            LogUtils.d(this, LOG_TAG, "User is logged out, stopping.");
            // A logged-out user loses both the repeating refresh alarm and any pending show alarm.
            stopRefreshIntent();
        }
    }

    /**
     * Parses a UTC time string.
     *
     * @param date The pending reminder time in UTC.
     * @return Parsed date, or null if it couldn't be parsed.
     */
    private Date convertUTCTime(String date) {
        Date convertedDate = null;
        try {
            convertedDate = UTC_CONVERTER.parse(date);
        } catch (ParseException e) {
            LogUtils.e(this, LOG_TAG, "Failed to convert date: " + date, e);
        }
        return convertedDate;
    }

    /**
     * Delivers the pending reminders that became due since the last delivery and sets the next time when this
     * service should be woken.
     */
    private void showNotifications() {
        final long lastReminderTime = PreferencesUtils.getLong(this,
                PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 0L);
        LogUtils.d(this, LOG_TAG, "Displaying notifications and scheduling next show, lst reminder time: "
                + lastReminderTime);

        final String memberId =
                PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
        LogUtils.d(this, LOG_TAG, "Member ID to deliver: " + memberId);
        // If we don't have a valid member ID, we can't do anything. Stop right here.
        if (StringUtils.isNullOrEmpty(memberId)) {
            LogUtils.d(this, LOG_TAG, "No member ID, giving up!");
            // Otherwise, continue on.
        } else {
            PendingRemindersProvider pendingProvider = PendingRemindersProvider.getInstance(this);
            final PendingReminders pendingReminders = pendingProvider.getPendingReminders();
            if (pendingReminders != null) {
                List<PendingReminders.Reminder> reminders = pendingReminders.getReminders();
                final long currentTime = System.currentTimeMillis();
                long lastReminderTimeShown = lastReminderTime;
                // The loop stops at the first reminder that is not yet due, and later entries are
                // never examined. So the list order decides which reminder gets the wakeup alarm,
                // and only one alarm is set per pass.
                for (PendingReminders.Reminder item : reminders) {
                    // A reminder whose time cannot be parsed is logged and skipped. It never moves
                    // the stored delivery time.
                    final Date date = convertUTCTime(item.getUtcTime());
                    // This really shouldn't happen, but just in case.
                    if (date == null) {
                        LogUtils.d(this, LOG_TAG, "Failed to convert date: " + item.getUtcTime());
                        // Then just skip this one
                    } else {
                        final long reminderTime = date.getTime();
                        // Skip reminders that were already delivered.
                        if (reminderTime <= lastReminderTime) {
                            continue;
                        }
                        // If this reminder is in the past, deliver it.
                        if (reminderTime < currentTime) {
                            deliverNotification(item, date, memberId);
                            // This holds the time of the last reminder delivered in list order,
                            // not the largest time seen.
                            lastReminderTimeShown = reminderTime;
                            // If this reminder is in the future, set the wakeup time to show at.
                        } else {
                            // This turns the wall-clock gap into the elapsed-realtime base. A
                            // reminder 90,000 ms ahead with elapsedRealtime 5,000,000 sets the
                            // alarm at 5,090,000, and changes to the wall clock do not move it.
                            final long offset = reminderTime - currentTime;
                            AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // createShowIntent always builds the same PendingIntent, so this
                            // replaces any earlier show alarm instead of adding another.
                            alarmMan.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + offset,
                                    createShowIntent());
                            LogUtils.d(this, LOG_TAG, "Before setting new wakeup time, offset: " + offset
                                    + ", systemTime: " + SystemClock.elapsedRealtime());
                            LogUtils
                                    .d(this, LOG_TAG, "Setting new wakeup time: " + (SystemClock.elapsedRealtime()
                                            + offset));
                            break;
                        }
                    }
                }
                // This is written even when the loop breaks early. If nothing was delivered, the
                // stored value is rewritten unchanged. Nothing is written when there are no
                // pending reminders.
                PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME,
                        lastReminderTimeShown);
            }
        }
    }

    /**
     * Sends the notification for a given reminder to Android.
     *
     * @param reminder     The reminder to deliver
     * @param reminderTime Converted UTC reminder time, used to look up the day if the event time is unknown
     * @param userMemberId The user's member ID (if it doesn't contain this, ignore the event)
     */
    private void deliverNotification(PendingReminders.Reminder reminder, Date reminderTime, String userMemberId) {
        final CalendarProvider calProvider = CalendarProvider.getInstance(this.getApplicationContext());
        final Date eventDate = convertUTCTime(reminder.getUtcEventTime());
        // Fall back to reminder time if we don't know the actual event date
        Date selectedDate = reminderTime;
        if (eventDate != null) {
            selectedDate = eventDate;
        }
        final Day selectedDay = calProvider.getDay(selectedDate, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);

        List<CalendarItem> itemList = selectedDay.getCalendarItems();
        String title = getString(R.string.label_notification_title);
        String text = getString(R.string.label_default_notification_text);
        String calendarItemId = null;
        if (itemList != null) {
            // The loop does not break, so if several items share the id, the last one sets the
            // title and text.
            for (CalendarItem item : itemList) {
                // Only match the right calendar time and only show if the logged in user is an attendee.
                if (item.getId().equals(reminder.getCalendarItemId())) {
                    // A matching item without this member ends delivery entirely: no notification
                    // is shown at all.
                    if (!item.hasAttendeeOrIsAll(userMemberId)) {
                        LogUtils.d(this, LOG_TAG, "Item found, doesn't contain member ID: description: "
                                + item.getDescription());
                        return;
                    }

                    // This reminder was sent to our device. Use the date format matching the 12/24 hour setting.
                    SimpleDateFormat dateFormat = NOTIFICATION_DATE_CONVERTER;
                    if (android.text.format.DateFormat.is24HourFormat(this)) {
                        dateFormat = NOTIFICATION_DATE_CONVERTER_24_HOUR;
                    }

                    title = dateFormat.format(item.getStartDateTime());
                    text = getString(R.string.label_reminder) + ": " + item.getDescription();
                    calendarItemId = item.getId();
                }
            }
        }
        // The raw event date is passed, not the fallback. When the event date is unknown, the
        // notification opens the list view.
        sendNotificationToAndroid(title, text, eventDate, calendarItemId);
    }

    /**
     * Sends the notification for a given calendar item id to Android.
     *
     * @param title          The title to show the user.
     * @param text           The text to show the user.
     * @param date           The date of the calendar event.
     * @param calendarItemId The item that this notification and intent is associated with.
     */
    @SuppressWarnings("deprecation")
    private void sendNotificationToAndroid(String title, String text, Date date, String calendarItemId) {
        NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
        // A value of 0 keeps a count from being shown on the notification.
        notification.number = 0;
        // When the user touches it in the Android status bar, clear the status bar
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Add sound and vibrate to the defaults, but don't overwrite any of them.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        Intent returnIntent;
        // This stays 0 for the list intent, so that request code varies only with the time.
        int itemIntentPart = 0;
        // If we don't have a unique calendar item ID, then the event is gone. Just go to the calendar activity.
        if (date == null || StringUtils.isNullOrEmpty(calendarItemId)) {
            returnIntent = new Intent(getApplicationContext(), ViewCalendarItemList.class);
            returnIntent.putExtra("ExtraCreationContext", "Notification");
            // Display the item that was selected, using the event date.
        } else {
            returnIntent = new Intent(getApplicationContext(), ViewCalendarItem.class);
            returnIntent.putExtra(CalendarItem.class.getName(), calendarItemId);
            returnIntent.putExtra(Day.class.getName(), date);
            returnIntent.putExtra("mSelectedCalView", ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW.ordinal());
            // Vary the request code per item, otherwise the pending intents will be the same.
            itemIntentPart = calendarItemId.hashCode();
        }

        // Add the extra id here to set the type to make sure this intent is always different - otherwise, we will be 
        // returning the same intent and not the right one.
        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                (int) (System.currentTimeMillis() + itemIntentPart), returnIntent, 0);
        notification.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
        // The notification id is derived from the text.
        notifMan.notify(text.hashCode(), notification);
    }

    /**
     * Initializes the last reminder time to the current time.
     */
    private void initializeLastDeliveryTime() {
        // The flag makes the start time get stamped only once per enable. It is cleared when
        // notifications are turned off, so re-enabling skips reminders that fell due while off.
        final boolean initialized = PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, false);
        if (!initialized) {
            long currentTime = System.currentTimeMillis();
            PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME,
                    currentTime);
            PreferencesUtils.putBoolean(this,
                    PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, true);
        }
    }

    /**
     * If notifications are enabled by user preference, turn them on, otherwise, stop any alarms sending us data.
     */
    private void initTimerAndRefresh() {
        LogUtils.d(this, LOG_TAG, "Init timer stopping intent.");
        // Stopping first clears both the refresh alarm and the show alarm. showNotifications below
        // sets a fresh show alarm if a reminder is still ahead.
        stopRefreshIntent();
        if (PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
            LogUtils.d(this, LOG_TAG, "Pref is enabled, scheduling intent.");
            // This must run before showNotifications. Otherwise the stored time on first enable is
            // 0, and every past reminder would be delivered.
            initializeLastDeliveryTime();
            scheduleRefreshIntent();
            // This works from the reminders already held, before refreshData fetches new ones.
            showNotifications();
            refreshData(true);
            // If we don't want notifications anymore, make sure we don't do this again unless we toggle the on/off setting
            // again.
        } else {
            PreferencesUtils
                    .putBoolean(this, PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED,
                            false);
        }
    }

    /**
     * Initializes the timer for refresh data and shows due notifications. This method should be called any time a
     * user preference for notifications changes.
     */
    public static void initTimer(Context context) {
        Intent intent = new Intent(context, CoziNotificationService.class);
        intent.setAction(CoziNotificationService.ACTION_INIT_TIMER);
        context.startService(intent);
    }

    /**
     * Sends the service an intent to show notifications.
     */
    public static void sendShowNotificationIntent(Context context) {
        Intent intent = new Intent(context, CoziNotificationService.class);
        intent.setAction(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
        context.startService(intent);
    }

    /**
     * Sends the service an intent to refresh pending notifications to show.
     */
    public static void sendCalendarChangedIntent(Context context) {
        Intent intent = new Intent(context, CoziNotificationService.class);
        intent.setAction(CoziNotificationService.ACTION_REFRESH_PENDING_NOTIFICATIONS);
        context.startService(intent);
    }

    private void refreshCalendar() {
        final CalendarProvider calProvider = CalendarProvider.getInstance(this.getApplicationContext());
        Calendar currentCal = Calendar.getInstance();
        Calendar futureCal = Calendar.getInstance();
        // The window covers 14 days. Starting on day 25 of a month, the end falls in the next
        // month, so both months are refreshed.
        futureCal.add(Calendar.DAY_OF_MONTH, 14);

        LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + currentCal.toString());
        calProvider.refresh(currentCal.getTime(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        // If current month doesn't match, refresh the future month too.
        if (currentCal.get(Calendar.MONTH) != futureCal.get(Calendar.MONTH)) {
            LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + futureCal.toString());
            calProvider.refresh(futureCal.getTime(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        }
    }

    /**
     * Stops refreshing intent and removes any alarms.
     */
    private void stopRefreshIntent() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMan.cancel(createRefreshIntent());
        cancelPendingNotificationAlarms();
    }

    private PendingIntent createRefreshIntent() {
        Intent intent = new Intent(this, CoziNotificationService.class);
        intent.setAction(ACTION_REFRESH_DATA);
        // A fixed request code 0 and flags 0 yield the same PendingIntent each time, so cancel in
        // stopRefreshIntent matches the alarm set here.
        final PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        return sender;
    }

    /**
     * Schedules a repeating intent to refresh the notification timing information. The debugging interval is used
     * only if it is enabled and positive; otherwise the default interval is used.
     */
    private void scheduleRefreshIntent() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The value is in milliseconds, like INITIAL_INTERVAL, since it is passed straight to
        // AlarmManager.
        long poolValue = PreferencesUtils.getLong(this,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 0);
        final boolean poolSettingEnabled = PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false);
        // Only use the setting if it is enabled.
        if (!poolSettingEnabled || poolValue <= 0) {
            poolValue = INITIAL_INTERVAL;
        }
        // The first refresh comes one interval from now, not immediately. An inexact alarm may be
        // batched and fire late.
        alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + poolValue,
                poolValue, createRefreshIntent());
    }

    private PendingIntent createShowIntent() {
        Intent intent = new Intent(this, CoziNotificationService.class);
        intent.setAction(ACTION_SHOW_NOTIFICATION);
        // This uses the same request code as the refresh intent. The two are kept apart only by
        // their action.
        final PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        return sender;
    }

    /**
     * Cancels the pending alarm for showing notifications.
     */
    private void cancelPendingNotificationAlarms() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMan.cancel(createShowIntent());
    }

    private void refreshData(boolean refreshCalendar) {
        if (refreshCalendar) {
            refreshCalendar();
        }
        LogUtils.d(this, LOG_TAG, "Refreshing reminders");
        final PendingRemindersProvider reminderProvider = PendingRemindersProvider.getInstance(this);
        // This triggers the refresh on the server
        reminderProvider.getPendingReminders();
    }
}
