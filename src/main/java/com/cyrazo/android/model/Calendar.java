package com.cyrazo.android.model;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calendar abstracts the JSON object provided as an actual Calendar's data in
 * the Calendar request's response. It represents a contiguous span of time in 
 * a family calendar's aggregate calendar items and day info.
 */
public class Calendar extends Model {
	private static final String END_DATE = "endDate";
	private static final String START_DATE = "startDate";
	private static final String ID = "id";
	private static final String ID_DELIMITER = "/";
	private static final String DAYS = "days";
	private static final String ITEMS = "items";

	@Override
	protected String getIdFieldName() {
		return ID;
	}
	
	// the id is built from the date range instead
	@Override
	public void setRandomId() {
	}
	
	public Calendar(JSONObject obj) {
		super(obj);
		setId();
	}
	
	public Calendar(String json) {
		super(json);
		setId();
	}
	
	public Date getStartDate() {
		return getDate(START_DATE);
	}
	
	/**
	 * The id is always start and end formatted with sDf and joined by "/". Calendars with the same
	 * range share an id.
	 */
	private void setId() {
		setId(buildId(getStartDate(), getEndDate()));
	}
	
	public Date getEndDate() {
		return getDate(END_DATE);
	}
	
	public Map<String, Model> getAppointments() {
		return getChildMap(ITEMS, CalendarItem.class, ID);
	}
	
	/**
	 * Days are keyed by their date field. The model class lets a subclass such as BirthdaysDay be
	 * used.
	 */
	public Map<String, Model> getCalendarDays(Class<? extends CalendarDay> model) {
		return getChildMap(DAYS, model, CalendarDay.DATE);
	}
	
	public static String buildId(Date startDate, Date endDate) {
		return sDf.format(startDate) + ID_DELIMITER + sDf.format(endDate);
	}
}
