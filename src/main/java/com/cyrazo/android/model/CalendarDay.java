/*
 * Wraps one day of a calendar response, keyed by its date. Its child array named "array" lists the
 * id objects of the items on that day, and addItem and removeItem edit that list.
 */
package com.cyrazo.android.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CalendarDay abstracts the JSON object representing each day in a calendar
 * request's response. Any custom logic/extensions of CalendarDay appear here.
 */
public class CalendarDay extends Model.Child {
	protected static final String DATE = "date";

	@Override
	protected String getIdFieldName() {
		return DATE;
	}
	
	public CalendarDay(Model parent, JSONObject obj) {
		super(parent, obj);
    }
	
	public CalendarDay(Model parent) {
		super(parent);
    }
	
	public CalendarDay(JSONObject obj) {
		super(obj);
    }
	
	/**
	 * Builds a day from a date alone by writing it to the date field.
	 */
	public CalendarDay(Date day) {
		setDate(day);
    }
	
	public JSONArray getAppointmentDayInfo() {
		return getOrCreateChildArray("array");
	}

	private void setDate(Date date) {
		set(DATE, date);
	}
	
	/**
	 * Items with a date span above 1 get a multiday object holding their start day string, so the
	 * day's entry records where the span began.
	 */
	public void addItem(CalendarItem item) throws JSONException {
		JSONObject callItemId = item.getIdJSONObject();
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
