/*
 * Wraps the JSON record of one calendar entry (appointment, to-do, planned meal or birthday) and
 * turns its stored fields into dates, times and display text. The entry stores a start day string,
 * a whole-day span and separate start and end times. The end day and the full start and end
 * date-times are derived from these, and the date-times are cached until a setter clears them. The
 * type string decides which detail wrapper is built lazily over the shared itemDetails object.
 * Attendees are kept as an array of member ids, and reminders as an array of objects with a minute
 * offset and an optional state.
 */
package com.cyrazo.androidsony.model;

import android.content.res.Resources;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem extends Model.Child {
    public static final String DAY = "day";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String ITEM_TYPE = "itemType";
    public static final String DESCRIPTION = "description";
    private static final String DESCRIPTION_SHORT = "descriptionShort";
    protected static final String ID = "id";
    private static final String ITEM_SOURCE = "itemSource";
    private static final String DATE_SPAN = "dateSpan";
    private static final String ITEM_VERSION = "itemVersion";
    static final String HOUSEHOLD_MEMBERS = "householdMembers";
    private static final String ITEM_DETAILS = "itemDetails";
    private static final String REMINDERS = "reminders";

    private static final String REMINDER_STATE = "state";
    private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
    private static final String REMINDER_STATE_SENT = "sent";

    private static final String TYPE_STRING_APPOINTMENT = "appointment";
    private static final String TYPE_STRING_TODO = "todo";
    private static final String TYPE_STRING_PLANNED_MEAL = "planned_meal";
    private static final String TYPE_STRING_BIRTHDAY = "birthday";

    /**
     * Kept only in memory, not in the JSON: setSelectedDate and the public setStartDay paths
     * update this together with mOccurrenceStartDay.
     */
    private Date mSelectedDate = null;
    private String mOccurrenceStartDay = null;
    Date mStartDateTime = null; // cached; cleared whenever the day or times change
    /**
     * Filled by getEndDateTime from start day plus span plus end time, and reset with
     * mStartDateTime by clearDateTimes.
     */
    Date mEndDateTime = null;
    /**
     * Built on first request and reused afterwards, so a later type change does not replace a
     * wrapper that already exists.
     */
    private AppointmentDetails mApptDetails = null;
    private ToDoDetails mToDoDetails = null;

    public CalendarItem(Model parent) {
        super(parent);
    }

    public CalendarItem(Model parent, JSONObject obj) {
        super(parent, obj);
    }

    public CalendarItem(JSONObject obj) {
        super(obj);
    }

    public CalendarItem(String json) {
        super(json);
    }

    public CalendarItem(Date selectedDate, CalendarItemType itemType) {
        this.setType(itemType);
        initializeDefault(selectedDate);
        clearChanged();
    }

    /**
     * Start and end are the same day, so the span is 0 and the setStartTime/setEndTime ordering
     * guards apply. Both times come from a fresh Time truncated to the hour, one hour and two
     * hours later respectively.
     */
    private void initializeDefault(Date selectedDate) {
        this.setStartDay(selectedDate);
        this.setEndDay(selectedDate);
        Time startTime = new Time();
        startTime.truncToHour();
        startTime.addHours(1);
        this.setStartTime(startTime);

        Time endTime = new Time();
        endTime.truncToHour();
        endTime.addHours(2);
        this.setEndTime(endTime);
    }

    @Override
    public void setRandomId() {
        this.set(this.getIdFieldName(), UUID.randomUUID().toString() + "-a");
    }

    @Override
    protected String getIdFieldName() {
        return ID;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Date fields
    //

    public String getOccurrenceStartDay() {
        return mOccurrenceStartDay;
    }

    public Date getSelectedDate() {
        return mSelectedDate;
    }

    private void clearDateTimes() {
        mStartDateTime = null;
        mEndDateTime = null;
    }

    public Date getStartDay() {
        return this.getDate(DAY);
    }

    public String getStartDayStr() {
        return this.getString(DAY);
    }

    public void setStartDay(String day) {
        setStartDay(day, false);
    }

    /**
     * Stores the day and drops the cached date-times. Unless keepSelectedDate is set, it also
     * makes this day the occurrence day. mOccurrenceStartDay is assigned before parsing, so after
     * a parse failure it can disagree with mSelectedDate.
     */
    private void setStartDay(String day, boolean keepSelectedDate) {
        this.setDate(DAY, day);
        clearDateTimes();
        if (!keepSelectedDate) {
            mOccurrenceStartDay = day;
            try {
                mSelectedDate = sDf.parse(day);
            } catch (ParseException e) {
                // ignored; the selected date stays unchanged
            }
        }
    }

    public void setStartDay(Date day) {
        setStartDay(day, false);
    }

    /**
     * A null day is stored as a null string rather than rejected.
     */
    public void setStartDay(Date day, boolean keepSelectedDate) {
        String fmt = null;
        if (day == null) {
            fmt = null;
        } else {
            fmt = sDf.format(day);
        }
        setStartDay(fmt, keepSelectedDate);
    }

    /**
     * Changes only the in-memory occurrence tracking; the stored DAY field is left as it is.
     */
    public void setSelectedDate(Date selectedDate) {
        mSelectedDate = selectedDate;
        mOccurrenceStartDay = sDf.format(mSelectedDate);
    }

    /**
     * The end day is not stored directly; it becomes the span in days from the start day, so a
     * start day must already be set. Example: start on the 10th and end on the 13th gives span 3.
     * End on the 8th moves the start to the 8th with span 0, which also resets the selected date.
     */
    public void setEndDay(Date d) {
        if (d.before(this.getStartDay())) {
            this.setStartDay(d);
            this.setDateSpan(0);
        } else {
            this.setDateSpan(DateUtils.subtractDays(d, this.getStartDay()));
        }
    }

    /**
     * Combines getEndDay (which already takes one day off all-day items) with the end time's
     * hours, minutes and seconds, so it can differ from getEndDateTime by a day.
     */
    public Date getEndDate() {
        Date endDay = getEndDay();
        Time endTime = getEndTime();
        Date endDate = new Date(endDay.getTime());
        endDate.setHours(endTime.getHours());
        endDate.setMinutes(endTime.getMinutes());
        endDate.setSeconds(endTime.getSeconds());
        return endDate;
    }

    public void setEndDay(String d) {
        try {
            Date dd = sDf.parse(d);
            this.setEndDay(dd);
        } catch (ParseException e) {
            LogUtils.log("model", "problem with setting end day with string", e);
        }
    }

    /**
     * For all-day items the stored span counts up to the following midnight, so one day is taken
     * off. Example: an all-day item on the 10th with span 1 ends on the 10th, and with span 3 it
     * ends on the 12th. A timed item with span 2 ends on the 12th.
     */
    public Date getEndDay() {
        Date startDay = getStartDay();
        int dateDiff = getDateSpan();
        if (isAllDay()) {
            dateDiff--;
        }
        return ((dateDiff > 0) ? DateUtils.getDatePlusDays(startDay, dateDiff) : startDay);
    }

    public String getDescriptionShort() {
        return this.getString(DESCRIPTION_SHORT);
    }

    public String getDescription() {
        return this.getString(DESCRIPTION);
    }

    public void setDescription(String desc) {
        this.set(DESCRIPTION, desc);
    }

    public int getItemVersion() {
        return this.getInt(ITEM_VERSION);
    }

    public String getSource() {
        return this.getString(ITEM_SOURCE);
    }

    public void setType(CalendarItemType type) {
        this.set(ITEM_TYPE, type.getString());
    }

    /**
     * Any unrecognised stored type reads back as an appointment. A type must be stored before
     * calling this.
     */
    private CalendarItemType getType() {
        return CalendarItemType.getFromString(this.getString(ITEM_TYPE));
    }

    public String getTypeString() {
        return getType().getString();
    }

    public Time getStartTime() {
        return this.getTime(START_TIME);
    }

    public Time getEndTime() {
        return this.getTime(END_TIME);
    }

    public CalendarItemType getTypeForSwitchStatement() {
        return getType();
    }

    public boolean isAppointment() {
        return CalendarItemType.CALENDAR_TYPE_APPOINTMENT.equals(getType());
    }

    public boolean isBirthday() {
        return CalendarItemType.CALENDAR_TYPE_BIRTHDAY.equals(getType());
    }

    public boolean isTodo() {
        return CalendarItemType.CALENDAR_TYPE_TODO.equals(getType());
    }

    public boolean isMeal() {
        return CalendarItemType.CALENDAR_TYPE_PLANNED_MEAL.equals(getType());
    }

    /**
     * When the item is within one day (span 0) and the new start is after the end, the end is
     * moved up to the start. setEndTime then sees the two times equal and calls setStartTime once
     * more with the same value, where the check is false and the calls stop.
     */
    public void setStartTime(Time s) {
        clearDateTimes();
        set(START_TIME, s);
        if (getDateSpan() == 0 && s.after(getEndTime()))
            setEndTime(s);
    }

    /**
     * This mirrors setStartTime: on single-day items an end that is not after the start pulls the
     * start back to it.
     */
    public void setEndTime(Time e) {
        clearDateTimes();
        set(END_TIME, e);
        if (getDateSpan() == 0 && !e.after(getStartTime()))
            setStartTime(e);
    }

    public int getDateSpan() {
        // Negative stored spans read as 0.
        return Math.max(0, getInt(DATE_SPAN));
    }

    public void setDateSpan(int i) {
        clearDateTimes();
        set(DATE_SPAN, i);
    }

    public int getDurationMinutes() {
        // Returns 0 when there is no end time. Otherwise the minutes are worked out by Time from
        // the start time and the day span.
        return (getEndTime() == null) ? 0 : getEndTime()
                .getDurationMinutes(getStartTime(), getDateSpan());
    }

    public Date getStartDateTime() {
        // Built from the raw DAY and START_TIME strings and kept until a day, time or span setter
        // clears it.
        if (mStartDateTime == null)
            mStartDateTime = getDateTime(getStartDayStr(), getString(START_TIME));
        return mStartDateTime;
    }

    /**
     * Uses the start day plus the full span with no all-day adjustment. An all-day item on the
     * 10th with span 1 therefore ends at midnight of the 11th. Hour and minute come from the end
     * time, which must be set.
     */
    public Date getEndDateTime() {
        if (mEndDateTime == null) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(DateUtils.getDatePlusDays(getStartDay(), getDateSpan()));
            Time time = getEndTime();
            cal.set(java.util.Calendar.HOUR, time.getHours());
            cal.set(java.util.Calendar.MINUTE, time.getMinutes());
            mEndDateTime = cal.getTime();
        }
        return mEndDateTime;
    }

    /**
     * All-day needs a span of at least one day plus either no times at all or both times at
     * midnight. Example: 00:00 to 00:00 with span 1 is all-day, while the same times with span 0
     * are not.
     */
    public boolean isAllDay() {
        Time s = getStartTime();
        Time e = getEndTime();
        return getDateSpan() >= 1 && (((s == null && e == null)) || (s != null && e != null && s.isMidnight() && e.isMidnight()));
    }

    /**
     * Spanning items without a start time count as all-day on any date. Otherwise the item must
     * cover the whole window from selectedDate to one day later. Example: selected day the 10th,
     * item from the 9th at 20:00 to the 11th at 08:00 gives true.
     */
    private boolean isAllDay(final Date selectedDate) {
        boolean allDay = true;
        if (getDateSpan() < 1 || getStartTime() != null) {
            Date nextDay = DateUtils.getDatePlusDays(selectedDate, 1);
            Date s = getStartDateTime();
            Date e = getEndDateTime();
            // all day on the selected date only if the item spans the whole day
            allDay = (s.before(selectedDate) || s.equals(selectedDate))
                    && (e.after(nextDay) || e.equals(nextDay));
        }

        return allDay;
    }

    public String getEndTimeDisplay(boolean is24HourFormat) {
        // All-day items show no end time.
        return isAllDay() ? "" : getEndTime().getDisplayString(is24HourFormat);
    }

    public String getStartTimeDisplay(Resources resources, boolean is24HourFormat) {
        return getStartTimeDisplay(resources, null, is24HourFormat, false);
    }

    /**
     * The type labels win over any time for birthdays, to-dos and meals. The remaining items show
     * "all day" first, then null if they began before the selected date, then the formatted start.
     * When no selectedDate is given, startedBefore stays false, so the null result cannot occur.
     */
    public String getStartTimeDisplay(Resources resources, Date selectedDate, boolean is24HourFormat, boolean abbreviated) {
        String displayText;

        if (isBirthday()) {
            displayText = resources.getString(R.string.label_calendar_item_birthday);
        } else if (isTodo()) {
            displayText = resources.getString(R.string.label_calendar_item_todo);
        } else if (isMeal()) {
            displayText = resources.getString(R.string.label_calendar_item_dinner);
        } else {
            boolean allDay;

            boolean startedBefore = false;
            if (selectedDate != null) {
                allDay = isAllDay(selectedDate);
                startedBefore = getStartDateTime().before(selectedDate);
            } else {
                allDay = isAllDay();
            }

            if (allDay) {
                displayText = resources.getString(R.string.label_calendar_item_all_day);
            } else if (startedBefore) {
                // null lets the caller decide what to show
                displayText = null;
            } else {
                displayText = getStartTime().getDisplayString(is24HourFormat, abbreviated);
            }
        }

        return displayText;
    }

    /**
     * Returns the end time only when the item ends strictly before the start of the next day.
     * Example: selected day the 10th, ending on the 10th at 17:00, shows the time, while ending at
     * midnight of the 11th or later gives null. Zero-length items and birthdays always give null.
     */
    public String getEndTimeDisplay(final Date selectedDate, boolean is24HourFormat, boolean abbrevitaed) {
        String endTimeDisplay = null;
        if (getDurationMinutes() != 0 && !isBirthday()) {
            Date nextDay = DateUtils.getDatePlusDays(selectedDate, 1);
            Date e = getEndDateTime();
            if (!e.after(nextDay) && !e.equals(nextDay)) {
                endTimeDisplay = getEndTime().getDisplayString(is24HourFormat, abbrevitaed);
            }
        }

        return endTimeDisplay;
    }

    public List<HouseholdMember> getAttendeeSet(Household household, boolean includeALL) {
        // The array is reached through getOrCreateChildArray even on reads, and member matching is
        // left to Household.
        JSONArray ar = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        return household.getMatchingMembers(ar, includeALL);
    }

    public void clearAttendeeSet() {
        clearChildArray(HOUSEHOLD_MEMBERS);
    }

    /**
     * The hasAttendee check keeps an id from being added to the array twice.
     */
    public void addAttendee(HouseholdMember hm) {
        if (!hasAttendee(hm)) {
            JSONArray ar = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
            ar.put(hm.getId());
        }
    }

    public boolean hasAttendee(Model m) {
        JSONArray ar = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        return m.belongsInParentArray(ar);
    }

    /**
     * An empty attendee array means the item is for everyone, so any id matches. Entries that
     * cannot be read as strings are logged and skipped.
     */
    public boolean hasAttendeeOrIsAll(String hmId) {
        JSONArray ar = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        if (ar.length() == 0)
            return true;
        for (int i = 0; i < ar.length(); i++) {
            try {
                if (ar.getString(i).equals(hmId))
                    return true;
            } catch (JSONException e) {
                LogUtils.log("model", "Problem parsing json", e);
            }
        }
        return false;
    }

    /**
     * Items without appointment details, such as to-dos and meals, count as read-only. For them
     * isRecurring and isRoutine give false, and setLocation does nothing.
     */
    public boolean isReadOnly() {
        AppointmentDetails details = getAppointmentDetails();
        if (details != null) {
            return details.isReadOnly();
        }
        return true;
    }

    public boolean isRecurring() {
        AppointmentDetails details = getAppointmentDetails();
        if (details != null) {
            return details.isRecurring();
        }
        return false;
    }

    public boolean isRoutine() {
        AppointmentDetails details = getAppointmentDetails();
        if (details != null) {
            return details.isRoutine();
        }
        return false;
    }

    public void setLocation(String text) {
        AppointmentDetails details = getAppointmentDetails();
        if (details != null) {
            details.setLocation(text);
        }
    }

    /**
     * Only birthdays and appointments get a wrapper, and birthday is tested first so it gets the
     * BirthdayDetails subtype. A missing itemDetails object is created and put into the item's
     * JSON, so edits through the wrapper land in this item. After a JSON error the field stays
     * null and the next call tries again.
     */
    public AppointmentDetails getAppointmentDetails() {
        if (mApptDetails == null) {
            if (isBirthday()) {
                try {
                    JSONObject json = getJSONObject();
                    if (json.has(ITEM_DETAILS)) {
                        mApptDetails = new BirthdayDetails(json.getJSONObject(ITEM_DETAILS), this);
                    } else {
                        JSONObject details = new JSONObject();
                        json.put(ITEM_DETAILS, details);
                        mApptDetails = new BirthdayDetails(details, this);
                    }
                } catch (JSONException e) {
                    LogUtils.log("model", "problem with JSON", e);
                }
            } else if (isAppointment()) {
                try {
                    JSONObject json = getJSONObject();
                    if (json.has(ITEM_DETAILS)) {
                        mApptDetails = new AppointmentDetails(json.getJSONObject(ITEM_DETAILS), this);
                    } else {
                        JSONObject details = new JSONObject();
                        json.put(ITEM_DETAILS, details);
                        mApptDetails = new AppointmentDetails(details, this);
                    }
                } catch (JSONException e) {
                    LogUtils.log("model", "problem with JSON", e);
                }
            }
        }
        return mApptDetails;
    }

    public BirthdayDetails getBirthdayDetails() {
        if (isBirthday()) {
            AppointmentDetails birthdayDetails = getAppointmentDetails();
            // The instanceof guard covers a wrapper that was cached while the item had another
            // type.
            if (birthdayDetails != null && birthdayDetails instanceof BirthdayDetails) {
                return ((BirthdayDetails) birthdayDetails);
            }
        }

        return null;
    }

    /**
     * Follows the same lazy pattern over the same itemDetails key, but only for to-dos. For other
     * types it returns whatever is cached, normally null.
     */
    public ToDoDetails getTodoListItemDetails() {
        if (isTodo() && mToDoDetails == null) {
            try {
                JSONObject json = getJSONObject();
                if (json.has(ITEM_DETAILS)) {
                    mToDoDetails = new ToDoDetails(json.getJSONObject(ITEM_DETAILS), this);
                } else {
                    JSONObject details = new JSONObject();
                    json.put(ITEM_DETAILS, details);
                    mToDoDetails = new ToDoDetails(details, this);
                }
            } catch (JSONException e) {
                LogUtils.log("model", "problem with JSON", e);
            }
        }

        return mToDoDetails;
    }

    /**
     * Replaces the whole reminder list; an empty array just clears it. New entries carry no state
     * field, so they count as not sent.
     */
    public void setRemindersMinutesBefore(int[] minutesBefore) {

        clearReminders();
        for (int i = 0; i < minutesBefore.length; ++i) {
            set(null, REMINDERS, i, REMINDER_MINUTES_BEFORE, minutesBefore[i]);
        }
    }

    /**
     * "Not sent" means the entry has no state key at all. Example: [{minutesBefore 15},
     * {minutesBefore 60, state "sent"}] gives [15] here and [60] from the sent list. An entry with
     * any other state value appears in neither list.
     */
    public int[] getRemindersMinutesBeforeNotSent() {
        JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);

        List<Integer> minutesBefores = new ArrayList<Integer>(0);

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length; ++i) {
                try {
                    // Entries without minutesBefore throw here and are logged and skipped.
                    if (!jsonArray[i].has(REMINDER_STATE)) {
                        minutesBefores.add(jsonArray[i].getInt(REMINDER_MINUTES_BEFORE));
                    }
                } catch (JSONException e) {
                    LogUtils.log("model", "problem with JSON", e);
                }
            }
        }

        int[] minutesBeforesArray = new int[minutesBefores.size()];
        for (int i = 0; i < minutesBeforesArray.length; ++i) {
            minutesBeforesArray[i] = minutesBefores.get(i);
        }

        return minutesBeforesArray;
    }

    public int[] getRemindersMinutesBeforeSent() {
        JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);

        List<Integer> sentMinutesBefores = new ArrayList<Integer>(0);

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length; ++i) {
                try {
                    if (jsonArray[i].has(REMINDER_STATE)) {
                        String reminderState = jsonArray[i].getString(REMINDER_STATE);
                        if (REMINDER_STATE_SENT.equals(reminderState)) {
                            sentMinutesBefores.add(jsonArray[i].getInt(REMINDER_MINUTES_BEFORE));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.log("model", "problem with JSON", e);
                }
            }
        }

        int[] sentMinutesBeforesArray = new int[sentMinutesBefores.size()];
        for (int i = 0; i < sentMinutesBeforesArray.length; ++i) {
            sentMinutesBeforesArray[i] = sentMinutesBefores.get(i);
        }

        return sentMinutesBeforesArray;
    }

    /**
     * Counts every reminder entry, whether sent or not.
     */
    public boolean hasReminders() {
        JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
        return jsonArray != null && jsonArray.length > 0;
    }

    public void clearReminders() {
        clearField(REMINDERS);
    }

    /**
     * The string of each constant is what gets stored under itemType.
     */
    public enum CalendarItemType {
        CALENDAR_TYPE_APPOINTMENT(TYPE_STRING_APPOINTMENT),
        CALENDAR_TYPE_TODO(TYPE_STRING_TODO),
        CALENDAR_TYPE_PLANNED_MEAL(TYPE_STRING_PLANNED_MEAL),
        CALENDAR_TYPE_BIRTHDAY(TYPE_STRING_BIRTHDAY);

        private final String mTypeString;

        CalendarItemType(String typeString) {
            mTypeString = typeString;
        }

        public String getString() {
            return mTypeString;
        }

        public static CalendarItemType getFromString(String type) {
            // Matching is exact and case-sensitive, and the appointment string is reached only
            // through the fallback.
            if (type.equals(TYPE_STRING_TODO)) {
                return CALENDAR_TYPE_TODO;
            } else if (type.equals(TYPE_STRING_PLANNED_MEAL)) {
                return CALENDAR_TYPE_PLANNED_MEAL;
            } else if (type.equals(TYPE_STRING_BIRTHDAY)) {
                return CALENDAR_TYPE_BIRTHDAY;
            } else {
                // unknown types fall back to appointment
                return CALENDAR_TYPE_APPOINTMENT;
            }
        }
    }
}
