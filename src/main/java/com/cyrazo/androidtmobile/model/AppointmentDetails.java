/*
 * Wraps the details JSON of a calendar item and gives typed access to its location, notes,
 * read-only flag and recurrence. Recurrence lives under a "recurrence" object, and every rule
 * getter and setter here works on index 0 of its rules array only. Each rule setter clears the
 * recurrence text afterwards, so the text describes the rules only until one changes.
 * isRecurringAndSaving then reports the item as recurring with blank text. The parent item
 * supplies a start day when no until day is stored.
 */
package com.cyrazo.androidtmobile.model;

import android.content.res.Resources;

import com.cyrazo.androidtmobile.util.LogUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetails extends Model 
{
    private static final String ID = "id";

    private static final String LOCATION = "location";
    private static final String NOTES = "notes";
    private static final String NOTES_PLAIN = "notesPlain";
    private static final String READ_ONLY = "readOnly";
    
    static final String RECURRENCE = "recurrence";
    
    private static final String RECURRENCE_START_DAY = "recurrenceStartDay";
    private static final String NON_ROUTINE = "nonRoutine";
    private static final String TEXT = "text";
    private static final String RULES = "rules";
    private static final String BY_MONTH = "byMonth";
    private static final String BY_MONTH_DAY = "byMonthDay";
    private static final String BY_DAY = "byDay";
    private static final String INTERVAL = "interval";
    private static final String FREQUENCY = "frequency";
    
    private static final String UNTIL_DAY = "untilDay";
    private static final String END_DAY = "endDay";
    private static final String END = "end";
    
    /**
     * The calendar item these details belong to; within this class it is read only by
     * getDefaultRecurrenceUntilDay.
     */
    private CalendarItem mParent;
    
    public AppointmentDetails(JSONObject param, CalendarItem parent)
    {
        super(param);
        this.mParent = parent;
    }

    @Override
    protected String getIdFieldName() {
        return ID;
    }
     
    public String getLocation() 
    { 
        return getString(LOCATION); 
    }
    
    public void setLocation(String location) 
    { 
        set(LOCATION, location); 

    }
    
    private String getNotesPrivate() 
    { 
        return getString(NOTES); 
    }
    
    /**
     * Get notes, falling back to the plain text notes.
     */
    public String getNotes() 
    { 
        // Notes and plain notes fall back to each other, so either getter returns null only when
        // both getString calls return null.
        String retVal = getNotesPrivate();
        if (retVal == null) retVal = getNotesPlainPrivate();
        return retVal;
    }

    private String getNotesPlainPrivate() 
    { 
        return getString(NOTES_PLAIN); 
    }
    
    /**
     * Get plain text notes, falling back to the other notes.
     */
    public String getNotesPlain() 
    { 
        String retVal = getNotesPlainPrivate();
        if (retVal == null) retVal = getNotesPrivate();
        return retVal;
    }
    
    public void setNotes(String notes) 
    { 
        set(NOTES, notes); 
    }

    public boolean isReadOnly() 
    {
        return getBoolean(READ_ONLY); 
    }
    
    public boolean isRecurring()
    {
        return hasValue(RECURRENCE);
    }
    
    public boolean isRoutine()
    {
        // An item that is not recurring is never routine, whatever its nonRoutine flag says.
        return isRecurring() && !isNonRoutine();
    }
    
    protected boolean isNonRoutine()
    {
        return getBoolean(RECURRENCE, NON_ROUTINE);
    }
    
    public Date getRecurrenceStartDay()
    {
        return hasValue(RECURRENCE_START_DAY)?getDate(RECURRENCE_START_DAY):null;
    }
    
    private String getRecurrenceTextFromJSON()
    {
        // The text is stored as an array of string pieces joined with no separator, so ["Every ",
        // "week"] gives "Every week". A JSON error is logged and the method returns null.
        if (hasValue(RECURRENCE, TEXT))
        {
            JSONArray array = getOrCreateChildArray(RECURRENCE, TEXT);
            try
            {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < array.length() ; i++)
                {
                    text.append(array.getString(i));
                }
                return text.toString();
            }
            catch (JSONException e)
            {
                LogUtils.log("model", "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * The Resources argument is ignored here; BirthdayDetails overrides this method and uses it.
     */
    public String getRecurrenceText(Resources resourceUnusued)
    {
        return getRecurrenceTextFromJSON();
    }
    
    // Returns true if this is a recurring item whose recurrence text is missing or blank.
    public boolean isRecurringAndSaving()
    {
        boolean retVal = false;
        if (isRecurring())
        {
            String recurrenceText = getRecurrenceTextFromJSON();
            // Text made only of whitespace counts as blank, so " " makes a recurring item return
            // true.
            if (recurrenceText == null || recurrenceText.trim().length() == 0) retVal = true;
        }
        return retVal;
    }
    
    public int getRecurrenceInterval()
    {
        return getInt(RECURRENCE, RULES, 0, INTERVAL);
    }

    public String getRecurrenceFrequency()
    {
        return getString(RECURRENCE, RULES, 0, FREQUENCY);
    }
    
    private void clearRecurrenceText()
    {
        set(RECURRENCE, TEXT, (String)null);
    }

    public void setRecurrenceInterval(int newInterval)
    {
        set(RECURRENCE, RULES, 0, INTERVAL, newInterval);
        // Each setter for a rule field clears the stored text this way, so text written for the
        // old rules is not kept.
        clearRecurrenceText();
    }
    
    public void setRecurrenceFrequency(String newFrequencyStr)
    {
        set(RECURRENCE, RULES, 0, FREQUENCY, newFrequencyStr);
        clearRecurrenceText();
    }
    
    public void setRecurrenceUntilDay(Date newUntilDate)
    {
        String newDateStr = null;
        // A null date is stored as null; any other date is formatted with the inherited sDf before
        // it is stored.
        if (newUntilDate != null) newDateStr = sDf.format(newUntilDate);
        set(RECURRENCE, RULES, 0, END, UNTIL_DAY, newDateStr);
        clearRecurrenceText();
    }
    
    public Date getRecurrenceUntilDay()
    {
        return getDate(RECURRENCE, RULES, 0, END, UNTIL_DAY);
    }
    
    public Date getRecurrenceEndDay()
    {
        return getDate(RECURRENCE, END_DAY);
    }
    
    public String[] getRecurrenceByDay()
    {
        return getStringArray(RECURRENCE, RULES, 0, BY_DAY);
    }
    
    public void setRecurrenceByDay(String[] newValues)
    {
        set(RECURRENCE, RULES, 0, BY_DAY, newValues);
        clearRecurrenceText();
    }
    
    public void setRecurrenceByMonthDay(int[] newValues)
    {
        set(RECURRENCE, RULES, 0, BY_MONTH_DAY, newValues);
        clearRecurrenceText();
    }
    
    public void setRecurrenceByMonth(int[] newValues)
    {
        set(RECURRENCE, RULES, 0, BY_MONTH, newValues);
        clearRecurrenceText();
    }

    public int[] getRecurrenceByMonthDay()
    {
        return getIntArray(RECURRENCE, RULES, 0, BY_MONTH_DAY);
    }
    
    public int[] getRecurrenceByMonth()
    {
        return getIntArray(RECURRENCE, RULES, 0, BY_MONTH);
    }
    
    public void clearRecurrence()
    {
        clearField(RECURRENCE);
    }
    
    /**
     * When no until day is stored, the parent item's start day is returned instead, so mParent
     * must not be null on that path.
     */
    public Date getDefaultRecurrenceUntilDay()
    {
        Date date = getRecurrenceUntilDay();
        if (date == null)
        {
            date = mParent.getStartDay();
        }
        return date;
    }
}
