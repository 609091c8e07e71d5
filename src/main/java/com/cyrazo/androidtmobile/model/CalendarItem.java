/*
 * Wraps a JSON object as a calendar entry whose kind (appointment, to-do, planned meal or
 * birthday) comes from its type field, storing a start day, a day span and start and end times
 * rather than an end date. Setters for day, span and time keep these fields consistent with each
 * other and clear the cached start and end date-times so the getters rebuild them from the JSON.
 * Display helpers turn the stored values into labels for a given day. Attendee methods match
 * stored member ids against a household. Per-type details objects are built lazily over the same
 * JSON. Reminders are kept as an array of objects holding minutes-before and an optional state.
 */
package com.cyrazo.androidtmobile.model;

import android.content.res.Resources;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CalendarItem is basically a generic appointment: an appointment, to-do,
 * planned meal or birthday backed by a JSON object.
 */
public class CalendarItem extends Model.Child {

  /**
   * Day picked for this occurrence, kept in step with mOccurrenceStartDay by setSelectedDate or by
   * a start-day change that does not preserve the selection.
   */
  private Date mSelectedDate = null;
  private String mOccurrenceStartDay = null;
  /**
   * Cached combined values where null means stale; every setter that changes day, span or time
   * resets both through clearDateTimes.
   */
  Date mStartDateTime = null; // Date + Start Time
  Date mEndDateTime = null; // End Date + End Time
  /**
   * Views over the itemDetails JSON object, built on first request and reused once non-null.
   */
  private AppointmentDetails mApptDetails = null;
  private ToDoDetails mToDoDetails = null;

  // Serialized json keys
  protected static final String ID = "id";
  public static final String DESCRIPTION = "description";
  private static final String DESCRIPTION_SHORT = "descriptionShort";
  public static final String DAY = "day";
  public static final String START_TIME = "startTime";
  public static final String END_TIME = "endTime";
  private static final String DATE_SPAN = "dateSpan";
  private static final String ITEM_DETAILS = "itemDetails";
  public static final String ITEM_TYPE = "itemType";
  private static final String ITEM_VERSION = "itemVersion";
  private static final String ITEM_SOURCE = "itemSource";
  static final String HOUSEHOLD_MEMBERS = "householdMembers";
  private static final String REMINDERS = "reminders";
  private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
  private static final String REMINDER_STATE = "state";
  private static final String REMINDER_STATE_SENT = "sent";
    
  private static final String TYPE_STRING_APPOINTMENT = "appointment";
  private static final String TYPE_STRING_TODO = "todo";
  private static final String TYPE_STRING_PLANNED_MEAL = "planned_meal";
  private static final String TYPE_STRING_BIRTHDAY = "birthday";
  
  public enum CalendarItemType {
    
    CALENDAR_TYPE_APPOINTMENT(TYPE_STRING_APPOINTMENT),
    CALENDAR_TYPE_TODO(TYPE_STRING_TODO),
    CALENDAR_TYPE_PLANNED_MEAL(TYPE_STRING_PLANNED_MEAL),
    CALENDAR_TYPE_BIRTHDAY(TYPE_STRING_BIRTHDAY);
    
    private final String mTypeString;
    
    private CalendarItemType(String typeString) {
      mTypeString = typeString;
    }
    
    public String getString() {
      return mTypeString;
    }
    
    /**
     * Any string other than the to-do, meal and birthday strings, unknown ones included, falls
     * back to appointment; a null string throws because equals is called on it.
     */
    public static CalendarItemType getFromString(String typeString) {
      if (typeString.equals(TYPE_STRING_TODO)) {
        return CALENDAR_TYPE_TODO;
      } else if (typeString.equals(TYPE_STRING_PLANNED_MEAL)) {
        return CALENDAR_TYPE_PLANNED_MEAL;
      } else if (typeString.equals(TYPE_STRING_BIRTHDAY)) {
        return CALENDAR_TYPE_BIRTHDAY;
      } else {
        return CALENDAR_TYPE_APPOINTMENT;
      }
    }
  }

  public CalendarItem(Model parent) {
    super(parent);
  }

  public CalendarItem(Model parent, JSONObject obj) {
    super(parent, obj);
  }

  public CalendarItem(String json) {
    super(json);
  }

  /**
   * The type is set before the defaults are written, then clearChanged resets change tracking
   * after those defaults.
   */
  public CalendarItem(Date date, CalendarItemType t) {
    setType(t);
    initializeDefault(date);
    clearChanged();
  }
  
  public CalendarItem(JSONObject obj) {
    super(obj);
  }
  
  /**
   * Runs from the next whole hour to the hour after on the given day; e.g. if a new Time holds
   * 14:37, truncToHour gives 14:00, so the item runs 15:00 to 16:00. setEndDay must follow
   * setStartDay because it derives the span from the stored start day.
   */
  private void initializeDefault(Date date) {
    setStartDay(date);
    setEndDay(date);
    Time startTime = new Time();
    startTime.truncToHour();
    startTime.addHours(1);
    setStartTime(startTime);
    Time endTime = new Time();
    endTime.truncToHour();
    endTime.addHours(2);
    setEndTime(endTime);
  }

  @Override
  public void setRandomId() {
    set(getIdFieldName(), UUID.randomUUID().toString() + "-a");
  }

  @Override
  protected String getIdFieldName() {
    return ID;
  }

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
    return getDate(DAY);
  }
  
  public String getStartDayStr() {
    return getString(DAY);
  }

  public void setStartDay(String dateStr) {
    setStartDay(dateStr, false);
  }
  /**
   * Writing the day invalidates the cached date-times. Unless preserveSelectedDay is true, the
   * selected day follows the new start day. A string that fails to parse still updates
   * mOccurrenceStartDay but leaves mSelectedDate as it was.
   */
  private void setStartDay(String dateStr, boolean preserveSelectedDay) {
    setDate(DAY, dateStr);
    clearDateTimes();
    if (!preserveSelectedDay) {
     mOccurrenceStartDay = dateStr;  
     try {
       mSelectedDate = sDf.parse(dateStr);
     } catch (ParseException e) { }
    }
  }
 
  public void setStartDay(Date date) {
    setStartDay(date, false);
  }
  
  /**
   * A null date is stored as a null day string.
   */
  public void setStartDay(Date date, boolean preserveSelectedDay) {
    String newFormattedDay = (date == null) ? null : sDf.format(date);
    setStartDay(newFormattedDay, preserveSelectedDay);
  } 

  /**
   * The date must not be null, since it is formatted straight away.
   */
  public void setSelectedDate(Date date) {
    mSelectedDate = date;
    mOccurrenceStartDay = sDf.format(mSelectedDate);
  }
  
  /**
   * Stores the end as a day count from the start. An end before the start moves the start to that
   * day with span 0, which also resets the selected day; e.g. start on the 10th and end on the 8th
   * gives start 8th, span 0. Otherwise the span is DateUtils.subtractDays(end, start).
   */
  public void setEndDay(Date date) {
    if (date.before(getStartDay())) {
      setStartDay(date);
      setDateSpan(0);
    } else {
      setDateSpan(DateUtils.subtractDays(date, getStartDay()));
    } 
  }

  /**
   * Copies the end day and applies the end time's hours, minutes and seconds to the copy, so the
   * Date from getEndDay is not altered.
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

  /**
   * An unparseable string is logged and leaves the span unchanged.
   */
  public void setEndDay(String dateStr) {
    try {
      setEndDay(sDf.parse(dateStr));
    } catch (ParseException e) {
      LogUtils.log("model", "problem with setting end day with string", e);
    }
  }
  
  /**
   * For all-day items the stored span counts one extra day, so it is reduced before adding; e.g. a
   * one-day all-day item has span 1 and ends on its start day, while a timed item with span 2 ends
   * two days after the start.
   */
  public Date getEndDay() {
    Date date = getStartDay();
    int dateSpan = getDateSpan();
    if (isAllDay()) {
      // The date span has +1 day to handle the 00:00-00:00 time span.
      dateSpan--;
    }
    if (dateSpan > 0) {
      date = DateUtils.getDatePlusDays(date, dateSpan);
    }
    return date;
  }

  public String getDescriptionShort() {
    return getString(DESCRIPTION_SHORT);
  }
  
  public String getDescription() {
    return getString(DESCRIPTION);
  }

  public void setDescription(String description) {
    set(DESCRIPTION, description);
  }
  
  public int getItemVersion() {
    return getInt(ITEM_VERSION);
  }
  
  public String getSource() {
    return getString(ITEM_SOURCE);
  }
  
  public void setType(CalendarItemType t) {
    set(ITEM_TYPE, t.getString());
  }
  
  private CalendarItemType getType() {
    return CalendarItemType.getFromString(getString(ITEM_TYPE));
  }
  
  public String getTypeString() {
    return getType().getString();
  }

  public Time getStartTime() {
    return getTime(START_TIME);
  }

  public Time getEndTime() {
    return getTime(END_TIME);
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
   * On a single-day item, a start later than the end drags the end forward. setEndTime then finds
   * the end not after the start and calls back setStartTime with the same value, which stops
   * because the start no longer exceeds the end.
   */
  public void setStartTime(Time startTime) {
    clearDateTimes();
    set(START_TIME, startTime);
    if (getDateSpan() == 0) {
      if (startTime.after(getEndTime())) {
        setEndTime(startTime);
      }
    }
  }

  /**
   * On a single-day item, an end at or before the start drags the start back, giving a zero-length
   * item; e.g. start 10:00 with end set to 09:00 yields 09:00 to 09:00.
   */
  public void setEndTime(Time endTime) {
    clearDateTimes();
    set(END_TIME, endTime);
    if (getDateSpan() == 0) {
      if (!endTime.after(getStartTime())) {
        setStartTime(endTime);
      }
    }
  }

  public int getDateSpan() {
    // Negative stored values are read as 0.
    return Math.max(0, getInt(DATE_SPAN));
  }
  
  public void setDateSpan(int dateSpan) {
    clearDateTimes();
    set(DATE_SPAN, dateSpan);
  }
  
  /**
   * Returns 0 when no end time is stored; otherwise the end Time computes the minutes from the
   * start across the span.
   */
  public int getDurationMinutes() {
    return getEndTime() == null ? 0 : getEndTime().getDurationMinutes(getStartTime(), getDateSpan());
  }

  /**
   * Date + Time concatenation, cached to avoid re-calculation.
   */
  public Date getStartDateTime() {
    // Built from the raw day and start-time strings and kept until a setter clears it.
    if (mStartDateTime == null) {
      mStartDateTime = getDateTime(getStartDayStr(), getString(START_TIME));
    }
    return mStartDateTime;
  }
  
  /**
   * Adds the full stored span to the start day without the all-day adjustment used by getEndDay,
   * then applies the end time's hour and minute fields and caches the result.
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
   * Determine if this item is all day
   */
  public boolean isAllDay() {
    // Needs a span of at least one day with either no times at all or both times at midnight; e.g.
    // span 1 with 00:00 to 00:00 is all day, and span 0 never is.
    Time s = getStartTime();
    Time e = getEndTime();
    return getDateSpan() >= 1 && ((((s == null) && (e == null))) ||
        (s != null && e != null && s.isMidnight() && e.isMidnight()));
  }
  
  /**
   * With span of at least 1 and no start time the item counts as all day without further checks.
   * Otherwise it counts only if it starts at or before the display date and ends at or after the
   * start of the following day.
   */
  private boolean isAllDay(Date displayDate) {
    boolean allDay = true;
    if (getDateSpan() < 1 || getStartTime() != null) {
      // All day on the display date if the item covers the whole day
      Date nextDay = DateUtils.getDatePlusDays(displayDate, 1);
      Date s = getStartDateTime();
      Date e = getEndDateTime();
      allDay = ((s.before(displayDate) || s.equals(displayDate)) && 
              (e.after(nextDay) || e.equals(nextDay)));
    }
    return allDay;
  }
  
  public String getEndTimeDisplay(boolean is24HourFormat) {
    return isAllDay() ? "" : getEndTime().getDisplayString(is24HourFormat);
  }
  
  public String getStartTimeDisplay(Resources resources, boolean is24HourFormat) {
    return getStartTimeDisplay(resources, null, is24HourFormat, false);
  }

  /**
   * Birthdays, to-dos and meals show a fixed label. Other items show the all-day label; with a
   * display date, an item that started before that date yields null; otherwise the formatted start
   * time is shown.
   */
  public String getStartTimeDisplay(Resources resources, Date displayDate,
                                    boolean is24HourFormat, boolean shortFormat) {
    String string;
    if (isBirthday()) {
      string = resources.getString(R.string.label_calendar_item_birthday);
    } else if (isTodo()) {
      string = resources.getString(R.string.label_calendar_item_todo);
    } else if (isMeal()) {
      string = resources.getString(R.string.label_calendar_item_dinner);
    } else {
      boolean myAllDay;
      boolean myOld = false;
      if (displayDate != null) {
        myAllDay = isAllDay(displayDate);
        myOld = getStartDateTime().before(displayDate);
      } else {
        myAllDay = isAllDay();
      }
      string = myAllDay ? resources.getString(R.string.label_calendar_item_all_day) :
               (myOld ? null : getStartTime().getDisplayString(is24HourFormat, shortFormat));
    }
    return string;
  }
  
  /**
   * Returns null for zero-length items, for birthdays, and for items ending after the start of the
   * day following displayDate, so an end time is shown only when it falls by then.
   */
  public String getEndTimeDisplay(Date displayDate,
                                  boolean is24HourFormat, boolean shortFormat) {
    String s = null;
    if ((getDurationMinutes() != 0) && !isBirthday()) {
      Date nextDay = DateUtils.getDatePlusDays(displayDate, 1);
      Date e = getEndDateTime();
      if (!e.after(nextDay) && !e.equals(nextDay)) {
        s = getEndTime().getDisplayString(is24HourFormat, shortFormat);
      }
    }
    return s;
  }
  
  public List<HouseholdMember> getAttendeeSet(Household household, boolean includeAll) {
    JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
    return household.getMatchingMembers(ids, includeAll); 
  }

  public void clearAttendeeSet() {
    clearChildArray(HOUSEHOLD_MEMBERS);
  }

  /**
   * The hasAttendee check keeps an id from being added twice.
   */
  public void addAttendee(HouseholdMember member) {
    if (!hasAttendee(member)) {
      JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
      ids.put(member.getId());
    }
  }

  public boolean hasAttendee(Model member) {
    JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
    return member.belongsInParentArray(ids);
  }

  /**
   * An empty attendee list means everyone attends, so any id returns true; otherwise true only
   * when the id is listed, e.g. ["a","b"] with "c" gives false. Entries that cannot be read as
   * strings are logged and skipped.
   */
  public boolean hasAttendeeOrIsAll(String memberId) {

    boolean result = true;
    JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);

    if (ids.length() != 0) {
      for(int ii = 0; ii < ids.length(); ii++) {
        try {
          if (ids.getString(ii).equals(memberId)) {
            return result;
          }
        } catch (JSONException e) {
          LogUtils.log("model", "Problem parsing json", e);
        }
      }
      result = false;
    }

    return result;
  }
  
  /**
   * Only birthdays and appointments get details, so to-dos and meals always count as read-only.
   */
  public boolean isReadOnly() {
    AppointmentDetails apptDetails = getAppointmentDetails();
    // Consider the appt as read only if we don't have details
    return (apptDetails != null ? apptDetails.isReadOnly() : true);
  }

  public boolean isRecurring() {
   AppointmentDetails apptDetails = getAppointmentDetails();
   return (apptDetails != null ? apptDetails.isRecurring() : false);
  }

  public boolean isRoutine() {
    AppointmentDetails apptDetails = getAppointmentDetails();
    return (apptDetails != null ? apptDetails.isRoutine() : false);
  }
  
  /**
   * Does nothing for item types that have no appointment details.
   */
  public void setLocation(String location) {
    AppointmentDetails ad = getAppointmentDetails();
    if (ad != null) {
      ad.setLocation(location);
    }
  }
  
  /**
   * Birthdays get a BirthdayDetails and appointments an AppointmentDetails, both over the
   * itemDetails object, which is added to the JSON when missing. Other types get null, which is
   * not cached, so the type is checked again on the next call.
   */
  public AppointmentDetails getAppointmentDetails() {
    if (mApptDetails == null) {
      if (isBirthday()) {
        try {
          JSONObject obj = getJSONObject();
          if (obj.has(ITEM_DETAILS)) {
            // Use existing child details model
            mApptDetails = new BirthdayDetails(obj.getJSONObject(ITEM_DETAILS), this);
          } else {
            // Create new child details model
            JSONObject details = new JSONObject();
            obj.put(ITEM_DETAILS, details);
            mApptDetails = new BirthdayDetails(details, this);
          }
        } catch (JSONException e) {
          LogUtils.log("model", "problem with JSON", e);
        }
      } else if (isAppointment()) {
        try {
          JSONObject obj = getJSONObject();
          if (obj.has(ITEM_DETAILS)) {
            // Use existing child details model
            mApptDetails = new AppointmentDetails(obj.getJSONObject(ITEM_DETAILS), this);
          } else {
            // Create new child details model
            JSONObject details = new JSONObject();
            obj.put(ITEM_DETAILS, details);
            mApptDetails = new AppointmentDetails(details, this);
          }
        } catch (JSONException e) {
          LogUtils.log("model", "problem with JSON", e);
        }
      }
    }
    return mApptDetails;
  }

  /**
   * Null for non-birthdays or when details could not be built.
   */
  public BirthdayDetails getBirthdayDetails() {
     if (isBirthday()) {
      AppointmentDetails details = getAppointmentDetails();
      if (details != null && details instanceof BirthdayDetails) {
        return (BirthdayDetails)details;
      }
    }
    return null;
  }
  
  /**
   * Follows the same lazy pattern under the same itemDetails key. Returns null for non-to-dos
   * unless details were already built.
   */
  public ToDoDetails getTodoListItemDetails() {
    if (isTodo() && mToDoDetails == null) {
      try {
        JSONObject obj = getJSONObject();
        if (obj.has(ITEM_DETAILS)) {
          // Use existing child details model
          mToDoDetails = new ToDoDetails(obj.getJSONObject(ITEM_DETAILS), this);
        } else {
          // Create new child details model
          JSONObject details = new JSONObject();
          obj.put(ITEM_DETAILS, details);
          mToDoDetails = new ToDoDetails(details, this);
        }
      } catch (JSONException e) {
        LogUtils.log("model", "problem with JSON", e);
      }
    }
    return mToDoDetails;
  }

  /**
   * Replaces all reminders. Each value becomes the object at the same index holding only
   * minutes-before, so new reminders start with no state.
   */
  public void setRemindersMinutesBefore(int[] minutesBefore) {
    clearReminders();
    for (int ii = 0; ii < minutesBefore.length; ii++) {
      set(null, REMINDERS, ii, REMINDER_MINUTES_BEFORE, minutesBefore[ii]);
    }
  }
  
  /**
   * Reminders with no state field count as not sent. Objects whose minutes cannot be read are
   * logged and skipped.
   */
  public int[] getRemindersMinutesBeforeNotSent() {
    JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    List<Integer> minutesBefores = new ArrayList<Integer>(0);
    if (jsonArray != null) {
      for (int ii = 0; ii < jsonArray.length; ii++) {
        try {
          if (!jsonArray[ii].has(REMINDER_STATE)) {
            minutesBefores.add(jsonArray[ii].getInt(REMINDER_MINUTES_BEFORE));
          } 
        } catch (JSONException e) {
          LogUtils.log("model", "problem with JSON", e);
        }
      }
    }
    int[] minutesBeforesArray = new int[minutesBefores.size()];
    for (int ii = 0; ii < minutesBeforesArray.length; ii++) {
      minutesBeforesArray[ii] = minutesBefores.get(ii);
    }
    return minutesBeforesArray;
  }
  
  /**
   * Only a state equal to "sent" is returned here; any other state value appears in neither this
   * list nor the not-sent list.
   */
  public int[] getRemindersMinutesBeforeSent() {
    JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    List<Integer> sentMinutesBefores = new ArrayList<Integer>(0);
    if (jsonArray != null) {
      for (int ii = 0; ii < jsonArray.length; ii++) {
        try {
          if (jsonArray[ii].has(REMINDER_STATE)) {
            String reminderState = jsonArray[ii].getString(REMINDER_STATE);
            if (REMINDER_STATE_SENT.equals(reminderState)) {
              sentMinutesBefores.add(jsonArray[ii].getInt(REMINDER_MINUTES_BEFORE));
            }
          }
        } catch (JSONException e) {
          LogUtils.log("model", "problem with JSON", e);
        }
      }
    }
    int[] sentMinutesBeforesArray = new int[sentMinutesBefores.size()];
    for (int ii = 0; ii < sentMinutesBeforesArray.length; ii++) {
      sentMinutesBeforesArray[ii] = sentMinutesBefores.get(ii);
    }
    return sentMinutesBeforesArray;
  }

  public boolean hasReminders() {
    JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    return jsonArray != null && jsonArray.length > 0;
  }
  
  public void clearReminders() {
    clearField(REMINDERS);
  }

}
