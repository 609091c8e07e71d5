/*
 * A CalendarDay whose id is the day's month and day, formatted with a class-level "MM dd" pattern;
 * its constructors only forward to CalendarDay.
 */
package com.cyrazo.androidfree.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BirthdaysDay extends CalendarDay {
    /**
     * Hides the inherited sDf inside this class; 5 March of any year formats as "03 05".
     */
    private static final SimpleDateFormat sDf = new SimpleDateFormat("MM dd");

    public BirthdaysDay(Model parent, JSONObject obj) {
        super(parent, obj);
    }

    public BirthdaysDay(Model parent) {
        super(parent);
    }

    public BirthdaysDay(JSONObject obj) {
        super(obj);
    }

    public BirthdaysDay(Date day) {
        super(day);
    }

    @Override
    protected String getIdFieldName() {
        return DATE;
    }

    @Override
    public String getId() {
        // id is month and day only, so birthdays of different years share a day
        Date date = super.getDate(DATE);
        return sDf.format(date);
    }

}
