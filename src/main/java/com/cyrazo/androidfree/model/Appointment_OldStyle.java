/*
 * Builds an appointment JSON in another layout from a CalendarItem. Ids, dates and times are
 * copied through private setters, most of them under a "details" object. Household members,
 * location, notes and unsent reminders are copied too, and the recurrence object is moved to the
 * top level. The start and end time setters keep start not after end for items whose date span is
 * zero or less, so the date span must be stored before the times.
 */
package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.Time;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Appointment_OldStyle extends Model {
    protected static final String ID = "id";
    private static final String DATE_SPAN = "dateSpan";
    private static final String LOCATION = "location";
    private static final String START_DAY = "startDay";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String SUBJECT = "subject";
    private static final String NOTES = "notes";
    private static final String ATTENDEE_SET = "attendeeSet";
    private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
    private static final String RECURRENCE = "recurrence";

    private static final String DETAILS = "details";
    private static final String REMINDERS = "reminders";

    private static final String VERSION = "version";

    public Appointment_OldStyle(CalendarItem item) throws JSONException {
        final String id = item.getId();

        // Drops the last two characters of the item id, so the id needs at least two characters:
        // "abc12" becomes "abc".
        this.setId(id.substring(0, id.length() - 2));

        // Set before the times, because setStartTime and setEndTime read the date span to decide
        // whether to reorder start and end.
        this.setDateSpan(item.getDateSpan());
        this.setStartDay(item.getStartDay());
        this.setVersion(item.getItemVersion());
        this.setSubject(item.getDescription());
        this.setStartTime(item.getStartTime());
        this.setEndTime(item.getEndTime());
        if (item.getJSONObject().has("householdMembers")) {
            JSONArray householdMembersJSON = item.getJSONObject().getJSONArray("householdMembers");
            if (householdMembersJSON != null) {
                // Comes after the details setters have written into "details"; if that object were
                // absent, getJSONObject would throw a JSONException, which the constructor
                // propagates.
                this.getJSONObject().getJSONObject(DETAILS).put(ATTENDEE_SET, householdMembersJSON);
            }
        }

        AppointmentDetails details = item.getAppointmentDetails();
        if (details != null) {
            this.setLocation(details.getLocation());
            this.setNotes(details.getNotes());
        }

        // Reminders are written only when at least one is still unsent; an empty array leaves the
        // reminders field as it is.
        int[] remindersBefore = item.getRemindersMinutesBeforeNotSent();
        if (remindersBefore.length > 0) {
            this.setReminderMinutesBefore(remindersBefore);
        }

        if (details != null && details.isRecurring()) {
            // Puts the details' recurrence object itself at the top level, not under "details".
            this.getJSONObject().put(RECURRENCE, details.getJSONObject().getJSONObject(RECURRENCE));
        }
    }

    @Override
    protected String getIdFieldName() {
        return ID;
    }

    private void setStartDay(String val) {
        setDate(START_DAY, val);
    }

    private void setStartDay(Date val) {
        setStartDay(sDf.format(val));
    }

    private void setVersion(int val) {
        set(VERSION, val);
    }

    /**
     * Rebuilds the reminders from scratch, one entry per value: {10, 60} gives
     * reminders[0].minutesBefore = 10 and reminders[1].minutesBefore = 60.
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

    private void setSubject(String val) {
        set(DETAILS, SUBJECT, val);
    }

    private Time getStartTime() {
        return getTime(DETAILS, START_TIME);
    }

    /**
     * On a zero span, a start after the end moves the end to it. setEndTime then sees the end not
     * after the start and calls back with the same value, and that call's check is false, so the
     * recursion ends after one round.
     */
    private void setStartTime(Time val) {
        set(DETAILS, START_TIME, val);
        if (getDateSpan() == 0 && val.after(getEndTime())) {
            setEndTime(val);
        }
    }

    /**
     * On a zero span, an end equal to or before the start moves the start to it: start 10:00 and
     * end 9:00 becomes 9:00 to 9:00.
     */
    private void setEndTime(Time val) {
        set(DETAILS, END_TIME, val);
        if (getDateSpan() == 0 && !val.after(getStartTime())) {
            setStartTime(val);
        }
    }

    private Time getEndTime() {
        return getTime(DETAILS, END_TIME);
    }
    private int getDateSpan() {
        // Negative spans read as 0, so they get the same start/end ordering as same-day items.
        return Math.max(0, getInt(DETAILS, DATE_SPAN));
    }

    private void setDateSpan(int newV) {
        set(DETAILS, DATE_SPAN, newV);
    }

    private void setLocation(String val) {
        set(DETAILS, LOCATION, val);
    }

    private void setNotes(String val) {
        set(DETAILS, NOTES, val);
    }
}
