/*
 * Wraps a singleton reminders document holding a start date, an end date and an array of reminder
 * entries. Its id is a fixed constant and id changes are ignored, so every instance reports the
 * same id. getReminders builds fresh Reminder objects from the array on every call.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReminders extends Model {
    public static final String ID_PENDING_REMINDERS = "pendingRemindersId";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String REMINDERS = "reminders";

    public PendingReminders() {
    }

    public PendingReminders(JSONObject obj) {
        super(obj);
    }

    public PendingReminders(String json) {
        super(json);
    }

    /**
     * Returns the constant key because there is no id field in the JSON.
     */
    @Override
    public String getId() {
        return ID_PENDING_REMINDERS;
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    /**
     * Empty so that no random or given id replaces the fixed one.
     */
    @Override
    public void setRandomId() { }

    @Override
    public void setId(String id) { }

    public String getStartDate() {
        return getString(START_DATE);
    }

    public String getEndDate() {
        return getString(END_DATE);
    }

    /**
     * Entries that are not JSON objects are logged and skipped, so a bad element drops only
     * itself; e.g. an array of object, 5, object yields two reminders.
     */
    public ArrayList<Reminder> getReminders() {
        JSONArray reminderJsonArray = getOrCreateChildArray(REMINDERS);
        ArrayList<Reminder> reminders = new ArrayList<Reminder>();
        if (reminderJsonArray != null) {
            for (int i = 0, len = reminderJsonArray.length(); i < len; i++) {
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
     * Non-static inner class, so each Reminder needs an enclosing PendingReminders instance; it
     * has no id field and offers only read accessors for times and calendar ids.
     */
    public class Reminder extends Model {
        private static final String UTC_TIME = "utcTime";
        private static final String UTC_EVENT_TIME = "utcEventTime";
        private static final String CALENDAR_ITEM_ID = "calendarItemId";
        private static final String CALENDAR_ITEM_REMINDER_ID = "calendarItemReminderId";

        public Reminder(JSONObject reminderJson) {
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
