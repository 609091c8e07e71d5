/*
 * Wraps the details JSON of a calendar item, reading and writing it through the Model path
 * helpers. Recurrence lives under "recurrence": getters and setters use only the rule at index 0,
 * and every rule setter clears the stored recurrence text afterwards. Notes and plain notes each
 * fall back to the other. The parent item supplies a default until-day.
 */
package com.cyrazo.androidsony.model;

import android.content.res.Resources;

import com.cyrazo.androidsony.util.LogUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetails extends Model {
	private static final String ID = "id";

	static final String RECURRENCE = "recurrence";

	private static final String BY_MONTH = "byMonth";
	private static final String BY_MONTH_DAY = "byMonthDay";
	private static final String BY_DAY = "byDay";
	
	private static final String UNTIL_DAY = "untilDay";
	private static final String END = "end";
	private static final String END_DAY = "endDay";
	
	private static final String RULES = "rules";
	private static final String FREQUENCY = "frequency";
	private static final String INTERVAL = "interval";
	private static final String TEXT = "text";
	private static final String NON_ROUTINE = "nonRoutine";
	private static final String READ_ONLY = "readOnly";
	
	private static final String RECURRENCE_START_DAY = "recurrenceStartDay";
	private static final String NOTES = "notes";
	private static final String NOTES_PLAIN = "notesPlain";
	private static final String LOCATION = "location";
	
	/**
	 * Read only by getDefaultRecurrenceUntilDay, when no until-day is stored.
	 */
	private CalendarItem mParent = null;
	
	public AppointmentDetails(JSONObject obj, CalendarItem parent) {
		super(obj);
		this.mParent = parent;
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
	
	public String getNotes() {
		// Prefers the notes field and uses notesPlain only when notes is null; getNotesPlain
		// checks the same two fields in the opposite order.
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
	
	public void setNotes(String notes) {
		set(NOTES, notes);
	}
	
	/**
	 * @return whether the event is marked read-only
	 */
	public boolean isReadOnly() {
		return getBoolean(READ_ONLY);
	}
	
	public boolean isRecurring() {
		return hasValue(RECURRENCE);
	}
	
	public boolean isRoutine() {
		// An item is routine only when it has recurrence data and is not flagged nonRoutine;
		// BirthdayDetails overrides isNonRoutine to always return true.
		return isRecurring() && !isNonRoutine();
	}
	
	protected boolean isNonRoutine() {
		return getBoolean(RECURRENCE, NON_ROUTINE);
	}
	
	public Date getRecurrenceStartDay() {
		// The hasValue check returns null for a missing start day instead of passing an absent key
		// to getDate.
		return hasValue(RECURRENCE_START_DAY) ? getDate(RECURRENCE_START_DAY) : null;
	}
	
	private String getRecurrenceTextFromJSON() {
		String id = TEXT;
		String retVal = null; 
		// Only reads when the text exists. The array's strings are joined with no separator, so
		// ["Every ", "week"] gives "Every week".
		if (hasValue(RECURRENCE, id)) {
			JSONArray textarray = getOrCreateChildArray(RECURRENCE, id);
			try {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < textarray.length(); i++) {
					sb.append(textarray.getString(i));
				}
				retVal = sb.toString();
			} 
			catch (JSONException e) {
				// On a JSONException the partial text is dropped and null is returned.
				LogUtils.log("model", "problem with JSON", e);
			}
		}
		return retVal; 
	}
	
	/**
	 * @param resourcesUnused
	 * @return a human-readable string
	 */
	public String getRecurrenceText(Resources resourcesUnused) {
		// The Resources argument is ignored; this returns the stored text, or null.
		return getRecurrenceTextFromJSON();
	}
	
	public boolean isRecurringAndSaving() {
		boolean retVal = false;
		if (isRecurring()) {
			String txt = getRecurrenceTextFromJSON();
			// True only for a recurring item whose text is null or blank, such as right after a
			// rule setter has cleared it.
			if (txt == null || txt.trim().length() == 0) {
				// recurring, but no recurrence text has been filled in yet
				retVal = true;
			}
		}
		return retVal;
	}
	
	public int getRecurrenceInterval() {
		// Only the first rule's interval is read, even if the rules array holds more entries.
		return getInt(RECURRENCE, RULES, 0, INTERVAL);
	}
	
	public String getRecurrenceFrequency() {
		return getString(RECURRENCE, RULES, 0, FREQUENCY);
	}
	
	/**
	 * Clears the recurrence text so it no longer describes rules that have changed.
	 */
	private void clearRecurrenceText() {
		set(RECURRENCE, TEXT, (String) null);
	}
	
	public void setRecurrenceInterval(int interval) {
		set(RECURRENCE, RULES, 0, INTERVAL, interval);
		// Clearing the text after each rule change stops text written for the old rules from being
		// shown. It also makes isRecurringAndSaving return true until new text is stored.
		clearRecurrenceText();
	}
	
	public void setRecurrenceFrequency(String frequency) {
		set(RECURRENCE, RULES, 0, FREQUENCY, frequency);
		clearRecurrenceText();
	}
	
	public void setRecurrenceUntilDay(Date date) {
		String dateStr = null;
		if (date != null) {
			// A null date stores a null untilDay; otherwise the date is formatted with the shared
			// sDf formatter.
			dateStr = sDf.format(date);
		}
		set(RECURRENCE, RULES, 0, END, UNTIL_DAY, dateStr);
		clearRecurrenceText();
	}
	
	public Date getRecurrenceUntilDay() {
		return getDate(RECURRENCE, RULES, 0, END, UNTIL_DAY);
	}
	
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
	 * Remove recurrence stuff if it's there
	 */
	public void clearRecurrence() {
		// Removing the whole recurrence object makes isRecurring return false and drops every rule
		// and the text together.
		clearField(RECURRENCE);
	}
	
	/**
	 * @return the recurrence until-day, or the parent's start day if none is set
	 */
	public Date getDefaultRecurrenceUntilDay() {
		Date retVal = getRecurrenceUntilDay();
		if (retVal == null) {
			// With no until-day stored, the parent item's start day is used.
			retVal = mParent.getStartDay();
		}
		return retVal;
	}

}
