/*
 * Wraps the details JSON of a calendar item and reads or writes its fields by key path through the
 * Model helpers. Notes come from either "notes" or "notesPlain", each getter falling back to the
 * other. Recurrence rules are read and written only at recurrence.rules[0]. Every rule setter then
 * nulls recurrence.text, which makes isRecurringAndSaving true until new text arrives. The parent
 * CalendarItem supplies a start day when no until day is stored.
 */
package com.cyrazo.androidfree.model;

import android.content.res.Resources;

import com.cyrazo.androidfree.util.LogUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetails extends Model {

    /**
     * Package-visible recurrence key; isRecurring is true exactly when hasValue reports a value
     * for it.
     */
    static final String RECURRENCE = "recurrence";

    private static final String END = "end";
    private static final String FREQUENCY = "frequency";
    private static final String INTERVAL = "interval";
    private static final String RULES = "rules";
    private static final String TEXT = "text";
    private static final String NON_ROUTINE = "nonRoutine";
    private static final String BY_DAY = "byDay";
    private static final String ID = "id";
    private static final String LOCATION = "location";
    private static final String NOTES = "notes";
    private static final String NOTES_PLAIN = "notesPlain";
    private static final String READ_ONLY = "readOnly";
    private static final String END_DAY = "endDay";
    private static final String RECURRENCE_START_DAY = "recurrenceStartDay";
    // NUMBER 1-31
    private static final String BY_MONTH_DAY = "byMonthDay";
    private static final String BY_MONTH = "byMonth";
    private static final String UNTIL_DAY = "untilDay";


    /**
     * Parent item, used here only to supply getDefaultRecurrenceUntilDay's fallback start day.
     */
    private CalendarItem mParent;

    public AppointmentDetails(JSONObject detailsObject, CalendarItem parent) {
        super(detailsObject);
        mParent = parent;
    }

    @Override
    protected String getIdFieldName() {
        return ID;
    }

    public String getLocation() {
        return getString(LOCATION);
    }

    public void setLocation(String val) {
        set(LOCATION, val);
    }

    private String getNotesPrivate() {
        return getString(NOTES);
    }

    /**
     * Prefers "notes" and falls back to "notesPlain", so text written by setNotes wins over the
     * plain copy; getNotesPlain has the opposite preference.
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

    public void setNotes(String val) {
        // once you edit, we only want to set notes (not notes plain)
        set(NOTES, val);
    }

    public boolean isReadOnly() {
        return getBoolean(READ_ONLY);
    }

    public boolean isRecurring() {
        return hasValue(RECURRENCE);
    }

    /**
     * Routine means recurring and not flagged with recurrence.nonRoutine.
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
     * Joins every string in recurrence.text with no separator, so ["Every ", "week"] gives "Every
     * week". Returns null when the field has no value, or when an element can't be read as a
     * string, in which case the error is logged.
     */
    private String getRecurrenceTextFromJSON() {
        if (hasValue(RECURRENCE, TEXT)) {
            JSONArray textArray = getOrCreateChildArray(RECURRENCE, TEXT);

            try {
                StringBuilder retVal = new StringBuilder();
                for (int i = 0; i < textArray.length(); i++) {
                    retVal.append(textArray.getString(i));
                }
                return retVal.toString();
            } catch (JSONException e) {
                LogUtils.log("model", "problem with JSON", e);
            }
        }
        return null;
    }

    /**
     * Returns the stored text; BirthdayDetails overrides this to return a localized label from
     * resources instead.
     */
    public String getRecurrenceText(Resources resources) {
        return getRecurrenceTextFromJSON();
    }

    /**
     * True for a recurring item whose recurrence.text is null or blank. For example, after
     * setRecurrenceInterval(2) the text has been nulled, so this returns true; a non-recurring
     * item always gives false.
     */
    public boolean isRecurringAndSaving() {
        if (isRecurring()) {
            String recurrenceText = getRecurrenceTextFromJSON();
            return (recurrenceText == null || recurrenceText.trim().length() == 0);
        }
        return false;
    }

    /**
     * All rule accessors use index 0 of recurrence.rules; any later rules in the array are neither
     * read nor changed here.
     */
    public int getRecurrenceInterval() {
        return getInt(RECURRENCE, RULES, 0, INTERVAL);
    }

    public String getRecurrenceFrequency() {
        return getString(RECURRENCE, RULES, 0, FREQUENCY);
    }

    // anytime a value is changed, we set the recurring text to null, so that it is not used
    // in the coded model for recurrence.
    private void clearRecurrenceText() {
        set(RECURRENCE, TEXT, (String) null);
    }

    public void setRecurrenceInterval(int newV) {
        set(RECURRENCE, RULES, 0, INTERVAL, newV);
        // Must follow each rule write, so that getRecurrenceText and isRecurringAndSaving stop
        // reporting text that no longer matches the rules.
        clearRecurrenceText();
    }

    public void setRecurrenceFrequency(String newV) {
        set(RECURRENCE, RULES, 0, FREQUENCY, newV);
        clearRecurrenceText();
    }

    public void setRecurrenceUntilDay(Date newV) {
        String untilDayStr = null;
        if (newV != null) {
            // The date is stored as text in the shared sDf format; a null date is passed on as a
            // null string.
            untilDayStr = sDf.format(newV);
        }

        set(RECURRENCE, RULES, 0, END, UNTIL_DAY, untilDayStr);

        clearRecurrenceText();
    }

    public Date getRecurrenceUntilDay() {
        return getDate(RECURRENCE, RULES, 0, END, UNTIL_DAY);
    }

    /**
     * The end day is read directly under recurrence, unlike the until day, which sits at
     * rules[0].end.untilDay.
     */
    public Date getRecurrenceEndDay() {
        return getDate(RECURRENCE, END_DAY);
    }

    public String[] getRecurrenceByDay() {
        return getStringArray(RECURRENCE, RULES, 0, BY_DAY);
    }

    public void setRecurrenceByDay(String[] newV) {
        set(RECURRENCE, RULES, 0, BY_DAY, newV);
        clearRecurrenceText();
    }

    public void setRecurrenceByMonthDay(int[] newV) {
        set(RECURRENCE, RULES, 0, BY_MONTH_DAY, newV);
        clearRecurrenceText();
    }

    public void setRecurrenceByMonth(int[] newV) {
        set(RECURRENCE, RULES, 0, BY_MONTH, newV);
        clearRecurrenceText();
    }

    public int[] getRecurrenceByMonthDay() {
        return getIntArray(RECURRENCE, RULES, 0, BY_MONTH_DAY);
    }

    public int[] getRecurrenceByMonth() {
        return getIntArray(RECURRENCE, RULES, 0, BY_MONTH);
    }

    /**
     * Clears the whole recurrence field, rules and text included, not only rules[0].
     */
    public void clearRecurrence() {
        clearField(RECURRENCE);
    }

    /**
     * Uses the parent item's start day when no until day is stored, so mParent must be non-null in
     * that case.
     */
    public Date getDefaultRecurrenceUntilDay() {
        Date retVal = getRecurrenceUntilDay();
        if (retVal == null) {
            retVal = mParent.getStartDay();
        }
        return retVal;
    }
}
