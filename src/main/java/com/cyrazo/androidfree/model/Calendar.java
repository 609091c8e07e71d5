/*
 * Wraps one calendar range JSON whose id is built from its start and end dates when it is
 * constructed. It exposes the range's items and days as maps, keyed by item id and by date.
 */
package com.cyrazo.androidfree.model;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class Calendar extends Model {
    private static final String ID = "id";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String ITEMS = "items";
    private static final String DAYS = "days";

    private static final String ID_DELIMITER = "/";

    public Calendar(JSONObject obj) {
        super(obj);
        // The id is computed from startDate and endDate rather than read from the JSON, so both
        // constructors need those dates present.
        setId();
    }

    public Calendar(String jsonStr) {
        super(jsonStr);
        setId();
    }

    @Override
    protected String getIdFieldName() {
        return ID;
    }


    /**
     * Does nothing, so the id built from the dates is kept.
     */
    @Override
    public void setRandomId() {
    }

    public Date getStartDate() {
        return getDate(START_DATE);
    }

    private void setId() {
        setId(Calendar.buildId(getStartDate(), getEndDate()));
    }

    public Date getEndDate() {
        return getDate(END_DATE);
    }

    public Map<String, Model> getAppointments() {
        return getChildMap(ITEMS, CalendarItem.class, ID);
    }

    public Map<String, Model> getCalendarDays(Class<? extends CalendarDay> cls) {
        // Days are keyed by their date field, and the caller picks the day subclass to build, such
        // as BirthdaysDay.
        return getChildMap(DAYS, cls, CalendarDay.DATE);
    }

    // id is the start date and end date joined by the delimiter
    public static String buildId(Date startDate, Date endDate) {
        return sDf.format(startDate) + Calendar.ID_DELIMITER + sDf.format(endDate);
    }

}
