/*
 * Wraps one calendar entry (appointment, to-do, planned meal or birthday) whose fields are kept in
 * a backing JSON object and reached through inherited typed getters and setters. The start is a
 * stored day string plus a start time. The end is derived from a day span plus an end time, so
 * every setter that moves the start day, a time or the span drops the cached start and end Date
 * objects. Display methods combine these values with an optional display day to choose all-day
 * labels and start or end times. Type-specific details and reminders are further JSON sub-objects,
 * wrapped lazily and cached in fields.
 */
package com.cyrazo.android.model;

import android.content.res.Resources;

import com.cyrazo.android.R;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem extends Model.Child {
	
	/**
	 * JSON key for the array of attending household member ids; an empty array means every member
	 * attends, as hasAttendeeOrIsAll shows.
	 */
	static final String HOUSEHOLD_MEMBERS = "householdMembers";
	public static final String ITEM_TYPE = "itemType";
	public static final String END_TIME = "endTime";
	public static final String START_TIME = "startTime";
	public static final String DAY = "day";
	public static final String DESCRIPTION = "description";

	protected static final String ID = "id";
	/**
	 * Stored span counts the days after the start day on which the item ends; all-day items store
	 * one more than their last day, as getEndDay shows.
	 */
	private static final String DATE_SPAN = "dateSpan";
	private static final String REMINDERS = "reminders";
	private static final String REMINDER_STATE = "state";
	private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
	/**
	 * Value of a reminder's state key that marks it sent; reminders with no state key at all count
	 * as not sent.
	 */
	private static final String REMINDER_STATE_SENT = "sent";	
	private static final String ITEM_SOURCE = "itemSource";
	private static final String ITEM_DETAILS = "itemDetails";
	private static final String ITEM_VERSION = "itemVersion";
	private static final String DESCRIPTION_SHORT = "descriptionShort";
	
	private static final String TYPE_STRING_APPOINTMENT = "appointment";
	private static final String TYPE_STRING_TODO = "todo";
	private static final String TYPE_STRING_PLANNED_MEAL = "planned_meal";
	private static final String TYPE_STRING_BIRTHDAY = "birthday";
	
	///////////////////////
	// Member variables ///
	///////////////////////

    private Date mSelectedDate = null;
    /**
     * Day string of the occurrence being shown, kept alongside mSelectedDate; both follow the
     * start day unless a caller asks to preserve them.
     */
    private String mOccurrenceStartDay = null;
    
    // Save these so we don't have to parse them each time
    Date mStartDateTime = null;
    /**
     * Built lazily by getStartDateTime and getEndDateTime; clearDateTimes must run whenever the
     * start day, a time or the span changes, or stale values are returned.
     */
    Date mEndDateTime = null;
       
	///////////////////////////////
	// Constructors and creators //
	///////////////////////////////
	   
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
     * New item of the given type on the given day with default hour-long times; clearChanged runs
     * last so that changes recorded by the setters here are reset.
     */
    public CalendarItem(Date date, CalendarItemType type) {
    	super();
        setType(type);
        initializeDefault(date);
        clearChanged();
    }
    
    public CalendarItem(JSONObject obj) {
        super(obj);
    }
    
    /**
     * Sets the default values for a new event
     * 
     * @param date The date of the new event
     */
    private void initializeDefault(Date date) {
        // The start day must be set before the end day, since setEndDay compares against
        // getStartDay to compute the span; with both equal the span is 0.
        setStartDay(date);
        setEndDay(date);
        
        // calculate the next hour
        Time startTime = new Time();
        // Example: created at 14:37, truncation gives 14:00 and the start becomes 15:00; the end
        // below becomes 16:00.
        startTime.truncToHour();
        startTime.addHours(1);
        setStartTime(startTime);
        
        // calculate the hour after the start time
        Time endTime = new Time();
        endTime.truncToHour();
        endTime.addHours(2);
        setEndTime(endTime);
    }
    
	////////////////////
    // Public Methods //
    ////////////////////
    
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
     * Writes the day and drops cached date-times; unless preserveSelectedDay is set, the
     * occurrence day and selected date follow it. On a parse failure mOccurrenceStartDay is still
     * updated, so the two can then disagree.
     */
    private void setStartDay(String dateStr, boolean preserveSelectedDay) {
    	setDate(DAY, dateStr);
    	clearDateTimes();
    	if (!preserveSelectedDay) {
	    	mOccurrenceStartDay = dateStr;
			try {
				mSelectedDate = sDf.parse(dateStr);
			} catch (ParseException e) {
				// Parsing fail, do nothing.  mSelectedDate is left intact.
			}
		}
    }

    /**
     * The start day (inclusive)
     * 
     * @param date The day
     */
    public void setStartDay(Date date) {
    	setStartDay(date, false);
    }

    /**
     * The start day (inclusive)
     * 
     * @param date The day
     */
    public void setStartDay(Date date, boolean preserveSelectedDay) {
    	// A null date is passed on as a null day string.
    	String newFormattedDay;
    	if (date == null) {
    		newFormattedDay = null;
    	}
    	else {
    		newFormattedDay = sDf.format(date);
    	}
    	setStartDay(newFormattedDay, preserveSelectedDay);
    }

    public void setSelectedDate(Date date) {
    	mSelectedDate = date;
    	// Keeps the occurrence day string matching the selected date, formatted with the same sDf
    	// used for the stored day.
    	mOccurrenceStartDay = sDf.format(mSelectedDate);
    }    
    
    // NOTE: Clients of this CalendarItem need to adjust the time.  No responsibility here.
    public void setEndDay(Date date) {
    	// An end earlier than the start moves the start day to it, which also resets the selected
    	// date, and makes the item single-day. Otherwise the span is the day difference, e.g.
    	// start 3 Mar and end 5 Mar give span 2.
    	if (date.before(getStartDay())) {
    		setStartDay(date);
    		setDateSpan(0);
    	}
    	else {
    		setDateSpan(DateUtils.subtractDays(date, getStartDay()));
    	}
    }

	public Date getEndDate() {
        // Unlike getEndDateTime, this uses the inclusive end day from getEndDay, so for all-day
        // items the two differ by a day; the result is a new Date, leaving the stored fields
        // unchanged.
        Date endDay = getEndDay();
        Time endTime = getEndTime();
		Date endDate = new Date(endDay.getTime());
		endDate.setHours(endTime.getHours());
		endDate.setMinutes(endTime.getMinutes());
		endDate.setSeconds(endTime.getSeconds());
		return endDate;
	}

    
    public void setEndDay(String dateStr) {
    	try {
			// An unparseable string is only logged; span and start stay as they were.
			Date endDate = sDf.parse(dateStr);
	        setEndDay(endDate);
		}
		catch (ParseException e) {
			// Something hugely wrong.
			LogUtils.log("model", "problem with setting end day with string", e);
		}
    }
    
    /**
     * The end day (inclusive)
     * 
     * @return The day
     */
    public Date getEndDay() {
        // All-day items store a span one higher than their last day. An all-day item from 3 Mar
        // with span 3 ends on 5 Mar, and a one-day all-day item (span 1) ends on its start day. A
        // timed item with span 0 returns the start day itself.
        Date date = getStartDay();
        int dateSpan = getDateSpan();
        if (isAllDay()) {
            --dateSpan;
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
       
    
    public void setType(CalendarItemType type) {
        set(ITEM_TYPE, type.getString());
    }

    private CalendarItemType getType() {
    	// Unknown type strings map to appointment through getFromString.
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
    
    public void setStartTime(Time startTime) {
        // On single-day items the start may not pass the end, so a later start drags the end with
        // it; setEndTime's own check may then call back here with the same value.
        clearDateTimes();
        set(START_TIME, startTime);
        if (getDateSpan() == 0) {
            Time endTime = getEndTime();
            if (startTime.after(endTime)) {
                setEndTime(startTime);
            }
        }
    }
    
    public void setEndTime(Time endTime) {
        // Mirror rule for single-day items: an end at or before the start pulls the start to it,
        // e.g. start 15:00 with a new end of 14:00 makes both 14:00.
        clearDateTimes();
        set(END_TIME, endTime);
        if (getDateSpan() == 0) {
            Time startTime = getStartTime();
            if (!endTime.after(startTime)) {
                setStartTime(endTime);
            }
        }
    }
    
    /**
     * @return The number of days this item spans minus 1. This will never be less than zero. 
     */
    public int getDateSpan() {
        return Math.max(0, getInt(DATE_SPAN));
    }
    
    /**
     * When this event starts, this is the number of days from then on that this event ends
     * 
     * @param dateSpan The number of days minus one
     */
    public void setDateSpan(int dateSpan) {
        // Cached date-times are dropped because the end date-time depends on the span.
        clearDateTimes();
        set(DATE_SPAN, dateSpan);
    }
    
    public int getDurationMinutes() {
        // A missing end time gives 0; otherwise the end time computes the minutes from the start
        // time across the span.
        return getEndTime() == null ? 0 : getEndTime().getDurationMinutes(getStartTime(), getDateSpan());
    }
    
    
	public Date getStartDateTime() {
		if (mStartDateTime == null) {
			// Built from the raw day and start-time strings and cached until clearDateTimes runs.
			mStartDateTime = getDateTime(getStartDayStr(), getString(START_TIME));
		}
		return mStartDateTime;
	}

	public Date getEndDateTime() {
		if (mEndDateTime == null) {
	        java.util.Calendar cal = java.util.Calendar.getInstance();
	        // Uses the stored span without getEndDay's all-day adjustment, so an all-day 3 Mar
	        // item with span 1 ends at 00:00 on 4 Mar, which is the value isAllDay(Date) compares
	        // with the next day.
	        cal.setTime(DateUtils.getDatePlusDays(getStartDay(), getDateSpan()));
	        Time time = getEndTime();
	        cal.set(java.util.Calendar.HOUR, time.getHours());
	        cal.set(java.util.Calendar.MINUTE, time.getMinutes());
	        mEndDateTime = cal.getTime();
		}
		return mEndDateTime;
	}	
	
    public boolean isAllDay() {
        Time s = getStartTime();
        Time e = getEndTime();
        
        // Needs a span of at least 1 and both times absent or both at midnight, e.g. start 00:00,
        // end 00:00, span 1 is one all-day day; a span of 0 is never all-day.
        return getDateSpan() >= 1 && ((s == null && e == null)
                	|| (s != null && e != null && s.isMidnight() && e.isMidnight()));
    }

	private boolean isAllDay(Date displayDate) {
        boolean allDay = true;
        // A multi-day item with no start time counts as all-day on any display date without
        // further checks. Otherwise it is all-day only if it covers the whole display day, e.g. 2
        // Mar 20:00 to 4 Mar 09:00 is all-day on 3 Mar but not on 2 or 4 Mar.
        if ((getDateSpan() < 1) || (getStartTime() != null)) {
    		Date nextDay = DateUtils.getDatePlusDays(displayDate, 1);
    		Date s = getStartDateTime();
            Date e = getEndDateTime();
            // False if event starts after beginning of display date.
            allDay = ((s.before(displayDate) || s.equals(displayDate))
            		// False if event ends before end of display date.
            		&& (e.after(nextDay) || e.equals(nextDay)));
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
    
    public String getStartTimeDisplay(Resources resources, Date displayDate, boolean is24HourFormat, boolean shortFormat) {
    	String ret;
    	// Birthdays, to-dos and meals show a fixed label instead of a time.
    	if (isBirthday()) {
    		ret = resources.getString(R.string.label_calendar_item_birthday);
    	}
    	else if (isTodo()) {
    		ret = resources.getString(R.string.label_calendar_item_todo);
    	}
    	else if (isMeal()) {
    		ret = resources.getString(R.string.label_calendar_item_dinner);
    	}
    	else {
	    	boolean myAllDay;
	    	boolean myOld = false;
			// With a display date, all-day is judged for that day, and an item that began before
			// it yields null rather than its start time. Without one, the item-wide all-day rule
			// applies and timed items always show their start time.
			if (displayDate != null) {
				myAllDay = isAllDay(displayDate);
		        Date s = getStartDateTime();
		        myOld = (s.before(displayDate));
	        }
	        else {
	        	myAllDay = isAllDay();
	        }
	       	ret = myAllDay ? resources.getString(R.string.label_calendar_item_all_day) :
	       					(myOld ? null : getStartTime().getDisplayString(is24HourFormat, shortFormat));
       	}
       	return ret;
    }
    
    public String getEndTimeDisplay(Date displayDate, boolean is24HourFormat, boolean shortFormat) {
    	String ret = null;
    	// Zero-length items and birthdays show no end time, as do items running to or past the end
    	// of the display day, since they end on a later day.
    	if (getDurationMinutes() != 0 && !isBirthday()) {
	        Date nextDay = DateUtils.getDatePlusDays(displayDate, 1);
	        Date e = getEndDateTime();
	       	ret = ((e.after(nextDay) || e.equals(nextDay)) ? null : getEndTime().getDisplayString(is24HourFormat, shortFormat));
       	}
       	return ret;
    }
    
    public List<HouseholdMember> getAttendeeSet(Household household, boolean includeAll) {
    	// Matching the stored ids against the household's members is left to
    	// Household.getMatchingMembers.
    	JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        return household.getMatchingMembers(ids, includeAll);
    }

    public void clearAttendeeSet() {
        clearChildArray(HOUSEHOLD_MEMBERS);
    }
    
    /**
     * Add this attendee to the set
     * 
     * @param member
     */
    public void addAttendee(HouseholdMember member) {
    	// Avoid a weird case where HOUSEHOLD_MEMBERS is actually json 'null'
    	if (!hasAttendee(member)) {
    		// Only reached when the id is absent, so this method never adds a duplicate id.
    		JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
    		ids.put(member.getId());
    	}
    }
    
    public boolean hasAttendee(Model member) {
    	JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
    	// The membership test is left to the member's belongsInParentArray.
    	return member.belongsInParentArray(ids);
    }

    /**
     * Sometimes we don't have an attendee set but rather a list of strings of household member ids
     * This will be empty for 'all', otherwise it will have the ids in it. So we look through the strings
     * to see if we have 'all' or if we have the passed in household member
     * 
     * @param memberId The id of the attendee we're looking for
     * @return True if 'all' or if the given id is in the attendees list
     */
    
    public boolean hasAttendeeOrIsAll(String memberId) {
        boolean result = true;
    	JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        if (ids.length() == 0) { // empty set means all members attend
            result = true;
        }
        else {
        	// Entries that cannot be read as strings are logged and skipped; if no entry matches,
        	// the result is false.
        	for (int ii = 0; ii < ids.length(); ++ii) {
        		try {
	        		if (ids.getString(ii).equals(memberId)) {
	        			return true;
	        		}
        		}
				catch (JSONException e) {
					LogUtils.log("model", "Problem parsing json", e);
				}
        	}
        	result = false;
        }
        
        return result;
    }
    
    ////////////////////////////
    // Appointment properties //
    ////////////////////////////
    
    public boolean isReadOnly() {
        AppointmentDetails apptDetails = getAppointmentDetails();
        // Items without appointment details, such as to-dos and meals, count as read-only.
        return (apptDetails != null) ? apptDetails.isReadOnly() : true;
    }
    
    public boolean isRecurring() {
        AppointmentDetails apptDetails = getAppointmentDetails();
        // Without appointment details an item is neither recurring nor routine.
        return (apptDetails != null) ? apptDetails.isRecurring() : false;
    }
    
    public boolean isRoutine() {
        AppointmentDetails apptDetails = getAppointmentDetails();
        return (apptDetails != null) ? apptDetails.isRoutine() : false;
    }
    
    public void setLocation(String location) {
    	AppointmentDetails ad = getAppointmentDetails();
    	// Items of other types ignore the location.
    	if (ad != null) {
    		ad.setLocation(location);
    	}
    }

    
    /**
     * Lazily created wrappers around the itemDetails JSON object; setType does not reset them.
     */
    private AppointmentDetails mApptDetails = null;
    private ToDoDetails mToDoDetails = null;

    public AppointmentDetails getAppointmentDetails() {
    	if (mApptDetails == null) {
			// Birthdays get BirthdayDetails and plain appointments get AppointmentDetails; other
			// types leave the result null. If the item has no itemDetails object, an empty one is
			// first put into the item's JSON, so the wrapper and the item share the same details
			// object.
			if (isBirthday()) {
	    		try {
					JSONObject obj = getJSONObject();
					if (obj.has(ITEM_DETAILS)) {
						mApptDetails = new BirthdayDetails(obj.getJSONObject(ITEM_DETAILS), this);
					}
					else
					{
						JSONObject details = new JSONObject();
						obj.put(ITEM_DETAILS, details);
						mApptDetails = new BirthdayDetails(details, this);
					}
				}
				catch (JSONException e) {
					// On JSONException the field stays null and the next call tries again.
					LogUtils.log("model", "problem with JSON", e);
				}
			}
			else if (isAppointment()) {
	    		try {
					JSONObject obj = getJSONObject();
					if (obj.has(ITEM_DETAILS)) {
						mApptDetails = new AppointmentDetails(obj.getJSONObject(ITEM_DETAILS), this);
					}
					else {
						JSONObject details = new JSONObject();
						obj.put(ITEM_DETAILS, details);
						mApptDetails = new AppointmentDetails(details, this);
					}
				}
				catch (JSONException e) {
					LogUtils.log("model", "problem with JSON", e);
				}
			}
    	}
    	return mApptDetails;
    }
    
    public BirthdayDetails getBirthdayDetails() {
    	if (isBirthday()) {
	    	AppointmentDetails ad = getAppointmentDetails();
	    	// The cast is guarded because the cached details may have been built while the item
	    	// was a plain appointment.
	    	if (ad != null && (ad instanceof BirthdayDetails)) {
	    		return (BirthdayDetails)ad;
	    	}
    	}
    	return null;
    }

    /**
     * There is no type of ToDoDetails object, it is just used to contain the ToDo properties
     */
    public ToDoDetails getTodoListItemDetails() {
    	// Same lazy pattern as getAppointmentDetails, but for to-dos only; for other types the
    	// cached field is returned unchanged, which is null unless it was built earlier.
    	if (isTodo() && mToDoDetails == null) {
    		try {
				JSONObject obj = getJSONObject();
				if (obj.has(ITEM_DETAILS)) {
					mToDoDetails = new ToDoDetails(obj.getJSONObject(ITEM_DETAILS), this);
				}
				else {
					JSONObject details = new JSONObject();
					obj.put(ITEM_DETAILS, details);
					mToDoDetails = new ToDoDetails(details, this);
				}
			}
			catch (JSONException e) {
				LogUtils.log("model", "problem with JSON", e);
			}
    	}
    	return mToDoDetails;
    }
    
    public void setRemindersMinutesBefore(int[] minutesBefore) {
    	// Replaces all reminders: old entries are cleared, then element i of the reminders array
    	// gets minutesBefore[i]. An empty argument leaves no reminders, and earlier states such as
    	// sent are dropped.
    	clearReminders();
    	for (int i=0; i < minutesBefore.length; i++) {
    		set(null, REMINDERS, i, REMINDER_MINUTES_BEFORE, minutesBefore[i]);
    	}
    }
    
    public int[] getRemindersMinutesBeforeNotSent() {
    	// Example: reminders 15 with no state, 60 with state sent and 5 with some other state give
    	// [15] here and [60] from getRemindersMinutesBeforeSent; 5 appears in neither. Entries
    	// that fail to parse are logged and skipped.
    	JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    	java.util.List<Integer> minutesBefores = new ArrayList<Integer>(0);
    	if (jsonArray != null) {
    		for (int i=0; i < jsonArray.length; i++) {
    			try {
					if (!jsonArray[i].has(REMINDER_STATE)) {
						minutesBefores.add(Integer.valueOf(jsonArray[i].getInt(REMINDER_MINUTES_BEFORE)));
					}
				} catch (JSONException e) {
					LogUtils.log("model", "problem with JSON", e);
				}
    		}
    	}
    	// Unboxed into a primitive array; an item with no reminders gets a zero-length array, not
    	// null.
    	int[] minutesBeforesArray = new int[minutesBefores.size()];
    	for (int i=0; i < minutesBeforesArray.length; i++) {
    		minutesBeforesArray[i] = minutesBefores.get(i).intValue();
    	}
    	return minutesBeforesArray;
    } 
    
    public int[] getRemindersMinutesBeforeSent() {
    	JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    	java.util.List<Integer> sentMinutesBefores = new ArrayList<Integer>(0);
    	if (jsonArray != null) {
    		for (int i=0; i < jsonArray.length; i++) {
    			try {
	    			if (jsonArray[i].has(REMINDER_STATE)) {
	    				// Only the exact sent value qualifies; any other state is skipped.
	    				String reminderState = jsonArray[i].getString(REMINDER_STATE);
	    				if (REMINDER_STATE_SENT.equals(reminderState)) {
	    					sentMinutesBefores.add(Integer.valueOf(jsonArray[i].getInt(REMINDER_MINUTES_BEFORE)));
	    				}
	    			}
    			} catch (JSONException e) {
    				LogUtils.log("model", "problem with JSON", e);
    			}
    		}
    	}
    	int[] sentMinutesBeforesArray = new int[sentMinutesBefores.size()];
    	for (int i=0; i < sentMinutesBeforesArray.length; i++) {
    		sentMinutesBeforesArray[i] = sentMinutesBefores.get(i).intValue();
    	}
    	return sentMinutesBeforesArray;
    } 
        
    public boolean hasReminders() {
    	JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    	// True when at least one reminder object exists, sent or not.
    	return (jsonArray != null && jsonArray.length > 0);
    }
    
    public void clearReminders() {
    	clearField(REMINDERS);
    }
    
    /**
     * Enumerates Cozi Calendar item types.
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
        
        /**
         * Unknown strings fall back to appointment; a null string throws NullPointerException at
         * the first equals call.
         */
        public static CalendarItemType getFromString(String typeString) {
        	return typeString.equals(TYPE_STRING_TODO) ? CALENDAR_TYPE_TODO :
        		typeString.equals(TYPE_STRING_PLANNED_MEAL) ? CALENDAR_TYPE_PLANNED_MEAL :
        			typeString.equals(TYPE_STRING_BIRTHDAY) ? CALENDAR_TYPE_BIRTHDAY :
        				CALENDAR_TYPE_APPOINTMENT;
        }
    }
}
