package com.cyrazo.androidfree.model;

import android.content.res.Resources;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides all the access methods for the fields in items (appointments, todos, meals and birthdays).
 */
public class CalendarItem extends Model.Child
{	
	static final String HOUSEHOLD_MEMBERS = "householdMembers";
	
	private static final String ITEM_VERSION = "itemVersion";
	public static final String ITEM_TYPE =  "itemType";
	
    public static final String DESCRIPTION = "description";
    private static final String DESCRIPTION_SHORT = "descriptionShort";
	private static final String ITEM_SOURCE = "itemSource";
	public static final String DAY = "day";
	public static final String END_TIME = "endTime";
	public static final String START_TIME = "startTime";
	private static final String DATE_SPAN = "dateSpan";
	private static final String REMINDERS = "reminders";

	private static final String ITEM_DETAILS = "itemDetails";
	
	private Date mSelectedDate = null;
	private String mOccurrenceStartDay = null;
	
	Date mStartDateTime = null;
	Date mEndDateTime = null;
	
	private AppointmentDetails mApptDetails = null;
	private ToDoDetails mToDoDetails = null;

	protected static final String ID = "id";
	private static final String TYPE_STRING_APPOINTMENT = "appointment";
	private static final String TYPE_STRING_TODO = "todo";
	private static final String TYPE_STRING_PLANNED_MEAL = "planned_meal";
	private static final String TYPE_STRING_BIRTHDAY = "birthday";
    private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
    private static final String REMINDER_STATE = "state";
    private static final String REMINDER_STATE_SENT = "sent";
	
    /** Class to describe the types of calendar items. **/
    public enum CalendarItemType
    {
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

    	public static CalendarItemType getFromString(String typeString) {
			return (typeString.equals(TYPE_STRING_TODO)) ? CALENDAR_TYPE_TODO : 
				   (typeString.equals(TYPE_STRING_PLANNED_MEAL)) ? CALENDAR_TYPE_PLANNED_MEAL :
				   (typeString.equals(TYPE_STRING_BIRTHDAY)) ? CALENDAR_TYPE_BIRTHDAY :
				   CALENDAR_TYPE_APPOINTMENT;
		}

    };

    
    /** Create a new CalendarItem for a specific data and of a given type.
     * 
     * @param date Date on the item.
     * @param type Type of the new item.
     */
    public CalendarItem(Date date, CalendarItemType type)
    {
        // setType runs first so the item's JSON has its type before any day or time is set.
        super();
        setType(type);
        // clearChanged runs last, so the defaults written here count as unchanged.
        initializeDefault(date);
        clearChanged();  // clearChanged since changes from initialize not real changes to save
    }

    public CalendarItem(Model parent, JSONObject obj) {
		super (parent, obj);
	}


	public CalendarItem(JSONObject obj) {
		super(obj);
	}


    public CalendarItem(String json)
    {
        super(json);
    }
    
    public CalendarItem(Model parent)
    {
        super(parent);
    }
    
	/**
	 * setStartDay must run before setEndDay, because setEndDay measures the span from the current
	 * start day. With the same date for both, the span is 0. At 9:40 the start is 10:00 and the
	 * end is 11:00: both are truncated to 9:00 first, then shifted by 1 and 2 hours.
	 */
	private void initializeDefault(Date date)
	{
		// For a new appointment: day=date, startTime=next hour, endTime=2 hours from now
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
	protected String getIdFieldName(){
		return ID;
	}
	
	@Override
	public void setRandomId()
	{
		set(getIdFieldName(), UUID.randomUUID().toString()+"-a");
		return;
	}


    /**
     * getOccurrenceStartDay
     * @return If this is a multi-day item, returns the day the item started on - can be earlier than today
     */
    public String getOccurrenceStartDay()
    {
    	return mOccurrenceStartDay;
    }
    	
    public Date getSelectedDate()
    {
    	return mSelectedDate;
    }
    
    private void clearDateTimes()
    {
        mStartDateTime = null;
        mEndDateTime = null;
    }
    
    public Date getStartDay()
    {
        return getDate(DAY);
    }
    
    public String getStartDayStr()
    {
        return getString(DAY);
    }
    
    public void setStartDay(String dateStr)
    {
        setStartDay(dateStr, false);
    }

    /** This is used in displaying multi-day items - the "selected day" is the day the user has navigated to */
    private void setStartDay(String dateStr, boolean preserveSelectedDay)
    {
    	setDate(DAY, dateStr);
    	// The cached start and end date-times depend on the day, so they are dropped here and
    	// rebuilt on the next read.
    	clearDateTimes();
    	if (!preserveSelectedDay)
    	{
	    	mOccurrenceStartDay = dateStr;
	        // mOccurrenceStartDay is already updated at this point. If parsing fails,
	        // mSelectedDate keeps its previous value.
	        try
			{
				mSelectedDate = sDf.parse(dateStr);
			}
			catch (ParseException e)
			{
				// Invalid date
			}
    	}
    }
    
    public void setStartDay(Date date)
    {
        setStartDay(date, false);
    }
    
    public void setStartDay(Date date, boolean preserveSelectedDay)
    {
    	String newFormattedDay = (date == null) ? null : sDf.format(date);
        setStartDay(newFormattedDay, preserveSelectedDay);
    }
 
    public void setSelectedDate(Date date)
    {
    	mSelectedDate = date;
    	mOccurrenceStartDay = sDf.format(mSelectedDate);
    }
    
    public void setEndDay(Date date)
    {
    	// If the end day is before the start day, both days become the new date. Otherwise the
    	// span is the day difference: start on day 3 and end on day 5 gives a span of 2.
    	if (date.before(getStartDay()))
    	{
    		// If new end day is before start day, set them both to the new date
    		setStartDay(date);
    		setDateSpan(0);
    	}
    	else
    	{
    		// Figure out the difference in days between start and end days
            setDateSpan(DateUtils.subtractDays(date, getStartDay()));
    	}
    }

    /**
     * Returns end date and time.
     * Actual end date of the appointment can differ depending on AllDay flag.
     * This method returns end date relevant to underlying storage format - not actual end date depending on other parameters.
     * @return end date and time
     */
    public Date getEndDate()
    {
    	// The end day is adjusted for all-day items, and the clock fields are then copied from the
    	// end time in the default time zone.
    	Date endDay = getEndDay();
    	Time endTime = getEndTime();
    	Date endDate = new Date(endDay.getTime());
    	endDate.setHours(endTime.getHours());
    	endDate.setMinutes(endTime.getMinutes());
    	endDate.setSeconds(endTime.getSeconds());
    	return endDate;
    }
    
    public void setEndDay(String dateStr)
    {
    	try
		{
    		setEndDay(sDf.parse(dateStr));
		}
		catch (ParseException e)
		{
			LogUtils.log("model", "problem with setting end day with string", e);
		}
    }
    
    public Date getEndDay()
    {
        // For all-day items the span counts the day after the last covered day, so one day is
        // subtracted. An all-day item with span 1 ends on its start day; one with span 3 ends on
        // start + 2.
        Date date = getStartDay();
        int dateSpan = getDateSpan();
        if (isAllDay()) {
        	dateSpan--;
        }
        if (dateSpan > 0)
        {
        	date = DateUtils.getDatePlusDays(date, dateSpan);
        }
        
        return date;
    }

    /**
     * @return Short description of the item
     */
    public String getDescriptionShort()
    {
        return getString(DESCRIPTION_SHORT);
    }
    
    /**
     * @return full description
     */
    public String getDescription()
    {
        return getString(DESCRIPTION);
    }
    
    /**
     * Set the description
     * @param description Description of this item
     */
    public void setDescription(String description)
    {
    	set(DESCRIPTION, description);
    }
    
    public int getItemVersion()
    {
    	return getInt(ITEM_VERSION);
    }
    
    public String getSource()
    {
    	return getString(ITEM_SOURCE);	
    }
    
    public void setType(CalendarItemType type)
    {
    	set(ITEM_TYPE, type.getString());
    }

    
    /**
     * Get the item's type
     * @return This item's type.
     * @see CalendarItemType
     */
    private CalendarItemType getType()
    {
    	return CalendarItemType.getFromString(getString(ITEM_TYPE));
    }
    
    public String getTypeString()
    {
        return getType().getString();
    }
    
    public Time getStartTime()
    {
        return getTime(START_TIME);
    }
    
    public Time getEndTime()
    {
        return getTime(END_TIME);
    }
    
    
    /**
     * Get the type as a CalendarItemType enum for switch statements.
     * @return CalendarItemType
     */

    public CalendarItemType getTypeForSwitchStatement()
    {
    	return getType();
    }

    /**
     * Returns true if this is an appointment type of calendar item.
     * @return boolean
     */
    public boolean isAppointment()
    {
    	return (CalendarItemType.CALENDAR_TYPE_APPOINTMENT.equals(getType()));
    }

    public boolean isBirthday()
    {
    	return (CalendarItemType.CALENDAR_TYPE_BIRTHDAY.equals(getType()));
    }

    /**
     * Returns true if this is an todo.
     * @return boolean
     */
    public boolean isTodo()
    {
    	return (CalendarItemType.CALENDAR_TYPE_TODO.equals(getType()));
    }

    /**
     * Returns true if this is planned meal.
     * @return boolean
     */
    public boolean isMeal()
    {
    	return (CalendarItemType.CALENDAR_TYPE_PLANNED_MEAL.equals(getType()));
    }

    /**
     * setStartTime
     * @param startTime Start time of this item
     */
    public void setStartTime(Time startTime)
    {
        clearDateTimes();
    	set(START_TIME, startTime);
        // setStartTime and setEndTime call each other, and the recursion stops once the two times
        // are equal. Neither check fires on equal times: this one needs start after end, and
        // setEndTime's needs end not after start, so setting end = start calls setStartTime once
        // and stops there. A same-day item can therefore end up with zero length.
        if (getDateSpan() == 0 && startTime.after(getEndTime()))
        {
            // if span is 0, then start and end times must be on same day. set end = start
            setEndTime(startTime);
        }
    }
    
    /**
     * setEndTime 
     * @param endTime End time of this item
     */
    public void setEndTime(Time endTime)
    {
        clearDateTimes();
    	set(END_TIME, endTime);
        if (getDateSpan() == 0 && !endTime.after(getStartTime()))
        {
            // if span is 0, then start and end times must be on same day. set start = end
            setStartTime(endTime);
        }
    }
    
    /**
     * Return the value of dateSpan
     * @return Value from "dateSpan" field, never negative
     */
    public int getDateSpan()
    {
    	// Negative stored spans read as 0, so every span check below sees 0 or more.
    	return Math.max(0, getInt(DATE_SPAN));
    }
    
    /**
     * setDateSpan 
     *
     * @param dateSpan Set span of the item to dateSpan.  
     * @note 0 = item occurrs only on the first day, 1 = all day/two day items, 2,3,4,5,...
     */
    public void setDateSpan(int dateSpan)
    {
        clearDateTimes();
    	set(DATE_SPAN, dateSpan);
    }
    
    /**
     * Get the total duration of the item
     * 
     * @return 0 if no end time, other => number of minutes
     */
    public int getDurationMinutes()
    {
        return (getEndTime() == null) ? 0 : getEndTime().getDurationMinutes(getStartTime(), getDateSpan());
    }
    
    /**
     * getStartDateTime 
     * @return Date + Time of the start
     */
    public Date getStartDateTime()
    {
        // The cache is cleared only through clearDateTimes, which the day, time and span setters
        // call.
        if (mStartDateTime == null)
        {
            mStartDateTime = getDateTime(getStartDayStr(), getString(START_TIME));
        }
        return mStartDateTime;
    }
    
    /**
     * getEndDateTime 
     * @return Date + Time
     */
    public Date getEndDateTime()
    {
        if (mEndDateTime == null)
        {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // This adds the full span, not the all-day-adjusted one from getEndDay. An all-day
            // item with span 1 therefore ends on the following day, which is what isAllDay(Date)
            // compares against.
            Date date = DateUtils.getDatePlusDays(getStartDay(), getDateSpan());
            cal.setTime(date);
            
            Time time = getEndTime();
            cal.set(java.util.Calendar.HOUR, time.getHours());
            cal.set(java.util.Calendar.MINUTE, time.getMinutes());

            mEndDateTime = cal.getTime();
        }
        
        return mEndDateTime;
    }

    /**
     * Check if this item does not have any specific time of day attached to it.
     * It needs a span >= 1 with either no start/end time or both at midnight.
     */
    public boolean isAllDay()
    {
    	Time s = getStartTime();
    	Time e = getEndTime();
    	// This needs a span of at least 1, and either both times missing or both at midnight.
    	return (getDateSpan() >= 1 && ((s == null && e == null) || (s != null && e != null && s.isMidnight() && e.isMidnight())));
    }
     
    /**
     * Check if this item covers the whole of the given day.
     * Items with a span >= 1 and no start time always do; otherwise the item must start
     * no later than displayDate and end no earlier than the following day.
     */
    private boolean isAllDay(Date displayDate)
    {
    	// "before || equals" makes both bounds inclusive. An item ending exactly at midnight after
    	// displayDate still covers that day.
    	return (getDateSpan() >= 1 && getStartTime() == null) ? true
    			: (getStartDateTime().before(displayDate) || getStartDateTime().equals(displayDate)) && 
            	  (getEndDateTime().after(DateUtils.getDatePlusDays(displayDate, 1)) || getEndDateTime().equals(DateUtils.getDatePlusDays(displayDate, 1)));
    }
    
    /**
     * @return End time display string, empty for all-day items
     */
    public String getEndTimeDisplay(boolean is24HourFormat)
    {
    	return isAllDay() ? "" : getEndTime().getDisplayString(is24HourFormat);
    }
    
    public String getStartTimeDisplay(Resources resources, boolean is24HourFormat)
    {
    	return getStartTimeDisplay(resources, null, is24HourFormat, false);
    }
    
    /**
     * Get the start display string for this item on the given day.
     * Birthdays, todos and meals show a type label, all-day items show the all-day label,
     * items that started before displayDate show nothing, otherwise the start time is shown.
     * 		 
     * @param resources Context resources to get locale specific strings
     * @param displayDate Date of day to display item for, or null
     * @param shortFormat If true, uses the short time format
     * @return String Start time appropriate to this item for the day selected
     */
    public String getStartTimeDisplay(Resources resources, Date displayDate, boolean is24HourFormat, boolean shortFormat)
    {
    	return isBirthday() ? resources.getString(R.string.label_calendar_item_birthday) :
    		   isTodo() ? resources.getString(R.string.label_calendar_item_todo) :
    		   isMeal() ? resources.getString(R.string.label_calendar_item_dinner) :
    		   (displayDate != null ? isAllDay(displayDate) : isAllDay()) ? resources.getString(R.string.label_calendar_item_all_day) :
    		   (displayDate != null && getStartDateTime().before(displayDate)) ? null :
    		   getStartTime().getDisplayString(is24HourFormat, shortFormat);
    }
    
    public String getEndTimeDisplay(Date displayDate, boolean is24HourFormat, boolean shortFormat)
    {
    	// The "ends on a later day" check is inclusive, so an item ending exactly at midnight
    	// after displayDate shows no end time for that day.
    	String result = (getDurationMinutes() == 0 || isBirthday()) ? null  // Zero durations = no end time
    				   : ((getEndDateTime().after(DateUtils.getDatePlusDays(displayDate, 1)) || getEndDateTime().equals(DateUtils.getDatePlusDays(displayDate, 1))) ? null :   // Ends on a later day: no end time for this day
    				   getEndTime().getDisplayString(is24HourFormat, shortFormat));
    	return result;
    }
    
    /**
     * For the items attendee set, get the matching household members
     * @param household Current household
     * @return List of household members that matched selection
     */
    public List<HouseholdMember> getAttendeeSet(Household household, boolean includeAll)
    {
        JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        return household.getMatchingMembers(ids, includeAll);
    }
    
    /**
     * Clear all members from the attendee set
     */
    public void clearAttendeeSet()
    {
    	clearChildArray(HOUSEHOLD_MEMBERS);
    }
    
    /**
     * Add this member to the people attending this appointment
     * @param member HouseholdMember
     */
    public void addAttendee(HouseholdMember member)
    {
    	// Duplicates are ignored, so each member id appears at most once.
    	if (!hasAttendee(member))
    	{
    		JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
    		ids.put(member.getId());
    	}
    }
    
    /**
     * Check if this member appears in the current list of attendees
     * @param member
     * @return True if this member appears in attendee set
     */
    public boolean hasAttendee(Model member)
    {
        JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        return (member.belongsInParentArray(ids));
    }

    /**
     *  Check if the given ID is present in the attendee set, or the attendee set is empty
     *  (which means everyone), in which case it returns true.
     * @param memberId
     * @return true / false
     */
    public boolean hasAttendeeOrIsAll(String memberId)
    {
        JSONArray ids = getOrCreateChildArray(HOUSEHOLD_MEMBERS);
        // An empty attendee set means everyone.
        if (ids.length() == 0)
            return true;

        // check if the member is present in the Array
        for (int i = 0; i < ids.length(); i++)
        {
            try {
                // Entries that cannot be read as strings are logged and skipped, and do not match.
                if (ids.getString(i).equals(memberId))
                    return true;
            } catch (JSONException e) {
                LogUtils.log("model", "Problem parsing json", e);
            }
        }

        return false;
    }

    /**
     * isReadOnly
     * @return read-only flag of the Appointment Details, true if there are none
     */
    public boolean isReadOnly()
    {
        // getAppointmentDetails only builds details for birthdays and appointments. Other types
        // get null here and so report read-only, unless details were cached earlier.
        AppointmentDetails apptDetails = getAppointmentDetails();
        
        boolean isReadOnly = true;
        if (apptDetails != null)
        {
            isReadOnly = apptDetails.isReadOnly();
        }
        
        return isReadOnly;
    }

    /**
     * isRecurring
     * @return boolean if Appointment Details is recurring
     */
    public boolean isRecurring()
    {
        AppointmentDetails apptDetails = getAppointmentDetails();
        
        boolean isRecurring = false;
        if (apptDetails != null)
        {
            isRecurring = apptDetails.isRecurring();
        }
        
        return isRecurring;
    }
    
    public boolean isRoutine()
    {
        AppointmentDetails apptDetails = getAppointmentDetails();
        
        boolean isRoutine = false;
        if (apptDetails != null)
        {
        	isRoutine = apptDetails.isRoutine();
        }
        
        return isRoutine;
    }

    public void setLocation(String location)
    {
        AppointmentDetails ad = getAppointmentDetails();
        if (ad != null)
        {
            ad.setLocation(location);
        }
    }
    
    /**
     * getAppointmentDetails
     * @return AppointmentDetails
     */
    public AppointmentDetails getAppointmentDetails()
    {        
        // The details are built once and cached, and a later setType does not reset them. If the
        // item has no itemDetails object, an empty one is added to the item's JSON, so this getter
        // can change the data. After a JSONException the field stays null and the next call tries
        // again.
        if (mApptDetails == null)
        {
        	// Birthdays are checked first and get BirthdayDetails, which is stored as
        	// AppointmentDetails.
        	if (isBirthday()) {
        		JSONObject details = null;
        		try {
        			JSONObject obj = getJSONObject();
					if (obj.has(ITEM_DETAILS)) {
						mApptDetails = new BirthdayDetails(obj.getJSONObject(ITEM_DETAILS), this);
					}
					else {
						details = new JSONObject();
						obj.put(ITEM_DETAILS, details);
						mApptDetails = new BirthdayDetails(details, this);
					}
				} catch (JSONException e) {
					LogUtils.log("model", "problem with JSON", e);
				}
        	} else if (isAppointment()) {
        		JSONObject details = null;
    			try {
    				JSONObject obj = getJSONObject();
    				if (obj.has(ITEM_DETAILS)) {
    					mApptDetails = new AppointmentDetails(obj.getJSONObject(ITEM_DETAILS), this);
    				}
    				else {
    					details = new JSONObject();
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

    public BirthdayDetails getBirthdayDetails() {
    	BirthdayDetails result = null;
    	if (isBirthday()) {
	        AppointmentDetails apptDetails = getAppointmentDetails();
	        // The instanceof check covers details cached while the item had a different type.
	        if (apptDetails != null && apptDetails instanceof BirthdayDetails) {
	        	result = (BirthdayDetails)apptDetails;
	        }
    	}
    	return result;
    }
    /**
     * @return TodoListItemDetails
     */
    public ToDoDetails getTodoListItemDetails()
    {
        if (isTodo() && mToDoDetails == null) {
        	JSONObject details = null;
			try {
				JSONObject obj = getJSONObject();
				if (obj.has(ITEM_DETAILS)) {
					mToDoDetails = new ToDoDetails(obj.getJSONObject(ITEM_DETAILS), this);
				}
				else {
					details = new JSONObject();
					obj.put(ITEM_DETAILS, details);
					mToDoDetails = new ToDoDetails(details, this);	
				}
			} catch (JSONException e) {
				LogUtils.log("model", "problem with JSON", e);
			}          
        }
        
        return mToDoDetails;
    }

    public void setRemindersMinutesBefore(int[] minutesBefore) {
    	// Clearing first makes sure no old entries remain beyond the new array's length. An empty
    	// array leaves the item with no reminders. New entries carry no state, so they count as
    	// not sent.
    	clearReminders();
    	for (int i=0; i < minutesBefore.length; i++) {
    		//Set value. Note this will cause array to be added if necessary
    		set(null, REMINDERS, i, REMINDER_MINUTES_BEFORE, minutesBefore[i]);
    	}
    }
    
    /**
     * Get the minutes before values that were NOT sent.
     * @return minutes before integer array from JSON Array.
     */
    public int[] getRemindersMinutesBeforeNotSent() {
    	// Entries with no state count as not sent. Entries whose state is anything other than
    	// "sent" appear in neither this list nor the sent list. Array order is kept.
    	JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    	List<Integer> minutesBefores = new ArrayList<Integer>(0);
    	if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length; i++) {
	    		try {
	    			// An entry without minutesBefore throws, is logged and is left out of the
	    			// result.
	    			if (!jsonArray[i].has(REMINDER_STATE)) {
	    				//it has only minutesBefore tag. So, return it.
	    				minutesBefores.add(jsonArray[i].getInt(REMINDER_MINUTES_BEFORE));
	    			}
				} catch (JSONException e) {
					LogUtils.log("model", "problem with JSON", e);
				}
			}
		}
    	int[] minutesBeforesArray = new int[minutesBefores.size()];
    	for (int i=0; i < minutesBeforesArray.length; i++) {
			minutesBeforesArray[i] = minutesBefores.get(i);
		}
    	return minutesBeforesArray;
    }
    
    /**
     * Get the minutes before values that were sent.
     * @return minutes before integer array from JSON Array.
     */
    public int[] getRemindersMinutesBeforeSent() {
    	JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    	List<Integer> sentMinutesBefores = new ArrayList<Integer>(0);
    	if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length; i++) {
	    		try {
	    			if (jsonArray[i].has(REMINDER_STATE)) {
	    				//it has a state tag. 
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
    	for (int i=0; i < sentMinutesBeforesArray.length; i++) {
    		sentMinutesBeforesArray[i] = sentMinutesBefores.get(i);
		}
    	return sentMinutesBeforesArray;
    }
    
    public boolean hasReminders() {
    	JSONObject[] jsonArray = getObjectArray(null, null, -1, REMINDERS);
    	return (jsonArray != null && jsonArray.length > 0);
    }
    
    public void clearReminders() {
    	clearField(REMINDERS);
    }
}
