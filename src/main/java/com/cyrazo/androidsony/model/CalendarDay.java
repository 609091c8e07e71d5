package com.cyrazo.androidsony.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents data associated with this day in the calendar (or dashboard)
 * 
 * typically will have a set of appts
 */
public class CalendarDay extends Model.Child {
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
	
	/**
	 * A day built from a date alone has no parent.
	 */
	public CalendarDay(Date day) {
		super();
		setDate(day);
	}

	@Override
	protected String getIdFieldName() {
		return DATE;
	}
	
	public JSONArray getAppointmentDayInfo() {
		// Items are stored in the child array named "array". addItem and removeItem use the same
		// key.
		return getOrCreateChildArray("array");
	}

	private void setDate(Date date) {
		set(DATE, date);
	}

	/** 
	 * (we actually just add the ID, so we need to be sure the
	 * appointments live elsewhere)
	 * @param item
	 * @throws JSONException 
	 */
	public void addItem(CalendarItem item) throws JSONException { 
		// Only the id object is stored, so the full appointment must be kept elsewhere.
		JSONObject callItemId = item.getIdJSONObject();
		// Only spans greater than 1 add the multiday object with the start day.
		if (item.getDateSpan() > 1) {
			JSONObject multiday = new JSONObject();
			multiday.put("startDay", item.getStartDayStr());
			callItemId.put("multiday", multiday);
		}
		addChild("array",  callItemId);
	}

	public void removeItem(CalendarItem item) {
		removeChild("array",  item);
	}
	
}
