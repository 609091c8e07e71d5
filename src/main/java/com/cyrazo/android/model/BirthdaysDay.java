/*
 * A calendar day variant for birthdays whose constructors pass straight through to CalendarDay.
 * Only the id differs.
 */
package com.cyrazo.android.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A CalendarDay whose id is its month and day only, without the year.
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
		// Uses this class's own "MM dd" pattern, which hides Model's sDf, so 14 March of any year
		// gives "03 14".
		Date date = super.getDate(DATE);
		return sDf.format(date);
    }
}
