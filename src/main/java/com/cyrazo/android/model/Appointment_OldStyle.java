/*
 * Converts a CalendarItem into an older appointment JSON layout. The constructor copies the id,
 * date span, start day, version, subject, times, attendees, location, notes, unsent reminders and
 * recurrence into a fresh Model. Most fields land under details, while start day, version,
 * reminders and recurrence sit at top level. For an item with a date span of 0, the time setters
 * keep the end from falling before the start.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.Time;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Appointment_OldStyle extends Model {
    protected static final String ID = "id";
    private static final String SUBJECT = "subject";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String DETAILS = "details";
    private static final String LOCATION = "location";
    private static final String NOTES = "notes";
    private static final String REMINDERS = "reminders";
    private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
    private static final String START_DAY = "startDay";
    private static final String VERSION = "version";
    private static final String DATE_SPAN = "dateSpan";
    private static final String RECURRENCE = "recurrence";
    private static final String ATTENDEE_SET = "attendeeSet";

	@Override
	protected String getIdFieldName() {
		return ID;
	}

    public Appointment_OldStyle(CalendarItem item) throws JSONException {
        String id = item.getId();
        // the old-style id drops the last two characters
        id = id.substring(0, id.length() - 2);
        setId(id);
        // The date span is set first because setStartTime and setEndTime check it.
        setDateSpan(item.getDateSpan());
        setStartDay(item.getStartDay());
        setVersion(item.getItemVersion());
        setSubject(item.getDescription());
        setStartTime(item.getStartTime());
        setEndTime(item.getEndTime());
        // household members are passed through as the attendee set
        if (item.getJSONObject().has("householdMembers")) {
            JSONArray attendeeSetArray = item.getJSONObject().getJSONArray("householdMembers");
            if (attendeeSetArray != null) {
                // The array is placed under details.attendeeSet as it is, with no per-member
                // conversion.
                getJSONObject().getJSONObject(DETAILS).put(ATTENDEE_SET, attendeeSetArray);
            }
        }
        AppointmentDetails appointmentDetails = item.getAppointmentDetails();
        if (appointmentDetails != null) {
            setLocation(appointmentDetails.getLocation());
            setNotes(appointmentDetails.getNotes());
        }
        // Only reminders not yet sent are copied. When there are none, the reminders field is
        // never written.
        int[] minutesBefores = item.getRemindersMinutesBeforeNotSent();
        if (minutesBefores.length > 0) {
            setReminderMinutesBefore(minutesBefores);
        }
        if (appointmentDetails != null && appointmentDetails.isRecurring()) {
            // The item's whole recurrence object is copied to top level, not under details.
            getJSONObject().put(RECURRENCE, appointmentDetails.getJSONObject().getJSONObject(RECURRENCE));
        }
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

    /**
     * Existing reminders are cleared first so a shorter list leaves no stale entries. Input index
     * i becomes reminders[i].minutesBefore, so {10, 60} gives two entries.
     */
    private void setReminderMinutesBefore(int[] minutesBefore) {
        clearReminders();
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

    /**
     * With a span of 0, a start later than the end pulls the end up to it. setEndTime then sees
     * equal times and calls back here once, and the recursion stops because equal times are not
     * after each other.
     */
    private void setStartTime(Time startTime) {
        set(DETAILS, START_TIME, startTime);
        if (getDateSpan() == 0) {
            if (startTime.after(getEndTime())) {
                setEndTime(startTime);
            }
        }
    }

    /**
     * With a span of 0, an end that is not strictly after the start moves the start to it, so a
     * zero-length slot ends with both times equal.
     */
    private void setEndTime(Time endTime) {
        set(DETAILS, END_TIME, endTime);
        if (getDateSpan() == 0) {
            if (!endTime.after(getStartTime())) {
                setStartTime(endTime);
            }
        }
    }

    private Time getEndTime() {
        return getTime(DETAILS, END_TIME);
    }

    /**
     * Negative spans read as 0, so they also get the same-day time ordering.
     */
    private int getDateSpan() {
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
