/*
 * Turns pending calendar reminders into Android notifications and keeps the alarms that drive
 * this. Every intent is first checked against stored credentials, and without them both the
 * refresh and show alarms are cancelled. INIT_TIMER resets the alarms, seeds the last-delivery
 * time, arms an hourly or debug-interval refresh, shows reminders that are due, and refreshes
 * data. The two refresh actions only re-fetch data while the device-notification preference is on,
 * and only REFRESH_DATA also refreshes the calendar. SHOW_NOTIFICATION delivers reminders newer
 * than the stored last-delivery time and arms a one-shot alarm for the next one, and that stored
 * time is the state that stops repeats across runs.
 */
package com.cyrazo.android.notificationservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItem;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.android.data.PendingRemindersProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.PendingReminders;
import com.cyrazo.android.model.PendingReminders.Reminder;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.PreferencesUtils.CoziPreference;
import com.cyrazo.android.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CoziNotificationService extends IntentService {
	private static final String LOG_TAG = "CoziNotificationService";
	public static final String KEY_APPOINTMENT_ID = "calDate";
	public static final String ACTION_REFRESH_DATA = "com.cyrazo.android.actions.REFRESH_DATA";
	public static final String ACTION_INIT_TIMER = "com.cyrazo.android.actions.INIT_TIMER";
	public static final String ACTION_SHOW_NOTIFICATION = "com.cyrazo.android.actions.SHOW_NOTIFICATION";
	/**
	 * Handled like REFRESH_DATA, except that the calendar itself is not re-fetched.
	 */
	public static final String ACTION_REFRESH_PENDING_NOTIFICATIONS = "com.cyrazo.android.actions.REFRESH_PENDING_NOTIFICATIONS";

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), used as both the first delay and the
	 * repeat period of the refresh alarm unless a debug value overrides it.
	 */
	private static final int INITIAL_INTERVAL = 60 * 60 * 1000;

	private static final SimpleDateFormat UTC_CONVERTER = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		// Without this the quoted Z would be matched only as text, and times would be parsed in
		// the device's default zone.
		UTC_CONVERTER.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Month/day and a 12-hour time with an AM/PM marker, used unless the device is in 24-hour
	 * mode; both display formats use the default zone, so start times show in local time.
	 */
	private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER = new SimpleDateFormat(
			"M'/'d' 'h:mm' 'a");
	private static final SimpleDateFormat NOTIFICATION_DATE_CONVERTER_24_HOUR = new SimpleDateFormat(
			"M'/'d' 'H:mm");

	/**
	 * IntentService needs a worker thread name, and the class name is used.
	 */
	public CoziNotificationService() {
		super(CoziNotificationService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null result is treated as logged out, so the action is dropped and the alarms are
		// cancelled.
		if (new AccountFacade().checkCredentials(this) != null) {
			String action = intent.getAction();
			LogUtils
					.d(this, LOG_TAG, "Handling intent: " + action);

			if (ACTION_SHOW_NOTIFICATION.equals(action)) {
				showNotifications();
			} else if (ACTION_REFRESH_DATA.equals(action)
					|| ACTION_REFRESH_PENDING_NOTIFICATIONS.equals(action)) {
				// With notifications off, both refresh actions cancel the alarms, so an old
				// repeating refresh alarm stops itself.
				if (PreferencesUtils.getBoolean(this, CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
					// Only REFRESH_DATA refreshes the calendar; REFRESH_PENDING_NOTIFICATIONS
					// passes false and only re-fetches reminders.
					refreshData(ACTION_REFRESH_DATA.equals(action));
				} else {
					LogUtils.d(this, LOG_TAG, "User has notifications off, stopping intent");
					stopRefreshIntent();
				}
			} else if (ACTION_INIT_TIMER.equals(action)) {
				LogUtils.d(this, LOG_TAG, "Initializing timer");
				initTimerAndRefresh();
			}
		} else {
			LogUtils.d(this, LOG_TAG, "User is logged out, stopping.");
			stopRefreshIntent();
		}
	}

	/**
	 * Returns null instead of throwing when the text does not match the UTC pattern, so callers
	 * must check for null.
	 */
	private Date convertUTCTime(String utcTimeStr) {
		Date convertedDate = null;

		try {
			convertedDate = UTC_CONVERTER.parse(utcTimeStr);
		} catch (ParseException exception) {
			LogUtils.e(this, LOG_TAG, "Failed to convert date: "
					+ utcTimeStr, exception);
		}

		return convertedDate;
	}

	/**
	 * Example: with a last-delivery time of 1000, a current time of 5000 and reminders at 900,
	 * 2000, 4000 and 7000, 900 is skipped, 2000 and 4000 are delivered, an alarm is set 2000 ms
	 * ahead for 7000, and 4000 is stored.
	 */
	private void showNotifications() {
		long lastReminderTime = PreferencesUtils.getLong(this,
				CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 0);
		LogUtils.d(this, LOG_TAG,
				"Displaying notifications and scheduling next show, lst reminder time: "
						+ lastReminderTime);

		String memberId = PreferencesUtils.getString(this,
				CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
		LogUtils.d(this, LOG_TAG, "Member ID to deliver: " + memberId);
		// Without a member there is no way to check attendance, so nothing is shown and the stored
		// time stays unchanged.
		if (StringUtils.isNullOrEmpty(memberId)) {
			LogUtils.d(this, LOG_TAG, "No member ID, giving up!");
			return;
		}

		PendingRemindersProvider prProvider = PendingRemindersProvider.getInstance(this);
		PendingReminders reminders = prProvider.getPendingReminders();
		if (reminders != null) {
			List<Reminder> reminderList = reminders.getReminders();
			long currentTime = System.currentTimeMillis();
			// Starting from the old value means the stored time only moves when something is
			// delivered.
			long newReminderDeliveryTime = lastReminderTime;

			// Assuming that the list is sorted and all reminders after this one, if this one is not
			// yet hit, are future reminders
			for (Reminder reminder : reminderList) {
				Date convertedDate = convertUTCTime(reminder.getUtcTime());
				if (convertedDate == null) {
					LogUtils.d(this, LOG_TAG, "Failed to convert date: " + reminder.getUtcTime());
					continue;
				}

				long reminderTime = convertedDate.getTime();
				// Reminders at or before the last delivered time were already shown in an earlier
				// run.
				if (reminderTime <= lastReminderTime) {
					continue;
				}
				
				if (reminderTime < currentTime) {
					deliverNotification(reminder, convertedDate, memberId);
					// With the list in ascending order, this ends as the latest delivered reminder
					// time.
					newReminderDeliveryTime = reminderTime;
				} else {
					// This must be in the future
					long offset = reminderTime - currentTime;

					// Set the alarm based on the offset
					AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// The wall-clock gap is turned into an elapsed-realtime deadline; the show
					// PendingIntent always has the same action and request code, so this replaces
					// any earlier show alarm.
					alarmMan.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
							+ offset, createShowIntent());

					LogUtils.d(this, LOG_TAG, "Before setting new wakeup time, offset: " + offset
							+ ", systemTime: " + SystemClock.elapsedRealtime());
					LogUtils.d(this, LOG_TAG, "Setting new wakeup time: "
							+ SystemClock.elapsedRealtime() + offset);

					// We are done, the remaining reminders are further in the future
					break;
				}
			}

			// Stored after the loop, so the next run starts from the latest delivered reminder.
			PreferencesUtils.putLong(this,
					CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, newReminderDeliveryTime);
		}
	}

	/**
	 * Uses the matching calendar item's time and description when it is found, and otherwise falls
	 * back to a generic title and text; it returns without notifying if the item no longer lists
	 * the member or all.
	 */
	private void deliverNotification(Reminder reminder, Date pendingNotifTime, String memberId) {
		CalendarProvider calProvider = CalendarProvider.getInstance(getApplicationContext());
		String notificationDate = null;
		String notificationText = null;
		String eventId = null;

		// If we have the item, including date, display it, if not, display a generic reminder
		Date eventTime = convertUTCTime(reminder.getUtcEventTime());
		Date dateToUse = pendingNotifTime;
		if (eventTime != null) {
			dateToUse = eventTime;
		}

		// Have to make sure to do this on the same day as the item, or it may be all day or off by hours
		Day calendarDay = calProvider.getDay(dateToUse, SelectedCalendarAPI.ALL_ITEMS_API);
		List<CalendarItem> calItems = calendarDay.getCalendarItems();
		notificationDate = getString(R.string.label_notification_title);
		notificationText = getString(R.string.label_default_notification_text);

		// Try to find the item in the calendar
		if (calItems != null) {
			for (CalendarItem item : calItems) {
				// If more than one item carries this id, the last match sets the text and the
				// event id.
				if (item.getId().equals(reminder.getCalendarItemId())) {
					// Double-check that the relevant attendee hasn't been removed
					if (!item.hasAttendeeOrIsAll(memberId)) {
						LogUtils.d(this, LOG_TAG, "Item found, doesn't contain member ID: description: " + item.getDescription());
						return;
					}
					
					SimpleDateFormat formatToUse = NOTIFICATION_DATE_CONVERTER;
					if (DateFormat.is24HourFormat(this)) {
						formatToUse = NOTIFICATION_DATE_CONVERTER_24_HOUR;
					}
					
					// Shows the item's own start time, not the reminder time.
					notificationDate = formatToUse.format(item.getStartDateTime());
					notificationText = getString(R.string.label_reminder) + ": "
							+ item.getDescription();
					eventId = item.getId();
				}
			}
		}

		// Passing eventTime means the notification links to the item only when the event time
		// parsed and an item matched.
		sendNotificationToAndroid(notificationDate, notificationText, eventTime, eventId);
	}

	private void sendNotificationToAndroid(String notificationDate, String notificationText,
			Date pendingEventTime, String eventId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, notificationDate, System
				.currentTimeMillis());
		notification.number = 0;
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		Intent calIntent;

		// Launch the notification to the event if we got it, otherwise to the list of items
		int notifId = 0;
		if ((pendingEventTime != null) && !StringUtils.isNullOrEmpty(eventId)) {
			calIntent = new Intent(getApplicationContext(), ViewCalendarItem.class);
			calIntent.putExtra(CalendarItem.class.getName(), eventId);
			calIntent.putExtra(Day.class.getName(), pendingEventTime);
			calIntent.putExtra("mSelectedCalView",
					ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW.ordinal());
			notifId = eventId.hashCode();
		} else {
			calIntent = new Intent(getApplicationContext(), ViewCalendarItemList.class);
			calIntent.putExtra("ExtraCreationContext", "Notification");
		}

		PendingIntent appointmentViewIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis() + notifId, calIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), notificationDate, notificationText,
				appointmentViewIntent);
		// The id is the text's hash, so a new reminder with identical text replaces the old
		// notification instead of adding another.
		notificationManager.notify(notificationText.hashCode(), notification);
	}

	/**
	 * The flag limits seeding to once per enabling, so later INIT_TIMER runs do not push the time
	 * forward past reminders that came due in between; it is cleared when the preference is found
	 * off.
	 */
	private void initializeLastDeliveryTime() {
		if (!PreferencesUtils.getBoolean(this,
				CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, false)) {
			PreferencesUtils.putLong(this,
					CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME,
					System.currentTimeMillis());
			PreferencesUtils.putBoolean(this,
					CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, true);
		}
	}

	/**
	 * The seeding must come before showNotifications, because an unseeded stored time defaults to
	 * 0 and would deliver every past reminder at once.
	 */
	private void initTimerAndRefresh() {
		LogUtils.d(this, LOG_TAG, "Init timer stopping intent.");
		// Clear all alarms that we may have outstanding
		stopRefreshIntent();

		// Set up the repeating alarms based on the settings (re-using them overwrites the
		// old one anyway)
		if (PreferencesUtils.getBoolean(this, CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
			LogUtils.d(this, LOG_TAG, "Pref is enabled, scheduling intent.");

			// Initialize the last delivery time to now, so we don't deliver anything in
			// the past.
			initializeLastDeliveryTime();

			// Make sure we update the refresh timer
			scheduleRefreshIntent();

			// Show notifications that might be outstanding
			showNotifications();

			// Refresh the calendar and reminders
			refreshData(true);
		} else {
			// Reset since we just turned off the preference
			PreferencesUtils.putBoolean(this,
					CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED, false);
		}
	}

	/**
	 * Called on to start and initialize the alarm timer tasks
	 */
	public static void initTimer(Context context) {
		// IntentService queues each started intent and handles them one at a time on its worker
		// thread.
		Intent intent = new Intent(context, CoziNotificationService.class);
		intent.setAction(ACTION_INIT_TIMER);
		context.startService(intent);
	}

	public static void sendShowNotificationIntent(Context context) {
		Intent intent = new Intent(context, CoziNotificationService.class);
		intent.setAction(ACTION_SHOW_NOTIFICATION);
		context.startService(intent);
	}

	/**
	 * Asks for a reminder re-fetch without a calendar refresh.
	 */
	public static void sendCalendarChangedIntent(Context context) {
		Intent intent = new Intent(context, CoziNotificationService.class);
		intent.setAction(ACTION_REFRESH_PENDING_NOTIFICATIONS);
		context.startService(intent);
	}

	/**
	 * Refreshes today and, when the date 14 days ahead is in another month, that date too; for
	 * example, on the 20th of a 30-day month, 14 days later is the 4th of the next month, so both
	 * months are refreshed.
	 */
	private void refreshCalendar() {
		CalendarProvider calProvider = CalendarProvider.getInstance(getApplicationContext());
		Calendar today = Calendar.getInstance();
		Calendar nextWeek = Calendar.getInstance();
		nextWeek.add(Calendar.DATE, 14);

		LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + today.toString());

		calProvider.refresh(today.getTime(), SelectedCalendarAPI.ALL_ITEMS_API);
		if (today.get(Calendar.MONTH) != nextWeek.get(Calendar.MONTH)) {
			LogUtils.d(this, LOG_TAG, "Refreshing calendar for " + nextWeek.toString());
			calProvider.refresh(nextWeek.getTime(), SelectedCalendarAPI.ALL_ITEMS_API);
		}
	}

	private void stopRefreshIntent() {
		AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// A freshly built PendingIntent matches the scheduled one by action and request code, so
		// cancel removes the existing alarm.
		alarmMan.cancel(createRefreshIntent());
		cancelPendingNotificationAlarms();
	}

	private PendingIntent createRefreshIntent() {
		Intent intent = new Intent(this, CoziNotificationService.class);
		intent.setAction(ACTION_REFRESH_DATA);
		// Same action and request code 0 on every call, so scheduling and cancelling address the
		// same alarm.
		return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
	}

	/**
	 * The debug interval is used only when its toggle is on and the value is positive, so a toggle
	 * that is on with a value of 0 falls back to the hourly interval; inexact repeating lets the
	 * system batch wakeups, so runs may drift.
	 */
	private void scheduleRefreshIntent() {
		AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long debugTimerValue = PreferencesUtils.getLong(this,
				CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 0);
		if (PreferencesUtils
				.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE,
						false)
				&& (debugTimerValue > 0)) {
			alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
					.elapsedRealtime()
					+ debugTimerValue, debugTimerValue, createRefreshIntent());
		} else {
			alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
					.elapsedRealtime()
					+ INITIAL_INTERVAL, INITIAL_INTERVAL, createRefreshIntent());
		}
	}

	private PendingIntent createShowIntent() {
		Intent intent = new Intent(this, CoziNotificationService.class);
		intent.setAction(ACTION_SHOW_NOTIFICATION);
		return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
	}

	private void cancelPendingNotificationAlarms() {
		AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Shares request code 0 with the refresh intent, but the different action keeps the two
		// alarms separate.
		alarmMan.cancel(createShowIntent());
	}

	private void refreshData(boolean refreshCalendar) {
		// Refresh the calendar if requested
		if (refreshCalendar) {
			// The calendar, when asked for, is refreshed before reminders are fetched.
			refreshCalendar();
		}

		LogUtils.d(this, LOG_TAG, "Refreshing reminders");
		PendingRemindersProvider prProvider = PendingRemindersProvider.getInstance(this);
		prProvider.getPendingReminders();
	}

}
