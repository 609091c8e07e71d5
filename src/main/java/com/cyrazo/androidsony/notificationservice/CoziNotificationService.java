package com.cyrazo.androidsony.notificationservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.ViewCalendarItem;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.PendingRemindersProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.PendingReminders;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Handles one intent at a time on the IntentService worker thread. Every action first checks
 * credentials, and a logged-out user gets both alarms cancelled.
 */
public class CoziNotificationService extends IntentService {

    //constants used to deal with Message and Bundles.
    public static final String KEY_APPOINTMENT_ID = "calDate";

    private static final String LOG_TAG = "CoziNotificationService";
    public static final String ACTION_REFRESH_PENDING_NOTIFICATIONS = "com.cyrazo.androidsony.actions.REFRESH_PENDING_NOTIFICATIONS";
    public static final String ACTION_REFRESH_DATA = "com.cyrazo.androidsony.actions.REFRESH_DATA";
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyrazo.androidsony.actions.SHOW_NOTIFICATION";
    public static final String ACTION_INIT_TIMER = "com.cyrazo.androidsony.actions.INIT_TIMER";

    // Run every hour
    private static final int INITIAL_INTERVAL = 60 * 60 * 1000;

    // This will parse time coming from the server into time.
    private static final SimpleDateFormat UTC_CONVERTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        UTC_CONVERTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    // This will convert notification date to a user friendly version
    private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER = new SimpleDateFormat("M'/'d' 'h:mm' 'a");
    private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER_24_HOUR = new SimpleDateFormat("M'/'d' 'H:mm");

    public CoziNotificationService() {
        super(CoziNotificationService.class.getName());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check for login    
        if (new AccountFacade().checkCredentials(this) == null) {
            LogUtils.d(this, LOG_TAG, "User is logged out, stopping.");
            stopRefreshIntent();
            return;
        }

        String action = intent.getAction();
        LogUtils.d(this, LOG_TAG, "Handling intent: " + action);
        
        if (ACTION_SHOW_NOTIFICATION.equals(action)) {
            showNotifications();
        } else if (ACTION_REFRESH_DATA.equals(action) || ACTION_REFRESH_PENDING_NOTIFICATIONS.equals(action)) {
            // A refresh arriving after notifications were switched off cancels the alarms instead
            // of refreshing.
            boolean deviceNotificationsOn = PreferencesUtils.getBoolean(this, 
            		PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
            if (!deviceNotificationsOn) {
                LogUtils.d(this, LOG_TAG, "User has notifications off, stopping intent");
                stopRefreshIntent();
                return;
            }
            
            // Only the periodic refresh also reloads the calendar.
            refreshData(ACTION_REFRESH_DATA.equals(action));
        } else if (ACTION_INIT_TIMER.equals(action)) {
            LogUtils.d(this, LOG_TAG, "Initializing timer");
            initTimerAndRefresh();
        }
    }
    
    /**
     * Returns null when the string doesn't match the pattern. Callers either skip that reminder or
     * fall back to another time.
     */
    private Date convertUTCTime(String toDate) {
        Date retDate = null;
        try {
            retDate = UTC_CONVERTER.parse(toDate);
        } catch (ParseException e) {
            LogUtils.e(this, LOG_TAG, "Failed to convert date: " + toDate, e);
        }
        return retDate;
    }
    
    /**
     * Relies on reminders arriving in ascending time order. Every one after the stored cursor that
     * is already due is delivered, and the first future one ends the pass with an alarm set for
     * it.
     */
    private void showNotifications() {
        
    	/* We are going to keep a cursor on the last notification we've sent. This cursor is for the
    	 * last notification we have sent to the system. We'll update this.
    	 */
    	long lastDeliveryTime = PreferencesUtils.getLong(this, 
    			PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 0);
        LogUtils.d(this, LOG_TAG, "Displaying notifications and scheduling next show, lst reminder time: " + lastDeliveryTime);
        
        String membersToDeliver = PreferencesUtils.getString(this, 
        		PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
        
        LogUtils.d(this, LOG_TAG, "Member ID to deliver: " + membersToDeliver);
        
        if (StringUtils.isNullOrEmpty(membersToDeliver)) {
            LogUtils.d(this, LOG_TAG, "No member ID, giving up!");
            return;
        }
        PendingReminders pendingReminders = PendingRemindersProvider.getInstance(this).getPendingReminders();
        if (pendingReminders == null) {
            return;
        }
        List<PendingReminders.Reminder> reminders = pendingReminders.getReminders();
        Date reminderDate = null;
        // Read once so every reminder in this pass is compared against the same "now".
        long systemTime = System.currentTimeMillis();
        
        // Holds the time of the last reminder delivered in this pass. If no reminders are
        // delivered, the last delivery time stays the same.
        long reminderTime = lastDeliveryTime;
        
        for (PendingReminders.Reminder r : reminders) {
            reminderDate = convertUTCTime(r.getUtcTime());
            if (reminderDate == null) {
                LogUtils.d(this, LOG_TAG, "Failed to convert date: " + r.getUtcTime());
                continue;
            }
            long nextReminderTime = reminderDate.getTime();
            
            // Reminders at or before the last delivery time have already been delivered.
            if (nextReminderTime > lastDeliveryTime) {
                if (nextReminderTime < systemTime) {
                    deliverNotification(r, reminderDate, membersToDeliver);
                    reminderTime = nextReminderTime;
                } else {
                    // The gap is measured in wall-clock milliseconds but added to elapsed
                    // realtime. For example, a reminder 90,000 ms ahead fires at elapsedRealtime()
                    // + 90,000, even if the wall clock changes meanwhile.
                    long offsetTimeToShow = nextReminderTime - systemTime;
                    AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // Same action and request code as createShowIntent, so this replaces any
                    // earlier show alarm rather than adding a second one.
                    alarmMan.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                    		SystemClock.elapsedRealtime() + offsetTimeToShow, createShowIntent());
                    LogUtils.d(this, LOG_TAG, "Before setting new wakeup time, offset: " + offsetTimeToShow + 
                         ", systemTime: " + SystemClock.elapsedRealtime());
                    LogUtils.d(this, LOG_TAG, "Setting new wakeup time: " + SystemClock.elapsedRealtime() + offsetTimeToShow);
                    // Only the earliest future reminder gets an alarm. Later ones are handled when
                    // that alarm runs this method again.
                    break;
                }
            }
         }
        // The cursor moves only to the last delivered reminder. Unparseable reminders never move
        // it and never block later ones.
        PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 
        		reminderTime);
        }
    
    /**
     * If the matching item lacks the member, nothing is shown, but the caller still counts the
     * reminder as delivered. If no item matches, the default title and text are sent with a null
     * id.
     */
    private void deliverNotification(PendingReminders.Reminder r, Date utcTime, String membersToDeliver) {
        CalendarProvider calProvider = CalendarProvider.getInstance(getApplicationContext());
        
        // First we try to use the actual event time, but if it's not available we fall back on the notification time.
        Date eventTime = convertUTCTime(r.getUtcEventTime());
        Date dateToUse = utcTime;
        if (eventTime != null) {
            dateToUse = eventTime;
        }

        Day day = calProvider.getDay(dateToUse, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        List<CalendarItem> calItems = day.getCalendarItems();
        String notificationTitle = getString(R.string.label_notification_title);
        String notificationText = getString(R.string.label_default_notification_text);
        String id = null;
        if (calItems != null) {
            for (CalendarItem item : calItems) {
                if (item.getId().equals(r.getCalendarItemId())) {
                    
                    // If we have any attendees, make sure that the user who we say
                    // we want notifications for is in this list.
                    if (!item.hasAttendeeOrIsAll(membersToDeliver)) {
                        LogUtils.d(this, LOG_TAG, "Item found, doesn't contain member ID: description: " + 
                        		item.getDescription());
                        return;
                    }
                    SimpleDateFormat formatToUse = NOTIFICATION_DATE_CONVERTER;
                    if (DateFormat.is24HourFormat(this)) {
                    	formatToUse = NOTIFICATION_DATE_CONVERTER_24_HOUR;
                    }
                    notificationTitle = formatToUse.format(item.getStartDateTime());
                    notificationText = getString(R.string.label_reminder) + ": " + item.getDescription();
                    id = item.getId();
                }
            }
        }
        // Passes the event time, not dateToUse. With no event time the notification opens the item
        // list even when the item was found.
        sendNotificationToAndroid(notificationTitle, notificationText, eventTime, id);
    }

    /**
     * Constructs an appropriate {@link Notification} and passes it to the {@link NotificationManager}.
     */
    private void sendNotificationToAndroid(String title, String text, Date when, String id) {

        // Get the notification manager  
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification with a tickertext string, an icon and when to show the alert   
        Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());

        // Zero counts as unset in Android, so this actually works to prevent the little red flag from showing. 
        notification.number = 0;

        // Dismiss the notification when it's tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        // Make sure we have sound and vibration
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        
        int requestCode = 0;
        Intent intent = null;
        // If this is an appointment reminder then just go to the detail for the item.
        if (when != null && !StringUtils.isNullOrEmpty(id)) {
            // Launch detail for calendar notification
            intent = new Intent(getApplicationContext(), ViewCalendarItem.class);
            intent.putExtra(CalendarItem.class.getName(), id);
            intent.putExtra(Day.class.getName(), when);
            intent.putExtra("mSelectedCalView", ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW.ordinal());
            // This is added to the truncated current time to form the PendingIntent request code.
            // Intents that differ only in extras would otherwise match an earlier PendingIntent
            // and reuse its extras.
            requestCode = id.hashCode();
        } else {
            // Otherwise open the calendar item list.
            intent = new Intent(getApplicationContext(), ViewCalendarItemList.class);
            intent.putExtra("ExtraCreationContext", "Notification");
        }
        
        // The details Intent to fire when we tap the notification
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 
        		(int) System.currentTimeMillis() + requestCode,
                intent, 0);
        notification.setLatestEventInfo(getApplicationContext(), title, text, pendingIntent);

        // The id comes from the text, so a second notification with the same text replaces the
        // first instead of stacking.
        int notificationId = text.hashCode();

        // Pass the notification to the notification manager.  
        notifManager.notify(notificationId, notification);

    }
    
    /**
     * Runs only on first enable. The cursor starts at now, so reminders from before enabling are
     * never delivered as a backlog. The flag is reset when notifications are turned off, so missed
     * reminders are skipped again on re-enable.
     */
    private void initializeLastDeliveryTime() {
    	boolean initialized = PreferencesUtils.getBoolean(this, 
    			PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, false);
    	if (!initialized) {
    		PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 
    				System.currentTimeMillis());
    		PreferencesUtils.putBoolean(this, 
    				PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, 
    				true);
    	}
    }
    
    /**
     * Both alarms are cancelled first, so turning notifications off leaves nothing scheduled. The
     * cursor must be initialized before showNotifications; a cursor of 0 would deliver every past
     * reminder in the list.
     */
    private void initTimerAndRefresh() {
    	LogUtils.d(this, LOG_TAG, "Init timer stopping intent.");
        // First thing to do is clear any pending intents.
        stopRefreshIntent();
        boolean notificationsOn = PreferencesUtils.getBoolean(this, 
        		PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        if (notificationsOn) {
        	LogUtils.d(this, LOG_TAG, "Pref is enabled, scheduling intent.");
        	initializeLastDeliveryTime();
        	scheduleRefreshIntent();
        	showNotifications();
        	refreshData(true);
        }
        else {
        	PreferencesUtils.putBoolean(this, 
        			PreferencesUtils.CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, 
        			false);
        }
    }
    
    public static void initTimer(Context context) {
    	Intent refreshIntent = new Intent(context, CoziNotificationService.class);
        refreshIntent.setAction(CoziNotificationService.ACTION_INIT_TIMER);
        context.startService(refreshIntent); 
    }
    
    public static void sendShowNotificationIntent(Context context) {
    	Intent refreshIntent = new Intent(context, CoziNotificationService.class);
    	refreshIntent.setAction(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
    	context.startService(refreshIntent);
    }
    
    /** 
     * Asks the service to refresh the pending notifications; called by NotificationServiceReceiver
     * when the calendar has changed.
     */
    public static void sendCalendarChangedIntent(Context context) {
        Intent refreshIntent = new Intent(context, CoziNotificationService.class);
        refreshIntent.setAction(CoziNotificationService.ACTION_REFRESH_PENDING_NOTIFICATIONS);
        context.startService(refreshIntent);
    }
    
    private void refreshCalendar() {
        CalendarProvider calProvider = CalendarProvider.getInstance(getApplicationContext());
        Calendar now = Calendar.getInstance();
        Calendar twoWeeksFromNow = Calendar.getInstance();
        // On day 25 of a month, 14 days ahead lands in the next month and two refreshes run. On
        // day 5 only one does.
        twoWeeksFromNow.add(Calendar.DATE, 14);
        LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + now.toString());
        calProvider.refresh(now.getTime(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        
        // If two weeks from now falls in another month, also refresh that month.
        if (now.get(Calendar.MONTH) != twoWeeksFromNow.get(Calendar.MONTH)) {
            LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + twoWeeksFromNow.toString());
            calProvider.refresh(twoWeeksFromNow.getTime(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        }
    }
    
    private void stopRefreshIntent() {
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancel matches by intent action, component and request code, so rebuilding the same
        // intent finds the scheduled alarm.
        mgr.cancel(createRefreshIntent());
        cancelPendingNotificationAlarms();
    }
    
    /**
     * Refresh and show both use request code 0. They differ only by action, so cancelling one
     * leaves the other alone.
     */
    private PendingIntent createRefreshIntent() {
        Intent alarmIntent = new Intent(this, CoziNotificationService.class);
        alarmIntent.setAction(CoziNotificationService.ACTION_REFRESH_DATA);
        return PendingIntent.getService(getApplicationContext(), 0, alarmIntent, 0);
    }
    
    private void scheduleRefreshIntent() {
        AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 60 * 60 * 1000 = 3,600,000 ms.
        long initialInterval = INITIAL_INTERVAL;
        
        // Check for special debugging cases to override regularly scheduled notifications.
        long debugOverrideInterval = PreferencesUtils.getLong(this, 
        		PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 0);
        boolean useNotificationDebug = PreferencesUtils.getBoolean(this, 
        		PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false);
        
        // The debug value, in milliseconds, is used only when its flag is on and the value is
        // positive.
        if (useNotificationDebug && debugOverrideInterval > 0) {
            initialInterval = debugOverrideInterval;
        }
        // The first run is one interval from now. After that runs are roughly every interval,
        // since inexact alarms may be batched by the system.
        alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + initialInterval, initialInterval, createRefreshIntent());
    }
    
    private PendingIntent createShowIntent() {
        Intent alarmIntent = new Intent(this, CoziNotificationService.class);
        alarmIntent.setAction(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
        return PendingIntent.getService(getApplicationContext(), 0, alarmIntent, 0);
    }
    
    /**
     * Cancel pending notification alarms
     */
    private void cancelPendingNotificationAlarms() {
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(createShowIntent());
    }

    private void refreshData(boolean refreshCalendarData) {
        if (refreshCalendarData) {
            refreshCalendar();
        }
        LogUtils.d(this, LOG_TAG, "Refreshing reminders");
        // Fetching the pending reminders refreshes them.
        PendingRemindersProvider.getInstance(this).getPendingReminders();
    }
}
