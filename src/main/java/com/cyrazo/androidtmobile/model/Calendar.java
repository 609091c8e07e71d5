/*
 * Wraps a calendar range JSON that has start and end dates, a map of items keyed by id and a map
 * of days keyed by date. Its id is built from the two dates during construction instead of being
 * read or randomized.
 */
package com.cyrazo.androidtmobile.model;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class Calendar extends Model {
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";
	private static final String ID = "id";
	private static final String ID_DELIMITER = "/";
	private static final String ITEMS = "items";
	private static final String DAYS = "days";
	
    public Calendar(JSONObject obj) {
        super(obj);
        setId();
    }
    
    public Calendar(String json) {
        super(json);
        setId();
    }

    @Override
    protected String getIdFieldName() { return ID; }
    /**
     * Empty, so a call to setRandomId leaves the date-based id as it is.
     */
    @Override
    public void setRandomId() { }
    
    public Date getStartDate() { return getDate(START_DATE); }
    private void setId() { setId(buildId(getStartDate(), getEndDate())); }
    public Date getEndDate() { return getDate(END_DATE); }

    public Map<String, Model> getAppointments() 
    {
        return getChildMap(ITEMS, CalendarItem.class, ID);
    }

    public Map<String, Model> getCalendarDays(Class<? extends CalendarDay> model) 
    {
        return getChildMap(DAYS, model, CalendarDay.DATE);
    }
    

    /**
     * Joins the two dates, formatted with the inherited sDf, with "/". The method is static, so
     * the same key can be built for a range without an instance.
     */
    public static String buildId(Date startDate, Date endDate)
    {
        return sDf.format(startDate) + ID_DELIMITER + sDf.format(endDate);
    }

}
