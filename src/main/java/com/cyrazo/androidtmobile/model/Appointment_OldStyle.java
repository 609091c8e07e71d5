/*
 * Builds an appointment model whose JSON keeps subject, times, span, location, notes and attendees
 * under a "details" object. The constructor copies all of these from a CalendarItem, together with
 * id, start day, version, unsent reminders and the recurrence object. All setters are private, so
 * the fields are filled only during construction. The start and end time setters keep the two
 * times in order on single-day items, which makes the order of the calls matter.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.Time;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Appointment_OldStyle extends Model
{
    protected static final String ID = "id";
    private static final String VERSION = "version";
    private static final String START_DAY = "startDay";
    private static final String REMINDERS = "reminders";
    private static final String REMINDER_MINUTES_BEFORE = "minutesBefore";
    private static final String DETAILS = "details";
    private static final String SUBJECT = "subject";
    private static final String DATE_SPAN = "dateSpan";
    private static final String END_TIME = "endTime";
    private static final String START_TIME = "startTime";
    private static final String LOCATION = "location";
    private static final String NOTES = "notes";
    private static final String RECURRENCE = "recurrence";

    private static final String ATTENDEE_SET = "attendeeSet";

    public Appointment_OldStyle(CalendarItem params) throws JSONException
    {
        String id = params.getId();
        // The incoming id must be at least two characters long or substring throws; for example
        // "abc12" becomes "abc".
        id = id.substring(0, id.length() - 2);  // drop the two-character suffix
        setId(id);
        // The date span is set before the times because the time setters read it to decide whether
        // to keep the times in order.
        setDateSpan(params.getDateSpan());
        setStartDay(params.getStartDay());
        setVersion(params.getItemVersion());
        setSubject(params.getDescription());
        // With span 0, a start later than the end pushes the end up, and an end not after the
        // start pulls the start down. For example, start 10:00 and then end 09:00 leaves both at
        // 09:00.
        setStartTime(params.getStartTime());
        setEndTime(params.getEndTime());
        
        // Pass the household members on as the attendee set
        if(params.getJSONObject().has("householdMembers"))
        {
            JSONArray attendeeSet1 = params.getJSONObject().getJSONArray("householdMembers");
            if(attendeeSet1 != null)
            {
                // getJSONObject(DETAILS) throws JSONException if no details object exists at this
                // point.
                getJSONObject().getJSONObject(DETAILS).put(ATTENDEE_SET, attendeeSet1);
            }
        }
        AppointmentDetails details = params.getAppointmentDetails();
        if (details != null)
        {
            setLocation(details.getLocation());
            setNotes(details.getNotes());
        }
        
        // clone reminders
        int[] reminders = params.getRemindersMinutesBeforeNotSent();
        // Reminders are written only when at least one unsent reminder exists.
        if (reminders.length > 0) setReminderMinutesBefore(reminders);
        
        // clone recurrence
        if (details != null && details.isRecurring()) getJSONObject().put(RECURRENCE, details.getJSONObject().getJSONObject(RECURRENCE));

    }

    @Override
    protected String getIdFieldName() 
    {
        return ID;
    }

    private void setStartDay(String startDay) { setDate(START_DAY, startDay); }
    private void setStartDay(Date startDay) { setStartDay(sDf.format(startDay)); }
    private void setVersion(int version) { set(VERSION, version); }
    
    private void setReminderMinutesBefore(int[] minutesBefore) 
    {
        clearReminders();
        for (int i = 0; i < minutesBefore.length ; i++)
        {
            set(null, REMINDERS, i, REMINDER_MINUTES_BEFORE, minutesBefore[i]);
        }
    }
    
    private void clearReminders()
    {
        clearField(REMINDERS);
    }
    
    private void setSubject(String local) { set(DETAILS, SUBJECT, local); }

    private Time getStartTime() { return getTime(DETAILS, START_TIME); }
    private void setStartTime(Time local) 
    { 
        set(DETAILS, START_TIME, local);
        if (getDateSpan() == 0 && local.after(getEndTime())) setEndTime(local);
    }
    private void setEndTime(Time local) 
    { 
        set(DETAILS, END_TIME, local); 
        if ((getDateSpan() == 0) && (!local.after(getStartTime()))) setStartTime(local);
    }
    private Time getEndTime() { return getTime(DETAILS, END_TIME); }

    private int getDateSpan() 
    { 
        // Negative spans count as 0, so the time-ordering checks also apply to them.
        return Math.max(0,getInt(DETAILS, DATE_SPAN)); 
    }
    private void setDateSpan(int dateSpan) 
    { 
        set(DETAILS, DATE_SPAN, dateSpan); 
    }
    
    private void setLocation(String location) { set(DETAILS, LOCATION, location); }
    private void setNotes(String notes) { set(DETAILS, NOTES, notes); }

}
