/*
 * Wraps the details object of one calendar item: location, notes, a read-only flag and a
 * recurrence node whose first rule holds frequency, interval, until day and the by-day,
 * by-month-day and by-month lists. Reads and writes go through Model's path getters and setters,
 * so the path recurrence, rules, 0, interval addresses rules[0].interval. Every rule setter also
 * nulls recurrence.text, which makes isRecurringAndSaving report true until that text is filled
 * again. The owning item is kept only to supply a default until day.
 */
package com.cyrazo.android.model;

import android.content.res.Resources;

import com.cyrazo.android.util.LogUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetails extends Model {
	private static final String ID = "id";
	private static final String LOCATION = "location";
	private static final String NOTES_PLAIN = "notesPlain";
	private static final String NOTES = "notes";
	private static final String READ_ONLY = "readOnly";
	private static final String RECURRENCE_START_DAY = "recurrenceStartDay";
	static final String RECURRENCE = "recurrence";
	private static final String NON_ROUTINE = "nonRoutine";
	private static final String TEXT = "text";
	private static final String RULES = "rules";
	private static final String FREQUENCY = "frequency";
	private static final String INTERVAL = "interval";
	private static final String END = "end";
	private static final String END_DAY = "endDay";
	private static final String UNTIL_DAY = "untilDay";
	private static final String BY_DAY = "byDay";
	private static final String BY_MONTH_DAY = "byMonthDay";
	private static final String BY_MONTH = "byMonth";

    private CalendarItem mParent;

    public AppointmentDetails(JSONObject obj, CalendarItem parent) {
    	super(obj);
    	mParent = parent;
    }

	@Override
	protected String getIdFieldName() {
		return ID;
	}

    public String getLocation() {
        return getString(LOCATION);
    }
    
    public void setLocation(String location) {
    	set(LOCATION, location);
    }

    private String getNotesPrivate() {
        return getString(NOTES);
    }
    
    /**
     * Prefers notes and falls back to notesPlain when notes reads as null. getNotesPlain below
     * does the reverse, so either getter is null only when both fields are.
     */
    public String getNotes() {
    	String retVal = getNotesPrivate();
    	if (retVal == null) {
    		retVal = getNotesPlainPrivate();
    	}
        return retVal;
    }

    private String getNotesPlainPrivate() {
        return getString(NOTES_PLAIN);
    }
    
    public String getNotesPlain() {
    	String retVal = getNotesPlainPrivate();
    	if (retVal == null) {
    		retVal = getNotesPrivate();
    	}
        return retVal;
    }
    
    /**
     * Only notes is written, so getNotesPlain keeps returning any notesPlain value already stored.
     */
    public void setNotes(String notes) {
        set(NOTES, notes);
    }

    public boolean isReadOnly() {
        return getBoolean(READ_ONLY);
    }
    
    /**
     * True if there is a 'recurrence' node
     */
    public boolean isRecurring()
    {
    	return hasValue(RECURRENCE);
    }
    
    /**
     * Routine needs both a recurrence node and a nonRoutine flag that is not true. BirthdayDetails
     * forces that flag to true.
     */
    public boolean isRoutine() {
    	return isRecurring() && !isNonRoutine();
    }
    
    protected boolean isNonRoutine() {
    	return getBoolean(RECURRENCE, NON_ROUTINE);
    }
    
    public Date getRecurrenceStartDay() {
    	return hasValue(RECURRENCE_START_DAY) ? getDate(RECURRENCE_START_DAY) : null;    	
    }
    
    /**
     * Joins the strings of recurrence.text in order with no separator. A JSONException is logged
     * and gives null, the same result as a missing text node.
     */
    private String getRecurrenceTextFromJSON() {
    	if (hasValue(RECURRENCE, TEXT)) {
			JSONArray array = getOrCreateChildArray(RECURRENCE, TEXT);
			try {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					text.append(array.getString(i));
				}
				return text.toString();
			} catch (JSONException e) {
				LogUtils.log("model", "problem with JSON", e);
			}
		}
		return null;
    }
    
    /**
     * The Resources argument is ignored here. BirthdayDetails overrides this method and uses it to
     * load a fixed label.
     */
    public String getRecurrenceText(Resources resourcesUnused) {
    	return getRecurrenceTextFromJSON();
    }
    
    /**
     * True only for a recurring item whose text is null, empty or whitespace, which is the state
     * every rule setter leaves behind.
     */
    public boolean isRecurringAndSaving()
    {
		if (isRecurring()) {
			String recurrenceText = getRecurrenceTextFromJSON();
			if (recurrenceText == null || recurrenceText.trim().length() == 0) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * This class reads and writes only the first rule, rules[0].
     */
    public int getRecurrenceInterval() {
    	return getInt(RECURRENCE, RULES, 0, INTERVAL);
    }
    
    public String getRecurrenceFrequency() {
    	return getString(RECURRENCE, RULES, 0, FREQUENCY);
    }
    
    /**
     * Nulling the text after a rule change stops an outdated description from being read as
     * current.
     */
    private void clearRecurrenceText() {
    	set(RECURRENCE, TEXT, (String)null);
    }
    
    public void setRecurrenceInterval(int interval) {
    	set(RECURRENCE, RULES, 0, INTERVAL, interval);
    	clearRecurrenceText();
    }
    
    public void setRecurrenceFrequency(String frequency)
    {
    	set(RECURRENCE, RULES, 0, FREQUENCY, frequency);
    	clearRecurrenceText();
    }

    /**
     * A null date writes null to rules[0].end.untilDay. Any other date is formatted with Model's
     * shared sDf.
     */
    public void setRecurrenceUntilDay(Date date) {
    	String dateStr = null;
    	if (date != null) {
    		dateStr = sDf.format(date);
    	}
    	set(RECURRENCE, RULES, 0, END, UNTIL_DAY, dateStr);
    	clearRecurrenceText();
    }
    
    public Date getRecurrenceUntilDay() {
    	return getDate(RECURRENCE, RULES, 0, END, UNTIL_DAY);
    }
    
    /**
     * endDay sits directly under recurrence, unlike untilDay, which is nested in rules[0].end.
     */
    public Date getRecurrenceEndDay() {
    	return getDate(RECURRENCE, END_DAY);
    }
    
    public String[] getRecurrenceByDay() {
    	return getStringArray(RECURRENCE, RULES, 0, BY_DAY);    	
    }
    
    public void setRecurrenceByDay(String[] values) {
    	set(RECURRENCE, RULES, 0, BY_DAY, values);
    	clearRecurrenceText();
    }
    
    public void setRecurrenceByMonthDay(int[] values) {
    	set(RECURRENCE, RULES, 0, BY_MONTH_DAY, values);
    	clearRecurrenceText();
    }
    
    public void setRecurrenceByMonth(int[] values) {
    	set(RECURRENCE, RULES, 0, BY_MONTH, values);
    	clearRecurrenceText();
    }
    
    public int[] getRecurrenceByMonthDay() {
    	return getIntArray(RECURRENCE, RULES, 0, BY_MONTH_DAY);
    }

    public int[] getRecurrenceByMonth() {
    	return getIntArray(RECURRENCE, RULES, 0, BY_MONTH);
    }
    
    /**
     * Drops the whole recurrence field, including its rules and text.
     */
    public void clearRecurrence() {
    	clearField(RECURRENCE);
    }
    
    /**
     * Falls back to the owning item's start day when no until day is stored, so an open-ended
     * series that starts on the 3rd proposes the 3rd.
     */
    public Date getDefaultRecurrenceUntilDay() {
    	Date date = getRecurrenceUntilDay();
    	if (date == null) {
    		// use the day this item occurs
    		date = mParent.getStartDay();
    	}
    	return date;
    }
}
