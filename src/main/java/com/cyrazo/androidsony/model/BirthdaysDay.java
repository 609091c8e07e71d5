/*
 * A calendar day in the birthdays view whose id is its date formatted as "MM dd", with no year.
 * Dates in different years with the same month and day share one id.
 */
package com.cyrazo.androidsony.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A calendar day in the birthdays view, identified by month and day only.
 */
public class BirthdaysDay extends CalendarDay {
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
		Date date = super.getDate(DATE);
		// For example, a date of 7 March in any year gives "03 07".
		return sDf.format(date);
	}
	
}
