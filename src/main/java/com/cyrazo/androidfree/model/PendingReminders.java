/*
 * Holds a date range and an array of reminder records. It keeps a fixed identity instead of
 * reading one from its JSON. Each call to getReminders turns the "reminders" child array into a
 * new list of Reminder wrappers.
 */
package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReminders extends Model {

	private static final String END_DATE = "endDate";
	private static final String START_DATE = "startDate";
	private static final String REMINDERS = "reminders";
	public static final String ID_PENDING_REMINDERS = "pendingRemindersId";
	
	public PendingReminders() {
	}

	public PendingReminders(final JSONObject jsonObject) {
		super(jsonObject);
	}

	public PendingReminders(final String jsonString) {
		super(jsonString);
	}

	@Override
	protected String getIdFieldName() {
		return null;
	}
	
	@Override
	public void setRandomId() {
	}

	/**
	 * The id is a constant, and setId and setRandomId do nothing. As a result every instance
	 * reports the same identifier whatever its JSON holds.
	 */
	@Override
	public String getId() {
		return ID_PENDING_REMINDERS;
	}
	
	@Override
	public void setId(String newId) {
		// no op
	}

	public String getStartDate() {
		return getString(START_DATE);
	}
	
	public String getEndDate() {
		return getString(END_DATE);
	}
	
	public ArrayList<Reminder> getReminders() {
		JSONArray reminderJsonArray = getOrCreateChildArray(REMINDERS);
		// A new list is built on each call, so adding entries to it or removing them leaves the
		// stored array unchanged.
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		
		if (reminderJsonArray != null) {
			for (int position = 0; position < reminderJsonArray.length(); position++) {
				// An element that is not a JSON object is logged and skipped. The returned list
				// can then be shorter than the array.
				try {
					JSONObject reminderObj = reminderJsonArray.getJSONObject(position);
					reminders.add(new Reminder(reminderObj));
				} catch (JSONException e) {
					LogUtils.log("CalendarProvider", "problem with JSON", e);
				}
			}
		}
		return reminders;
		
	}
	
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing PendingReminders
	 * instance. It only exposes string fields read from the reminder JSON.
	 */
	public class Reminder extends Model {

		private static final String UTC_TIME = "utcTime";
		private static final String UTC_EVENT_TIME = "utcEventTime";
		private static final String CALENDAR_ITEM_ID = "calendarItemId";
		private static final String CALENDAR_ITEM_REMINDER_ID = "calendarItemReminderId";

		public Reminder(final JSONObject reminderJson) {
			super(reminderJson);
		}

		@Override
		protected String getIdFieldName() {
			return null;
		}
		
		public String getUtcTime() {
			return getString(UTC_TIME);
		}
		
		public String getUtcEventTime() {
			return getString(UTC_EVENT_TIME);
		}
		
		public String getCalendarItemId() {
			return getString(CALENDAR_ITEM_ID);
		}
		
		public String getCalendarItemReminderId() {
			return getString(CALENDAR_ITEM_REMINDER_ID);
		}
		
	}

}
