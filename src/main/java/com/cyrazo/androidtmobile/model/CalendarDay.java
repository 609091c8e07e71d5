/*
 * A single day identified by its date, holding an "array" of id entries, one for each calendar
 * item on that day. Items that span more than one day also store their start day under "multiday",
 * so each day of the run records where it began.
 */
package com.cyrazo.androidtmobile.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDay extends Model.Child
{
    protected static final String DATE = "date";

    public CalendarDay(Model owner, JSONObject param)
    {
        super(owner, param);
    }

    public CalendarDay(Model owner)
    {
        super(owner);
    }

    public CalendarDay(JSONObject param)
    {
        super(param);
    }

    public CalendarDay(Date date)
    {
        setDate(date);
    }

    /**
     * The date identifies the day
     */
    @Override
    protected String getIdFieldName()
    {
        return DATE;
    }

    public JSONArray getAppointmentDayInfo()
    {
        return getOrCreateChildArray("array");
    }

    private void setDate(Date date) { set(DATE, date); }
    
    public void addItem(CalendarItem item) throws JSONException
    {
        JSONObject jo = item.getIdJSONObject();
        // Only spans above one get the marker, so an entry with span 1 stays a plain id object.
        if (item.getDateSpan() > 1)
        {
            JSONObject data = new JSONObject();
            data.put("startDay", item.getStartDayStr());
            jo.put("multiday", data);
        }
        addChild("array", jo);
    }
    public void removeItem(CalendarItem item)
    {
        removeChild("array", item);
    }
}
