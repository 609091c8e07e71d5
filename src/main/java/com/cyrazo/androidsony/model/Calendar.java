package com.cyrazo.androidsony.model;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * represents the calendar for a span of dates
 */
public class Calendar extends Model {
	private static final String DAYS = "days";
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";
	private static final String ID = "id";
	private static final String ITEMS = "items";
	private static final String ID_DELIMITER = "/";
	/**
	 * The id is derived from the date range at construction, so both start and end dates must be
	 * present.
	 */
	public Calendar(JSONObject obj) {
		super(obj);
		setId();
	}
	
	public Calendar(String json) {
		super(json);
		setId();
	}
	
	@Override
	protected String getIdFieldName() {
		return ID;
	}
	
	@Override
	public void setRandomId() {
		// the id is built from the date range
	}

	public Date getStartDate() {
		return getDate(START_DATE);
	}
	
	/**
	 * calculate our ID from the start and end dates
	 */
	private void setId() {
		setId(buildId(getStartDate(), getEndDate()));
	}

	public Date getEndDate() {
		return getDate(END_DATE);
	}

	public Map<String, Model> getAppointments() {
		// Items are keyed by their "id" field. Days are keyed by their date.
		Map<String, Model> retVal = getChildMap(ITEMS, CalendarItem.class, "id");
		return retVal;
	}

	public Map<String, Model> getCalendarDays(Class<? extends CalendarDay> model) {
		return getChildMap(DAYS, model, CalendarDay.DATE);
	}
	
	/**
	 * build an ID off a start & end date
	 * @param startDate
	 * @param endDate
	 * @return the start and end dates joined by the delimiter
	 */
	public static String buildId(Date startDate, Date endDate) {
		// The id is the start and end dates, both in sDf format, joined by "/".
		return sDf.format(startDate ) + ID_DELIMITER + sDf.format(endDate);
	}
	
}
