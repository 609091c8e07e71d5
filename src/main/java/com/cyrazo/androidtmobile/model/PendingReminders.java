/*
 * Holds a fixed-id snapshot of pending reminders: start and end date strings plus a reminders
 * array. getReminders wraps each array entry as a Reminder model, afresh on each call. As with the
 * other fixed-id settings, the id cannot be changed and no id field is used.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReminders extends Model {
	
	private static final String REMINDERS = "reminders";
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";
	public static final String ID_PENDING_REMINDERS = "pendingRemindersId";
	
	public PendingReminders(){}
	
	public PendingReminders(JSONObject obj) {
		super(obj);
	}
	public PendingReminders(String json) {
		super(json);
	}
	
	@Override
	public String getId() {
		return ID_PENDING_REMINDERS;
	}
	@Override
	protected String getIdFieldName() {
		return null;
	}
	
	/**
	 * Empty setters keep getId returning the constant.
	 */
	public void setRandomId() {}
	public void setId(String id){}
	
	public String getStartDate() {
		return getString(START_DATE);
	}
	
	public String getEndDate() {
		return getString(END_DATE);
	}
	
	/**
	 * Builds a new list on every call; an entry that is not a JSON object is logged and skipped.
	 */
	public ArrayList<Reminder> getReminders() {
		JSONArray reminderJsonArray = getOrCreateChildArray(REMINDERS);
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		if (reminderJsonArray != null) {
			for (int i = 0; i < reminderJsonArray.length(); i++) {
				try {
					JSONObject reminderObj = reminderJsonArray.getJSONObject(i);
					reminders.add(new Reminder(reminderObj));
				} catch (JSONException e) {
					LogUtils.log("CalendarProvider", "problem with JSON", e);
				}
			}
		}
		return reminders;
	}
	
	/**
	 * Reminder is a non-static inner class, so it can be created only through an enclosing
	 * PendingReminders instance, as getReminders does.
	 */
	public class Reminder  extends Model {
		
		private static final String UTC_TIME = "utcTime";
		private static final String UTC_EVENT_TIME = "utcEventTime";
		private static final String CALENDAR_ITEM_ID = "calendarItemId";
		private static final String CALENDAR_ITEM_REMINDER_ID = "calendarItemReminderId";
		
		public Reminder(JSONObject reminderJson) {
			super(reminderJson);
		}
	
		@Override
		protected String getIdFieldName() {
			// Returns null, so reminders carry no id field of their own.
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
