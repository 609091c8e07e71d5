/*
 * Builds an appointment JSON in another layout from a CalendarItem. The id loses its last two
 * characters, and date span, start day, version, subject and times are copied. Household members
 * go under details as attendeeSet, and location and notes come from the appointment details.
 * Unsent reminder offsets and the recurrence object are added last. The date span is set before
 * the times because the time setters consult it to keep start and end ordered.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.Time;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Old-style appointment JSON built from a CalendarItem.
 */

public class Appointment_OldStyle extends Model {
	protected static final String ID = "id";
	private static final String START_DAY = "startDay";
	private static final String START_TIME = "startTime";
	private static final String DATE_SPAN = "dateSpan";
	private static final String END_TIME = "endTime";
	private static final String NOTES = "notes";
	private static final String LOCATION = "location";
	private static final String REMINDERS = "reminders";
	private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
	private static final String DETAILS = "details";
	private static final String SUBJECT = "subject";
	private static final String VERSION = "version";
	private static final String RECURRENCE = "recurrence";
	private static final String ATTENDEE_SET = "attendeeSet";
	
	public Appointment_OldStyle(CalendarItem item) throws JSONException {
		super();
		
		// 	chop off the last two chars
		String id = item.getId();
		// For example, an id "4821ab" becomes "4821".
		id = id.substring(0, id.length() - 2);
		setId(id);
		
		// Must run before setStartTime and setEndTime, whose ordering checks read the date span.
		setDateSpan(item.getDateSpan());
		setStartDay(item.getStartDay());
		setVersion(item.getItemVersion());
		setSubject(item.getDescription());
		setStartTime(item.getStartTime());
		setEndTime(item.getEndTime());
		
		if (item.getJSONObject().has("householdMembers")) {
			JSONArray arr = item.getJSONObject().getJSONArray("householdMembers");
			if (arr != null) {
				// Writes into the details object, which the setters above have already written
				// fields to.
				this.getJSONObject().getJSONObject(DETAILS).put(ATTENDEE_SET, arr);
			}
		}
		
		
		AppointmentDetails details = item.getAppointmentDetails();
		if (details != null) {
			setLocation(details.getLocation());
			setNotes(details.getNotes());
		}
		
		int[] minutesBefores = item.getRemindersMinutesBeforeNotSent();
		// The reminders field is written only when at least one unsent reminder offset exists.
		if (minutesBefores.length > 0) {
			setReminderMinutesBefore(minutesBefores);
		}
		
		if (details != null && details.isRecurring()) {
			// Copies the item's recurrence object as it is, only when the details report
			// recurrence.
			getJSONObject().put(RECURRENCE, details.getJSONObject().getJSONObject(RECURRENCE));
		}
		
	}
	
	@Override
	protected String getIdFieldName() {
		return ID;
	}

	private void setStartDay(String dateStr) {
		setDate(START_DAY, dateStr);
	}
		
	private void setStartDay(Date date) {
		setStartDay(sDf.format(date));
	}

	private void setVersion(int version) {
		set(VERSION, version);
	}

	private void setReminderMinutesBefore(int[] minutesBefore) {
		// Clears the reminders first so entries from an earlier call don't remain past the new
		// array's length.
		clearReminders();
		// Each offset goes into its own entry: {15, 60} gives reminders[0].minutesBefore = 15 and
		// reminders[1].minutesBefore = 60.
		for (int i = 0; i < minutesBefore.length; i++) {
			set(null, REMINDERS, i, REMINDER_MINUTES_BEFORE, minutesBefore[i]);
		}
	}

	private void clearReminders() {
		clearField(REMINDERS);
	}

	private void setSubject(String subject) {
		set(DETAILS, SUBJECT, subject);
	}
	
	private Time getStartTime() {
		return getTime(DETAILS, START_TIME);
	}
	
	private void setStartTime(Time startTime) {
		set(DETAILS, START_TIME, startTime);
		
		// on a single-day event, keep the end time no earlier than the start time
		if (getDateSpan() == 0 && startTime.after(getEndTime())) {
			setEndTime(startTime);
		}
	}

	private void setEndTime(Time endTime) {
		set(DETAILS, END_TIME, endTime);
		// On a single-day event, an end no later than the start pulls the start back. With start
		// 10:00 and end 9:00, the start becomes 9:00. The nested setStartTime then sees the start
		// is not after the end and stops.
		if (getDateSpan() == 0 && !endTime.after(getStartTime())) {
			setStartTime(endTime);
		}
	}
	
	private Time getEndTime() {
		return getTime(DETAILS, END_TIME);
	}
	
	private int getDateSpan() {
		// A negative stored span is clamped to 0, so it is treated as a single-day event.
		return Math.max(0, getInt(DETAILS, DATE_SPAN));
	}
	
	private void setDateSpan(int dateSpan) {
		set(DETAILS, DATE_SPAN, dateSpan);
	}

	private void setLocation(String location) {
		set(DETAILS, LOCATION, location);
	}
	
	private void setNotes(String notes) {
		set(DETAILS, NOTES, notes);
	}
	
}
