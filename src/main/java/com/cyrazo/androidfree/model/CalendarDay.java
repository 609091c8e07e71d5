/*
 * One calendar day, identified by its date, that holds a JSON array named "array" of references to
 * the items on that day. addItem appends an item's id object, adding a multiday start day when the
 * item spans more than one day. removeItem removes the item's entry from the same array.
 */
package com.cyrazo.androidfree.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDay extends Model.Child
{
    protected static final String DATE = "date";

    public CalendarDay(Model parent, JSONObject obj) {
        super(parent, obj);
    }

    public CalendarDay(Model parent) {
        super(parent);
    }

    public CalendarDay(JSONObject obj) {
        super(obj);
    }

    public CalendarDay(Date day) {
        setDate(day);
    }


    @Override
    protected String getIdFieldName() {
        return DATE;
    }

    public JSONArray getAppointmentDayInfo()
    {
        return getOrCreateChildArray("array");
    }

    private void setDate(Date date) {
        set(DATE, date);
    }

    public void addItem(CalendarItem item) throws JSONException
    {
        JSONObject callItemId = item.getIdJSONObject();

        // Only spans above 1 get the multiday marker with the start day string; a span of 0 or 1
        // stores the bare id object.
        if(item.getDateSpan() > 1) {
            JSONObject multiday = new JSONObject();
            multiday.put("startDay", item.getStartDayStr());
            callItemId.put("multiday", multiday);
        }

        addChild("array", callItemId);
    }

    public void removeItem(CalendarItem item) {
        removeChild("array", item);
    }
}
